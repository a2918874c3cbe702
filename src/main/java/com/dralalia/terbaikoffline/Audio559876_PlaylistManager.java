/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. The working playlist lives in a static field, so
 * it outlives the service instance: LOAD or setCurrentPlaylist fills it, EXPAND replaces it with a
 * version built from resource string arrays, and SAVE writes it out. Every status change is also
 * committed to SharedPreferences, so other components can query progress through the static
 * helpers without talking to the service. CANCEL is handled on the main thread in onStartCommand,
 * which flags the running loader or expander.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio559876_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
		"com.dralalia.terbaikoffline.Audio559876.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	/**
	 * Extra keys use a prefix without the Audio559876 segment, so senders and receivers must use
	 * these exact strings.
	 */
	private static final String EXTRA_PREFIX =
		"com.dralalia.terbaikoffline.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Shared by all requests and instances; it is read by EXPAND and SAVE and exposed through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio559876_PlaylistManager() {
		super(Audio559876_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so a save in progress is not cut short when the
		// service is destroyed.
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			(this.loader.isActive() || this.loader.isPending()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null &&
			(this.expander.isRunning() ||	this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio559876_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Audio559876_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, playlists older than 86400000 ms (24 hours) count as stale;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(Audio559876_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = this.loadPlaylist(fileName, maxAge);
				// A cancel that arrives during loading discards the result and reports
				// CANCELLED_LOADING instead.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(Audio559876_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before broadcasting, so a receiver that calls
					// getCurrentPlaylist sees the new playlist.
					Audio559876_PlaylistManager.currentPlaylist = playlist;
					loadedIntent.putExtra(Audio559876_PlaylistManager.EXTRA_FILENAME, fileName);
					loadedIntent.putExtra(Audio559876_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(loadedIntent);
				}
				else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Audio559876_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND as set by loadPlaylist.
					notLoadedIntent.putExtra(Audio559876_PlaylistManager.EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(Audio559876_PlaylistManager.EXTRA_FILENAME, fileName);
					this.broadcaster.sendBroadcast(notLoadedIntent);
				}
			}
			else if (Audio559876_PlaylistManager.ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Audio559876_PlaylistManager.currentPlaylist;
				// Expanding needs a playlist left by an earlier LOAD or by setCurrentPlaylist.
				if (currentPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.id;
				final int filesResId = intent.getIntExtra(Audio559876_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio559876_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audio559876_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audio559876_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(Audio559876_PlaylistManager.EXTRA_FILENAME);
				final boolean saveRequested = intent.getBooleanExtra(Audio559876_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				boolean saveAfterExpanding = false;
				// A null file name also passes this test, so a requested save then reaches
				// savePlaylist and ends with ERROR_SAVING.
				if (!"".equals(fileName) && saveRequested) {
					saveAfterExpanding = true;
				}
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylist.id);
					return;
				}
				else {
					if (currentPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// A fresh expander carries over the current playlist's creator, info,
							// annotation and image; the arrays are passed as files, titles,
							// descriptions and track types.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.ownerClass);
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.creator = currentPlaylist.creator;
							this.expander.info = currentPlaylist.info;
							this.expander.annotation = currentPlaylist.annotation;
							this.expander.image = currentPlaylist.image;
							expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation wins over a finished result, so a cancelled expansion is never
				// published.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then the static field is replaced and the
					// broadcast sent; an optional save follows and sends its own saved or error
					// broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(Audio559876_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio559876_PlaylistManager.currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(Audio559876_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcaster.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (Audio559876_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at the moment this request reaches the worker
				// thread.
				this.savePlaylist(Audio559876_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio559876_PlaylistManager.EXTRA_FILENAME));
			}
			else if (Audio559876_PlaylistManager.ACTION_CANCEL.equals(action)) {}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread, so a cancel can reach a loader or expander that the worker
		// thread is still running.
		if (intent != null && Audio559876_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still passed to the superclass, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.action.LOAD", null, context, Audio559876_PlaylistManager.class);
		intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 disables the staleness check in loadPlaylist.
		intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dralalia.terbaikoffline.Audio559876.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// The stored text must match a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException.
			value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	public static String getActionPrefix() {
		return "com.dralalia.terbaikoffline.Audio559876.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio559876_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled or failed load returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		try {
			final long currentTimeMillis = System.currentTimeMillis();
			this.loader.load(this, fileName);
			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
				// The clock is read before loading. Example: with a max age of 86400000 and a
				// timestamp 90000000 ms old, the age exceeds the limit, so the playlist is stale;
				// a timestamp in the future gives a negative age and is stale too.
				final long age = currentTimeMillis - this.loader.timestamp;
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				final Playlist playlist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		}
		catch (FileNotFoundException ex) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return null;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			// Saving goes through a loader wrapped around the playlist; storing it in the field
			// lets onDestroy see it, and the SAVING status keeps it from being cancelled there.
			this.loader = new Playlist.PlaylistLoader(playlist);
			try {
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(Audio559876_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio559876_PlaylistManager.EXTRA_FILENAME, fileName);
				this.broadcaster.sendBroadcast(intent);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * Writes the status to the field and to preferences; commit writes synchronously, so a later
	 * getStatus call sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dralalia.terbaikoffline.Audio559876.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The status name is always included; file name and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio559876_PlaylistManager.ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio559876_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(Audio559876_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Audio559876_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so a value written by a service that has since
	 * stopped still counts.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
