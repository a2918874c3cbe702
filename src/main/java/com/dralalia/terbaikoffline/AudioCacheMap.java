/*
 * Holds the download cache's per-URL entries in a HashMap guarded by the map's own lock. Reads
 * return item.copy() or a default, and setters create a missing entry first through entry().
 * Status changes go out to statusListener and files dropped by mergeFrom go to mapListener; both
 * fields are volatile so they can be swapped from another thread. read and write turn the map into
 * one JSON object keyed by URL, each value holding state, downloaded, fileName and progress.
 */
package com.dralalia.terbaikoffline;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's index: one entry per URL with its status, downloaded flag, file name and
 * playback progress. It is read and written as JSON by AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater.
 */
public class AudioCacheMap {
    interface MapListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * One shared instance built without a map listener; anything set on it is seen by every user
     * of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile MapListener mapListener;
    volatile AudioCacheApi.AudioCacheListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Makes setters on an unknown key add a fresh CacheItem instead of failing.
     */
    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty(), never null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    /** A change of status is reported to the status listener. */
    void setStatus(String key, CacheItem.Status status) {
        // The entry is fetched under the lock, but the comparison and the listener call run
        // outside it, so the listener is never called while the map is locked. Setting the same
        // status twice reports only once.
        CacheItem item = entry(key);
        if (item.state == status) {
            return;
        }
        item.state = status;
        // Read into a local once, so a concurrent change of the volatile field cannot null it
        // between the check and the call.
        AudioCacheApi.AudioCacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    void setFilename(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    String getDirectory() {
        return Storage.getAudioDirectory().getPath();
    }

    /**
     * The path of a key's file in the cache directory. A key without an entry is taken as a file
     * name of that directory; an entry without a file gives "".
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // For example, key "a.mp3" with no entry gives <audio dir>/a.mp3, while an entry whose
        // fileName is null or empty gives "".
        return TextUtils.isEmpty(name) ? "" : new File(getDirectory(), name).getPath();
    }

    /** A file name for a URL: a hash of the whole URL, then its last path segment. */
    String makeFilename(String url) {
        // A URL with no path segment gives "audio", and any character other than a letter, digit,
        // dot, underscore or dash becomes '_'. For example .../a/x y.mp3 and .../b/x y.mp3 both
        // end in "_x_y.mp3" but get different hex prefixes unless their hashes collide.
        String segment = Uri.parse(url).getLastPathSegment();
        String name = segment == null ? "audio" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    /**
     * Takes in the other map's entries; they win over this map's, except that a downloaded entry
     * here is not replaced by one that is not downloaded. A downloaded file replaced by another
     * one is deleted and reported to the map listener.
     */
    void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock first, so the locks of the two maps are never
        // held together.
        Map<String, CacheItem> incoming = other.snapshot();
        for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
            String key = e.getKey();
            CacheItem item = e.getValue();
            String oldPath = null;
            synchronized (this) {
                CacheItem mine = items.get(key);
                // Without this skip, an incoming record that never finished downloading would
                // reset a finished entry here.
                if (mine != null && mine.downloaded && !item.downloaded) {
                    continue;
                }
                // The old file is dropped only when the incoming entry names a different file;
                // with the same name the file stays on disk.
                if (mine != null && mine.downloaded && !TextUtils.isEmpty(mine.fileName)
                        && !mine.fileName.equals(item.fileName)) {
                    oldPath = new File(getDirectory(), mine.fileName).getPath();
                }
                items.put(key, item);
            }
            // The file is deleted and the listener told after the lock is released, so disk work
            // and listener code do not block other callers. deleted is false when the file could
            // not be removed.
            if (oldPath != null) {
                boolean deleted = new File(oldPath).delete();
                MapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(key, oldPath, deleted);
                }
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copy.put(e.getKey(), e.getValue().copy());
        }
        return copy;
    }

    void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Serialises a snapshot, so the lock is not held while JSON is built or the file is
            // written. JSON errors surface as IOException, like file errors.
            for (Map.Entry<String, CacheItem> e : snapshot().entrySet()) {
                CacheItem item = e.getValue();
                json.put(e.getKey(), new JSONObject().put("state", item.state.name())
                        .put("downloaded", item.downloaded).put("fileName", item.fileName)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file is overwritten in full, and try-with-resources closes the stream even when the
        // write fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap read(File file, MapListener listener) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(listener);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // state and downloaded are required: a missing field or an unknown state name
                // rejects the whole file. fileName falls back to "" and progress to 0.
                item.state = CacheItem.Status.valueOf(o.getString("state"));
                item.downloaded = o.getBoolean("downloaded");
                item.fileName = o.optString("fileName");
                item.progress = o.optInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Wrapped as a plain IOException, so AudioCacheLoader reports a bad file as ERROR
            // rather than as FILE_NOT_FOUND.
            throw new IOException("Unreadable cache file " + file, e);
        }
        return map;
    }
}
