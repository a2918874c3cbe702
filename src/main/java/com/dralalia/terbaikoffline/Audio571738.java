package com.dralalia.terbaikoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for button clicks, row clicks and row long-press menus, so the
 * player buttons, rows and context menus all come back into the methods below.
 */
public class Audio571738 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {


	/**
	 * This helper is static and shared by every instance of the screen; only isParentReachable
	 * uses it.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the last text passed to setTrackTitle, even when no title view exists yet. It is saved
	 * across recreation and compared against the no-track string to decide whether a title may be
	 * replaced.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * True when the track resources can be expanded by the playlist manager. It decides whether
	 * the playlist is loaded and saved through the manager or built in place, and whether onStop
	 * saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList call or service connection starts track 0, provided the
	 * player is idle. refreshList leaves it set when it has nothing to do.
	 */
	private boolean refreshPending;
	/**
	 * Set true when the platform asks for a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Tracks the cache connection: set when the cache service connects, and cleared on disconnect
	 * and in onStop.
	 */
	private boolean cacheBound;
	private Playlist playlist;
	private MenuItem refreshItem;
	private CacheSyncTask syncTask;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Decides whether the options menu keeps its refresh item. It follows playlistExpandable on a
	 * fresh start and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Together with pendingTrackIndex, remembers which sound kind (1 to 3) a permission round trip
	 * is for. The value -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The playlist row that a pending permission round trip will set as a sound. Every path that
	 * finishes or abandons the request resets it to -1.
	 */
	private int pendingTrackIndex = -1;

	// from audio_track_info.xml
	private View trackInfoView;

	// state to restore on rotate, etc
	int labelType = -1;
	/**
	 * Set when showRefreshAction runs before the menu exists. onCreateOptionsMenu then puts the
	 * spinner on the refresh item; the flag also survives recreation.
	 */
	private boolean progressPendingAction;
	/**
	 * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
	 * only when this is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info text. It is captured when state is saved and reapplied after
	 * the dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * These fields are the values shown in the track-info dialog. Empty or null values hide their
	 * whole section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The track whose info lookup is running. It is saved as a parcelable, so a recreated screen
	 * shows the progress dialog again and restarts the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * A track index from the launch intent, used once by refreshList or the service connection and
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The running info lookup. It is kept so that cancelling the progress dialog or destroying the
	 * screen can stop it.
	 */
	TrackInfoTask pendingTask;

	// configuration values
	private StreamType streamType = StreamType.STREAM;
	/**
	 * A single toast, reused by showToast, so quick successive messages replace each other instead
	 * of queueing.
	 */
	private Toast toast = null;

	/**
	 * The url that isNewBadHtml compares against: a live stream with this exact url skips the
	 * network lookup and shows empty info. Volatile makes a write from any thread visible to the
	 * main thread's read.
	 */
	volatile String lastBadHtml;

	/**
	 * Tint for active controls and text; applyToolbarTheme replaces it with the theme or swatch
	 * colour.
	 */
	private int normalColor = -536870913;
	/**
	 * Tint for shuffle and repeat indicators that are off; applyToolbarTheme derives it from
	 * normalColor.
	 */
	private int inactiveColor = -536870913;

	/**
	 * The last swatch background colour, applied as the background of the music-control bar.
	 */
	private int toolbarColor;

	// service connection flags
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before any connection arrives. This stops onStart from
	 * binding twice and lets onStop unbind even if the connection never completed.
	 */
	private boolean bindRequested = false;

	// menu item settings
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Each menu flag gates both the entry in onCreateContextMenu and its handler in
	 * onContextItemSelected, so turning one off hides the action and ignores a stale selection.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// progress display
	private boolean blinkVisible = false;
	/**
	 * Each run flips the visibility of currentTimeView so the elapsed time blinks. blinkVisible
	 * holds the state for the next tick: starting from false, the first run hides the text and
	 * sets the flag true, and the next run shows it again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the constructing thread's looper, which is the UI thread, so work posted from
	 * lookup callbacks runs where views may be touched.
	 */
	private final Handler handler = new Handler();

	// permissions
	private static final int PERMISSION_REQUEST_STORAGE_RINGTONE = 1;
	/**
	 * Request codes 1 to 3 double as the sound kind in setAsSound and onRequestPermissionsResult;
	 * 50 marks the result coming back from the system write-settings screen in onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_STORAGE_ALARM = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	// current rotation
	private int rotation = -1;

	///// overrides

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1 for a row being removed,
		// are ignored.
		if (position < 0)
			return;

		playTrackAt(position);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id is the action, which
		// onContextItemSelected decodes. The track-info entry (group 6) appears only when the row
		// has a track.
		if (playlist != null && playlist.isValid(position)) {
			AudioItem track = playlist.itemAt(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is offered only on devices with a phone radio; notification and
			// alarm entries need no radio.
			if (ringtoneMenuEnabled && hasPhoneRadio())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent screens come from a resource array rather than being fixed in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio571738_activity_title);
	}

	/**
	 * Runs on return from the system write-settings screen. If the permission is now granted, the
	 * pending sound request continues through setAsSound, which clears the pending fields itself;
	 * otherwise the request is dropped. All results are still passed to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PERMISSION_REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setAsSound(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Nothing here sets handled, so Back always falls through to the base behaviour.
	 */
	@Override
	public void onBackPressed() {
		boolean handled = false;

		if (!handled)
			super.onBackPressed();
	}

