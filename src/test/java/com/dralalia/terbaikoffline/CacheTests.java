/*
 * Holds the setup the download-cache tests share. device() resets services and gives every media
 * source a 1000 ms duration. bind() binds AudioCacheService and drains the service queue so the
 * connection has fired before it returns. cached() maps a URL to its file in the shared cache's
 * map.
 */
package com.dralalia.terbaikoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the download-cache tests share: a device and a bound cache service. */
final class CacheTests {
    /**
     * cached() always reads this map, whatever cache file bind() was given.
     */
    static final String CACHE = "audio_cache.dat";

    /**
     * Holds the connection from the latest bind() call; each call replaces it.
     */
    static ServiceConnection connection;

    private CacheTests() {
    }

    /** A device with a playable medium and nothing left by an earlier test. */
    static Context device() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Services.reset();
        return RuntimeEnvironment.getApplication();
    }

    /** Binds the service as a screen does: the shared index, then the screen's older file merged in. */
    static AudioCacheService bind(String cacheFile, String olderFile) throws Exception {
        // A one-element array lets the anonymous connection hand the service out of its callback.
        AudioCacheService[] bound = new AudioCacheService[1];
        Context app = RuntimeEnvironment.getApplication();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to its service. useCache runs before mergeCache,
                // so the older file is merged after the index is chosen.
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
        // Runs the queued bind; without it onServiceConnected would not have fired and bound[0]
        // would still be null.
        Services.drain();
        return bound[0];
    }

    static File cached(String url) {
        return new File(AudioCacheService.getMap(CACHE).getPath(url));
    }
}
