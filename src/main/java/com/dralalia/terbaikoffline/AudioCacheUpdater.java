/*
 * Acts only on SET_DOWNLOADED, on the IntentService worker, under the same foreground notification
 * as AudioCacheSaver. It uses the map AudioCacheService has registered for the cache file, else
 * reads the file, else starts an empty map. It then sets the entry's file name, downloaded flag
 * and DOWNLOADED status and writes the whole map back. Any other action answers ERROR without
 * touching a file.
 */
package com.dralalia.terbaikoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the entry of KEY is
 * marked downloaded to the file at PATH and the file is written again. The answer, SAVED or
 * ERROR, carries the request's extras, so an autoplay intent can still be sent.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.dralalia.terbaikoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.dralalia.terbaikoffline.AudioCacheUpdater.broadcast.";
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dralalia.terbaikoffline.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.dralalia.terbaikoffline.extra.KEY";
    static final String EXTRA_PATH = "com.dralalia.terbaikoffline.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** The notification of the cache's foreground services, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        // Both cache services post under the same notification id, and setOnlyAlertOnce keeps
        // their repeated startForeground calls from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            try {
                AudioCacheMap map = AudioCacheService.getMap(cacheFile);
                if (map == null) {
                    try {
                        // A missing file means nothing was saved yet, so a fresh map is used; an
                        // unreadable file still fails the request with ERROR.
                        map = AudioCacheMap.read(getFileStreamPath(cacheFile), null);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the name is stored, because AudioCacheMap.getPath joins it with the cache
                // directory. For example, a PATH of /x/audio/1a2b_song.mp3 stores 1a2b_song.mp3.
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                // The map's status listener is called only if one was set on this map; a map just
                // read from the file or newly created has none.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(getFileStreamPath(cacheFile));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