	/**
	 * Play hands the service this screen's playlist and starts at the playlist's current index, or
	 * 0 when there is no playlist. The other buttons send the matching service action, but only
	 * once the service is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int trackIndex = playlist != null ? playlist.currentIndex() : 0;
				int playerType = 0;

				intent.putExtra("com.dralalia.terbaikoffline.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dralalia.terbaikoffline.extra.PLAYER_TYPE", playerType);

				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {

			// If the service is playing another playlist, or nothing is bound, only this screen's
			// selection moves and the list redraws; nothing is sent to the service.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {

			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {

			// Shuffle toggles between just two states: SEQUENTIAL becomes SHUFFLE, and any other
			// mode becomes SEQUENTIAL.
			final Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {

			final Playlist.RepeatMode mode = getRepeatMode();

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the row position, so -1 marks an item that did not come from a row menu.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		// groups 1-4 and 6 are added in onCreateItemContextMenu()
		int group = item.getGroupId();
		// Groups 11 to 19 are not added by onCreateContextMenu here. They use the same scheme of
		// row-as-id for download, cache and playback actions.
		switch (group) {
		case 6:
			if (playlist != null) {
				AudioItem track = playlist.itemAt(index);
				if (track != null) {
					pendingItem = track;
					// Dialog 3 is the progress dialog; onPrepareDialog starts the lookup for
					// pendingItem when it is shown.
					showDialog(3);
				}
			}
			break;

		case 1:
			if (ringtoneMenuEnabled) {
				// Below API 23 canWriteSettings always returns true, so the request goes straight
				// to the storage-permission step.
				if (canWriteSettings())
					setAsSound(PERMISSION_REQUEST_STORAGE_RINGTONE, index);
				else
					requestWriteSettingsAndSet(PERMISSION_REQUEST_STORAGE_RINGTONE, index);
			}
			break;

		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings())
					setAsSound(PERMISSION_REQUEST_STORAGE_NOTIFICATION, index);
				else
					requestWriteSettingsAndSet(PERMISSION_REQUEST_STORAGE_NOTIFICATION, index);
			}
			break;

		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings())
					setAsSound(PERMISSION_REQUEST_STORAGE_ALARM, index);
				else
					requestWriteSettingsAndSet(PERMISSION_REQUEST_STORAGE_ALARM, index);
			}
			break;

		case 4:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem track = playlist.itemAt(index);
					if (track != null) {
						String text = getNowPlayingText(track);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, TrackLabels.getLabel(this, labelType));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;

		// Download-then-play: builds a PLAY intent for the player, wraps it as a PendingIntent,
		// and hands it to the cache so playback can start once the file is stored. Live streams
		// and non-downloadable tracks are skipped.
		case 11: {
			if (playlist != null) {
				AudioItem track = playlist.itemAt(index);
				if (track != null && track.isDownloadable() && !track.streamType.isLive()) {
					// A fresh request code keeps this PendingIntent separate from earlier ones,
					// because the platform reuses a PendingIntent whose request code and intent
					// match.
					int requestCode = RequestCodeGenerator.next();

					Playlist currentPlaylist = playlist;
					String trackTitle = track.title;

					Intent intent = new Intent("com.dralalia.terbaikoffline.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.dralalia.terbaikoffline.extra.TRACK_INDEX", index);
					intent.putExtra("com.dralalia.terbaikoffline.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						intent.putExtra("com.dralalia.terbaikoffline.extra.PLAYLIST_ID", currentPlaylist.id);
					intent.putExtra("com.dralalia.terbaikoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio571738_PlaylistManager.getPrefix());
					if (trackTitle != null && !trackTitle.isEmpty())
						intent.putExtra("com.dralalia.terbaikoffline.extra.TITLE", trackTitle);

					// The playlist load for this screen's JSON file travels as a PendingIntent
					// extra alongside the PLAY intent.
					Intent loadIntent = Audio571738_PlaylistManager.createLoadIntent(this, "Audio571738_playlist.json");
					PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
					intent.putExtra("com.dralalia.terbaikoffline.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (pendingIntent != null) {
						// A bound cache service is called directly. Otherwise the cache service is
						// started with a DOWNLOAD action carrying the same autoplay intent.
						if (cacheService != null) {
							cacheService.download(track.url, false, true, pendingIntent);
						} else {
							intent = new Intent("com.dralalia.terbaikoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dralalia.terbaikoffline.extra.FROM_URI", track.url);
							intent.putExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY", true);
							intent.putExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						// The toast reports the failure, and true still marks the menu item as
						// handled.
						return true;
					}

				}
			}
			break;
		}

		// A plain download with autoplay off. It goes through the bound service when one exists,
		// or is started through a DOWNLOAD action when not.
		case 12:
			if (playlist != null) {
				AudioItem track = playlist.itemAt(index);
				if (track != null) {
					if (track.isDownloadable() && !track.streamType.isLive()) {
						if (cacheService != null)
							cacheService.download(track.url);
						else {
							Intent intent = new Intent("com.dralalia.terbaikoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dralalia.terbaikoffline.extra.FROM_URI", track.url);
							intent.putExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; without it, control falls through and the item
		// still counts as handled.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem track = playlist.itemAt(index);
				if (track != null) {
					cacheService.cancelDownload(track.url);
					return true;
				}
			}
			break;

		case 19:
			if (playlist != null) {
				AudioItem track = playlist.itemAt(index);
				if (track != null) {
					if (cacheService != null) {
						cacheService.delete(track.url);
					} else {
						Intent intent = new Intent("com.dralalia.terbaikoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dralalia.terbaikoffline.extra.FROM_URI", track.url);
						startService(intent);
					}
					return true;
				}
			}
			break;

		// Both groups simply select and play the row.
		case 14:
		case 15:
			playTrackAt(index);
			break;

		// Pause acts only when the row is the current track of the playlist the service is
		// playing. Turning off auto start beforehand keeps the service from resuming on its own.
		case 16:
			if (audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			if (audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// Rewind: for the current track of the playing list, the player seeks to 0 and the saved
		// progress resets. For any other row, only the cached progress resets. The list redraws
		// when either happened.
		case 18:
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.urlAt(index), 0);
					refresh = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.urlAt(index), 0);
					refresh = true;
				}

				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every group handled above returns true, even when its conditions meant nothing was done.
		return true;
	}

	/**
	 * Inflates the control bar, wires the buttons, and restores saved state. It then either starts
	 * a playlist load, builds the list from resources, or waits for a manager job already running,
	 * and finally sets the volume stream, the ad and the toolbar colours.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio571738_activity_title);

		// establish the music controls
		ViewStub mcs = (ViewStub) findViewById(R.id.music_controls);
		// NO_ID lets the inflated layout keep its own root id. A null result from inflate hides
		// the stub.
		if (mcs != null) {
			mcs.setLayoutResource(R.layout.music_controls);
			mcs.setInflatedId(View.NO_ID);
			if (mcs.inflate() == null)
				mcs.setVisibility(View.GONE);
		}

		// hook up the player controls
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		// hook up the state indicators
		ImageButton shuffleIndicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null)
			shuffleIndicatorView.setOnClickListener(this);

		ImageButton repeatIndicatorView = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null)
			repeatIndicatorView.setOnClickListener(this);

		// set up the recycler view for the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The list's size does not depend on its contents, which lets RecyclerView skip relayout
		// when rows change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A recreated instance starts at -1 again, so the default label type is read each time.
		if (labelType == -1) {
			labelType = TrackLabels.getDefaultType(this);
		}

		boolean startProgressWhenActionReady = false;
		// Restores the state written by onSaveInstanceState under the same keys. A lookup that was
		// in progress sets startProgressWhenActionReady, which shortens the playlist age below.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = icicle.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				startProgressWhenActionReady = true;

			trackTitle = icicle.getString("TrackInfoTitle");
			trackAlbum = icicle.getString("TrackInfoAlbum");
			trackArtist = icicle.getString("TrackInfoArtist");
			trackYear = icicle.getString("TrackInfoYear");
			trackShoutcast = icicle.getString("TrackInfoShoutcast");
			trackDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString("StatusText");
			// Puts the saved status text back on the title view, if the view exists.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPendingAction = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated screen has acted on its launch intent already.
		if (intent != null && icicle == null) {
			// The track to start automatically is read only on a fresh launch.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every create, so only code running after this point can request the
		// first-track start.
		refreshPending = false;

		// When the manager is idle, an expandable list is loaded from the manager and a plain list
		// is built in place. When a manager job is running, its broadcast will deliver the
		// playlist, so only the flags and the spinner are set here.
		if (!Audio571738_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.canExpand(this, R.array.Audio571738_track_types, R.array.Audio571738_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Zero is passed instead of a day when the track-info dialog or a track-info lookup
				// was open at save time, as restored just above.
				long maxPlaylistAge = showingTrackInfo || startProgressWhenActionReady
					? 0 : DateUtils.DAY_IN_MILLIS;
				// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
				// which PlaylistManagerReceiver handles.
				loadPlaylist(maxPlaylistAge);
			} else {
				// Uses the same id string as expandPlaylist, and the shuffle and repeat modes
				// stored in preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio571738/playlist_1001986_672437_571738";
				builder = builder.fromResources(this, R.array.Audio571738_track_files, R.array.Audio571738_track_titles, R.array.Audio571738_track_descriptions, R.array.Audio571738_track_types);

				builder.source = Playlist.Source.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();

				playlist = builder.build();

				// Attaches the new playlist to the adapter; an autoplay track can only start here
				// if the service is already bound.
				refreshList();
			}
		} else {
			// A recreated screen keeps the restored flags; only a fresh start recomputes whether
			// the list can expand.
			if (icicle == null) {
				playlistExpandable = Playlist.canExpand(this, R.array.Audio571738_track_types, R.array.Audio571738_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio571738_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// keep track of rotation
		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			// The rotation is recorded once, at creation.
			rotation = disp.getRotation();
		}

		// -1 selects the colours of the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll position. Dialog 3 is the progress dialog shown
	 * while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing the dialog either way clears the flag, so a later save records the
					// dialog as closed and it is not refilled.
					Audio571738.this.showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audio571738.this.showingTrackInfo = false;
				}
			})
			.create();
		}

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel stops the running lookup and discards the managed dialog, so it is
					// not recreated; with no task pending it does nothing.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}}
			);

			return progressDialog;

		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share becomes a permanent toolbar action or is removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			// always show Share as an action
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPendingAction) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * cancel(true) interrupts the lookup and, by AsyncTask's rules, skips its onPostExecute.
	 * Clearing the service reference stops later calls from using it.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh records the list position and starts a new expansion, returning at once. The repeat
	 * entries count as handled only when a playlist exists; otherwise they reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			return true;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		// This entry always answers with the no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// When the service is active, the share text uses its track title (skipping the no-track
		// placeholder) plus the item url when that is visible. Otherwise it uses this playlist's
		// current item. If both are empty, it falls back to the label text.
		case R.id.share: {

			String text = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrlVisible()) {
					if (text.length() > 0)
						text += " ";
					text += currentItem.url;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				text = getNowPlayingText(playlist.currentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, TrackLabels.getLabel(this, labelType));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);

			handled = true;
		}
		break;

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

			handled = true;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;

			return false;
		}

		return true;
	}

	/**
	 * Saves the list scroll position and the playlist state to the activity's preferences each
	 * time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Dialog 2 shows each section (heading, divider, text) only when its value is non-empty.
	 * Dialog 3 starts the lookup that suits the track: stream status for live streams, file
	 * metadata for local assets, and a network fetch for remote files.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
					titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out its text;
						// scrolling earlier would be clamped to the unmeasured height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			if (pendingItem != null) {
				AudioItem item = pendingItem;
				if (item.streamType.isLive()) {

					// A live url equal to lastBadHtml skips the network lookup and shows the
					// dialog with empty stream info at once.
					if (isNewBadHtml(item.url)) {
						pendingItem = item;
						TrackCallbackB callback = new TrackCallbackB(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;

					TrackInfoHandlerB callback = new TrackInfoHandlerB(this, item);

					if (item.isLocal()) {  // local asset
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {

							String filename = item.url;
							// A non-empty mediaFolder prefixes the asset path, e.g. "audio" and
							// "a.mp3" give "audio/a.mp3"; a lookup restored before the list has
							// loaded uses the asset folder.
							String mediaDirectory = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							if (mediaDirectory != null && !"".equals(mediaDirectory))
								filename = mediaDirectory + "/" + filename;

							// openFd throws IOException when the asset cannot be opened. The catch
							// then drops the lookup and posts the updater for the item instead.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new TrackInfoUpdaterB(this, item));
						}
					} else {  // remote file
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.url });
					}
				}
			} else {
				// Without a pending item, for instance after it was cleared, the error runnable is
				// posted instead.
				if (handler != null)
					handler.post(new TrackInfoErrorB(this));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Runs each time the menu is shown, checking the shuffle and repeat radio items that match the
	 * stored modes; a stored mode not listed checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				boolean shuffle = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
				item = subMenu.findItem(shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;

				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}

				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant starts the sound service for the stored track, with the kind given by the request
	 * code. Any result, including an unknown code, clears both pending fields afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_STORAGE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_REQUEST_STORAGE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_REQUEST_STORAGE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable lists react here. An EXPANDED status starts a new expansion, and a SAVED
	 * status reloads the file if it is at most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio571738_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match the ones onCreate reads. The dialog's scroll position is
	 * read live from its view, so a closed dialog keeps the last captured value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPendingAction);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services once per start, tagging the player binding with player type 0, and
	 * registers three local receivers that onStop removes. bindPlayerControls first shows the idle
	 * state until the player connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getStreamType(this);

		// establish service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.dralalia.terbaikoffline.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dralalia.terbaikoffline.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same step, and onStop unbinds it together with the
			// player.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// establish broadcast receiver
		if (serviceReceiver == null) {
			// Each receiver is created only while its field is null; onStop unregisters it and
			// nulls the field, so the next start registers a fresh one. LocalBroadcastManager
			// delivers only broadcasts from inside this process.
			IntentFilter filter = new IntentFilter("com.dralalia.terbaikoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.dralalia.terbaikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dralalia.terbaikoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.dralalia.terbaikoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.dralalia.terbaikoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(serviceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralalia.terbaikoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dralalia.terbaikoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		bindPlayerControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the cache sync, unbinds both services, removes the receivers, and drops cached views
	 * so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio571738_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// unbind service
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			cacheBound = false;
			bindRequested = false;
		}

		// remove receiver
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so that setTrackTitle and bindPlayerControls look the views up again after the
		// next start.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A background of -1 means no swatch colour, so the control bar keeps its background; the text
	 * colour is applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	///// inner classes

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the player's broadcasts onto the seek bar, time labels, title and buttons. Every
	 * broadcast is ignored while the service is playing some other playlist or is unbound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.dralalia.terbaikoffline.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.dralalia.terbaikoffline.extra.STATE");
				intent.getIntExtra("com.dralalia.terbaikoffline.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or names no PlayerState value.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

				// Preparing resets the time to zero and shows the service's title. Playing rebinds
				// the controls, which restarts the progress updater. Paused starts the blinking
				// time. Stopped zeroes the seek bar and clears the title unless it already shows
				// the no-track text.
				switch (playerState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Playing:
					bindPlayerControls();
					updatePlayPauseButtons(true);
					resetBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;

				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetBlink();

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}

				// Every state change redraws the list so row icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.dralalia.terbaikoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dralalia.terbaikoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dralalia.terbaikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// update track text
				String text = intent.getStringExtra("com.dralalia.terbaikoffline.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. After a stop, new text is blanked while a
				// real title is still showing.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			} else if ("com.dralalia.terbaikoffline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dralalia.terbaikoffline.broadcast.ERROR".equals(action)) {
				// update track text
				String text = intent.getStringExtra("com.dralalia.terbaikoffline.extra.ERROR_MESSAGE");
				// An error message replaces the title, and it stays until the next title change.
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dralalia.terbaikoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dralalia.terbaikoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist but keep the stored shuffle
	 * and repeat modes, then merge it with the service. Only a loaded list is saved again, because
	 * expansion is requested with save-after-expanding. NOT_LOADED falls back to expanding from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the previous local one; a service holding no list also needs the
				// reset.
				boolean needsManualReset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist manager_playlist = Audio571738_PlaylistManager.getCurrentPlaylist();
				if (manager_playlist != null) {
					playlist = manager_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylists(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Hands the merged playlist back to the manager, which writes it to the JSON
					// file.
					savePlaylist();

					if (needsManualReset) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindPlayerControls();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Rebuilds the playlist from resources when the saved file could not be used.
				expandPlaylist();
			} else if ("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needsManualReset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist manager_playlist = Audio571738_PlaylistManager.getCurrentPlaylist();
				if (manager_playlist != null) {
					playlist = manager_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylists(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needsManualReset) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus; only a failed expansion changes the
				// screen, by hiding the spinner.
				String errorCodeStr = intent.getStringExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.STATUS");
				if (errorCodeStr != null) {
					PlaylistStatus error = PlaylistStatus.valueOf(errorCodeStr);
					switch (error) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each cache entry with the files on disk and with the player's state, off the UI
	 * thread. It returns whether any entry changed, and onPostExecute redraws the list only in
	 * that case. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio571738 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task never redraws; the result is the Boolean from doInBackground.
			if (!isCancelled() && (Boolean)result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] parms) {

			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheOnMobileAllowed = NetworkPolicy.isCacheOnMobileAllowed();
				boolean autoDownloadAllowed = NetworkPolicy.isAutoDownloadAllowed();

				if (activity.audioService != null) {
					// When the service is playing another list, the empty item stands in for the
					// player item and usePlayer is false, so no row takes the player-state branch.
					boolean controllingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem playerItem = controllingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					boolean usePlayer = controllingThisPlaylist;
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled())
							break;

						AudioItem listItem = activity.playlist.itemAt(index);
						if (listItem != null) {
							String fromUri = listItem.url;
							boolean isPlayerItem = listItem.isSameTrack(playerItem);

							// Only urls already in the cache are reconciled; other rows are left
							// untouched.
							if (activity.cacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									// A downloaded entry stays downloaded only while caching on
									// mobile is allowed and its cached file is present; otherwise it
									// is marked not downloaded.
									boolean isDownloaded = cacheOnMobileAllowed && activity.cachedFileExists(cacheItem.fileName);
									if (!isDownloaded) {
										activity.cacheService.setDownloaded(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									boolean isDownloaded = cacheOnMobileAllowed && activity.cachedFileExists(cacheItem.fileName);
									if (isDownloaded) {
										activity.cacheService.setDownloaded(fromUri, true);
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									changed = true;
								}

								CacheItem.Status cacheState = cacheItem.state;
								// Queued downloads start only when auto-download is allowed and
								// the track is downloadable and not live.
								if (autoDownloadAllowed && cacheState == CacheItem.Status.QUEUED) {
									if (listItem.isDownloadable() && !listItem.streamType.isLive())
										activity.cacheService.download(listItem.url);
								} else if ((cacheState == CacheItem.Status.PLAYING
										|| cacheState == CacheItem.Status.STREAMING)
										&& (!usePlayer || !isPlayerItem)) {
									activity.cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The player's current row copies the service's state: STREAMING or
							// PLAYING while playing, PAUSED when paused, and unchanged otherwise.
							if (usePlayer && isPlayerItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
									else
										activity.cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.itemAt(index);
						if (item != null) {
							String fromUri = item.url;
							if (activity.cacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									boolean isDownloaded = cacheOnMobileAllowed && activity.cachedFileExists(cacheItem.fileName);

									if (!isDownloaded) {
										activity.cacheService.setDownloaded(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									boolean isDownloaded = cacheOnMobileAllowed && activity.cachedFileExists(cacheItem.fileName);

									if (isDownloaded) {
										activity.cacheService.setDownloaded(fromUri, true);
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}
	}

	///// callbacks

	// stream info callback

	void showTrackInfo(final AudioItem item, final StreamInfo info) {

		// Clears the lookup at once, then on the handler's thread replaces the progress dialog
		// with the info dialog. Artist, album and year are emptied so those sections hide, and the
		// scroll position restarts at the top.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					removeDialog(3);

					String shoutcast = "";
					// Compares by reference with the shared empty instance. Anything else counts
					// as real stream info.
					if (info != null && info != StreamInfo.empty()) {
						String ln = System.getProperty("line.separator");

						// A current song is added below the title after a blank line: title
						// "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
						if (info.getCurrentSong().length() > 0)
							trackTitle = item.title + ln + ln + info.getCurrentSong();
						else
							trackTitle = item.title;

						// A non-zero status reads as online. The remaining lines show current and
						// unique listeners, then peak listeners, maximum listeners and bitrate,
						// one per line.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ ln
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ln
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + ln
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + ln
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
					}

					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/** Returns true if the audio service holds this activity's playlist. */
	private boolean isPlayingThisPlaylist() {
		// False whenever either the service or the playlist is missing, so callers can use it as a
		// combined null check.
		if (audioService != null && playlist != null)
			return playlist.isSame(audioService.getPlaylist());
		else
			return false;
	}

