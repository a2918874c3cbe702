/*
 * Checks that both audio screens expand their bundled playlist with feed episodes served by a
 * local TestServer, save the list to their own file when stopped, and reuse the saved list for a
 * day without asking the feed again. SCREENS gives each screen class its feed path, file name and
 * bundled titles. Between lifecycle steps the tests call Services.drain or idle, so queued service
 * intents run before anything is checked. The second test holds the feed request so that a
 * recreation falls in the middle of expansion, then checks that the refresh spinner survives it
 * and stops once the rows arrive.
 */
package com.dralalia.terbaikoffline;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlist keeping on both screens: expand, save on stop, reload within a day. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
    /** Each screen with its feed's path, its playlist file and its bundled titles. */
    static final Object[][] SCREENS = {
            {Audio559876.class, "/terbaikoffline/playlist-one.xml", "Audio559876_playlist.json",
                    Arrays.asList("Morning Tone", "Evening Tone", "Night Tone")},
            {Audio571738.class, "/terbaikoffline/playlist-two.xml", "Audio571738_playlist.json",
                    Arrays.asList("First Chime", "Second Chime", "Third Chime")},
    };

    @Before
    public void reset() throws Exception {
        Services.reset();
    }

    /**
     * Lays the screen out first, then collects the row_title text of every row the adapter
     * reports, in order.
     */
    static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        Screens.layout(screen);
        for (int i = 0; i < Screens.list(screen).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) Screens.row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * While the screen expands, this item has an action view (the spinner); afterwards it has
     * none.
     */
    static MenuItem refreshItem(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void expandsSavesOnStopAndReloadsWithinADay() throws Exception {
        try (TestServer server = new TestServer().useAsProxy()) {
            for (Object[] s : SCREENS) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) s[0];
                // Expected rows are the bundled titles followed by the two episodes that
                // PlaylistManagersTest.FEED provides.
                List<String> expanded = new ArrayList<>((List<String>) s[3]);
                expanded.addAll(Arrays.asList("Episode 1", "Episode 2"));
                // Clearing the recorded paths makes the request counts checked below apply to this
                // screen only.
                server.paths.clear();
                server.put((String) s[1], "application/rss+xml", PlaylistManagersTest.FEED);

                ActivityController<? extends Activity> screen = Screens.start(cls);
                assertEquals(expanded, rows(screen.get()));
                assertNotNull(refreshItem(screen.get()));
                // The file already exists after start. Deleting it proves that the file found
                // after stop was written on stop.
                File file = new File(screen.get().getFilesDir(), (String) s[2]);
                assertTrue(file.delete());
                screen.pause().stop();
                Services.drain();
                assertTrue("saved on stop", file.exists());

                // Within a day the saved list comes back, on a restart, a recreation and a new start.
                server.put((String) s[1], 404);
                screen.restart().resume();
                Services.drain();
                assertEquals(expanded, rows(screen.get()));
                screen.recreate();
                Services.drain();
                assertEquals(expanded, rows(screen.get()));
                screen.pause().stop().destroy();
                Services.drain();
                screen = Screens.start(cls);
                assertEquals(expanded, rows(screen.get()));
                // Only one request was recorded across the restart, the recreation and the new
                // start, so only the first start reached the feed.
                assertEquals(1, server.paths.size());

                // A day later the list is expanded again: now the feed adds nothing.
                screen.pause().stop().destroy();
                Services.drain();
                // The saved timestamp moves back 25 hours, past the one-day limit, so the next
                // start must expand again.
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
                Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
                screen = Screens.start(cls);
                // The feed still answers 404, so the fresh expansion yields only the bundled
                // titles, and the request count rises to 2.
                assertEquals(s[3], rows(screen.get()));
                assertEquals(2, server.paths.size());
                screen.pause().stop().destroy();
                Services.drain();
            }
        }
    }

    @Test
    public void refreshStateSurvivesRecreationWhileExpanding() throws Exception {
        for (Object[] s : SCREENS) {
            // hold keeps the feed request waiting until release, so expansion stays in progress
            // through the recreation.
            try (TestServer feed = new TestServer().useAsProxy().put((String) s[1], "application/rss+xml", PlaylistManagersTest.FEED)
                    .hold((String) s[1], 0)) {
                @SuppressWarnings("unchecked")
                ActivityController<? extends Activity> screen = Robolectric.buildActivity((Class<? extends Activity>) s[0]).setup();
                // As Services.drain, but the manager's EXPAND is only started: it waits for the feed.
                Service manager = null;
                Services.idle();
                // Each started service intent is taken in turn. The EXPAND one is started and kept
                // so its work can be awaited later, the others are delivered, and the loop ends
                // when none remain.
                for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; Services.idle()) {
                    if (next.getAction() != null && next.getAction().endsWith("action.EXPAND")) {
                        manager = Services.start(next);
                    } else {
                        Services.deliver(next);
                    }
                }
                // Waits until the manager's request reaches the held feed, so the recreation
                // happens mid-expansion.
                feed.awaitHeld();
                screen.recreate();
                Services.idle();
                // The recreated screen must show the spinner again, so the refresh state outlives
                // the old instance.
                assertNotNull("the refresh action spins", refreshItem(screen.get()).getActionView());
                feed.release();
                // After release, the manager's work is awaited and the queue drained. That gives 5
                // rows (3 bundled titles plus 2 episodes) and no spinner.
                Services.awaitWork(manager);
                Services.drain();
                assertEquals(5, rows(screen.get()).size());
                assertNull(refreshItem(screen.get()).getActionView());
                File file = new File(screen.get().getFilesDir(), (String) s[2]);
                assertTrue(file.delete());
                screen.pause().stop().destroy();
                Services.drain();
                assertTrue("saved on stop", file.exists());
            }
        }
    }
}
