/*
 * Robolectric tests that drive AudioCacheService through its intent actions, its binding and its
 * direct methods. A local TestServer serves the audio bytes. Services.drain() runs after each
 * request so the queued work finishes before the checks. Each test checks both the service's
 * in-memory state and the index file in the app's file area. The first test is one long scenario
 * whose steps depend on the earlier ones: merging an older screen file, a download with autoplay,
 * delete, save and reload, then a restart.
 */
package com.dralalia.terbaikoffline;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** AudioCacheService's intents, its index file, the older screen file and the updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Raw prefixes of the actions and extras the service reads; changing those names in the
     * service makes these tests fail.
     */
    private static final String EXTRA = "com.dralalia.terbaikoffline.extra.";
    private static final String ACTION = "com.dralalia.terbaikoffline.AudioCache.action.";

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = CacheTests.device();
    }


    /**
     * Builds an explicit intent for one action, with the track's URL in the FROM_URI extra.
     */
    private Intent intent(String action, String url) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
    }

    @Test
    public void intentsIndexFileOlderFileAndRestart() throws Exception {
        try (TestServer server = new TestServer()) {
            server.put("/a.mp3", "audio/mpeg", new byte[3000]);
            String a = server.url("/a.mp3"), old = server.url("/old.mp3");
            // A screen's older cache file, with a track downloaded back then
            File oldFile = new File(Storage.getAudioDirectory(), "old.mp3");
            // mkdirs returns false when the folder already exists, so this also requires a storage
            // folder not left behind by an earlier run.
            assertTrue(oldFile.getParentFile().mkdirs() && oldFile.createNewFile());
            AudioCacheMap older = new AudioCacheMap(null);
            older.setFilename(old, "old.mp3");
            older.setDownloaded(old, true);
            // Written under the older screen's file name, which bind then receives as its second
            // argument.
            older.write(app.getFileStreamPath("Audio559876_cache.dat"));
            // which the shared index, read first, holds as not downloaded
            AudioCacheMap index = new AudioCacheMap(null);
            index.setStatus(old, CacheItem.Status.ERROR);
            index.write(app.getFileStreamPath(CacheTests.CACHE));

            // Binding with the shared index and the older file name merges the older entry. Its
            // downloaded state wins over the ERROR status in the index, and the older file is
            // deleted once merged.
            AudioCacheService cache = CacheTests.bind(CacheTests.CACHE, "Audio559876_cache.dat");
            assertTrue(cache.isDownloaded(old));
            assertEquals(oldFile.getPath(), cache.getPath(old));
            assertFalse(app.getFileStreamPath("Audio559876_cache.dat").exists());

            // START, then DOWNLOAD with autoplay as a screen sends it while the service is not bound
            Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                    .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", "list");
            // START comes first, then DOWNLOAD with AUTOPLAY_INTENT, a PendingIntent the service
            // fires once the file is done.
            app.startService(new Intent(ACTION + "START", null, app, AudioCacheService.class));
            app.startService(intent("DOWNLOAD", a).putExtra(EXTRA + "AUTOPLAY", true)
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
            List<String> actions = new ArrayList<>();
            // Every delivered intent is collected; the play intent must still carry the track
            // index it was created with, 2.
            for (Intent delivered : Services.drain()) {
                actions.add(delivered.getAction());
                if (AudioService.ACTION_PLAY.equals(delivered.getAction())) {
                    assertEquals(2, delivered.getIntExtra(EXTRA + "TRACK_INDEX", -1));
                }
            }
            assertTrue(actions.toString(), actions.contains(AudioService.ACTION_PLAY));
            // 3000 bytes is the size the server holds for /a.mp3.
            assertEquals(3000, CacheTests.cached(a).length());
            // the finished download saved the index
            AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath(CacheTests.CACHE), null);
            // The saved index holds both the new download and the merged older entry.
            assertTrue(saved.isDownloaded(a) && saved.isDownloaded(old));

            // DELETE
            File fileA = CacheTests.cached(a);
            app.startService(intent("DELETE", a));
            Services.drain();
            // DELETE removes both the file and the downloaded flag in the bound service.
            assertFalse(fileA.exists() || cache.isDownloaded(a));

            // SAVE_CACHE, then LOAD_CACHE of an index changed on disk
            app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
            Services.drain();
            saved = AudioCacheMap.read(app.getFileStreamPath(CacheTests.CACHE), null);
            assertFalse(saved.isDownloaded(a));
            // An entry added to the file behind the service's back checks that LOAD_CACHE rereads
            // the file instead of keeping its own copy.
            saved.setStatus("http://other/x.mp3", CacheItem.Status.QUEUED);
            saved.write(app.getFileStreamPath(CacheTests.CACHE));
            app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class));
            Services.drain();
            assertEquals(CacheItem.Status.QUEUED, cache.getItem("http://other/x.mp3").state);

            // a restart of the service, in a new process: the index comes back from its file
            cache.setStatus(a, CacheItem.Status.STOPPED);
            app.unbindService(CacheTests.connection);
            Services.drain();
            Services.reset();
            // The older file is gone now, so the old track's downloaded state must come from the
            // shared index alone.
            cache = CacheTests.bind(CacheTests.CACHE, "Audio559876_cache.dat");
            assertTrue(cache.isDownloaded(old));
            assertEquals(CacheItem.Status.STOPPED, cache.getItem(a).state);
            // server.paths has a single entry, so /old.mp3 was never requested: its downloaded
            // state came only from the merged index.
            assertEquals(1, server.paths.size());
        }
    }

    @Test
    public void entriesRecordedBeforeTheIndexIsNamedAreKept() throws Exception {
        // The service is started without binding and without an index name, yet it still takes
        // entries.
        AudioCacheService cache = (AudioCacheService) Services.start(new Intent(ACTION + "START", null, app, AudioCacheService.class));
        cache.setStatus("http://other/x.mp3", CacheItem.Status.QUEUED);
        // The index is named only afterwards; the entry set before must survive the switch rather
        // than be replaced by the file's content.
        cache.useCache(CacheTests.CACHE);
        Services.drain();
        assertEquals(CacheItem.Status.QUEUED, cache.getItem("http://other/x.mp3").state);
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        try (TestServer server = new TestServer()) {
            server.put("/a.mp3", "audio/mpeg", new byte[3000]);
            String a = server.url("/a.mp3");
            // The null second argument means there is no older screen file to merge.
            AudioCacheService cache = CacheTests.bind("one.dat", null);
            cache.download(a);
            // The index is switched while the download is still queued. The finished download must
            // be recorded in one.dat, the index active when it was requested.
            cache.useCache("two.dat");
            Services.drain();
            // The current index, two.dat, knows nothing of the track.
            assertFalse(cache.contains(a));
            AudioCacheMap one = AudioCacheMap.read(app.getFileStreamPath("one.dat"), null);
            assertTrue(one.isDownloaded(a));
            assertEquals(CacheItem.Status.DOWNLOADED, one.getItem(a).state);
            // The path in one.dat points at the real 3000-byte file.
            assertEquals(3000, new File(one.getPath(a)).length());
        }
    }
}
