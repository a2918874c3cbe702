package com.dralalia.terbaikoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/** What the download-cache tests share: a mounted storage, a screen's saved list, a held download. */
final class CacheTests {
    static final String CACHE = "audio_cache.dat";

    static ServiceConnection connection;

    private CacheTests() {
    }

    /**
     * A device with shared storage, a playable medium, and nothing left by an earlier test: no
     * cache index, and no receivers of its services (LocalBroadcastManager is a static).
     */
    static Context device() throws Exception {
        forgetReceivers();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Services.reset();
        AudioCacheService.putMap(CACHE, null);
        return RuntimeEnvironment.getApplication();
    }

    /** Also after a test, so that its services do not answer the next test's. */
    static void forgetReceivers() throws Exception {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** The screen's saved playlist file (PlaylistLoader's format, saved now) with remote tracks. */
    static void savedList(Class<?> screen, String... urls) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String url : urls) {
            items.append(items.length() > 0 ? "," : "").append("{\"url\":\"").append(url)
                    .append("\",\"title\":\"T\",\"description\":\"D\",\"streamType\":\"STREAM\"}");
        }
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\""
                + screen.getSimpleName() + "/test\",\"ownerClass\":\"" + screen.getName() + "\",\"folder\":\"audio\","
                + "\"source\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":0,"
                + "\"items\":[" + items + "]}}";
        try (FileOutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput(screen.getSimpleName() + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Binds the service as a screen does: the shared index, then the screen's older file merged in. */
    static AudioCacheService bind(String cacheFile, String olderFile) throws Exception {
        AudioCacheService[] bound = new AudioCacheService[1];
        Context app = RuntimeEnvironment.getApplication();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = (AudioCacheService) ((ServiceBinder<?>) service).serviceReference.get();
                bound[0].useCache(cacheFile);
                if (olderFile != null) {
                    bound[0].mergeCache(olderFile);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        CacheTests.drain();
        return bound[0];
    }

    /** Services.drain, keeping the intents it delivered. */
    static List<Intent> drain() throws Exception {
        List<Intent> delivered = new ArrayList<>();
        Services.idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;
             Services.idle()) {
            delivered.add(intent);
            Services.deliver(intent);
        }
        return delivered;
    }

    static File cached(String url) {
        return new File(AudioCacheService.getMap(CACHE).getPath(url));
    }

    /** Serves /held.mp3: half its body, then the rest once released. */
    static final class Held implements AutoCloseable {
        final CountDownLatch sent = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        private final HttpServer server;

        Held() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/held.mp3", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 2000);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[1000]);
                    out.flush();
                    sent.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[1000]);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/held.mp3";
        }

        @Override
        public void close() {
            release.countDown();
            server.stop(0);
        }
    }
}
