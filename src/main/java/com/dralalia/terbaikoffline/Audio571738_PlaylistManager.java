/*
 * Runs playlist loading, expansion and saving as queued requests on a background worker, and
 * publishes each outcome both as a status string in private shared preferences and as a local
 * broadcast. A load request reads a playlist through a Playlist.PlaylistLoader, rejects it as
 * stale when it is older than a maximum age, and announces it. An expand request builds a fuller
 * playlist from the current playlist's header and four string-array resources, and can save the
 * result afterwards. A save request writes the current playlist to a named file. The static
 * current playlist is shared with the package and replaced whenever a load or an expansion
 * succeeds, while a cancel request acts as soon as it arrives rather than in queue order.
 */
package com.dralalia.terbaikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571738_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate; every broadcast helper depends on it, and the service lifecycle runs
     * onCreate before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    // PROPERTIES

    private static final String PREFIX = "com.dralalia.terbaikoffline.Audio571738.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dralalia.terbaikoffline.PlaylistManager.extra.";

    // Broadcast Strings
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    // Action Strings
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Extra parameter Strings
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Preferences
    private static final String PREFS_FILENAME = "com.dralalia.terbaikoffline.Audio571738.PlaylistManager";

    // Preference keys
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any single service instance; the loaded and expanded broadcast
     * helpers replace it just before sending, and expand and save read it as their source.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread, hence volatile. Each holds the most recently created instance,
     * which is the one a cancel reaches.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf needs the stored text to be an
     * exact constant name, which holds while setStatus, writing status.name(), is the only writer.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)){
                String enumName = prefs.getString(PREF_STATUS,
                                                  PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(enumName);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio571738_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio571738_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Each of these checks reads the persisted status, so it reflects the last setStatus call even
     * across service restarts, not the volatile field of a running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audio571738_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip the staleness check entirely; the one-day
        // default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio571738_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio571738_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the worker dequeues it, so a cancel
     * takes effect while an earlier load or expansion is still running. The cancel intent is still
     * passed to super and queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is the one writing the file, so it is left to finish. Any other
        // active or pending loader, and any pending or running expander, is cancelled so the
        // worker's checks see it.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                (loader.isActive() || loader.isPending())) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            
            expander.cancel();
        }
        super.onDestroy();
    }

    // INTENT SERVICE METHOD
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        
        // LOAD
        if (ACTION_LOAD.equals(action)) {
            // Persisted first, so isLoadingOrExpanding reports true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24*60*60*1000 = 86,400,000 ms, one day, used only when the extra is
            // missing.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                              24*60*60*1000);
            
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(filename, maxAge);
            boolean ok;
            // Any of the three cancellation signals turns the result into CANCELLED_LOADING with
            // an error broadcast, even when a playlist was read. A not-loaded broadcast carries
            // whatever status loadPlaylist left, such as STALE or NOT_FOUND, or still LOADING when
            // the loader failed without throwing.
            if (!cancelled &&
                (loader == null || !loader.isCancelled()) &&
                (expander == null || !expander.isCancelled()))
                ok = true;
            else {
                ok = false;
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            if (ok) {
                if (playlist != null)
                    broadcastPlaylistLoaded(playlist, filename);
                else
                    broadcastPlaylistNotLoaded(filename);
            }
            return;
        }
        
        // EXPAND
        else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the static current playlist, so an earlier load must have
            // succeeded; without one, the request ends as ERROR_EXPANDING.
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            String playlistId = currentPlaylist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename other than the empty string. A null filename
            // passes this test, and savePlaylist then reports it as ERROR_SAVING.
            boolean save =
                (!"".equals(filename) &&
                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            // A cancel that arrived before expansion starts ends the request here, with the
            // playlist id in the error broadcast.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander is stored in the field before expanding, so a cancel or
                    // onDestroy on the main thread can stop it mid-run. The local copy keeps this
                    // request's expander even if the field changes.
                    expander =
                        new Playlist.PlaylistExpander(currentPlaylist.id,
                                                      currentPlaylist.ownerClass);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander currentExpander = expander;
                        // carry the header content over to the expanded playlist
                        currentExpander.creator = currentPlaylist.creator;
                        currentExpander.info = currentPlaylist.info;
                        currentExpander.annotation = currentPlaylist.annotation;
                        currentExpander.image = currentPlaylist.image;
                        playlist =
                            currentExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked after expansion and wins over any playlist that was built.
            // On success, AudioService is told before the expanded broadcast, and that broadcast
            // also makes the result the current playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            broadcastPlaylistExpanded(playlist);
            // Saves the expanded playlist directly, so a separate saved or error broadcast follows
            // the expanded one.
            if (save)
                savePlaylist(playlist, filename);
        }
        
        // SAVE
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current when this request is handled, which may be the result of
            // an expansion queued earlier.
            Playlist currentPlaylist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }

        // CANCEL
        else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }
    
    /**
     * commit writes synchronously, so the new status is stored before the broadcast that usually
     * follows, and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio571738_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio571738_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Reports the status current at the time of the call, so callers set the failure status first;
     * the filename and id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on cancellation, loader failure, staleness or an exception, leaving any reason
     * it found in status. Only a fresh playlist is passed to AudioService and returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before loading, so time spent reading does not count toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            
            if (loader.isCancelled() || loader.hasFailed()) {
                // cancelled or error...
                return playlist;
            }
            
            // Example: with a maximum age of 86,400,000 ms and a timestamp 25 hours old, the age
            // is 90,000,000 ms, which is above the limit, so the status becomes STALE. A negative
            // age, meaning a timestamp in the future, is also treated as stale.
            long ageMillis = now;
            ageMillis -= loader.timestamp;
            
            if (maxAgeMillis > 0) {
                if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                    // playlist loaded before was too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // Must precede the IOException catch, its superclass, so that a missing file is
            // reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        
        // A null playlist, a null filename or an empty filename skips the write and goes straight
        // to ERROR_SAVING with an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one that saves. onDestroy checks the SAVING status
            // so that it does not abort the write.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here means the error path below runs only for invalid input or a
                // failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
