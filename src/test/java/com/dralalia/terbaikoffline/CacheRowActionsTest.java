/*
 * Robolectric tests, run once for each of the two screen activities, that pick context-menu
 * entries on playlist rows. They check the download cache's state, the files on storage and the
 * intents sent. A local TestServer serves three tracks, one held back so a download can be
 * cancelled midway. The steps run in order on one screen and one bound AudioCacheService, each
 * relying on files and states left by the step before.
 */
package com.dralalia.terbaikoffline;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The row actions of the download cache, from each screen's context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheRowActionsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row becomes one run, named by the screen class through {0}.
        return Arrays.asList(new Object[][]{{Audio559876.class}, {Audio571738.class}});
    }

    private final Class<? extends Activity> screenClass;

    public CacheRowActionsTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Test
    public void downloadPlayRewindDeleteAndCancel() throws Exception {
        Context app = CacheTests.device();
        try (TestServer server = new TestServer()) {
            server.put("/a.mp3", "audio/mpeg", new byte[3000]).put("/b.mp3", "audio/mpeg", new byte[4000])
                    .put("/held.mp3", "audio/mpeg", new byte[2000]).hold("/held.mp3", 1000);
            String a = server.url("/a.mp3"), b = server.url("/b.mp3"), c = server.url("/held.mp3");
            // The playlist is saved before the screen starts, so rows 0, 1 and 2 of the screen are
            // A, B and C.
            Screens.savePlaylist(screenClass, new AudioItem(a, "A", "", StreamType.STREAM),
                    new AudioItem(b, "B", "", StreamType.STREAM), new AudioItem(c, "C", "", StreamType.STREAM));
            Activity screen = Screens.start(screenClass).get();
            // The screen binds the cache service on start; the test takes that same instance to
            // read its state.
            AudioCacheService cache = (AudioCacheService) Services.bound(new ComponentName(app, AudioCacheService.class));

            // download and play: the file, then AudioService is asked to play that row of this list
            select(screen, 0, 11);
            // The drain lets the service finish the download that select only requested, and send
            // the autoplay intent.
            List<Intent> delivered = Services.drain();
            assertEquals(3000, CacheTests.cached(a).length());
            assertTrue(cache.getItem(a).downloaded);
            Intent play = null;
            // Only the last ACTION_PLAY among the delivered intents is kept.
            for (Intent intent : delivered) {
                if (AudioService.ACTION_PLAY.equals(intent.getAction())) {
                    play = intent;
                }
            }
            assertNotNull(play);
            assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
            // Row 0 and this screen's playlist id must reach AudioService.
            assertEquals(0, play.getIntExtra("com.dralalia.terbaikoffline.extra.TRACK_INDEX", -1));
            assertEquals(Screens.playlistId(screenClass),
                    play.getStringExtra("com.dralalia.terbaikoffline.extra.PLAYLIST_ID"));

            // download
            Screens.pick(screen, 1, 12);
            assertEquals(4000, CacheTests.cached(b).length());
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(b).state);

            // rewind resets the position kept for the track
            cache.setProgress(b, 1500);
            Screens.pick(screen, 1, 18);
            assertEquals(0, cache.getItem(b).progress);

            // delete the downloaded file
            File fileA = CacheTests.cached(a);
            Screens.pick(screen, 0, 19);
            assertFalse(fileA.exists());
            assertFalse(cache.getItem(a).downloaded);
            // Only the chosen row's file is deleted.
            assertTrue(CacheTests.cached(b).exists());

            // cancel a running download: the downloader is stopped, no file is left
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            select(screen, 2, 12);
            // The download request for the held track is taken by hand and given to a
            // FileDownloader built here, so the test controls when it runs and can reach it later.
            Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
            downloader.onStartCommand(download, 0, 1);
            // Returns once the held request has reached the server, so the download is in
            // progress.
            server.awaitHeld();
            Services.idle();
            assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(c).state);
            // A running download shows its notification.
            assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            select(screen, 2, 13);
            // The cancel intent goes to the same downloader instance, which then stops itself.
            downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
            assertTrue(shadowOf(downloader).isStoppedBySelf());
            // The worker thread's looper is read by field name so the test can wait for that
            // thread to end.
            Looper worker = (Looper) Services.field(downloader, IntentService.class, "mServiceLooper");
            downloader.onDestroy(); // as Android does with a service that stopped itself
            // The held response is released only after the downloader is destroyed, so the worker
            // finishes with the service already stopped.
            server.release();
            // Waits up to 10000 ms; join also returns if the thread is still running then, in
            // which case the checks below fail.
            worker.getThread().join(10000);
            Services.drain();
            assertEquals(CacheItem.Status.CANCELLED, cache.getItem(c).state);
            assertFalse(cache.getItem(c).downloaded);
            File dir = Storage.getAudioDirectory();
            // Only B's file remains in the audio folder: A was deleted, and the cancelled download
            // left no partial file.
            assertEquals(Arrays.asList(CacheTests.cached(b).getName()), Arrays.asList(dir.list()));
            // The download notification is gone once the download is cancelled.
            assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        }
    }

    /** Picks a row's context-menu entry without letting the services answer yet. */
    private static void select(Activity screen, int row, int group) {
        screen.onContextItemSelected(Screens.menuItem(Screens.rowMenu(screen, row), group));
    }
}
