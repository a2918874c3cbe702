/*
 * Runs the same UI checks on each screen class that screens() lists, with that screen's title,
 * track titles, descriptions and feed path as parameters. Each test starts from Services.reset and
 * a screen started through Screens.start. It drives the screen by taps and menu picks, and calls
 * Services.drain after every action so that started service intents are delivered and the main
 * looper has run before any assertion. The checks read toolbar text, row views, indicator tints,
 * toasts, the shared preferences that hold the modes, and the next started send intent. Tests that
 * rebuild the screen replace both controller and screen, so finish() always tears down the latest
 * one.
 */
package com.dralalia.terbaikoffline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens' own UI, on both screens: opening, shuffle and repeat, the options menu, sharing a
 * row, the row markers and row actions, and the state kept across recreation.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenUiTest {
    /**
     * The name pattern puts the screen class into each test's name, and each row holds the
     * constructor's five arguments in order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio559876.class, R.string.Audio559876_activity_title, R.array.Audio559876_track_titles,
                        R.array.Audio559876_track_descriptions, "/terbaikoffline/playlist-one.xml"},
                {Audio571738.class, R.string.Audio571738_activity_title, R.array.Audio571738_track_titles,
                        R.array.Audio571738_track_descriptions, "/terbaikoffline/playlist-two.xml"}});
    }

    private final Class<? extends Activity> cls;
    private final int titleRes;
    private final String[] titles;
    private final String[] descriptions;
    private final String feed;
    /**
     * Replaced by tests that restart the screen, so finish() acts on the latest instance.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenUiTest(Class<? extends Activity> cls, int titleRes, int titlesRes, int descriptionsRes, String feed) {
        this.cls = cls;
        this.titleRes = titleRes;
        // The string arrays are resolved once, when the runner builds the instance for a parameter
        // row.
        this.titles = RuntimeEnvironment.getApplication().getResources().getStringArray(titlesRes);
        this.descriptions = RuntimeEnvironment.getApplication().getResources().getStringArray(descriptionsRes);
        this.feed = feed;
    }

    @Before
    public void start() throws Exception {
        // Must come before Screens.start so the new screen finds no started services, broadcast
        // receivers or current playlists left by an earlier test.
        Services.reset();
        // Every media source reports a 60000 ms duration and no preparation delay, so playback can
        // start at once in the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Screens.start(cls);
        screen = controller.get();
    }

    @After
    public void finish() {
        // Takes the latest screen through pause, stop and destroy, so its own teardown runs before
        // the next test.
        controller.pause().stop().destroy();
    }

    private Menu options() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Performs a toolbar menu action, then drains what it started, so the screen's state has
     * settled before the caller asserts.
     */
    private void option(int id) throws Exception {
        options().performIdentifierAction(id, 0);
        Services.drain();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        Services.drain();
    }

    /**
     * Consumes the next started activity, so each share is read exactly once; that activity must
     * be a send intent.
     */
    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Reads the color of the PorterDuff filter on the image; the cast fails if the image has no
     * filter of that kind.
     */
    private int tint(int id) {
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    private String mode(String key) {
        // Reads a mode from the preference file the screens write their shuffle and repeat modes
        // to, or null if it was never written.
        return screen.getSharedPreferences("com.dralalia.terbaikoffline.AudioActivity", 0).getString(key, null);
    }

    private String rowTitle(int index) {
        return ((TextView) Screens.row(screen, index).findViewById(R.id.row_title)).getText().toString();
    }

    /** The row's marker (-1 hidden) and the groups of its context menu. */
    private String row(int index) {
        ImageView marker = (ImageView) Screens.row(screen, index).findViewById(R.id.row_state);
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = Screens.rowMenu(screen, index);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        // A visible marker is reported as the drawable resource it was created from, so a playing
        // row reads as the id of R.drawable.ic_play followed by its groups in menu order, e.g.
        // "[16, 17, 18, 6, 1, 2, 3, 4]".
        int icon = marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : -1;
        return icon + " " + groups;
    }

    @Test
    public void opensWithTitleRowsAndIdleControls() {
        assertEquals(screen.getString(titleRes), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, Screens.list(screen).getAdapter().getItemCount()); // offline the feed adds nothing
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], rowTitle(i));
            assertEquals(descriptions[i], ((TextView) Screens.row(screen, i).findViewById(R.id.row_description)).getText().toString());
            // No row is marked before anything plays.
            assertEquals(View.INVISIBLE, Screens.row(screen, i).findViewById(R.id.row_state).getVisibility());
        }
        assertEquals("No track", Screens.text(screen, R.id.track_title));
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
        assertEquals("0:00", Screens.text(screen, R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatIndicators() throws Exception {
        // The play button's tint serves as the "on" color and an idle indicator's tint as the
        // "off" color.
        int on = tint(R.id.play);
        int off = tint(R.id.indicator_shuffle);
        // Masking with 0xffffff drops the alpha byte, so only red, green and blue are compared;
        // the two colors must differ only in alpha, with "off" more transparent.
        assertEquals(on & 0xffffff, off & 0xffffff);
        assertTrue(Color.alpha(off) < Color.alpha(on));
        // Each step holds the indicator to tap, the toast it shows, the preference key and the
        // stored value. Order matters because each tap advances from the state the last one left,
        // so repeat goes ONE_TRACK, ALL_TRACKS, OFF.
        String[][] steps = {
                {"indicator_shuffle", "Shuffle is on", "PLAYLIST_MODE", "SHUFFLE"},
                {"indicator_shuffle", "Shuffle is off", "PLAYLIST_MODE", "SEQUENTIAL"},
                {"indicator_repeat", "Repeating current song", "REPEAT_MODE", "ONE_TRACK"},
                {"indicator_repeat", "Repeating all songs", "REPEAT_MODE", "ALL_TRACKS"},
                {"indicator_repeat", "Repeat is off", "REPEAT_MODE", "OFF"}};
        for (String[] step : steps) {
            // The steps hold view ids as names, so each is resolved to its resource id here.
            int id = screen.getResources().getIdentifier(step[0], "id", screen.getPackageName());
            tap(id);
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[3], mode(step[2]));
            // Only SEQUENTIAL and OFF show the off tint; the toast text is the assertion message,
            // so a failure names its step.
            assertEquals(step[1], step[3].equals("SEQUENTIAL") || step[3].equals("OFF") ? off : on, tint(id));
        }
    }

    @Test
    public void shuffledListIsRedrawn() throws Exception {
        AudioListAdapter adapter = (AudioListAdapter) Screens.list(screen).getAdapter();
        for (int k = 0; k < 6; k++) { // a shuffle may keep the order: try a few
            tap(R.id.indicator_shuffle);
            for (int i = 0; i < 3; i++) {
                // After each shuffle the visible rows must match the adapter's new order, which
                // shows that the list was redrawn.
                assertEquals(adapter.getItem(i).title, rowTitle(i));
            }
            // Turns shuffle off again so every round starts from the same mode.
            tap(R.id.indicator_shuffle);
        }
    }

    @Test
    public void shuffleAndRepeatSubmenus() throws Exception {
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
        controller.pause().stop().destroy(); // the modes are kept for the next start
        controller = Screens.start(cls);
        screen = controller.get();
        // After the restart both indicators carry the on tint, which comes from the modes kept in
        // preferences.
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The checked states are read with the overflow menu shown and the looper idled, after the
        // menu has been prepared.
        toolbar.showOverflowMenu();
        Services.idle();
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        toolbar.hideOverflowMenu();

        // Turning shuffle off through the indicator must also move the submenu's check to off.
        tap(R.id.indicator_shuffle);
        toolbar.showOverflowMenu();
        Services.idle();
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsMenu() throws Exception {
        // With nothing playing or selected, sharing gives the generic text and going to the
        // current track shows a toast.
        option(R.id.share);
        assertEquals("Listening to Terbaik Offline", shared());
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        Screens.tapRow(screen, 1);
        option(R.id.share); // the playing track
        assertEquals("Listening to " + titles[1], shared());
        // Stop clears the track title, but the list keeps row 1 as its current item, so sharing
        // still names that track.
        option(R.id.stop);
        assertEquals("", Screens.text(screen, R.id.track_title));
        option(R.id.share); // the list's current item
        assertEquals("Listening to " + titles[1], shared());

        // Not drained yet, so the refresh action view can be seen while the refresh is pending;
        // after the drain it is gone.
        options().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(options().findItem(R.id.refresh).getActionView());
        Services.drain();
        assertNull(options().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void rowContextMenuSharesTrack() throws Exception {
        // Group 4 of row 2's context menu shares that row.
        Screens.pick(screen, 2, 4);
        assertEquals("Listening to " + titles[2], shared());
    }

    @Test
    public void rowMarkersAndRowActionsFollowPlayerState() throws Exception {
        // The server is the HTTP proxy only inside this block, so the refresh fetches the feed
        // from it and adds a fourth row from the feed's single item.
        try (TestServer server = new TestServer().useAsProxy()) {
            server.put(feed, "application/rss+xml", "<rss version=\"2.0\"><channel><item><title>Episode</title>"
                    + "<enclosure url=\"http://feeds.example.com/episode.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
            option(R.id.refresh);
            // The feed row shows no marker, and its menu has groups 11, 12, 13 and 19 beyond those
            // of the built-in rows.
            assertEquals("-1 [14, 18, 11, 12, 13, 19, 6, 1, 2, 3, 4]", row(3));
            Screens.pick(screen, 3, 4);
            // Sharing a feed row adds its enclosure URL after the title.
            assertEquals("Listening to Episode http://feeds.example.com/episode.mp3", shared());
        }
        assertEquals("-1 [14, 18, 6, 1, 2, 3, 4]", row(0));
        Screens.tapRow(screen, 0);
        // Tapping row 0 plays it: the row shows the play marker and its menu trades group 14 for
        // 16 and 17, while row 1 stays as it was.
        assertEquals(R.drawable.ic_play + " [16, 17, 18, 6, 1, 2, 3, 4]", row(0));
        assertEquals("-1 [14, 18, 6, 1, 2, 3, 4]", row(1));
        tap(R.id.pause);
        // Pausing switches the marker to ic_pause and group 16 to 15.
        assertEquals(R.drawable.ic_pause + " [15, 17, 18, 6, 1, 2, 3, 4]", row(0));
    }

    @Test
    public void trackInfoSurvivesRecreation() throws Exception {
        screen.onContextItemSelected(Screens.menuItem(Screens.rowMenu(screen, 0), 6)); // lookup under way
        Bundle state = new Bundle();
        // The state is saved while the lookup runs, so the rebuilt screen must carry the lookup
        // on.
        controller.saveInstanceState(state).pause().stop().destroy();
        // setup(state) restores from the bundle, and the loop recreates once more, so the dialog
        // is checked both after a restore and after a recreation.
        controller = Robolectric.buildActivity(cls).setup(state);
        for (int i = 0; i < 2; i++) {
            screen = controller.get();
            Services.drain();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The dialog must belong to the current instance, not to the destroyed one.
            assertEquals(screen, dialog.getOwnerActivity());
            assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(descriptions[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
            controller.recreate();
        }
    }
}
