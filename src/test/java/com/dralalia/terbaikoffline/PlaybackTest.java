/*
 * Runs every test twice, once per screen class, with the other screen supplying a second list.
 * setUp resets services, gives every medium a DURATION-long length and records each shadow
 * MediaPlayer as it is created. Tests then check the newest player's data source or count players.
 * Each tap or click is followed by a drain, so AudioService acts and its broadcasts reach the
 * screen before views or the service are read. Time moves only by idling the main looper, which
 * advances positions and ends tracks.
 */
package com.dralalia.terbaikoffline;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through AudioService, run from each screen as a user does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * In milliseconds: 3000 shows as 0:03, and a wait of DURATION + 100 always carries a track
     * past its end.
     */
    private static final int DURATION = 3000;

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is the test name, the screen under test and the other screen; the second row
        // swaps the two classes.
        return Arrays.asList(new Object[][] {
                {"Audio559876", Audio559876.class, Audio571738.class},
                {"Audio571738", Audio571738.class, Audio559876.class}});
    }

    private final Class<? extends Activity> cls;
    private final Class<? extends Activity> otherCls;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order by the listener from setUp, so the last entry is the newest player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    public PlaybackTest(String name, Class<? extends Activity> cls, Class<? extends Activity> otherCls) {
        this.cls = cls;
        this.otherCls = otherCls;
    }

    @Before
    public void setUp() throws Exception {
        Services.reset();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private AudioService service() throws Exception {
        // The service instance is looked up by its component, so asserts read the same object the
        // screens use.
        return (AudioService) Services.bound(new ComponentName(app, AudioService.class));
    }

    /**
     * The service the screens started stays alive when they unbind; Robolectric destroys a bound
     * instance at its last unbind, so a binding stands in for the started state.
     */
    private void keepStarted() {
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // Draining after the click lets the service act and its broadcasts update the screen.
        Services.drain();
    }

    private static void playFor(long millis) throws Exception {
        // Advancing the main looper's clock lets playback run for that long; the drain then
        // delivers what the service sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Services.drain();
    }

    private static String rowTitle(Activity screen, int row) {
        return ((TextView) Screens.row(screen, row).findViewById(R.id.row_title)).getText().toString();
    }

    private static boolean marked(Activity screen, int row) {
        return Screens.row(screen, row).findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
    }

    private static boolean showsPause(Activity screen) {
        // Both must hold: pause shown and play gone.
        return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    /** A tapped row plays; the controls and the row marker follow the broadcasts. */
    @Test
    public void tappedRowPlaysAndTheControlsFollow() throws Exception {
        Activity screen = Screens.start(cls).get();
        Screens.tapRow(screen, 1);
        assertEquals(rowTitle(screen, 1), Screens.text(screen, R.id.track_title));
        assertEquals("0:03", Screens.text(screen, R.id.time_total));
        assertTrue(showsPause(screen));
        assertTrue(marked(screen, 1));
        // Only the playing row carries the marker; row 0 stays unmarked.
        assertFalse(marked(screen, 0));

        playFor(1500);
        // 1500 ms in, the current time reads 0:01, whole seconds rounded down.
        assertEquals("0:01", Screens.text(screen, R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);

        click(screen, R.id.pause);
        assertFalse(showsPause(screen));
        assertTrue(marked(screen, 1));
        // The pause is checked on screen and in the service's own state.
        assertEquals(AudioService.PlayerState.Paused, service().getPlayerState());
        playFor(600);
        // 600 ms into the pause, the current time is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    /** Transport buttons, with the service playing another list and this one; seek by drag. */
    @Test
    public void transportButtonsAndSeekBar() throws Exception {
        // The other screen plays its row 0 first, so the service holds the other list when this
        // screen starts.
        ActivityController<? extends Activity> other = Screens.start(otherCls);
        Screens.tapRow(other.get(), 0);
        String otherTrack = rowTitle(other.get(), 0);
        // Keeps the service alive once the other screen stops and unbinds.
        keepStarted();
        other.pause().stop();
        Activity screen = Screens.start(cls).get();
        AudioService service = service();
        click(screen, R.id.next);
        click(screen, R.id.next);
        // After two next presses, the service is still on the other list's first track, and this
        // screen shows the no-track text.
        assertEquals(otherTrack, service.getCurrentItem().title);
        assertEquals(screen.getString(R.string.no_track), Screens.text(screen, R.id.track_title));

        click(screen, R.id.play);
        // Play from this screen switches the service to this list, at row 1.
        assertEquals(rowTitle(screen, 1), service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        click(screen, R.id.next);
        assertEquals(rowTitle(screen, 2), Screens.text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(rowTitle(screen, 1), Screens.text(screen, R.id.track_title));
        assertTrue(marked(screen, 1));

        // Player count before the pause. It must be unchanged after the seek and the resume, so no
        // new player is created.
        int players = this.players.size();
        click(screen, R.id.pause);
        int paused = service.getPosition();
        playFor(1000);
        // The position does not move during a second of pause.
        assertEquals(paused, service.getPosition());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A down and an up at the bar's middle, 50 ms apart, seek to about half of DURATION. Any
        // value between 750 and 2250 passes, and the service position must match the bar.
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        Services.drain();
        int seeked = bar.getProgress();
        assertTrue(seeked > DURATION / 4 && seeked < DURATION * 3 / 4);
        assertEquals(seeked, service.getPosition());
        // A seek near 1500 ms shows as 0:01.
        assertEquals("0:01", Screens.text(screen, R.id.time_current));

        click(screen, R.id.play);
        assertTrue(service.isPlaying() && showsPause(screen));
        // Resuming starts within 100 ms of the seek point.
        assertTrue(Math.abs(service.getPosition() - seeked) < 100);
        assertEquals(players, this.players.size());
    }

    /** At a track's end the next track follows the repeat and shuffle modes. */
    @Test
    public void trackEndFollowsRepeatAndShuffle() throws Exception {
        Activity screen = Screens.start(cls).get();
        AudioService service = service();
        Screens.tapRow(screen, 1);
        // Past the end of row 1, playback moves on to row 2 by itself.
        playFor(DURATION + 100);
        assertEquals(rowTitle(screen, 2), Screens.text(screen, R.id.track_title));
        assertTrue(marked(screen, 2) && service.isPlaying());
        // The end of row 2 stops the service instead of moving on. The screen loses its pause
        // button and the row 2 marker.
        playFor(DURATION + 100);
        assertTrue(service.isStopped());
        assertFalse(showsPause(screen) || marked(screen, 2));

        click(screen, R.id.indicator_repeat); // one track
        // With one-track repeat, the end of row 1 plays row 1 again.
        Screens.tapRow(screen, 1);
        playFor(DURATION + 100);
        assertEquals(rowTitle(screen, 1), service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        click(screen, R.id.indicator_repeat); // all tracks
        click(screen, R.id.indicator_shuffle);
        // From row 2 with repeat-all and shuffle on, the track that follows is row 0. The service,
        // the title and the marker all agree.
        Screens.tapRow(screen, 2);
        playFor(DURATION + 100);
        assertTrue(service.isPlaying() && marked(screen, 0));
        assertEquals(rowTitle(screen, 0), service.getCurrentItem().title);
        assertEquals(rowTitle(screen, 0), Screens.text(screen, R.id.track_title));
    }

    /** The AutoPlayTrack extra of the launching intent plays that row. */
    @Test
    public void autoPlayTrackExtraPlaysTheRow() throws Exception {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("AutoPlayTrack", 2)).setup();
        Activity screen = controller.get();
        Services.drain();
        assertTrue(service().isPlaying());
        assertEquals(rowTitle(screen, 2), service().getCurrentItem().title);
        assertEquals(rowTitle(screen, 2), Screens.text(screen, R.id.track_title));
        assertTrue(marked(screen, 2));

        // Stopped, then the device turns: the launch request is not acted on again.
        keepStarted();
        // The stop goes to the service as a start command with its own stop action.
        app.startService(new Intent(service().getStopAction(), null, app, AudioService.class));
        Services.drain();
        // The recreated screen gets the same launching intent, AutoPlayTrack still set, yet
        // playback must stay stopped.
        controller.recreate();
        Services.drain();
        assertFalse(service().isPlaying());
    }

    /** The notification while playing opens the owning screen; a stop removes it. */
    @Test
    public void notificationOpensTheOwningScreen() throws Exception {
        Activity screen = Screens.start(cls).get();
        Screens.tapRow(screen, 0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's last foreground notification carries row 0's title.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals(rowTitle(screen, 0), shadowOf(notification).getContentTitle().toString());
        // Sending its content intent starts an activity, and the next started activity must be
        // this screen's class.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), opened.getComponent().getClassName());

        click(screen, R.id.pause);
        // After the pause the notification is still posted; only the stop removes it.
        assertEquals(1, shadowOf(manager).size());
        app.startService(new Intent(service().getStopAction(), null, app, AudioService.class));
        Services.drain();
        assertEquals(0, shadowOf(manager).size());
        assertFalse(showsPause(screen));
    }

    /** PLAY for a list the service does not hold loads it, then plays TRACK_INDEX. */
    @Test
    public void playForAnotherListLoadsItThenPlays() throws Exception {
        ActivityController<? extends Activity> other = Screens.start(otherCls);
        Screens.tapRow(other.get(), 0);
        keepStarted();
        other.pause().stop();
        Activity screen = Screens.start(cls).get();
        // Reads the screen's private playlist field to learn its id.
        String id = ((Playlist) Services.field(screen, "playlist")).id;
        AudioService service = service();
        assertNotEquals(id, service.getPlaylist().id);

        // Finds the screen's manager class by the name pattern screen class plus _PlaylistManager.
        // It then builds that manager's load intent for the screen's JSON file.
        Intent load = (Intent) Class.forName(cls.getName() + "_PlaylistManager")
                .getDeclaredMethod("createLoadIntent", Context.class, String.class)
                .invoke(null, app, cls.getSimpleName() + "_playlist.json");
        // The load intent travels as a service PendingIntent inside the PLAY, whose PLAYLIST_ID
        // differs from the list the service holds.
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2).putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                .putExtra(AudioService.EXTRA_TITLE, "Loading")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 7, load, 0)));
        Services.drain();
        // The same service instance now holds this screen's list and plays row 2.
        assertEquals(id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals(rowTitle(screen, 2), service.getCurrentItem().title);
        assertEquals(rowTitle(screen, 2), Screens.text(screen, R.id.track_title));
        assertTrue(marked(screen, 2));
    }

    /**
     * A remote track streams its URL; "download and play" plays the downloaded file
     * (PLAY with this list's PLAYLIST_ID); a player error is shown.
     */
    @Test
    public void remoteTrackStreamsThenPlaysTheDownloadedFile() throws Exception {
        String url = "http://feeds.example.com/terbaikoffline/episode.mp3";
        String feed = "<rss version=\"2.0\"><channel><title>Feed</title><item><title>Episode</title>"
                + "<enclosure url=\"" + url + "\" type=\"audio/mpeg\"/></item></channel></rss>";
        // Paths are registered without a host, and with useAsProxy the feed and episode URLs are
        // answered from them.
        try (TestServer server = new TestServer().useAsProxy()) {
            // Both playlist feed paths serve the same one-episode feed, whichever the screen
            // reads.
            server.put("/terbaikoffline/playlist-one.xml", "application/rss+xml", feed)
                    .put("/terbaikoffline/playlist-two.xml", "application/rss+xml", feed)
                    .put("/terbaikoffline/episode.mp3", "audio/mpeg", new byte[4096]);
            Activity screen = Screens.start(cls).get();
            Screens.tapRow(screen, 3);
            AudioService service = service();
            assertEquals("Episode", service.getCurrentItem().title);
            assertTrue(service.isStreaming());
            // While streaming, the newest player's data source is the remote URL itself.
            assertEquals(DataSource.toDataSource(url), players.get(players.size() - 1).getDataSource());

            Screens.pick(screen, 3, 11); // download and play
            // Drains until Storage reports a downloaded file for the URL. The loop stops after 100
            // rounds, so a download that never lands ends it and the asserts below fail.
            for (int i = 0; i < 100 && Storage.getDownloadedFile(url) == null; i++) {
                Services.drain();
            }
            // One more drain lets playback move to the downloaded file.
            Services.drain();
            assertTrue(service.isPlaying() && !service.isStreaming());
            assertEquals(DataSource.toDataSource(Storage.getDownloadedFile(url).getPath()),
                    players.get(players.size() - 1).getDataSource());

            // An error raised on the newest player shows the unable-to-play text with the track's
            // title and leaves the service stopped.
            players.get(players.size() - 1).invokeErrorListener(1, 0);
            Services.drain();
            assertEquals(screen.getString(R.string.unable_to_play, "Episode"), Screens.text(screen, R.id.track_title));
            assertTrue(service.isStopped() && !showsPause(screen));
        }
    }
}
