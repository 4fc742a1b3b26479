/*
 * Runs one MediaPlayer for the current Playlist and reports every change by a local broadcast with
 * category DEFAULT. Started intents choose the action. PLAY may first fire a list's load intent
 * and wait for that manager's PLAYLIST_LOADED broadcast. openTrack builds a new player for the
 * track, picks an asset descriptor, a cached file or the uri, and prepares it asynchronously.
 * onPrepared then seeks to startPosition and starts. Completion moves on through the list's next,
 * and an error while playing reopens the track once at the position it had reached. The static
 * playlists map is shared with the playlist managers, which add and drop lists through
 * onPlaylistLoaded and onPlaylistExpanded.
 */
package com.mivorio.dev378700.app435370;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a screen's playlist through a MediaPlayer. Screens bind it (START) and drive it with
 * started intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS); it reports by local broadcasts. Asset
 * tracks are opened from the playlist's asset folder, the others from their downloaded copy in the
 * cache or else from their uri.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "com.mivorio.dev378700.app435370.";
	private static final String PLAY_ACTION = PREFIX + "audio.action.PLAY";
	private static final String PAUSE_ACTION = PREFIX + "audio.action.PAUSE";
	private static final String STOP_ACTION = PREFIX + "audio.action.STOP";
	private static final String NEXT_ACTION = PREFIX + "audio.action.NEXT";
	private static final String PREVIOUS_ACTION = PREFIX + "audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String NOTIFICATION_CHANNEL = "audio_playback";
	/** The download cache the screens select (AudioCacheService.setCurrentFile). */
	static final String CACHE_FILE = "audio_cache.dat";

	/** Lists the playlist managers have loaded, by id; written on the managers' worker threads. */
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();

	/**
	 * Where the next prepared track starts, in ms. The service sets it to go on where a track broke
	 * off with an error; screens reset it to 0 with the resume flag when they hand over a list.
	 */
	public int startPosition;
	/** The resume flag: set once the current track was reopened after an error, so a second error stops. */
	private boolean autoStart;

	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile boolean streaming;
	private String nowPlayingText = "";
	private int playerType;
	private MediaPlayer player;
	/**
	 * True only from onPrepared until the next releasePlayer; getPosition, getDuration and seekTo
	 * check it before touching the player.
	 */
	private boolean prepared;

	private LocalBroadcastManager broadcastManager;
	/** A PLAY for a list not loaded yet: its id, its track, and the receiver that waits for it. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private BroadcastReceiver playlistReceiver;

	/** A loaded list the service can play when a PLAY names its id. */
	public static void onPlaylistLoaded(Playlist playlist) {
		if (playlist != null && playlist.id != null) {
			// A list loaded again under the same id replaces the earlier one.
			playlists.put(playlist.id, playlist);
		}
	}

	/** The list loaded under the expanded list's id is out of date: it is dropped, a PLAY naming it loads it again. */
	public static void onPlaylistExpanded(Playlist playlist) {
		if (playlist != null && playlist.id != null) {
			playlists.remove(playlist.id);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (PLAY_ACTION.equals(action)) {
			this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			this.play(intent);
		}
		else if (PAUSE_ACTION.equals(action)) {
			this.pause();
		}
		else if (STOP_ACTION.equals(action)) {
			this.stop();
		}
		else if (NEXT_ACTION.equals(action)) {
			// next chooses by the list's repeat and shuffle modes; false leaves the current player
			// as it is.
			if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
				this.openTrack(this.playlist.getCurrentIndex());
			}
		}
		else if (PREVIOUS_ACTION.equals(action)) {
			if (this.playlist != null && this.playlist.previous()) {
				this.openTrack(this.playlist.getCurrentIndex());
			}
		}
		// Not sticky: the system does not recreate a killed service just to go on playing.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Drops any receiver still waiting for a list, so it cannot open a track in a destroyed
		// service.
		this.cancelPendingPlay();
		this.releasePlayer();
		this.state = PlaybackState.Stopped;
		super.onDestroy();
	}

	/**
	 * Resumes a paused track when PLAY names it, else opens the track. A PLAY naming a list the
	 * service does not know fires its load intent and plays once the manager reports it loaded.
	 */
	private void play(Intent intent) {
		// A new PLAY replaces any PLAY that is still waiting for its list.
		this.cancelPendingPlay();
		Playlist list = this.playlist;
		// Without a TRACK_INDEX extra, PLAY means the current list's current track, or track 0
		// when no list is set.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, list != null ? list.getCurrentIndex() : 0);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Only a different id switches lists; an id naming the list already set keeps it, with its
		// current index and pause state.
		if (id != null && (list == null || !id.equals(list.id))) {
			list = playlists.get(id);
			if (list == null) {
				this.waitForPlaylist(intent, id, index);
				return;
			}
			this.setPlaylist(list);
		}
		if (list == null) return;

		// Resumes only when the paused track is the one asked for. Example: paused on track 2,
		// PLAY with index 2 resumes, while index 3 opens track 3 from the start.
		if (this.state == PlaybackState.Paused && index == list.getCurrentIndex()
				&& AudioItem.areSame(list.getItem(index), this.currentItem)) {
			this.player.start();
			this.setState(PlaybackState.Playing);
		}
		else {
			this.openTrack(index);
		}
	}

	private void waitForPlaylist(Intent intent, String id, int index) {
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Without the manager's prefix or the load intent, the service cannot learn when the list
		// arrives, so the PLAY is dropped.
		if (managerPrefix == null || loadIntent == null) return;

		this.pendingPlaylistId = id;
		this.pendingTrackIndex = index;
		this.playlistReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent broadcast) {
				String loadedId = broadcast.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID);
				// Broadcasts for other lists are ignored, and so are broadcasts that arrive after
				// the wait was cancelled (pending id null).
				if (loadedId == null || !loadedId.equals(AudioService.this.pendingPlaylistId)) return;
				Playlist loaded = playlists.get(loadedId);
				// Read before cancelPendingPlay, which clears the pending id and unregisters this
				// receiver.
				int track = AudioService.this.pendingTrackIndex;
				AudioService.this.cancelPendingPlay();
				// A list no longer in the map by now, for example one dropped by
				// onPlaylistExpanded, plays nothing.
				if (loaded != null) {
					AudioService.this.setPlaylist(loaded);
					AudioService.this.openTrack(track);
				}
			}
		};
		// The action is built from the manager's own prefix, so each manager's broadcast is told
		// apart.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.registerReceiver(this.playlistReceiver, filter);

		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) this.setNowPlayingText(title);
		try {
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e) {
			// A cancelled load intent can never answer, so the wait is given up at once.
			this.cancelPendingPlay();
		}
	}

	private void cancelPendingPlay() {
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.pendingPlaylistId = null;
	}

	/** Opens the list's track at index and starts it once prepared. */
	private void openTrack(int index) {
		Playlist list = this.playlist;
		if (list == null || !list.isValidIndex(index)) return;

		// A different track starts at 0 with the resume flag cleared; reopening the same track
		// after an error keeps startPosition and autoStart.
		if (!AudioItem.areSame(list.getItem(index), this.currentItem)) {
			this.startPosition = 0;
			this.autoStart = false;
		}
		list.setCurrentIndex(index);
		// The old player is released before the new one is built, so only one player exists at a
		// time.
		this.releasePlayer();
		AudioItem item = list.getItem(index);
		this.currentItem = item;
		String cachedPath = getCachedPath(item);
		// Streaming means neither an asset nor a downloaded copy, so the uri itself is played.
		this.streaming = !item.isAsset() && cachedPath == null;
		this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		this.setNowPlayingText(getName(item));

		this.player = new MediaPlayer();
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the list's folder: folder "music" and uri "a.mp3"
				// open "music/a.mp3". The descriptor is closed after setDataSource in every case.
				AssetFileDescriptor fd = this.getAssets().openFd(list.folder + "/" + item.uri);
				try {
					this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally {
					fd.close();
				}
			}
			else {
				this.player.setDataSource(cachedPath != null ? cachedPath : item.uri);
			}
			// Preparing is announced before prepareAsync; onPrepared or onError follows later.
			this.setState(PlaybackState.Preparing);
			this.player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			// A bad asset path, an unreachable source or a player that refuses the data source all
			// end in fail.
			this.fail(item);
		}
	}

	/** The downloaded copy of a remote track in the download cache, or null. */
	private static String getCachedPath(AudioItem item) {
		// Only the cache file the screens select is consulted.
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		// A copy counts only for a REMOTE track whose cache entry is ready.
		if (cache == null || !item.isCacheable() || !cache.isReady(item.uri)) return null;
		String path = cache.getPath(item.uri);
		// The entry may name a file that no longer exists; then the uri is played instead.
		return new File(path).isFile() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.prepared = true;
		// Used once: after the seek it is reset, so the next prepared track starts at 0 unless it
		// is set again.
		if (this.startPosition > 0) {
			mp.seekTo(this.startPosition);
			this.startPosition = 0;
		}
		mp.start();
		this.setState(PlaybackState.Playing);
	}

	/** The next track by the list's repeat and shuffle modes, or a stop at the end. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist list = this.playlist;
		// false means the list has nothing more to play, which stops playback and ends the
		// service.
		if (list != null && list.next(Playlist.AdvanceReason.COMPLETED)) {
			this.startPosition = 0;
			this.autoStart = false;
			this.openTrack(list.getCurrentIndex());
		}
		else {
			this.stop();
		}
	}

	/** A track that breaks off while playing is reopened once where it stopped; otherwise ERROR. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Playlist list = this.playlist;
		// Reopens only on the first error while Playing, and only if the list still points at the
		// track that failed. A second error (autoStart set), an error while Preparing, or a
		// changed track goes to fail.
		if (!this.autoStart && this.state == PlaybackState.Playing && list != null
				&& AudioItem.areSame(list.getCurrentItem(), this.currentItem)) {
			try {
				// Example: an error at 95000 ms reopens the track, and onPrepared seeks to 95000;
				// if the player can no longer report a position, the track restarts at 0.
				this.startPosition = mp.getCurrentPosition();
			}
			catch (IllegalStateException e) {
				this.startPosition = 0;
			}
			this.autoStart = true;
			this.openTrack(list.getCurrentIndex());
		}
		else {
			this.fail(this.currentItem);
		}
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
		// it.
		return true;
	}

	private void fail(AudioItem item) {
		this.releasePlayer();
		this.setState(PlaybackState.Stopped);
		Intent error = new Intent(BROADCAST_ERROR);
		// The message names the track's title, or its uri when the title is empty.
		error.putExtra(PREFIX + "extra.ERROR_MESSAGE", this.getString(R.string.audio_service_unable_to_play, getName(item)));
		this.broadcast(error);
	}

	private static String getName(AudioItem item) {
		if (item == null) return "";
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	private void pause() {
		// Only a Playing track pauses; a PAUSE during Preparing is ignored.
		if (this.state == PlaybackState.Playing) {
			this.player.pause();
			this.setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		this.cancelPendingPlay();
		this.releasePlayer();
		this.currentItem = null;
		this.streaming = false;
		this.setState(PlaybackState.Stopped);
		// Stopping also ends the service; a later PLAY intent starts it again.
		this.stopSelf();
	}

	private void releasePlayer() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		// Cleared even when there is no player, so isPrepared is false after any release.
		this.prepared = false;
	}

	private void setState(PlaybackState state) {
		this.state = state;
		Playlist list = this.playlist;
		// Mirrored into the list, so code that holds only the list can see the state.
		if (list != null) list.playerState = state;

		// The service is in the foreground only once playing starts; Stopped removes the
		// notification, while Paused and Preparing leave it as it was.
		if (state == PlaybackState.Playing) {
			this.startForeground(R.id.audio_playback_notification, this.createNotification());
		}
		else if (state == PlaybackState.Stopped) {
			this.stopForeground(true);
		}

		Intent changed = new Intent(BROADCAST_STATE_CHANGED);
		changed.putExtra(PREFIX + "extra.STATE", state.name());
		changed.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
		this.broadcast(changed);
	}

	private void setNowPlayingText(String text) {
		this.nowPlayingText = text != null ? text : "";
		Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		changed.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", this.nowPlayingText);
		this.broadcast(changed);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.sendBroadcast(intent);
	}

	/** The playing notification opens the list's screen (its id is the screen's class name). */
	private android.app.Notification createNotification() {
		NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from API 26 on; the channel is created once and reused after
		// that.
		if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					this.getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(this.nowPlayingText)
				.setOngoing(true);
		Playlist list = this.playlist;
		if (list != null && list.id != null) {
			// The list id is used as an activity class name, so tapping the notification opens
			// that screen with fromNotification set.
			Intent open = new Intent().setClassName(this, list.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	public PlaybackState getState() {
		return this.state;
	}

	/** The position in ms, or -1 without a prepared track. */
	public int getPosition() {
		return this.isPrepared() ? this.player.getCurrentPosition() : -1;
	}

	/** The track's length in ms, or -1 without a prepared track. */
	public int getDuration() {
		return this.isPrepared() ? this.player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (this.isPrepared()) {
			// Before a track is prepared, the seek is dropped and no broadcast is sent.
			this.player.seekTo(position);
			Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
			changed.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			this.broadcast(changed);
		}
	}

	/** The track opened last, or null once stopped. */
	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	/** Takes over the list without touching the track that plays. */
	public void setPlaylist(Playlist playlist) {
		// Only the reference changes: the player, currentItem and state stay as they are, and the
		// list takes on the current state.
		this.playlist = playlist;
		if (playlist != null) playlist.playerState = this.state;
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = this.playlist;
		return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist list = this.playlist;
		if (list != null) list.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = this.playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Screens clear it together with startPosition when they hand over a list; while it is true,
	 * the next error fails instead of reopening the track.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getNowPlayingText() {
		return this.nowPlayingText;
	}

	public String getPlayAction() {
		return PLAY_ACTION;
	}

	public String getPauseAction() {
		return PAUSE_ACTION;
	}

	public String getStopAction() {
		return STOP_ACTION;
	}

	public String getNextAction() {
		return NEXT_ACTION;
	}

	public String getPreviousAction() {
		return PREVIOUS_ACTION;
	}

	public boolean isPlaying() {
		return this.state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return this.state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return this.state == PlaybackState.Stopped;
	}

	/** Playing a track from the network rather than from the app's assets. */
	public boolean isStreaming() {
		return this.streaming;
	}

	/** A track is loaded, so position and duration are known. */
	public boolean isPrepared() {
		return this.prepared && this.player != null;
	}
}
