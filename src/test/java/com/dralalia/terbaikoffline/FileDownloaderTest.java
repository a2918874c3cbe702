/*
 * Drives FileDownloader both through AudioCacheService's DOWNLOAD action and by starting it
 * directly, recording every matching local broadcast in arrival order. setUp binds the cache
 * service to the shared cache before each test. download() starts a request, drains the services
 * and returns the broadcasts heard since it cleared the list. actions() reduces each one to its
 * last dotted segment for compact asserts. A TestServer serves the bytes and records each
 * request's path and headers.
 */
package com.dralalia.terbaikoffline;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FileDownloader, as AudioCacheService starts it for a DOWNLOAD intent. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Every extra key is this prefix plus a name such as FROM_URI or TO_PATH.
     */
    private static final String EXTRA = "com.dralalia.terbaikoffline.extra.";
    /**
     * Filled by the receiver from setUp. download() returns this same list and clears it on every
     * call, so read it before the next request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = CacheTests.device();
        IntentFilter filter = new IntentFilter();
        // Only the downloader's three actions and the two cache-service actions named here are
        // recorded; other broadcasts pass unseen.
        for (String action : new String[]{FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_ERROR, "com.dralalia.terbaikoffline.AudioCache.broadcast.ERROR",
                "com.dralalia.terbaikoffline.AudioCache.broadcast.ALREADY_IN_CACHE"}) {
            filter.addAction(action);
        }
        // An intent matches only if each of its categories is in the filter, so broadcasts
        // carrying the default category need it listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // No older file is given, so nothing is merged into the shared index.
        CacheTests.bind(CacheTests.CACHE, null);
    }

    private List<Intent> download(String url, boolean overwrite) throws Exception {
        broadcasts.clear();
        app.startService(new Intent("com.dralalia.terbaikoffline.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", overwrite));
        // Draining runs the service work until the download has finished and broadcast.
        Services.drain();
        return broadcasts;
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // The greedy pattern drops everything up to the last dot, so an action ending in
            // .broadcast.ERROR becomes ERROR.
            actions.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        return actions;
    }


    @Test
    public void downloadsWithAcceptHeaderInProgressSteps() throws Exception {
        // 5 MiB is 5,242,880 bytes and 5% of it is 262,144, so the 2 MiB step applies. That gives
        // progress at 2 and 4 MiB plus the final report at the full size.
        int size = 5 * 1024 * 1024;
        try (TestServer server = new TestServer()) {
            String url = server.put("/big.mp3", "audio/mpeg", new byte[size]).url("/big.mp3");
            List<Intent> replies = download(url, false);
            assertEquals("[audio/*]", String.valueOf(server.headers.get(0).get("Accept")));
            // a step every 2 MB (5% of the size is less), and one at the end
            assertEquals("[PROGRESS, PROGRESS, PROGRESS, DOWNLOADED]", actions(replies).toString());
            for (Intent progress : replies.subList(0, 3)) {
                assertEquals(size, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
            }
            // The third progress report carries the full size, so PROGRESS_BYTES equals
            // TOTAL_BYTES at the end.
            assertEquals(size, replies.get(2).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
            File file = new File(replies.get(3).getStringExtra(EXTRA + "TO_PATH"));
            assertEquals(size, file.length());
            // The file named in DOWNLOADED is the one the shared cache maps this URL to.
            assertEquals(CacheTests.cached(url), file);
        }
    }

    /**
     * A directory as the destination takes the file name from the URL; a request without
     * parameters is an error, and a cancel that matches no download answers nothing.
     */
    @Test
    public void directoryDestinationBareRequestAndUnmatchedCancel() throws Exception {
        try (TestServer server = new TestServer()) {
            String url = server.put("/dir/track.mp3", "audio/mpeg", new byte[100]).url("/dir/track.mp3");
            File dir = app.getFilesDir();
            broadcasts.clear();
            // Started directly, not through the cache service, with TO_PATH pointing at a
            // directory rather than a file.
            app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
                    .putExtra(EXTRA + "TO_PATH", dir.getPath()));
            Services.drain();
            // Only the last broadcast is checked; it names track.mp3 inside the directory.
            assertEquals(new File(dir, "track.mp3").getPath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "TO_PATH"));

            broadcasts.clear();
            // An intent with no action and no extras answers with exactly one ERROR.
            app.startService(new Intent(app, FileDownloader.class));
            Services.drain();
            assertEquals("[ERROR]", actions(broadcasts).toString());
            broadcasts.clear();
            // The ?other suffix makes the URL differ from the finished download, so the cancel
            // matches nothing.
            app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url + "?other"));
            Services.drain();
            assertEquals("[]", actions(broadcasts).toString());
        }
    }

    @Test
    public void refusedTypesErrorsAndFilesAlreadyThere() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try (TestServer server = new TestServer()) {
            // Three paths: one answers HTML, one answers 404, and one serves 3000 bytes of audio.
            server.put("/page.mp3", "text/html; charset=utf-8", "<html></html>").put("/gone.mp3", 404)
                    .put("/a.mp3", "audio/mpeg", new byte[3000]);
            for (String path : new String[]{"/page.mp3", "/gone.mp3"}) {
                String url = server.url(path);
                List<Intent> replies = download(url, false);
                // Each failure gives two ERROR broadcasts, the first naming the path. The cache
                // item is marked ERROR and the cache directory is left empty.
                assertEquals(path, "[ERROR, ERROR]", actions(replies).toString());
                String message = replies.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE");
                assertTrue(message, message.contains(path));
                assertEquals(CacheItem.Status.ERROR, AudioCacheService.getMap(CacheTests.CACHE).getItem(url).state);
                assertFalse(CacheTests.cached(url).getParentFile().list().length > 0);
            }
            String url = server.url("/a.mp3");
            download(url, false);
            // Three recorded requests: the two failures and this download.
            assertEquals(3, server.paths.size());
            // In the cache already: no request, and no download notification left behind
            assertEquals("[ALREADY_IN_CACHE]", actions(download(url, false)).toString());
            assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            // Fetched again on request, but the file on disk is kept
            assertEquals("[DOWNLOADED]", actions(download(url, true)).toString());
            // After the OVERWRITE request reports DOWNLOADED, the server still holds three
            // recorded paths.
            assertEquals(3, server.paths.size());
            assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        }
    }
}
