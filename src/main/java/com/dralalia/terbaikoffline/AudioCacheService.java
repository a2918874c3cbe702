/*
 * Keeps an in-memory map of cached audio downloads in an Android service and coordinates separate
 * loader, saver, downloader and updater services through local broadcasts. Public API calls and
 * onStartCommand actions start the work. Receivers registered in onCreate turn the replies into
 * status changes on the current AudioCacheMap and send them back out under AudioCache actions. The
 * state they share is the current map and filename, in-flight markers (savingFilename,
 * loadingFilename, nextFilename), the pending-download set and count that hold the service in the
 * foreground, and two timestamps that decide whether a save is due. onCreate must run before any
 * broadcast helper, since it sets broadcastManager.
 */
package com.dralalia.terbaikoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi accessor delegates to cacheMap and falls back to a default when it is null,
 * which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Also names the private SharedPreferences file that holds the notfound_ flags.
     */
    private static final String TAG = "AudioCacheService";

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration dereferences it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Process-wide registry from cache filename to its map, shared by every instance of the
     * service. It is created lazily by the first putMap, so getMap returns null until something
     * has been registered. A map is registered here before the saver is started, and merge replies
     * are resolved by looking the loaded map up here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty filename is ignored. A null map removes the entry instead of storing it,
     * because ConcurrentHashMap rejects null values.
     */
    public static void putMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Handles replies for the save started by startSaver. Each of the three outcomes clears
     * savingFilename so that the same file can be saved again, then starts any load deferred in
     * nextFilename. Only SAVED moves lastSaveMillis, so after a cancelled or failed save
     * hasChanged stays true and the next saveIfChanged retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralalia.terbaikoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FILENAME");
                // Replies for a file other than the one in flight are ignored. For example, with
                // savingFilename "a", a SAVED reply for "b" does nothing.
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the map as saved now. A status change at t=100 followed by this reply
                    // at t=150 makes hasChanged compare 100 > 150, which is false.
                    lastSaveMillis = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Cleared before the deferred load so that a later startSaver for this file is
                    // not blocked.
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.dralalia.terbaikoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // The same filename match as for SAVED, but lastSaveMillis is untouched because
                // nothing was written.
                String filename = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.dralalia.terbaikoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The generic error broadcast carries an empty FILE and no message.
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load reply. With MERGE_AND_DELETE set, a load started by mergeCache
     * folds another file's entries into the current cache. Without the flag, it is a load of the
     * current file started through loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralalia.terbaikoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.dralalia.terbaikoffline.extra.MERGE_AND_DELETE", false)) {
                        // Merging the current file into itself is skipped.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is found through the static registry; if nothing is
                            // registered under the name, the reply is dropped.
                            AudioCacheMap loadedMap = getMap(filename);
                            if (loadedMap != null) {
                                // merge the loaded cache into the current one, then drop its file
                                loadedMap.mapListener = mapListener;
                                loadedMap.statusListener = cacheListener;
                                // The current entries are merged into the loaded map, which then
                                // becomes cacheMap and is registered under currentFilename. The
                                // merged result therefore belongs to the current file, while the
                                // source file is deleted and its registry entry removed.
                                if (loadedMap != cacheMap && cacheMap != null)
                                    loadedMap.mergeFrom(cacheMap);
                                cacheMap = loadedMap;
                                putMap(currentFilename, cacheMap);
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored. The merged entries already
                                    // live in the current map.
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                // Flags the source file so that mergeCache does not request it
                                // again once it has been merged and deleted.
                                setNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Counts as a change, so the next saveIfChanged writes the merged
                                // map under the current file.
                                lastChangeMillis = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(nextFilename))
                            nextFilename = "";
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the marker lets loadCache request this file again later.
                        loadingFilename = "";
                    }
                }
            } else if ("com.dralalia.terbaikoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FILENAME");
                // Only the load that is in flight is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dralalia.terbaikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FILENAME");
                // For a merge load, a missing file is recorded so that mergeCache skips it from
                // now on. For a plain load of the file in flight, it is reported as a generic
                // error.
                if (intent.getBooleanExtra("com.dralalia.terbaikoffline.extra.MERGE_AND_DELETE", false)) {
                    setNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.dralalia.terbaikoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FILENAME");
                // Errors from merge loads are not broadcast and leave loadingFilename alone.
                if (!intent.getBooleanExtra("com.dralalia.terbaikoffline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Called by the map after it tries to delete a file: success goes out as DELETED, failure as
     * ERROR with a formatted message.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Called for every item status change. Bumping lastChangeMillis is what makes hasChanged true,
     * and it drives saveIfChanged. The status name and key are then broadcast as STATUS_CHANGE.
     */
    private AudioCacheApi.AudioCacheListener cacheListener = new AudioCacheApi.AudioCacheListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {

            // Must come before the broadcast so that receivers reacting to the broadcast already
            // see the change recorded.
            lastChangeMillis = System.currentTimeMillis();

            {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.dralalia.terbaikoffline.AudioCache.broadcast.STATUS_CHANGE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dralalia.terbaikoffline.extra.STATUS", status.name());
                broadcast.putExtra("com.dralalia.terbaikoffline.extra.FILE", key);
                broadcastManager.sendBroadcast(broadcast);
            }

            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Empty means no cache file has been chosen yet; useCache treats that case by adopting the
     * first file with a merge.
     */
    private String currentFilename = "";

    /**
     * A filename whose load is run by the saver receiver once the save in flight finishes; empty
     * means none. loadCache clears it when it starts that file.
     */
    private String nextFilename = "";

    /**
     * Field initializers run in textual order, so mapListener is already set here. onCreate
     * attaches the status listener or replaces this map if it is AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Always saves the current cacheMap, whatever file name is given.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Writes the current file only when a status change is newer than the last successful save.
     * Both timestamps start at 0, so a fresh service saves nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Tells clients that a save completed, with the cache filename.
     */
    final void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dralalia.terbaikoffline.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dralalia.terbaikoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Tells clients that a cache file was loaded or merged into the current one.
     */
    final void broadcastLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dralalia.terbaikoffline.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dralalia.terbaikoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Tells clients that a URL's audio is stored at path.
     */
    final void broadcastDownloaded(String url, String path) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dralalia.terbaikoffline.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dralalia.terbaikoffline.extra.FROM_URI", url);
        broadcast.putExtra("com.dralalia.terbaikoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shared by saver and loader cancellations; the filename tells which one.
     */
    final void broadcastCancelled(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dralalia.terbaikoffline.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dralalia.terbaikoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Tells clients that the local file for a URL was removed.
     */
    final void broadcastDeleted(String url, String path) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dralalia.terbaikoffline.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dralalia.terbaikoffline.extra.FROM_URI", url);
        broadcast.putExtra("com.dralalia.terbaikoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * An error tied to one item, with a readable message under ERROR_MESSAGE.
     */
    final void broadcastError(String url, String message) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dralalia.terbaikoffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dralalia.terbaikoffline.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.dralalia.terbaikoffline.extra.FILE", url);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * An error not tied to any item. FILE is set to an empty string and no message extra is added.
     */
    final void broadcastError() {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dralalia.terbaikoffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dralalia.terbaikoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Stores notfound_<filename> = true, which mergeCache reads. A null or empty name is ignored,
     * and apply writes asynchronously.
     */
    private static void setNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Download events are handled only when they are tagged with the current cache filename or
     * name a URL already in the current map. A DOWNLOADED event for another cache file is also
     * forwarded to the updater so that file's own map records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.dralalia.terbaikoffline.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while this same cache file was current,
            // because download tags each request with currentFilename.
            boolean currentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.dralalia.terbaikoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String urlString = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0 && (currentFile || cacheMap.contains(urlString))) {
                    String pathString = intent.getStringExtra("com.dralalia.terbaikoffline.extra.TO_PATH");
                    // Downloads that reach the current map without passing through download() are
                    // also added to the pending set, so their completion is recognised later.
                    cacheMap.setStatus(urlString, CacheItem.Status.DOWNLOADING);
                    addPending(urlString);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.dralalia.terbaikoffline.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dralalia.terbaikoffline.extra.FROM_URI", urlString);
                    broadcast.putExtra("com.dralalia.terbaikoffline.extra.TO_PATH", pathString);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.dralalia.terbaikoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String urlString = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0 && (currentFile || cacheMap.contains(urlString))) {
                    String path = intent.getStringExtra("com.dralalia.terbaikoffline.extra.TO_PATH");
                    // The map is marked downloaded before the status changes, so status listeners
                    // already see the item as present.
                    cacheMap.setDownloaded(urlString, true);
                    cacheMap.setStatus(urlString, CacheItem.Status.DOWNLOADED);

                    // The autoplay intent travels with the download request; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Must be read before removePending, which would otherwise make isPending
                    // false for every URL.
                    boolean processManagerTask = currentFile || isPending(urlString);

                    removePending(urlString);

                    broadcastDownloaded(urlString, path);

                    // Only downloads this service counted, or tracked as pending, lower the
                    // foreground count.
                    if (processManagerTask) {
                        finishOneDownload();
                    }
                }

                // Runs whether or not the block above matched, but only for events tagged with
                // another cache file.
                if (!currentFile) {
                    // the download belongs to another cache file: let the updater record it there
                    String path = intent.getStringExtra("com.dralalia.terbaikoffline.extra.TO_PATH");
                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            urlString != null && !urlString.isEmpty() &&
                            path != null && !path.isEmpty()) {
                        // All extras of the broadcast, including AUTOPLAY and AUTOPLAY_INTENT, are
                        // copied first, then the three updater keys are set explicitly.
                        // startForegroundService obliges the started service to enter the
                        // foreground soon after starting.
                        Intent updaterIntent = new Intent("com.dralalia.terbaikoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.dralalia.terbaikoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.dralalia.terbaikoffline.extra.KEY", urlString);
                        updaterIntent.putExtra("com.dralalia.terbaikoffline.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.dralalia.terbaikoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String urlString = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0 && (currentFile || cacheMap.contains(urlString))) {
                    // Both sizes default to 0 when the extras are absent, which gives an empty
                    // determinate bar.
                    long progressLong = intent.getLongExtra("com.dralalia.terbaikoffline.extra.PROGRESS_BYTES", 0);
                    long maxLong = intent.getLongExtra("com.dralalia.terbaikoffline.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String path = intent.getStringExtra("com.dralalia.terbaikoffline.extra.TO_PATH");
                    if (path != null) {
                        filename = path;
                        // Keeps only the last path segment, for example "/data/cache/a.mp3" gives
                        // "a.mp3". Backslash is tried only when there is no slash, and a path
                        // without either is shown whole.
                        int pos = filename.lastIndexOf('/');
                        if (pos < 0)
                            pos = filename.lastIndexOf('\\');
                        if (pos >= 0) {
                            filename = filename.substring(pos + 1);
                        }
                    }
                    // The shared builder is reused, so this text and progress stay on the
                    // foreground notification until the next update.
                    Notification notification = createNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) maxLong, (int) progressLong, false)
                            .build();
                    // Uses the same id as startForeground in download, so it updates the
                    // foreground notification instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.dralalia.terbaikoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String urlString = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0 && (currentFile || cacheMap.contains(urlString))) {
                    // Unlike DOWNLOADED, a cancelled URL is removed from the pending set only when
                    // it counts toward the foreground total.
                    cacheMap.setStatus(urlString, CacheItem.Status.CANCELLED);
                    boolean processManagerTask = currentFile || isPending(urlString);
                    if (processManagerTask) {
                        removePending(urlString);
                        finishOneDownload();
                    }
                }
            }
            if ("com.dralalia.terbaikoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String urlString = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FROM_URI");
                if (urlString != null && urlString.length() > 0 && (currentFile || cacheMap.contains(urlString))) {
                    // The status is set before the error goes out, so listeners see ERROR first.
                    cacheMap.setStatus(urlString, CacheItem.Status.ERROR);
                    String errorString = intent.getStringExtra("com.dralalia.terbaikoffline.extra.ERROR_MESSAGE");

                    // A specific message goes out tied to the URL; otherwise the generic error
                    // with an empty FILE is sent.
                    if (errorString != null && errorString.length() > 0) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.dralalia.terbaikoffline.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dralalia.terbaikoffline.extra.ERROR_MESSAGE", errorString);
                        broadcast.putExtra("com.dralalia.terbaikoffline.extra.FILE", urlString);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    // The same counting rule as for CANCELLED: only current-file or pending
                    // downloads release the foreground.
                    boolean processManagerTask = currentFile || isPending(urlString);

                    if (processManagerTask) {
                        removePending(urlString);
                        finishOneDownload();
                    }
                }
            }

        }
    }

    /**
     * The file whose save is in flight; "" means none. startSaver refuses to start a second save
     * of the same name until a reply clears it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The file whose load is in flight; "" means none, and loadCache refuses duplicates in the
     * same way.
     */
    private String loadingFilename;

    /**
     * Handles replies from the updater for downloads recorded in another cache file. Only keys
     * still in the pending set lower the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralalia.terbaikoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dralalia.terbaikoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dralalia.terbaikoffline.extra.PATH");
                    // The autoplay intent is fired here as well, because the forwarded request
                    // carried the download's extras.
                    if (intent.getBooleanExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Checked before removal, for the same reason as in the downloader receiver.
                    boolean processManagerTask = isPending(key);

                    if (processManagerTask) {
                        removePending(key);
                        // DOWNLOADED is broadcast in both branches; only the pending case also
                        // releases one foreground slot.
                        broadcastDownloaded(key, path);
                        finishOneDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dralalia.terbaikoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dralalia.terbaikoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled updates produce no broadcast; they only release the slot when the
                    // key was pending.
                    boolean processManagerTask = isPending(key);

                    if (processManagerTask) {
                        removePending(key);
                        finishOneDownload();
                    }
                }
            } else if ("com.dralalia.terbaikoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dralalia.terbaikoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean processManagerTask = isPending(key);

                    if (processManagerTask) {
                        removePending(key);
                        finishOneDownload();
                    }
                }
            }

        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set when a SAVED reply for the file in flight arrives.
     */
    private long lastSaveMillis;
    /**
     * Set on every status change and on loads or merges.
     */
    private long lastChangeMillis;

    /**
     * Strictly greater, so a change made in the same millisecond as the save counts as saved.
     */
    private boolean hasChanged() {
        return (lastChangeMillis > lastSaveMillis);
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Null whenever empty; isPending handles the null case.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by download, lowered by finishOneDownload, and clamped at 0.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so each caller sets its own content text. It posts on the
     * "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * False for a null key or when no set exists.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The set is created on first use; adding a key twice has no effect.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Drops the set once it is empty, to match the null-means-empty rule in isPending.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * With two active downloads, one finish leaves 1 and nothing else happens. From 1 it reaches
     * 0: the map is saved if changed and the service leaves the foreground, removing the
     * notification. Extra finishes, such as downloads tracked only through broadcasts, are clamped
     * so the count never goes below 0.
     */
    private void finishOneDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private AudioCacheApi.AudioCacheListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }


    /**
     * Registers the four receivers, each only if it is not already registered. The in-flight
     * markers are reset when their receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY placeholder, so cacheMap can be written to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // The status listener is attached here rather than in the field initializer.
        cacheMap.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.dralalia.terbaikoffline.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.dralalia.terbaikoffline.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.dralalia.terbaikoffline.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.dralalia.terbaikoffline.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.dralalia.terbaikoffline.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dralalia.terbaikoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dralalia.terbaikoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dralalia.terbaikoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dralalia.terbaikoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dralalia.terbaikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dralalia.terbaikoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dralalia.terbaikoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dralalia.terbaikoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dralalia.terbaikoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dralalia.terbaikoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * START and SET_ITEM do no work here. START_NOT_STICKY means the system does not recreate the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String intentAction = intent.getAction();
        if (intentAction.equals("com.dralalia.terbaikoffline.AudioCache.action.START")) {

        } else if (intentAction.equals("com.dralalia.terbaikoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FILENAME");
            // Without a FILENAME extra, the current file is saved; if neither is set, startSaver
            // ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED, the save is skipped when no status change is newer than the
            // last save.
            if (!intent.getBooleanExtra("com.dralalia.terbaikoffline.extra.ONLY_IF_CHANGED", false) || hasChanged())
                saveCache(filename);
        } else if (intentAction.equals("com.dralalia.terbaikoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Does not change currentFilename, so the LOADED reply acts only if this file is
            // already current.
            loadCache(filename);
        } else if (intentAction.equals("com.dralalia.terbaikoffline.AudioCache.action.SET_ITEM")) {

        } else if (intentAction.equals("com.dralalia.terbaikoffline.AudioCache.action.DOWNLOAD")) {
            // The FROM_URI extra is the cache key and download URL; download validates it.
            String urlarg = intent.getStringExtra("com.dralalia.terbaikoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dralalia.terbaikoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY_INTENT");
            download(urlarg, overwrite, autoplay, pendingIntent);
        } else if (intentAction.equals("com.dralalia.terbaikoffline.AudioCache.action.DELETE")) {
            // The result of delete is dropped; outcomes reach clients as DELETED or ERROR
            // broadcasts.
            delete(intent.getStringExtra("com.dralalia.terbaikoffline.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the final save, so no reply to that save is received by
     * this instance. The map's listeners are then detached and cacheMap cleared, after which the
     * accessors return their defaults.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map can still be reached through the static registry, so it keeps no reference back
        // to this service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Passes the value straight to the map; it is ignored after onDestroy.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public final void setDownloaded(String key, boolean value) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, value);
    }

    /**
     * Returns false when there is no map, the key is empty, storage is unavailable or the item is
     * not marked downloaded. With no recorded path it returns true and changes nothing. With a
     * path whose file is already gone, it resets the entry at once. Otherwise deletion runs
     * asynchronously, and true means only that it was started.
     */
    @Override
    public final boolean delete(final String urlString) {
        if (cacheMap == null || urlString == null || urlString.length() == 0 || !Storage.isAvailable() || !cacheMap.isDownloaded(urlString))
            return false;
        final String path = cacheMap.getPath(urlString);
        if (path == null || path.length() == 0)
            return true;
        File f = new File(path);
        if (!f.exists()) {
            // The file vanished on its own, so the entry is reset without a DELETED broadcast.
            cacheMap.setDownloaded(urlString, false);
            cacheMap.setStatus(urlString, CacheItem.Status.NONE);
            return true;
        }
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public final void onResult(boolean deleted) {
                // On success the entry is reset before DELETED goes out; on failure the entry
                // still counts as downloaded.
                if (deleted) {
                    cacheMap.setDownloaded(urlString, false);
                    cacheMap.setStatus(urlString, CacheItem.Status.NONE);
                    broadcastDeleted(urlString, path);
                } else {
                    broadcastError(urlString, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);
        return true;
    }

    @Override
    public final boolean download(final String urlString, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URL already pending returns true without a second request and without raising the
        // foreground count.
        if (isPending(urlString))
            return true;

        if (cacheMap == null || urlString == null || urlString.length() == 0)
            return false;
        // Without overwrite, an item marked downloaded whose file still exists is reported as
        // ALREADY_IN_CACHE and its status reset to NONE. If the file is missing, the URL is
        // downloaded again.
        if (!overwrite && cacheMap.isDownloaded(urlString)) {
            final String path = cacheMap.getPath(urlString);
            File f = new File(path);
            if (f.exists()) {
                cacheMap.setStatus(urlString, CacheItem.Status.NONE);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.dralalia.terbaikoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dralalia.terbaikoffline.extra.FROM_URI", urlString);
                broadcast.putExtra("com.dralalia.terbaikoffline.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcast);
                return true;
            }
        }
        // Checked only after the cache hit, so cached items are reported even without storage.
        if (!Storage.isAvailable())
            return false;

        Notification notification = createNotificationBuilder()
                .setContentText("")
                .build();
        // Every download started here raises the count that finishOneDownload lowers. The
        // service stays in the foreground until the count returns to zero.
        activeDownloads++;
        // Enters the foreground with the notification the PROGRESS handler later updates under the
        // same id.
        startForeground(R.id.audio_download_notification, notification);

        // Like every status change, this bumps lastChangeMillis, so the queued item is saved by
        // the next saveIfChanged.
        cacheMap.setStatus(urlString, CacheItem.Status.QUEUED);

        // Ensures the cache directory exists; the mkdirs result is not checked.
        new File(cacheMap.getDirectory()).mkdirs();

        // The map chooses the file name and stores it for the key, so getPath can then return the
        // full destination.
        final String filename = cacheMap.makeFilename(urlString);

        cacheMap.setFilename(urlString, filename);

        final String path = cacheMap.getPath(urlString);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.dralalia.terbaikoffline.extra.FROM_URI", urlString);
        downloadIntent.putExtra("com.dralalia.terbaikoffline.extra.TO_PATH", path);
        downloadIntent.putExtra("com.dralalia.terbaikoffline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY", autoplay);
        // Tags the request with the file that is current now. If the cache is switched before the
        // reply arrives, the reply is routed to the updater instead of this map.
        downloadIntent.putExtra("com.dralalia.terbaikoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.dralalia.terbaikoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null)
            downloadIntent.putExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY_INTENT", pendingIntent);
        downloadIntent.putExtra("com.dralalia.terbaikoffline.extra.OVERWRITE", false);
        // Lists text/html as a MIME type the download must not be accepted as.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.dralalia.terbaikoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloadIntent);

        // Marked pending only after the request is started, so a repeat call for the URL returns
        // early.
        addPending(urlString);

        return true;
    }

    /**
     * A cancel is sent only for items QUEUED or DOWNLOADING in the current map. The outcome
     * arrives later as a CANCELLED broadcast from the downloader.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.dralalia.terbaikoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dralalia.terbaikoffline.extra.FROM_URI", key);
                cancelIntent.putExtra("com.dralalia.terbaikoffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dralalia.terbaikoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final String getPath(String key) {
        // Returns an empty string instead of null when there is no map.
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    @Override
    public final boolean contains(String key) {
        // False when there is no map.
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    @Override
    public final boolean isDownloaded(String key) {
        // False when there is no map.
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() instead of null when there is no map.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * A null or empty name, or the file already loading, is ignored. Starting a file also clears
     * it from nextFilename, so it is not loaded twice.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.dralalia.terbaikoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(nextFilename))
                nextFilename = "";
        }
    }

    /**
     * The map is registered under the filename before the saver starts. A request for the file
     * already being saved is dropped until a saver reply clears savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putMap(filename, map);
            saveIntent.putExtra("com.dralalia.terbaikoffline.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * If no map is registered under filename, a fresh map becomes current, holding the current
     * entries when mergeCurrent is set, and a load is requested. When its LOADED reply arrives for
     * the still-current file, it calls back here with mergeCurrent set, keeping entries added
     * meanwhile.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            AudioCacheMap current = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (mergeCurrent && current != null)
                cacheMap.mergeFrom(current);
            cacheMap.statusListener = cacheListener;
            putMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = cacheListener;
            if (mergeCurrent && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // The file becomes current in both branches, even while its load is still in flight.
        currentFilename = filename;
    }

    /**
     * Merging is skipped for the current file and for files flagged notfound_ after a missing-file
     * reply or an earlier merge. The request carries MERGE_AND_DELETE, which sends the reply
     * through the merge branch of the loader receiver.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if (preferences != null)
                    notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.dralalia.terbaikoffline.extra.FILENAME", filename);
                loadIntent.putExtra("com.dralalia.terbaikoffline.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Does nothing for the current file. With no current file, it adopts the new one and keeps
     * entries gathered so far by merging. Otherwise it registers and saves the current map, then
     * switches without merging, so the two files keep separate entries. With no map at all, it
     * only switches.
     */
    public final void useCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Registering first keeps a later switch back to this file on the same map.
                putMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String key) {
        return download(key, false, false, null);
    }
}
