/*
 * Handles one request at a time on the IntentService worker. The foreground notification shown in
 * onCreate stays up until onDestroy, after the queue is empty. A name with no registered map, or a
 * failed write, answers ERROR. The receiver matches each answer to its request by the echoed file
 * name.
 */
package com.dralalia.terbaikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file in the
 * app's files folder, and answers SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.dralalia.terbaikoffline.AudioCacheSaver.broadcast.";
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_FILENAME = "com.dralalia.terbaikoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it must show itself at once.
        startForeground(R.id.audio_cache_notification, AudioCacheUpdater.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map is looked up when the request is handled, so the save writes whatever the map
        // holds at that moment, not when the request was sent.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
