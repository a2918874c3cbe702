/*
 * Runs the same checks against three playlist manager services. Each is reached through a Manager
 * record holding its class, action prefix and static accessors. listen() registers one receiver
 * for every manager's broadcasts. send() starts an intent, drains, and returns what was heard,
 * each action cut to its last segment with any STATUS extra after a colon. All managers share one
 * file name in the app's files directory, so each pass overwrites or deletes it before relying on
 * it.
 */
package com.dralalia.terbaikoffline;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The three playlist managers, each driven by the intents the screens send it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Every extra key the managers read is this prefix plus a name such as FILENAME.
     */
    static final String EXTRA = "com.dralalia.terbaikoffline.PlaylistManager.extra.";
    /**
     * All managers read and write this one file in turn.
     */
    static final String FILE = "test_playlist.json";

    /** A manager with its action prefix and the static members the screens call. */
    static final class Manager {
        final Class<?> cls;
        /**
         * Start of every action and broadcast name of this manager.
         */
        final String prefix;
        final Function<Application, PlaylistStatus> status;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * Builds the intent AudioService is given to load a list, from a context and a file name.
         */
        final BiFunction<Context, String, Intent> loadIntent;

        Manager(Class<?> cls, String prefix, Function<Application, PlaylistStatus> status,
                Consumer<Playlist> setCurrent, Supplier<Playlist> current, BiFunction<Context, String, Intent> loadIntent) {
            this.cls = cls;
            this.prefix = prefix;
            this.status = status;
            this.setCurrent = setCurrent;
            this.current = current;
            this.loadIntent = loadIntent;
        }

        /**
         * Every intent built here names FILE, so all requests in a test touch the same file.
         */
        Intent intent(String action) {
            return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), cls)
                    .putExtra(EXTRA + "FILENAME", FILE);
        }
    }

    static final Manager[] MANAGERS = {
            new Manager(Audio559876_PlaylistManager.class, Audio559876_PlaylistManager.getActionPrefix(),
                    Audio559876_PlaylistManager::getStatus, Audio559876_PlaylistManager::setCurrentPlaylist,
                    Audio559876_PlaylistManager::getCurrentPlaylist, Audio559876_PlaylistManager::createLoadIntent),
            new Manager(Audio559877_PlaylistManager.class, Audio559877_PlaylistManager.getActionPrefix(),
                    Audio559877_PlaylistManager::getStatus, Audio559877_PlaylistManager::setCurrentPlaylist,
                    Audio559877_PlaylistManager::getCurrentPlaylist, Audio559877_PlaylistManager::createLoadIntent),
            new Manager(Audio571738_PlaylistManager.class, Audio571738_PlaylistManager.getPrefix(),
                    Audio571738_PlaylistManager::getStatus, Audio571738_PlaylistManager::setCurrentPlaylist,
                    Audio571738_PlaylistManager::getCurrentPlaylist, Audio571738_PlaylistManager::createLoadIntent),
    };

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> heard = new ArrayList<>();
    /**
     * Records each broadcast as its last action segment, plus :STATUS when a status extra is
     * present, giving entries like PLAYLIST_NOT_LOADED:STALE.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
        }
    };

    @Before
    public void listen() throws Exception {
        Services.reset();
        for (Manager m : MANAGERS) {
            IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // One receiver is registered with each manager's filter, so heard collects the
            // broadcasts of all three.
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
    }

    List<String> send(Intent intent) throws Exception {
        heard.clear();
        app.startService(intent);
        Services.drain();
        // Returns a copy, since heard is cleared by the next send.
        return new ArrayList<>(heard);
    }

    static Playlist screenList(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The id is set before building, so the list carries Audio559876/test.
        builder.id = "Audio559876/test";
        // Builds the Audio559876 screen's tracks from its resource arrays.
        return builder.fromResources(context, R.array.Audio559876_track_files, R.array.Audio559876_track_titles,
                R.array.Audio559876_track_descriptions, R.array.Audio559876_track_types).build();
    }

    @Test
    public void saveThenLoadFreshStaleMissingAndCorrupt() throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        for (Manager m : MANAGERS) {
            Playlist saved = screenList(app);
            m.setCurrent.accept(saved);
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), send(m.intent("SAVE")));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));

            // Clearing the current list makes the load's effect visible: afterwards the current
            // list matches the saved one in content and order.
            m.setCurrent.accept(null);
            // 86,400,000 ms is 24 hours, the oldest file this LOAD accepts.
            Intent load = m.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(load));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            assertTrue(m.current.get().isSame(saved) && m.current.get().isSameOrder(saved));

            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Moving the timestamp back 25 hours, one hour past the limit, makes the same LOAD
            // report STALE.
            json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), send(load));
            assertEquals(PlaylistStatus.STALE, m.status.apply(app));
            // AudioService's load request for a pending PLAY takes the file at any age.
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(m.loadIntent.apply(app, FILE)));

            // A file cut off after its first key fails to parse and gives ERROR_LOADING.
            Files.write(file.toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), send(load));

            file.delete();
            // With the file gone, LOAD reports NOT_FOUND and the status follows.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), send(load));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(app));
        }
    }

    static final String FEED_PATH = "/terbaikoffline/playlist-one.xml";

    /** Two episodes, a post without audio, and an iTunes title that is not the RSS title. */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Show</title><item><title>Episode 1</title><itunes:title>One</itunes:title><description>First</description>"
            + "<enclosure url=\"http://feeds.example.com/e1.mp3\" type=\"audio/mpeg\" length=\"9\"/></item>"
            + "<item><title>A post without audio</title></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://feeds.example.com/e2.mp3\" type=\"audio/mpeg\" length=\"9\"/></item>"
            + "</channel></rss>";

    /** The EXPAND a screen sends, after seeding the manager with an empty list of its id. */
    static Intent expand(Manager m) {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        seed.id = "Audio559876/test";
        // The seed has no tracks but carries the id, and becomes the manager's current list before
        // the intent is built.
        m.setCurrent.accept(seed.build());
        return m.intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio559876_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio559876_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio559876_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio559876_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.itemAt(i).title);
        }
        return titles;
    }

    @Test
    public void expandReplacesTheFeedByItsEpisodesAndSaves() throws Exception {
        try (TestServer server = new TestServer().useAsProxy()) {
            for (Manager m : MANAGERS) {
                // Deletes the previous manager's file, so the load below reads only this
                // expansion's save.
                new File(app.getFilesDir(), FILE).delete();
                server.put(FEED_PATH, "application/rss+xml", FEED);
                assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand(m)));
                assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
                Playlist expanded = m.current.get();
                // The three resource tracks come first, then the feed's two episodes. The item
                // without an enclosure is dropped, and each episode keeps its RSS title rather
                // than the other title element.
                assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Night Tone", "Episode 1", "Episode 2"),
                        titles(expanded));
                // Index 4 is the second episode, pointing at its enclosure URL.
                assertEquals("http://feeds.example.com/e2.mp3", expanded.urlAt(4));
                assertEquals("Audio559876/test", expanded.id);
                Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
                // A fresh loader reads the saved file back in the same order.
                loader.load(app, FILE);
                assertTrue(loader.getPlaylist(app).isSameOrder(expanded));

                // A feed that cannot be read adds nothing.
                server.put(FEED_PATH, 404);
                send(expand(m));
                // Only the three resource tracks remain.
                assertEquals(3, m.current.get().size());
            }
        }
    }

    /** A PLAY waiting for the list plays the track that the expansion adds. */
    @Test
    public void expandAnswersAWaitingPlay() throws Exception {
        // Gives every medium a 3000 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        try (TestServer server = new TestServer().useAsProxy().put(FEED_PATH, "application/rss+xml", FEED)) {
            for (Manager m : MANAGERS) {
                // Index 4 exists only after the feed is expanded. The PLAY carries the EXPAND as
                // its load intent, and the service must end up playing the second episode.
                AudioService service = (AudioService) Services.start(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                        .putExtra(AudioService.EXTRA_TRACK_INDEX, 4).putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio559876/test")
                        .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, expand(m), 0)));
                Services.drain();
                assertEquals("Episode 2", service.getCurrentItem().title);
            }
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        try (TestServer feed = new TestServer().useAsProxy().put(FEED_PATH, "application/rss+xml", FEED)) {
            for (Manager m : MANAGERS) {
                // hold and then awaitHeld leave the expansion blocked on its feed request.
                feed.hold(FEED_PATH, 0);
                new File(app.getFilesDir(), FILE).delete();
                Intent expand = expand(m);
                Playlist seed = m.current.get();
                heard.clear();
                // Started without draining, so the expansion is still running when the cancel
                // arrives.
                Service manager = Services.start(expand);
                feed.awaitHeld();
                assertEquals(PlaylistStatus.EXPANDING, m.status.apply(app));
                // The cancel goes straight to the running manager's onStartCommand, as start id 2.
                manager.onStartCommand(m.intent("CANCEL"), 0, 2);
                // The feed is released only after the cancel, so the expansion resumes with the
                // cancel already received.
                feed.release();
                Services.awaitWork(manager);
                // Waits for the manager's work, then idles, so the ERROR broadcast has been
                // delivered before the checks.
                Services.idle();
                assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), heard);
                assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
                // The current list is still the same seed object, and no file was saved.
                assertTrue(m.current.get() == seed && !new File(app.getFilesDir(), FILE).exists());
            }
        }
    }
}