	/** Returns true if the app may write system settings.
	 *
	 * @return True if system settings can be written.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		// Below API 23 (M) there is no runtime grant for writing system settings, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;
		return canWrite;
	}

	/** Checks the device has a phone radio.
	 * @return True if the device has a radio and false if not.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service is treated as having a radio, which keeps the ringtone
		// option available.
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Drops the finished lookup, so it is neither cancelled nor kept any more. */
	void destroyTrackInfoRequest() {
		pendingTask = null;
	}

	/** Drops the track the lookup was for, so a recreated screen does not look it up again. */
	void clearTrackInfoItem() {
		pendingItem = null;
	}

	/** The track-info dialog opens at the top of its text. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * A null url never counts as new, so a live item without a url shows empty info.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * False for a missing cache service or an empty name. Otherwise the cache service turns the
	 * name into a path, and that file must exist.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	///// menu action

	private void showRefreshAction() {

		// without the menu item yet, start the progress once it exists
		boolean progressPending;
		// A ProgressBar set as the item's action view replaces the refresh icon with a spinner
		// until hideRefreshAction removes it.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			progressPending = false;
		} else
			progressPending = true;
		progressPendingAction = progressPending;
	}

	/**
	 * Clears both the spinner and the deferred request, so a menu built later shows the plain
	 * refresh icon.
	 */
	private void hideRefreshAction() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		progressPendingAction = false;
	}

	/**
	 * Looks the seek bar up again on every call. If the player is unbound or on another list, it
	 * shows an idle bar at 0:00 with the no-track title. Otherwise it copies duration, position
	 * and title from the service, wires seeking, and starts the one-second updater while playing.
	 */
	private void bindPlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					// The bar's maximum is the track duration, so its progress uses the same units
					// as the service's position.
					seekBar.setMax(audioService.getDuration());

					// The service title is used only when no title view is cached yet or the
					// placeholder is showing, so an error message already on screen is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());

					int position = audioService.getPosition();
					String timeStr;
					// A position of -1 from the service means it is unknown; the bar then shows 0
					// and 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						timeStr = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeStr = "0:00";
					}
					setCurrentTimeText(timeStr);
					int duration = audioService.getDuration();
					if (duration != -1)
						timeStr = TimeFormatter.format(duration);
					else
						timeStr = "0:00";
					setTotalTimeText(timeStr);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each bind. Only user drags seek, and only while this
				// playlist is playing; the time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Refreshes the bar and elapsed time from the service, then posts itself again after 1000 ms
	 * while the service reports playing. The loop ends at the first tick after playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Stops the blink and leaves the time visible; it does nothing until the time view has been
	 * looked up.
	 */
	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Makes the index current, takes the track from the adapter, and sends PLAY with that index
	 * once the player is bound. An index with no track in the adapter does nothing beyond moving
	 * the selection.
	 */
	private void playTrackAt(int index) {

		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dralalia.terbaikoffline.extra.TRACK_INDEX", index);

				startService(playIntent);
				// Forces the title view to be looked up again, so bindPlayerControls treats the
				// title as unset and shows the service's title.
				titleView = null;

				// If the connection is gone, the play intent is also used to bind, and the
				// controls update when the connection arrives.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					bindPlayerControls();
				}
			}
		}
	}

	///// utility methods

	private void refreshList() {

		// The adapter is created once and later only given the new playlist. The list then scrolls
		// to the row saved by savePlaybackState, and a pending autoplay or first-track start runs
		// if the player is bound.
		if (recyclerView == null) {
			return;
		}

		// set up the adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio571738));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// restore top first item
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// listIndex is the first fully visible row stored by savePlaybackState, defaulting to 0.
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// take action on playlist
		if (playlist != null && audioService != null) {
			// The launch track plays only when the service is stopped, or paused on another list.
			// It is consumed either way, so it never replays on a later refresh.
			if (autoPlayTrack >= 0) {
				boolean controllingThisPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !controllingThisPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Returning early keeps refreshPending set, so a later refresh or service
				// connection can still act on it.
				if (!refreshPending)
					return;  // no action, don't wipe refresh pending

				boolean controllingThisPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !controllingThisPlaylist)) {
					playTrackAt(0);
				}
			}

			refreshPending = false;
		}

		return;
	}

	private void applyToolbarTheme(int textColor) {
		// -1 takes the primary colour of the toolbar theme, if that attribute resolves; any other
		// value is a swatch text colour applied as given.
		if (textColor == -1) {
			int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (theme != 0) {
				normalColor = ThemeUtils.readPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			normalColor = textColor;
		}

		// inactiveColor is a shade derived from normalColor and marks indicators that are
		// off. Without a toolbar theme the two colours are equal.
		inactiveColor = normalColor;
		// The inactive shade is derived from normalColor again on each call, so it follows every
		// colour change.
		int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.deriveColor(ThemeUtils.getThemedContext(this, theme), normalColor);
		}

		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(normalColor);

		TextView currentTextView = (TextView)findViewById(R.id.time_current);
		if (currentTextView != null)
			currentTextView.setTextColor(normalColor);

		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null)
			prevImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null)
			nextImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		// Both indicators start in the inactive tint until updateShuffleIndicator or
		// updateRepeatIndicator sets their real state.
		if (shuffleImageView != null)
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTextView = (TextView)findViewById(R.id.time_total);
		if (totalTextView != null)
			totalTextView.setTextColor(normalColor);
	}

	/**
	 * The shuffle and repeat modes live in this named preferences file, separate from the
	 * activity's own getPreferences file that holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dralalia.terbaikoffline.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored name is not a RepeatMode. The fallback chain below is
		// reached only when no preferences object is returned.
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, and stores
	 * the mode with commit, which writes synchronously, before any toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String toast) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// The same pattern as getRepeatMode: a stored name that is not a ShuffleMode makes valueOf
		// throw, and a missing preferences object uses the fallbacks.
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, String toast) {
		// Choosing SHUFFLE reshuffles the local list each time. The service's list is reshuffled
		// too, except when isSameOrder reports it already matches the local order.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, then appends the url when it
	 * may be shown. For example, title "Song" with album "A" and artist "B" gives "Song (A, B)".
	 * An untitled item uses its url alone, and the result is always wrapped in the listening-to
	 * string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					text = trackTitle + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasArtist) {
						text += artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = trackTitle;
				}

				if (item.isUrlVisible()) {
					String uri = item.url;
					if (text.length() > 0)
						text += " ";
					text += uri;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Gives the manager a playlist that has this screen's id and modes but no tracks from the
	 * resource arrays. The array ids go in the intent, and the manager is asked to save the JSON
	 * file after expanding; the spinner shows until the EXPANDED or error broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio571738_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.id = "Audio571738/playlist_1001986_672437_571738";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		Playlist playlist = builder.build();
		Audio571738_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571738_track_files);
		intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571738_track_titles);
		intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571738_track_descriptions);
		intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571738_track_types);

		intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.FILENAME", "Audio571738_playlist.json");
		intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The manager is given the maximum age in milliseconds: onCreate passes a day, or 0 when
	 * restoring an open track-info dialog or lookup, and onRestart passes a day.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.action.LOAD", null, this, Audio571738_PlaylistManager.class);
		intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.FILENAME", "Audio571738_playlist.json");
		intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * The playlist is set as the manager's current playlist before the SAVE action, so the manager
	 * writes this screen's list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dralalia.terbaikoffline.Audio571738.PlaylistManager.action.SAVE", null, this, Audio571738_PlaylistManager.class);
		intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.FILENAME", "Audio571738_playlist.json");
		Audio571738_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * on an empty list, so 0 is stored instead. The player state and current track are written
	 * only when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager == null)
			return;

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) {
			position = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.currentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The view is found once and then reused; calls made before the layout has it are simply
	 * dropped.
	 */
	private void setCurrentTimeText(final String currentText) {

		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentText);
	}

	private void setTotalTimeText(final String totalText) {

		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalText);
	}

	/**
	 * statusText is updated even when no title view is found, so the text survives recreation and
	 * later checks.
	 */
	private void setTrackTitle(final String title) {

		statusText = title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * The pause button shows only when playing is requested and this screen's playlist is the one
	 * playing; otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		showPauseButton = showPauseButton && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK uses the repeat-one icon, and
	 * ALL_TRACKS uses the plain icon. The last two use the active tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {

		ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (mode) {
			case OFF:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicatorView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicatorView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SEQUENTIAL and any other mode use the shuffle icon in the inactive tint; SHUFFLE only
	 * changes the tint to active.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {

		ImageButton shuffleIndicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicatorView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Records the request and checks storage permission. Without the permission, it first asks for
	 * confirmation when the platform says an explanation is due, then requests the permission with
	 * requestCode, and onRequestPermissionsResult finishes the job. With the permission, it starts
	 * the sound service at once and clears the pending fields.
	 */
	private void setAsSound(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads pendingRequestCode when the button is pressed, so the request
							// code is the one stored by the latest call.
							ActivityCompat.requestPermissions(Audio571738.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;

						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			} else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		} else {
			switch (requestCode) {
			case PERMISSION_REQUEST_STORAGE_RINGTONE:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_STORAGE_NOTIFICATION:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_STORAGE_ALARM:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Records the request and, once the user confirms, opens the system screen where this package
	 * can be allowed to write settings. The result comes back to onActivityResult with code 50,
	 * and declining or cancelling clears the pending fields.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dralalia.terbaikoffline"));
					startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					break;

				default:
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Needs mounted external storage, a valid row, and a track that is not live; setting a
	 * ringtone also needs a phone radio. The item, the playlist folder and the sound type then go
	 * to SetRingtoneService, and each failed check shows its own toast.
	 */
	private void startSetRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist playlist = this.playlist;
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValid(index))
					item = playlist.itemAt(index);
				if (item != null) {
					if (!item.streamType.isLive()) {
						if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dralalia.terbaikoffline.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dralalia.terbaikoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dralalia.terbaikoffline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used by this class have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Both buttons share one listener, which switches on the button id to tell OK from Cancel;
	 * dismissing the dialog calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Empty or null text shows nothing. Otherwise the shared toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String s) {

		if (s != null && s.length() > 0) {

			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Runs after the playlist field already points at managerPlaylist. If the service's list does
	 * not match it but is the same list, the service's current track is found in the manager list,
	 * first by item and then by url. The service's player state is copied over, and the service
	 * adopts the manager list.
	 */
	private void mergePlaylists(Playlist managerPlaylist) {
		if (audioService != null && managerPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.checkConsistency();
				boolean sameAsOriginalPlaylist = audioServicePlaylist.matches(playlist);
				if (!sameAsOriginalPlaylist) {
					// does audio service playlist match the manager playlist?
					boolean sameAsManagerPlaylist = audioServicePlaylist.isSame(managerPlaylist);
					// A service playing an unrelated list is left alone, and this return skips
					// setPlaylist below.
					if (!sameAsManagerPlaylist)
						return;

					int currentTrackIndex = audioServicePlaylist.currentIndex();
					// The stored index is trusted only if it points at the item the service is
					// really playing; otherwise the track is searched for. An index of -1 after
					// the search leaves the manager's current index unchanged.
					if (currentTrackIndex == -1 || !AudioItem.areSameTrack(audioServicePlaylist.itemAt(currentTrackIndex), audioService.getCurrentItem())) {
						// find the service's current track in the manager playlist
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentTrackIndex = managerPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1)
								currentTrackIndex = managerPlaylist.indexOfUrl(currentTrack.url);
						} else
							currentTrackIndex = -1;
					}

					if (managerPlaylist.isValid(currentTrackIndex))
						managerPlaylist.setCurrentIndex(currentTrackIndex);
				}

				managerPlaylist.playerState = audioService.getPlayerState();
			}

			// Also runs when the service has no playlist at all, so the service then starts
			// holding the manager's list.
			audioService.setPlaylist(managerPlaylist);
			audioService.startIndex = 0;
		}
	}

	private PendingConnection pendingConnection;

	/**
	 * The binder carries a reference to the cache service. The shared cache data file is selected
	 * before this screen's file is merged into it, and a sync task then reconciles the list with
	 * the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)(((ServiceBinder)binder).serviceReference.get());
			cacheBound = true;

			cacheService.useCache("audio_cache.dat");
			cacheService.mergeCache("Audio571738_cache.dat");

			syncTask = new CacheSyncTask();
			syncTask.activity = Audio571738.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingConnection = null;
		}
	};

	/**
	 * Binds the controls, starts blinking if paused on this list, and gives the service this
	 * playlist when it has none or an empty one. When the service already holds the same list, its
	 * instance replaces the local one so both share one current index and state. A pending
	 * autoplay or first-track start then runs, and the indicators are refreshed.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) (((ServiceBinder) binder).serviceReference.get());
			serviceBound = true;

			bindPlayerControls();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSame(audioServicePlaylist)) {
						// After this, the local field and the service refer to the same playlist
						// object, so index and mode changes made here reach the player directly.
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							((AudioListAdapter)adapter).setPlaylist(audioServicePlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrackAt(0);

					refreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its old reference until
			// onDestroy.
			serviceBound = false;
		}
	};
}
