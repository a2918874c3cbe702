/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, the asset folder and the sound type. setSound then copies the audio, registers it and
 * makes it the default. The outcome goes out as a local broadcast. Any IOException or
 * RuntimeException along the way becomes an ERROR broadcast carrying the exception's message, so a
 * failure never escapes the worker.
 */
package com.dralalia.terbaikoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: the track (a bundled asset or
 * a downloaded file) is copied to the shared storage folder for that sound type, added to the
 * media store as that kind of sound and set as the default. Answers RINGTONE_SET, or ERROR with
 * a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dralalia.terbaikoffline.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means the ringtone; the same value picks the folder, the media-store
        // flags and which default is replaced.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Added after the try, so success and error broadcasts alike carry the DEFAULT category
        // and the requested type.
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        String name;
        if (item.isLocal()) {
            // A local item's url is an asset path, relative to the optional folder. For example,
            // folder "tracks" and url "a.mp3" open "tracks/a.mp3", and the copy is named "a.mp3".
            String asset = TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url;
            in = getAssets().open(asset);
            name = new File(asset).getName();
        } else {
            // Only a file that the shared download index marks as downloaded and that still exists
            // is used; anything else ends in the not-downloaded error.
            File downloaded = Storage.getDownloadedFile(item.url);
            if (downloaded == null) {
                throw new IOException(getString(R.string.error_track_not_downloaded, item.title));
            }
            in = new FileInputStream(downloaded);
            name = downloaded.getName();
        }
        // Any type other than notification or alarm goes into the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For each of the three RingtoneManager types exactly one flag is true, and the file is
        // kept out of the music list.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // From API level Q on, the row is inserted first with a relative path and the media store
        // creates the file. Before Q, the file is written directly and its absolute path is
        // registered afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store places the file in the shared folder and hands out a stream to fill.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert skips the copy and falls through to the null check below.
            if (uri != null) {
                copy(in, resolver.openOutputStream(uri));
            }
        } else {
            // The folder may already exist; if it cannot be made, opening the FileOutputStream
            // fails with an IOException.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // A file of the same name already in the folder is overwritten.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // Both branches reach this point with a null uri when the media store refused the row.
        if (uri == null) {
            throw new IOException(getString(R.string.error_media_store, item.title));
        }
        // The system default is switched only now, with the file and row in place, so a failed
        // copy or insert leaves the old sound set.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes both streams even when a read or write throws, so callers hand
        // over ownership of both.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        }
    }
}
