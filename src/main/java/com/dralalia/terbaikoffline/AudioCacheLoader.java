/*
 * Handles one request at a time on the IntentService worker thread. The map is parsed and handed
 * to AudioCacheService before the broadcast goes out, so a receiver of LOADED can fetch it by the
 * same name. The MERGE_AND_DELETE flag is only echoed back, false when absent, for the receiver to
 * act on.
 */
package com.dralalia.terbaikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder, registers its map with AudioCacheService under
 * the file name, and answers LOADED, FILE_NOT_FOUND or ERROR with the name and the request's
 * MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.dralalia.terbaikoffline.AudioCacheLoader.broadcast.";
    static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_FILENAME = "com.dralalia.terbaikoffline.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.dralalia.terbaikoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // FileNotFoundException must be caught before IOException, which it extends. A missing
            // file answers FILE_NOT_FOUND, and any other read or parse failure answers ERROR; in
            // neither case is a map registered.
            AudioCacheService.putMap(filename, AudioCacheMap.read(getFileStreamPath(filename), null));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
