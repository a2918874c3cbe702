/*
 * Shows a list of audio tracks, binds to a playback service and a cache service, and drives a
 * bottom control bar of play, pause, previous, next, shuffle, repeat, a seek bar and time labels.
 * The playlist is either built at once from resource arrays, or requested from a playlist manager
 * service that loads or expands it and answers with local broadcasts; each playlist that arrives
 * is handed to the playback service so the screen and the service work on the same list. Playback
 * changes come back through local broadcasts and a one-second poller, which keep the seek bar,
 * times, title and play/pause buttons in step. Row context menus set ringtones through a separate
 * service after permission checks, share text, open a track-info dialog filled by background
 * lookups, and start or cancel downloads in the cache service. Services are bound and receivers
 * registered in onStart and released in onStop; shuffle and repeat choices are kept in shared
 * preferences.
 */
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
 * Acts as the click listener for the control bar buttons and as the row click and context menu
 * listener for the list adapter, so all user input on this screen arrives through this class.
 */
public class Audio559876
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls bar; untouched when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate; all three receivers are registered on it, so they only hear broadcasts
     * sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state and compared with the no_track string to decide whether a new title
     * may overwrite the current one.
     */
    private String statusText;
    /**
     * Filled from the binder in audioConnection and cleared in onDestroy; onServiceDisconnected
     * leaves it set. Almost every control path checks it for null because clicks can arrive before
     * the binding completes.
     */
    private AudioService audioService;
    /**
     * Filled when cacheConnection connects; download, delete and rewind actions fall back to
     * starting the cache service with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, onStop unregisters and nulls it, so repeated starts never
     * register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static boolean firstRun = true;
    /**
     * -1 means no label type has been chosen; onCreate replaces it with the default from
     * TrackLabels, and the share paths use it to build fallback text.
     */
    int labelType = -1;
    /**
     * Background pass started each time the cache service connects; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved across recreation and restored by a posted
     * scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the info dialog displays; applyStreamInfo writes them and
     * onSaveInstanceState/onCreate carry them across recreation. Empty or null values hide their
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null means a lookup is running. It is saved as a
     * parcelable so a recreated screen knows the lookup was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml: a live stream whose url equals this value skips the network lookup
     * and shows empty stream info. Declared volatile so a write from any thread is seen by the
     * next read.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.canExpand reports that the resource track lists can be expanded. It
     * routes the playlist through the manager service and enables saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter update plays track 0 and then clears it;
     * onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the base class retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu; null before the menu is created and whenever the
     * refresh action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before refreshItem existed;
     * onCreateOptionsMenu starts the spinner when it sees this flag. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible; both of its buttons and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be replaced by the service's own instance in
     * onServiceConnected, so changes made through it can reach the service directly.
     */
    private Playlist playlist;
    private PendingConnection pendingConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * The sound action waiting for a permission: type is 1 ringtone, 2 notification, 3 alarm,
     * index is the row. -1 in either means nothing is pending; every outcome of a permission flow
     * resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * One Toast object is created lazily and reused by showToast, which only replaces its text
     * before showing it again.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyColors, which onCreate always calls, before any icon is
     * tinted with them.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * bindPending is set when bindService is called and keeps onStart from binding again before
     * the connection arrives; onStop unbinds whenever either serviceBound or bindPending is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindPending = false;
    /**
     * These four flags decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink; each blink step shows or hides the current-time label and
     * then flips this value.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it from lookup
     * callbacks run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once, either
     * in onServiceConnected or in updateAdapter, and reset to -1 there.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service. On connect it reconciles the screen's playlist with the
     * service's, refreshes the bar and performs any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            // The service instance is read from the reference held by the binder; the null checks
            // below cover the case where that reference yields nothing.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Redraws the bar from the service's current state before the playlist is reconciled,
            // so a screen reopened during playback shows position and title at once.
            refreshPlaybackUi();
            // A paused service on this playlist restarts the blinking time label, which would
            // otherwise stay steady after recreation.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // The service may hold its own copy of this playlist, so compare against it.
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty list that isSame reports as this one,
                // the screen adopts the service's instance and hands it to the adapter, so both
                // share current index, order and state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // The same pair of assignments is made in playTrack before a play request;
                        // here no play request follows.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no list or an empty one, so it takes this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track requested by the launch intent wins over autoPlayFirst; both are cleared
                // afterwards so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Icons are drawn from the stored preferences rather than from the playlist, matching
            // what the options menu shows as checked.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, which is why playTrack
            // rebinds when it finds serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; each connection selects the cache files and starts a new
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            // useCache is called with the shared cache file name before mergeCache is called with
            // this screen's own file name; the order is kept as written.
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio559876_cache.dat");

            // The task reads the activity's fields from its background thread, so it is given the
            // activity and not a copy of the playlist.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio559876.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            // Clears the pending connection together with the cache flag.
            pendingConnection = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run () {
            if (currentTimeView != null) {
                // Each run flips the label: when blinkVisible is true it is shown, otherwise
                // hidden, so repeated runs alternate between the two.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Turns playback service broadcasts into control bar updates. Only STATE_CHANGED,
     * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR have effects; TRACK_CHANGED is received
     * and ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            String text;

            // Broadcasts sent while the service plays another screen's playlist are dropped
            // entirely, so this bar only reflects its own list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dralalia.terbaikoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dralalia.terbaikoffline.extra.STATE");
                intent.getIntExtra("com.dralalia.terbaikoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant for valueOf to
                // accept it.
                AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(state);
                RecyclerView.Adapter adapter;

                switch (audioState) {
                    // A new track is being prepared: its title is shown, the pause button appears,
                    // blinking stops and the position resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            text = audioService.getTrackTitle();
                            setTrackTitle(text);
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi reloads duration, position and title and schedules the
                    // one-second poller.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused keeps the position on screen and starts blinking the current-time
                    // label instead of resetting it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // On stop the title is blanked unless it already shows the no_track text,
                        // so the idle message survives.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row play indicators match the new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dralalia.terbaikoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position arrives in milliseconds, which is also the unit of the seek bar's
                    // progress and max.
                    int msecs = intent.getIntExtra("com.dralalia.terbaikoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    setCurrentTimeText(TimeFormatter.format(msecs));
                }
            }
            else if ("com.dralalia.terbaikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.dralalia.terbaikoffline.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                // Keep the cleared title once playback has stopped.
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                // Errors and title changes both go through setTrackTitle, so statusText always
                // holds what is on screen.
                setTrackTitle(text);
            }
            else if ("com.dralalia.terbaikoffline.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dralalia.terbaikoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dralalia.terbaikoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A present error message replaces the title; a null one leaves the title
                    // unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralalia.terbaikoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dralalia.terbaikoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from the playlist manager service: loaded, not loaded, expanded, saved and
     * error.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, comparing the service's list
                // with the old one. It is also true when the service holds no list at all.
                boolean playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null
                                                                     || audioService.getPlaylist().isSame(playlist)));
                // The shuffle and repeat modes stored in preferences are applied to the incoming
                // list, so a stored playlist file does not override the user's current choice.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager publishes its result through a static current-playlist slot rather
                // than through the intent.
                Playlist newPlaylist = Audio559876_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the field is replaced, so syncServicePlaylist compares the
                    // service's list with the new one.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // A freshly loaded list is saved back at once through the manager.
                    savePlaylist();

                    // When the service was playing the old list, or had none, it receives the new
                    // list as well.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that it does not save here, because
                // expandPlaylist asked the manager to save after expanding; the spinner stops even
                // when no playlist was produced.
                boolean playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null
                                                                     || audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio559876_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This extra key has no screen prefix; loadPlaylist and expandPlaylist use the
                // same shared key family.
                String error = intent.getStringExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has a visible effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:

                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // This local shadows the field. The field receives the saved dialog flag, while the local
        // is additionally forced true when a lookup was in progress; both are tested before
        // loading the playlist.
        boolean showingTrackInfo = false;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559876_activity_title);

        // The controls bar is inflated from its stub; NO_ID keeps the ids from the music_controls
        // layout, which the findViewById calls below rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById (R.id.prev);
        if (button != null) {
            button.setOnClickListener (this);
        }

        button = (ImageButton) findViewById (R.id.next);
        if (button != null) {
            button.setOnClickListener (this);
        }

        button = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener (this);
        }

        button = (ImageButton) findViewById (R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener (this);
        }

        // The layout must contain the recycler view; the calls below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // labelType is an instance field set to -1 in its declaration, so on each creation the
        // default label is read here.
        if (labelType == -1) {
            labelType = TrackLabels.getDefaultType(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Every key read here matches a key written in onSaveInstanceState; changing one
            // without the other loses that value on rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted lookup counts as showing track info for the playlist load decision
            // below.
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before any service connection can supply a fresh
            // one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen has acted on its launch intent already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is already loading or expanding, this screen only waits for its
        // broadcast; otherwise it decides how to obtain the playlist itself.
        if (!Audio559876_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.canExpand(this, R.array.Audio559876_track_types, R.array.Audio559876_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start with no info dialog and no pending lookup passes
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as the maximum age; when either the
                // restored dialog flag or a pending lookup is set, zero is passed instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo
                             ? DateUtils.DAY_IN_MILLIS
                             : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // The same id string is used in expandPlaylist, and the stored modes are applied
                // before the adapter sees the list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio559876/playlist_1001986_672437_559876";
                builder = builder.fromResources(this, R.array.Audio559876_track_files, R.array.Audio559876_track_titles,
                        R.array.Audio559876_track_descriptions, R.array.Audio559876_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClass = getClass().getName();
                this.playlist = builder.build();

                updateAdapter();
            }
        }
        else {
            // A fresh screen recomputes whether the list is expandable; a recreated one keeps the
            // values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.canExpand(this, R.array.Audio559876_track_types,
                        R.array.Audio559876_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested now; before the menu exists
            // this only sets startProgressWhenReady.
            if (Audio559876_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors read the accent from the toolbar theme instead of using a passed
        // colour.
        applyColors(-1);
    }

    @Override
    protected void onStart () {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);
        // Both services are bound together once per start. bindPending covers the gap until
        // audioConnection fires, so a quick stop and start does not bind twice.
        if ((!serviceBound) && !bindPending) {
            bindPending = true;

            // The bind intent carries the START action and player type 0, the same player type put
            // on play intents elsewhere in this class.
            final Intent intent = new Intent("com.dralalia.terbaikoffline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dralalia.terbaikoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Five playback actions are registered; the receiver ignores everything unless this
            // playlist is the one playing.
            final IntentFilter filter = new IntentFilter("com.dralalia.terbaikoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.dralalia.terbaikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dralalia.terbaikoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dralalia.terbaikoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dralalia.terbaikoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralalia.terbaikoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dralalia.terbaikoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Redraws the bar with whatever service reference is held; on a first start audioService
        // is still null, so this shows the idle state until the connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is running, so onCreate can treat its presence as
        // an interrupted lookup.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only when the dialog is showing; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onPause () {
        super.onPause();

        // List position and player state are stored on every pause, so the list returns to the
        // same row on the next visit.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop () {
        super.onStop();

        // The playlist is saved on stop, except while the manager is already saving or expanding.
        if (playlistExpandable && !Audio559876_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache binding it reads is released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound together because onStart binds them together; all three
        // flags are reset so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            cacheBound = false;
            this.bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a restart does not resume a spinner from a
        // stopped refresh.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy () {
        // A running lookup is cancelled so its callback no longer targets this screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart () {
        super.onRestart();

        // Coming back to an expandable list refreshes the ad and reacts to what the manager did
        // meanwhile: a finished expansion triggers another expansion, a saved list is reloaded
        // with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio559876_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible toolbar action with its icon, or removed entirely.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh action stays in the menu; a spinner requested
        // earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes building the menu through its three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            MenuItem submenuItem;
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                // The shuffle submenu shows off for SEQUENTIAL and on for any other saved mode.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }

                submenuItem = submenu.findItem (id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem (R.id.repeat_mode);
        if (item != null) {
            MenuItem submenuItem;
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // default shares the OFF branch, so any other mode checks the off item.
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                submenuItem = submenu.findItem (id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is stored before the playlist is rebuilt.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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

            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Both shuffle entries leave handled false, so the item is also passed to the base
            // class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                // Stop goes through startService with the service's stop action rather than a
                // direct call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio559876.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share: {
                String text = "";

                // While the service is active, the text names its track title and, when allowed,
                // the track url, joined by one space; for example title "Song" with a visible url
                // u gives the listening_to text for "Song", then " u".
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem currentItem = playlist.currentItem();
                    text = describeItem(currentItem);
                }

                // When nothing gave any text, the listening_to string is filled with the label for
                // labelType.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, labelType));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            default:
                break;
        }

        // Returns whatever the base class reports for items this method did not handle.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that a configuration change is keeping an instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row index, which
     * onContextItemSelected decodes. This method adds groups 1 to 4 and 6; the download and
     * playback groups 11 to 19 are handled below but not added here.
     */
    @Override
    public final void onCreateContextMenu (ContextMenu menu, int index) {
        // Rows outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValid(index)) {
            return;
        }

        AudioItem item = playlist.itemAt(index);
        if (item != null) {
            // Rows with an item get its title as header and a track-info entry; otherwise the
            // generic header is used.
            menu.setHeaderTitle (item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a device that reports a phone type.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int index = item.getItemId();
        Intent intent = null;

        // Items without a row index belong to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        // track info
        if (group == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.itemAt(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;

                    showDialog(3);
                }
            }
            return true;
        }

        switch (group) {
            // The three sound groups go straight to the permission step when settings may be
            // written; otherwise the user is asked first and type and index are remembered for
            // onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission (1, index);
                    }
                    else {
                        requestWriteSettings (1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission (2, index);
                    }
                    else {
                        requestWriteSettings (2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission (3, index);
                    }
                    else {
                        requestWriteSettings (3, index);
                    }
                }
                break;

            case 4:
                // Sharing a row uses describeItem; a missing row or playlist only shows an error
                // toast.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, labelType));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play: builds a play intent for this row and playlist and hands it to
            // the cache service as a PendingIntent to run once the download finishes.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null && audioItem.isDownloadable()
                     && !audioItem.streamType.isLive()) {
                        // Each PendingIntent gets its own request code from the generator, so the
                        // play intent and the nested load intent are not merged with earlier ones
                        // of the same kind.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dralalia.terbaikoffline.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dralalia.terbaikoffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dralalia.terbaikoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dralalia.terbaikoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dralalia.terbaikoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio559876_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dralalia.terbaikoffline.extra.TITLE", title);
                        }
                        // A PendingIntent that loads this screen's playlist file is attached, so
                        // the service can obtain the list when it acts on the play intent.
                        Intent loadIntent = Audio559876_PlaylistManager.createLoadIntent(this, "Audio559876_playlist.json");
                        playIntent.putExtra("com.dralalia.terbaikoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing can auto play; the toast explains this
                        // and the item is still reported as handled.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the service is
                        // started with an equivalent DOWNLOAD intent carrying the url and the auto
                        // play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, pendingIntent);
                        }
                        else {
                            intent = new Intent("com.dralalia.terbaikoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dralalia.terbaikoffline.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY", true);
                            intent.putExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                    }
                }
                break;

            // Plain download with no auto play, allowed only for downloadable rows that are not
            // live streams.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null && audioItem.isDownloadable()
                     && !audioItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        }
                        else {
                            intent = new Intent("com.dralalia.terbaikoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dralalia.terbaikoffline.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.dralalia.terbaikoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs a bound cache service; without one the item is consumed with no
                // effect.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Both groups play the row.
            case 14:
            case 15:
                playTrack(index);
                break;

            case 16: // pause
                // Pause and stop act only on the row that is the current track of the list the
                // service holds; for other rows nothing happens.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent serviceIntent = new Intent (audioService.getPauseAction(), null, Audio559876.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio559876.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 18: // rewind
                // Rewinding the playing row seeks the service to zero and resets the cached
                // progress; for any other row only the cached progress is reset, which needs the
                // cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(index), 0);
                        changed = true;
                    }

                    // Rows are redrawn only when some progress was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete
                // Deleting calls the bound cache service, or starts it with a DELETE intent for
                // the row's url.
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                        }
                        else {
                            intent = new Intent("com.dralalia.terbaikoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dralalia.terbaikoffline.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups of 5 and above go to the base class; lower unknown groups are
                // consumed.
                if (group >= 5) {
                    return super.onContextItemSelected(item);
                }
                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If writing
        // is now allowed and an action is pending, it continues; otherwise the pending action is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type from setSoundWithPermission: 1 ringtone, 2
        // notification, 3 alarm. A grant sets that sound for the pending row.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound (pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every permission result, granted or not, including codes
        // passed to the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio559876_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        // Reachability of the parent screen is decided by the shared static helper with the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        // The delayed ad is placed in the same container that onCreate filled.
        AdManager.loadInto (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int detailTextColor) {
        // -1 means no background swatch; the controls bar then keeps its colour, while the text
        // colour is still passed on, where -1 again means read the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById (R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(detailTextColor);
    }

    @Override
    public final void onItemClick (int index) {
        // Negative indices come from rows without a valid position and are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows the track details; its view is kept in trackInfoView so
            // onPrepareDialog can fill it each time it is shown.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear the flag, so a recreated screen does not
                            // reopen the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Dialog 3 is the indeterminate wait shown while a lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running lookup, forgets its track so recreation
                        // does not restart it, and removes the dialog so the next showDialog(3)
                        // builds and prepares it again. With no running task nothing happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a managed dialog is shown, so dialog 3 starts a new lookup on every
        // showDialog(3).
        switch (id) {
            case 2:
                // Only filled while the flag is set; otherwise the dialog keeps its previous
                // contents.
                if (showingTrackInfo && trackInfoView != null) {
                    View view;
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text; all three
                    // are shown when the value is non-empty and all three are hidden otherwise.
                    // The album, year, stream statistics and description blocks below follow the
                    // same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the description.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling at once could be cut short by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    // Live streams query stream information, unless the url matches lastBadHtml,
                    // in which case the dialog opens at once with empty info.
                    if (item.streamType.isLive()) {
                        if (isNewBadHtml(item.url)) {
                            trackInfoItem = item;
                            TrackCallbackA callback = new TrackCallbackA(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoHandlerA callback = new TrackInfoHandlerA(this, item);
                        // Local tracks are read from the app assets. The playlist's folder, or the
                        // default asset folder when there is no playlist, is prefixed: folder
                        // "audio" with url "a.mp3" opens "audio/a.mp3"; an empty folder leaves the
                        // url as it is.
                        if (item.isLocal()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.url;
                                String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoUpdaterA(this, item));
                                }
                            }
                        }
                        else {
                            // Non-local tracks are looked up by url in the background; the
                            // callback object keeps both this screen and the item.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // Prepared without a track to look up, the dialog posts the error runnable.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorA(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Drops the finished lookup, so it is neither cancelled nor kept any more.
     */
    void destroyTrackInfoRequest () {
        trackInfoTask = null;
    }

    /**
     * Drops the track the lookup was for, so a recreated screen does not look it up again.
     */
    void clearTrackInfoItem () {
        trackInfoItem = null;
    }

    /**
     * The track-info dialog opens at the top of its text.
     */
    void resetTrackInfoScroll () {
        trackInfoScrollY = 0;
    }

    private boolean isNewBadHtml (String url) {
        // A null url never counts as new, so it never starts a stream lookup.
        return url != null && !url.equals(lastBadHtml);
    }

    void showTrackInfo (final AudioItem item, final StreamInfo info) {
        // The lookup state is cleared on the calling thread, so a save that follows does not
        // record an interrupted lookup.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    // The wait dialog is removed and the fields filled before showDialog(2),
                    // because onPrepareDialog reads the fields when the dialog appears.
                    removeDialog(3);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void applyStreamInfo (AudioItem item, StreamInfo info) {
        String shoutcastText;

        // StreamInfo.empty() is compared by reference, so only that shared instance counts as no
        // info.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a current song the title becomes the item title, two line separators and the
            // song; with an empty song it is just the item title.
            trackInfoTitle = info.getCurrentSong().length() > 0
                    ? item.title + separator + separator + info.getCurrentSong()
                    : item.title;
            // Five lines of stream statistics: online or offline from a non-zero status, current
            // and unique listeners, peak, maximum and bitrate, each from its own string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always emptied for streams, so their dialog sections are
        // hidden; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private String getTypeLabel (int type) {
        String typeLabel = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    private void requestWriteSettings (final int type, final int index) {
        // The request is remembered before asking, so onActivityResult can resume it.
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system write-settings screen is opened for this package; its return
                        // arrives in onActivityResult with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.dralalia.terbaikoffline"));
                        Audio559876.this.startActivityForResult(intent, 50);
                        break;

                    // The negative button uses this same listener, so cancel and any other button
                    // drop the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener negativeListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                positiveListener, negativeListener);
    }

    private void showPermissionDialog (String message, DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setSoundWithPermission (int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // Writing the sound file needs external storage permission; without it this method asks
        // and returns with the pending request kept, leaving onRequestPermissionsResult to finish.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request code is the pending type, 1 to 3, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio559876.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener negativeListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        positiveListener, negativeListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} ,type);
            }
            return;
        }

        // setSound takes the row first and the RingtoneManager type second, the reverse of this
        // method's parameters.
        switch (type) {
            case 1:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    private boolean canWriteSettings () {
        boolean canWrite = true;

        // Before API 23 there is no runtime check for writing system settings, so it is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean isPhoneAvailable () {
        boolean hasPhone = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having a phone; only PHONE_TYPE_NONE
        // counts as none.
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
     * for ringtones a phone. Each failure shows its own toast and stops.
     */
    private void setSound (int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        final AudioItem item = (playlist.isValid(index)) ? playlist.itemAt(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (item.streamType.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The work is done by SetRingtoneService, which receives the item, the playlist folder and
        // the RingtoneManager type.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dralalia.terbaikoffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dralalia.terbaikoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dralalia.terbaikoffline.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void showToast (String message) {
        // Null or empty messages are ignored rather than showing an empty toast.
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void applyColors (int color) {
        // A passed colour is used directly; -1 reads the primary colour of the toolbar theme, and
        // when that theme attribute is missing the accent keeps its current value.
        if (color != -1) {
            accentColor = color;
        }
        else {
            int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                accentColor = ThemeUtils.readPrimaryColor(themedContext);
            }
        }

        // The icon colour starts equal to the accent and is derived from it through the toolbar
        // theme when that theme resolves.
        iconColor = accentColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            iconColor = ThemeUtils.deriveColor(themedContext, accentColor);
        }

        // Play, pause, previous, next, the title and both time labels use the accent; shuffle and
        // repeat start with the derived icon colour, their tint when off.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void updateShuffleIcon (Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Only the tint marks shuffle as on; the drawable stays the same in every mode.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode (Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            // The local list is reshuffled whenever shuffle is turned on, even if it was already
            // on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or isSameOrder
                // reports a different order, so a list already reshuffled above is not shuffled
                // again.
                if (playlist == null || !servicePlaylist.isSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the preference synchronously, so getSavedShuffleMode reads the new
                // value right away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu changes pass no message; only the shuffle button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode () {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default is SEQUENTIAL; a stored string must be a ShuffleMode constant name for
            // valueOf to accept it.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // The fallbacks to the playlist, the service and SEQUENTIAL apply only when getPrefs
        // returns null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void updateRepeatIcon (Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the same drawable as OFF and
            // is told apart only by the accent tint.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode (Playlist.RepeatMode mode, String toastMessage) {
        // The service is told directly, and the local list gets the same mode for when the list is
        // handed over later.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode () {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored names must match RepeatMode constants; OFF is the default when nothing is
            // stored.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private SharedPreferences getPrefs () {
        // Shuffle and repeat live in this named file, while list position uses getPreferences,
        // which is a separate file per activity class.
        return getSharedPreferences("com.dralalia.terbaikoffline.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onClick (View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands over this screen's list and asks the service to play its current
                // index, or 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.currentIndex() : 0;
                    intent.putExtra("com.dralalia.terbaikoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dralalia.terbaikoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                // Previous and next are sent to the service only while it plays this list;
                // otherwise they just move the list's own current index and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }

            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();

                // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
                // new state.
                if (savedShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();

                // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                switch (savedRepeat) {
                    case OFF:
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode (Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds share text from an item. Title "Song", artist "A", year "1999" and no album give
     * "Song (A, 1999)"; a visible url is appended after a space; without a title only the url is
     * used. The result is always wrapped in the listening_to string.
     */
    private String describeItem (AudioItem item) {
        String description = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String line;

                    line = trackTitle + " (";
                    if (hasArtist) {
                        line += artist;
                        if (hasAlbum) {
                            line += ", " + album;
                        }
                        if (hasYear) {
                            line += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        line += album;
                        if (hasYear) {
                            line += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        line += year;
                    }

                    line += ")";

                    trackTitle = line;
                }

                description = trackTitle;

                if (item.isUrlVisible()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0) {
                description = item.url;
            }
        }

        return getString(R.string.listening_to, description);
    }

    private void loadPlaylist (long maxAgeMillis) {
        // Asks the manager to load the saved playlist file if it is younger than maxAgeMillis; the
        // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.action.LOAD",
                null, this, Audio559876_PlaylistManager.class);
        intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.FILENAME",
                "Audio559876_playlist.json");
        intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist () {
        Intent intent = new Intent("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio559876_PlaylistManager.class);
        // The manager's current-playlist slot is seeded with an empty list carrying this screen's
        // id and modes before expansion starts; the resource ids tell it which arrays to expand.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio559876/playlist_1001986_672437_559876";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio559876_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio559876_track_files);
        intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio559876_track_titles);
        intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio559876_track_descriptions);
        intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio559876_track_types);
        intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.FILENAME",
                "Audio559876_playlist.json");
        // The manager saves the expanded list itself, which is why PLAYLIST_EXPANDED does not call
        // savePlaylist.
        intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist () {
        Intent intent = new Intent("com.dralalia.terbaikoffline.Audio559876.PlaylistManager.action.SAVE",
                null, this, Audio559876_PlaylistManager.class);
        intent.putExtra("com.dralalia.terbaikoffline.PlaylistManager.extra.FILENAME",
                "Audio559876_playlist.json");
        // The manager reads the list to save from its static slot, so the slot must be set before
        // the service is started.
        Audio559876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateAdapter () {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later playlists are swapped into the existing one.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio559876));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by saveListPosition, or to the top when none was
            // stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play from here happens only while the service is stopped, or while it is paused
        // on a different list. Java precedence groups the test as isStopped() || (isPaused() &&
        // !samePlaylist).
        if (playlist != null && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on another
            // list. For example, a service paused on this same list does not play it, yet
            // autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returning here leaves autoPlayFirst unchanged, which is already false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void saveListPosition () {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example with an empty list,
            // is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state name and current index are stored alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation () {
        boolean pending;
        if (refreshItem != null) {
            // The refresh item's action view is replaced by a progress spinner;
            // stopRefreshAnimation restores it by setting null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            pending = false;
        }
        else {
            // The menu item is not ready yet; start once it has been created.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation () {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private void playTrack (int index) {
        if (playlist != null) {
            // The current index moves even when nothing can be played, so the list still marks the
            // chosen row.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // A play request is sent only when the adapter has an item at that row and a service
        // reference exists.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dralalia.terbaikoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes refreshPlaybackUi replace the title with the new track's.
            titleView = null;
            // When the connection was lost, the service is bound again with the play intent and
            // the bar is refreshed later by onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Hands a new list to the service while keeping track of what is playing. Callers have already
     * stored it in the playlist field, so the matches test compares the service's list with the
     * new one.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    // A different list, not the same one in a new form, is never handed to the
                    // service.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int currentIndex = servicePlaylist.currentIndex();
                    // The service's index is kept if it still points at the track being played;
                    // otherwise the current item is searched for in the new list, first as an item
                    // and then by url. For example, index 3 holding another track while the
                    // playing track sits at 5 in the new list gives 5.
                    if (currentIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.itemAt(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's current index unchanged.
                    if (newPlaylist.isValid(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Takes over the service's player state so row indicators stay correct.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isCachedFile (String path) {
        // Maps a cache file name to its path through the cache service and reports whether that
        // file exists; an unbound service or an empty name gives false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    private void resetSeekBar () {
        // Called by the stopped-state broadcast, so it looks the seek bar up itself if onStop
        // dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void refreshPlaybackUi () {
        // The seek bar is looked up on every call, since onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle state, also used when the service plays another list: disabled bar, 0:00 times,
            // no_track title, no blinking.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.isActive()) {
                    // The bar's maximum is the track duration in milliseconds, matching the
                    // positions used as progress.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the current one only when no title view is held
                    // yet, no text is stored, or it shows no_track, so an error or status message
                    // set earlier stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getTrackTitle();
                        setTrackTitle(text);
                    }

                    int msecs = audioService.getPosition();
                    // -1 means the service has no position or duration yet; those are shown as
                    // 0:00.
                    if (msecs != -1) {
                        seekBar.setProgress(msecs);
                        setCurrentTimeText(TimeFormatter.format(msecs));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    msecs = audioService.getDuration();
                    if (msecs != -1) {
                        setTotalTimeText(TimeFormatter.format(msecs));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second poller only while playing; it reposts itself until
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged (SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // label follows the drag in any case, so dragging to 90,000 ms shows that
                        // time and seeks to 90,000.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTrackTitle (String text) {
        // The text is stored even when no title view exists, so it can be restored and compared
        // later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById (R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText (String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText (String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist () {
        boolean isPlaying = false;

        // Only isSame decides the match, so a service paused or stopped on this list still counts
        // as playing it.
        if (audioService != null && playlist != null
                && playlist.isSame(audioService.getPlaylist())) {
            isPlaying = true;
        }

        return isPlaying;
    }

    private void stopBlink () {
        // Needs the current-time view; the label is left visible so stopping never leaves it
        // hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons (boolean isPlaying) {
        // The pause button shows only when playing and the service holds this list; exactly one of
        // the two buttons is visible afterwards.
        boolean active = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int msecs = audioService.getPosition();
                    if (msecs != -1) {
                        seekBar.setProgress(msecs);
                        setCurrentTimeText(TimeFormatter.format(msecs));
                    }
                    else {
                        seekBar.setProgress(msecs);
                        setCurrentTimeText("0:00");
                    }
                    // No repost once playback stops; the next refreshPlaybackUi restarts the
                    // poller.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed (progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings the cache's records for this playlist in line with the files on
     * disk, the network policy and the playback service, then redraws the list if anything
     * changed.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        Audio559876 activity;

        @Override
        protected Boolean doInBackground (Void[] params) {
            // The activity's fields are read directly from the background thread, so the playlist
            // and both services are those current when each line runs.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheOnMobileAllowed = NetworkPolicy.isCacheOnMobileAllowed();
                boolean autoDownloadAllowed = NetworkPolicy.isAutoDownloadAllowed();
                int n = 0;

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // Another list's playback gives an empty item, and the current-track updates
                    // below also require samePlaylist.
                    AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    n = activity.playlist.size();
                    // The loop checks for cancellation on every row, so onStop stops it between
                    // rows.
                    for (int k = 0; k < n && !isCancelled(); k++) {
                        AudioItem item = activity.playlist.itemAt(k);
                        if (item != null) {
                            String url = item.url;
                            boolean currentPlaying = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem.Status cacheState;

                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded flag is cleared when mobile caching is not allowed
                                // or the cached file is gone.
                                if (cacheItem.downloaded) {
                                    if (!cacheOnMobileAllowed || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (cacheOnMobileAllowed && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                cacheState = cacheItem.state;
                                // With auto download allowed, queued rows that are downloadable
                                // and not live are started again.
                                if (autoDownloadAllowed && (cacheState == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if (cacheState == CacheItem.Status.PLAYING
                                        || cacheState == CacheItem.Status.STREAMING) {
                                    if (!samePlaylist || !currentPlaying) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The track being played gets STREAMING or PLAYING depending on the
                            // service, or PAUSED; a stopped service leaves the status as it is.
                            if (samePlaylist && currentPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the downloaded flags and statuses are
                    // reconciled.
                    n = activity.playlist.size();
                    for (int k = 0; k < n && !isCancelled(); k++) {
                        AudioItem item = activity.playlist.itemAt(k);
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!cacheOnMobileAllowed || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (cacheOnMobileAllowed && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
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

        @Override
        protected void onPostExecute (Boolean result) {
            // The list is redrawn only for an uncancelled pass that changed something and while
            // the recycler view still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled () {
        }
    }

}
