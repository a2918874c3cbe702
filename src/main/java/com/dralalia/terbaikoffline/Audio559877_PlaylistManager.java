/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled on the main thread in onStartCommand so they can interrupt
 * work already in progress. Each request records its progress as a PlaylistStatus, both in a field
 * and in SharedPreferences; the static status checks read the SharedPreferences copy. Each request
 * announces its outcome through a LocalBroadcastManager broadcast. Load and expand store their
 * result in the static currentPlaylist before broadcasting, and expand and save take their input
 * from it, so a load or setCurrentPlaylist must come first. The loader and expander in use are
 * kept in volatile fields so the cancel path and onDestroy can reach them from another thread.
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
 * Loads, expands and saves playlists on the IntentService worker thread
 * and reports the results through local broadcasts.
 */
public class Audio559877_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name below starts with this prefix, so a receiver can match all
	 * of them through getActionPrefix.
	 */
	private static final String ACTION_PREFIX =
			"com.dralalia.terbaikoffline.Audio559877.PlaylistManager.";
	private static final String ACTION_LOAD =
			"com.dralalia.terbaikoffline.Audio559877.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.dralalia.terbaikoffline.Audio559877.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.dralalia.terbaikoffline.Audio559877.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.dralalia.terbaikoffline.Audio559877.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.dralalia.terbaikoffline.Audio559877.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.dralalia.terbaikoffline.Audio559877.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.dralalia.terbaikoffline.Audio559877.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.dralalia.terbaikoffline.Audio559877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.dralalia.terbaikoffline.Audio559877.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME =
			"com.dralalia.terbaikoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dralalia.terbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.dralalia.terbaikoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.dralalia.terbaikoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.dralalia.terbaikoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.dralalia.terbaikoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dralalia.terbaikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dralalia.terbaikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dralalia.terbaikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_NAME =
			"com.dralalia.terbaikoffline.Audio559877.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	// One day
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class clears it, so later requests handled by the same instance see it too.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it on success, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the value last written by setStatus; broadcastError and the not-loaded broadcast
	 * report this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Names the worker thread.
	 */
	public Audio559877_PlaylistManager()
	{
		super("Audio559877_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so DEFAULT_MAX_AGE_MILLIS
	 * only applies to load intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD,
				null, context, Audio559877_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns the playlist only when the loader finishes without cancellation or failure and the
	 * file is young enough. Otherwise it returns null, either after setting STALE, NOT_FOUND or
	 * ERROR_LOADING, or, when the loader itself reports cancellation or failure, with the status
	 * left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stored in the field before loading starts so a cancel arriving on the main thread can
		// mark it cancelled mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		try
		{
			// The clock is read before loading, so the time the load itself takes does not count
			// toward the measured age.
			long now = System.currentTimeMillis();
			playlistLoader.load(Audio559877_PlaylistManager.this, filename);
			
			if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
			{
				long age = now - playlistLoader.timestamp;
				
				// A zero or negative max age skips the check. With the one-day default, a
				// timestamp 90,000,000 ms before now gives an age of 90,000,000, which exceeds
				// 86,400,000, so the file is STALE; a timestamp later than now gives a negative
				// age and is STALE as well.
				if(maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = playlistLoader.getPlaylist(Audio559877_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told first; onHandleIntent then stores the playlist in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch(FileNotFoundException exc)
		{
			// FileNotFoundException is caught ahead of its superclass IOException, so a missing
			// file gets its own status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException exc)
		{
			exc.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status through any ContextWrapper, so code outside the service can query it. An
	 * absent preference gives UNKNOWN, and a stored enum name is turned back into a value with
	 * valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		
		if(sharedPrefs != null)
		{
			if(sharedPrefs.contains(PREF_KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(sharedPrefs.getString(
						PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without
		// attempting any write.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Held in the field so onStartCommand can mark it cancelled; onDestroy leaves it alone
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			try
			{
				playlistLoader.save(Audio559877_PlaylistManager.this, filename);
				// SAVED is recorded before the broadcast, so a receiver that calls
				// isSavingOrExpanding already sees the save as finished.
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
			}
			catch(IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The status is kept in SharedPreferences as well as the field so the static
	 * isLoadingOrExpanding, isSavingOrExpanding and isExpanding checks can read it through any
	 * ContextWrapper. commit() writes synchronously.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		
		if(sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			
			if(sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString(PREF_KEY_STATUS, status.name());
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra is taken from the field, so callers must call setStatus with the error
	 * status first. Either id extra is left out when it is null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created once per service instance; every broadcast goes only to receivers registered in
		// this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader in use for a save is not marked cancelled here, but a load that is still active
		// or pending is.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistLoader != null)
			{
				if(playlistLoader.isActive() ||
					playlistLoader.isPending())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// An expander that is still running or waiting is cancelled when the service is torn down,
		// for example after stopSelf in onStartCommand.
		if((playlistExpander != null) &&
			(playlistExpander.isRunning() ||
			playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService delivers intents here one at a time on its worker thread, in arrival order. A
	 * CANCEL therefore reaches this method only after the requests queued before it have finished,
	 * so the actual cancelling is done in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLIS);
				
				// A missing or empty filename fails at once with ERROR_LOADING.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked first, so a cancelled load is reported as
					// CANCELLED_LOADING even if a playlist came back.
					if(cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist left by an earlier load or setCurrentPlaylist.
				// Without one it ends with ERROR_EXPANDING and an error broadcast carrying neither
				// id.
				Playlist basePlaylist = currentPlaylist;
				
				if(basePlaylist != null)
				{
					// Captured before expansion so the cancel broadcast names the base playlist.
					String playlistId = basePlaylist.id;
					Playlist playlist = null;
					boolean saveNow;
					// Each resource id defaults to 0 when its extra is absent.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
					// other than the empty string; a null filename passes this test and then ends
					// in ERROR_SAVING inside savePlaylist.
					saveNow = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before expansion started ends the request here, before
					// any resources are read.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if(basePlaylist != null)
					{
						Resources res = getResources();
						
						if(res != null)
						{
							// Published in the field before expand runs, so a cancel can reach it
							// while it works.
							playlistExpander = new Playlist.PlaylistExpander(
									basePlaylist.id, basePlaylist.ownerClass);
							
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							playlistExpander.creator = basePlaylist.creator;
							// The header fields are copied from the base playlist so they
							// carry into the expanded playlist.
							playlistExpander.info = basePlaylist.info;
							playlistExpander.annotation = basePlaylist.annotation;
							playlistExpander.image = basePlaylist.image;
							playlist = playlistExpander.expand(files, titles, descriptions,
								trackTypes).build();
						}
					}
					
					// As in the load branch, cancellation is reported even when a playlist was
					// built.
					if((playlistExpander != null) &&
						playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expanded playlist before it replaces
						// currentPlaylist and the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						
						if(saveNow)
						{
							// savePlaylist moves the status on from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING, and sends its own broadcast.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever currentPlaylist holds when the intent is handled; a null
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, ahead of the worker queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				// This also makes any later LOAD or EXPAND handled by this instance report
				// cancellation.
				cancelled = true;
				
				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels the expander again and also the
				// loader unless a save is in progress; the CANCEL intent is still passed to super.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
