/*
 * Keeps one MediaPlayer per track. startItem releases the old player, picks the data source,
 * broadcasts the new title and track, sets Preparing and prepares asynchronously; onPrepared
 * starts playback, and onCompletion moves on through Playlist.advance or stops. Every state change
 * goes through setState, which copies the state into the playlist for the list adapter, broadcasts
 * it and rebuilds the notification. Commands arrive as start intents or as direct calls through
 * the binder. Playlists loaded on other threads reach the service through the static instance and
 * the main-thread handler.
 */
package com.dralalia.terbaikoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with the platform's MediaPlayer: a bundled asset from the
 * playlist's folder, a file the download cache holds, else the remote URL streamed. The screens
 * bind it and send it intents; it reports through local broadcasts and shows a notification,
 * which opens the playlist's owner screen, while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.dralalia.terbaikoffline.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREV = ACTION_PREFIX + "PREV";

    private static final String BROADCAST_PREFIX = "com.dralalia.terbaikoffline.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.dralalia.terbaikoffline.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Shared by startForeground and the paused notify, so pausing replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls. */
    private static AudioService instance;

    /** The track PLAY starts when its intent names none. */
    int startIndex;
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * Set in startItem when the source is the remote URL rather than an asset or a downloaded
     * file; isStreaming also requires a state other than Stopped.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /** A PLAY for a playlist this service does not hold waits here until the list is loaded. */
    private String pendingPlaylistId;
    /**
     * Set together with pendingPlaylistId in handlePlay and used only when a loaded list's id
     * matches.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Bound to the main looper, so playlists delivered from worker threads are handled on the same
     * thread as start commands and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Called by a playlist manager's worker thread when it has read a playlist file. */
    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** Called by a playlist manager's worker thread with the list it has just expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Reads the static field once, so a service that is destroyed meanwhile is not touched. With
     * no running service, or a null list, the playlist is dropped; otherwise playPending runs on
     * the main thread.
     */
    private static void deliver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so playlist deliveries can find this service; onDestroy clears it only if no
        // newer service has replaced it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, and NotificationCompat ignores the
        // channel id on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before the service leaves the foreground, so no sound outlives
        // the service.
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing, and START_NOT_STICKY keeps the system
        // from recreating the service with a null intent after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance reports no next track, NEXT does nothing and the current track carries
            // on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startItem(playlist.currentItem());
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // startItem always builds a new player, so PREV plays the track it lands on from
                // its start.
                playlist.previous();
                startItem(playlist.currentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY that names a playlist this service does not hold asks for that list through the
     * intent's PLAYLIST_LOAD_INTENT and plays TRACK_INDEX once the list arrives.
     */
    private void handlePlay(Intent intent) {
        // A missing TRACK_INDEX falls back to startIndex, and play() treats -1 as the current or
        // first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A missing PLAYLIST_ID, or the id of the list already held, plays at once; only a
        // different id waits for its list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // Without a load intent, the request stays pending until a list with that id
                    // is delivered.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    private void playPending(Playlist loaded) {
        // A list with another id, or one where the waiting index is invalid, is ignored and the
        // request keeps waiting. The first matching list clears the wait before playing, so a
        // second delivery of the same list does not restart it.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.isValid(pendingTrackIndex)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /** -1 plays the list's current track, or the first; the paused current track resumes. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            // For example, -1 on a list whose current index is not valid yet plays track 0.
            index = playlist.isValid(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        if (!playlist.isValid(index)) {
            return;
        }
        // Resuming needs both the same index and the same url, so a list that changed under that
        // index starts the new track instead of resuming the old one.
        if (state == PlayerState.Paused && player != null && playlist.isCurrentIndex(index)
                && playlist.itemAt(index).isSameTrack(currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startItem(playlist.currentItem());
    }

    private void startItem(AudioItem item) {
        releasePlayer();
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isLocal()) {
                // Asset urls are relative to the playlist's folder. For example, folder "music"
                // with url "a.mp3" opens music/a.mp3, and an empty folder uses the url as the full
                // asset path.
                String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else {
                // A copy held by the download cache is preferred; the URL is streamed only when
                // Storage has none.
                File downloaded = Storage.getDownloadedFile(item.url);
                if (downloaded != null) {
                    player.setDataSource(downloaded.getPath());
                } else {
                    streaming = true;
                    player.setDataSource(item.url);
                }
            }
            setNowPlayingText(item.title);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            // Preparing is set before prepareAsync, so listeners and the notification see it
            // before onPrepared moves to Playing.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(item);
        }
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, item.title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At a track's end the next track follows the playlist's repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
            startItem(playlist.currentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would move on to the next track.
        return true;
    }

    private void pause() {
        // Only a Playing track can pause; requests in Preparing or Stopped are ignored.
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void seekTo(int millis) {
        // Seeking is ignored while Preparing or Stopped. The broadcast reports the requested
        // position, not one read back from the player.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so AudioListAdapter can draw the current row's icon from
            // the playlist alone.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** In the foreground while playing; a paused track keeps its notification, a stop removes it. */
    private void updateNotification() {
        // Stopped leaves the foreground and removes the notification in one call.
        if (state == PlayerState.Stopped) {
            stopForeground(true);
            return;
        }
        Intent intent;
        // The notification opens the playlist's owner screen by class name, else the app's launch
        // screen. SINGLE_TOP reuses that screen if it is already on top, and fromNotification lets
        // it recognise this launch.
        if (playlist != null && playlist.ownerClass != null) {
            intent = new Intent().setClassName(this, playlist.ownerClass);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        intent.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Rebuilt on every state change. Its icon follows the state, the pause icon when paused
        // and the play icon for Preparing and Playing, and it can be swiped away only while
        // paused.
        android.app.Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(state != PlayerState.Paused)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        if (state == PlayerState.Paused) {
            // stopForeground(false) keeps the notification but lets the system stop the service;
            // notify with the same id then swaps in the paused version.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** With auto start set, the new list starts playing at startIndex. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With auto start off, only the list is replaced, and the player keeps whatever it was
        // doing.
        if (autoStart && playlist != null) {
            play(startIndex);
        }
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    PlayerState getPlayerState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        return nowPlayingText;
    }

    boolean isActive() {
        return state != PlayerState.Stopped;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    boolean isStreaming() {
        // The flag stays set until the next startItem, so a streamed track that has stopped is
        // reported as not streaming only because of the state check.
        return streaming && state != PlayerState.Stopped;
    }

    /** In milliseconds; -1 when no track is prepared. */
    int getPosition() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        // Same rule as getPosition: -1 outside Playing and Paused.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getDuration() : -1;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a list, SEQUENTIAL is reported here and OFF by getRepeatMode.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, not kept for the next list.
            playlist.repeatMode = mode;
        }
    }

    String getPlayAction() {
        // These getters let bound clients build start intents without knowing the action strings.
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }
}
