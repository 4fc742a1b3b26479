/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a RecyclerView, drives a bound
 * AudioService through intents, and reflects the service's state, position and title in a control
 * bar. The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by Audio55310_PlaylistManager, which hands the result back through a static slot and a
 * local broadcast. PlaylistManagerReceiver then swaps in the new list, copies the current shuffle
 * and repeat modes onto it and re-syncs it with the service. onStart binds the audio and cache
 * services and registers three receivers, and onStop saves the playlist, cancels the cache sync
 * and undoes each binding and registration. Shuffle and repeat modes are kept in shared
 * preferences and read from there first. Track info and ringtone setting run through managed
 * dialogs, background tasks and a chain of write-settings and storage permission requests.
 */
package com.mivorio.dev378700.app435370;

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

public class Audio55310 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Maximum age passed to the playlist manager when loading the saved list: 1000 * 60 * 60 * 24
     * = 86,400,000 ms, which still fits in an int. loadPlaylist widens it to long for the intent
     * extra.
     */
    static final int DATA_STALE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
    /**
     * Request code for the system write-settings screen opened with startActivityForResult. Its
     * value differs from REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND and REQUEST_ALARM_SOUND, so
     * onActivityResult can tell this return apart from the permission request codes.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Keys for the saved-instance bundle: onSaveInstanceState writes each one and onCreate reads
     * it back, so renaming a value silently drops any state saved under the old key.
     */
    static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Ids for the legacy managed dialogs; showDialog, onCreateDialog and onPrepareDialog all
     * switch on these two values, and removeDialog with the progress id forces a fresh dialog next
     * time.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request codes used both as ActivityCompat.requestPermissions codes and as the pending
     * request stored across dialogs; onRequestPermissionsResult and requestRingtonePermission map
     * each back to a RingtoneManager type, so the three must stay distinct.
     */
    static final int REQUEST_RINGTONE = 1;
    static final int REQUEST_NOTIFICATION_SOUND = 2;
    static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Seed for the five menu flags below; being static, it is read once per instance when the
     * fields are initialised.
     */
    private static boolean defaultEnabled = true;

    /**
     * -1 means the accent colour has not been fetched yet; onCreate fills it from AppInfo only
     * while it is still -1, and the share paths pass it to AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * One helper shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Connection to AudioService: on connect it stores the service, redraws the player, reconciles
     * the two playlists and runs any pending autoplay, in that order.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder's serviceReference; the null checks that
            // follow allow audioService to come back null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Redraw first so the seek bar, times and title reflect the service before playlists
            // are reconciled.
            refreshPlayerUi();
            // A service paused on this screen's playlist gets the blinking time display, matching
            // what the Paused broadcast does for later pauses.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // Reconciling needs both lists; if the playlist is still loading here, the
            // PlaylistManagerReceiver does the syncing once the list arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already holds a non-empty list. It is adopted only when isSameAs
                // matches, so the activity, the adapter and the service then share one Playlist
                // object and see each other's index changes; a different list is left playing
                // untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist if it is the same one
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start position is reset to 0 and auto start turned off, the same pair
                        // this class sets before every play request it sends.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list, or an empty one, so it receives this screen's list
                    // without being told to play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the intent extra wins over the generic autoplay flag.
                // Both flags are cleared afterwards whether or not canAutoPlay allowed playback,
                // so a later refreshPlaylistAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay()) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay()) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Mode indicators are refreshed last because getShuffleMode and getRepeatMode can fall
            // back to the service's modes when preferences are unavailable.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService: on connect it selects the cache file, passes this screen's
     * own cache file to mergeAndDeleteCache, and starts a CacheSyncTask over the playlist.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current file is named before the merge call so the merge has a target file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio55310_cache.dat");
            // A new sync task is made on every connect because an AsyncTask can run only once;
            // onStop cancels the one held here.
            cacheTask = new CacheSyncTask();
            // The activity is set before execute because doInBackground reads the playlist and
            // both services through this field.
            cacheTask.activity = Audio55310.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache connection also drops cacheStatusListener along with the bound flag.
            cacheStatusListener = null;
        }
    };
    /**
     * These three stay null while unregistered: onStart builds and registers each one only when
     * null, and onStop unregisters and nulls it, so null always means not registered.
     */
    private AudioServiceReceiver receiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int lastRotation = -1;

    /**
     * Whether the playlist comes from the manager service rather than from static arrays; it
     * decides between load and build in onCreate, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation that was not opened from the notification; cleared once
     * autoplay has been tried.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested through EXTRA_AUTO_PLAY_TRACK, or -1 for none; reset to -1 after the
     * first attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the activity is being recreated with retained state and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Set when refresh progress is requested before the options menu exists, so
     * onCreateOptionsMenu can start the progress view once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and survives
     * recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Control tint used by applyThemeColors and the mode indicators; this default holds until the
     * theme or the toolbar swatch supplies a colour.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and onStop or disconnect. serviceBinding
     * marks a bind already requested, so onStart binds only when both are false; onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Request code and track index carried across the write-settings screen and the permission
     * dialogs; -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestGroup = -1;
    /**
     * A single Toast reused by showToast, so repeated mode changes replace the shown text instead
     * of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Last non-default toolbar colour from onToolbarSwatchReady, also painted onto the music
     * control bar.
     */
    private int toolbarColor;

    /**
     * View references filled lazily by findViewById; onStop nulls titleView and seekBar, and
     * playTrackAt nulls titleView, so later calls look them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Vertical scroll offset of the track info dialog, read from its ScrollView when state is
     * saved and re-applied in onPrepareDialog; set to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Per-screen switches for the context menu entries and the share action; each starts from
     * defaultEnabled.
     */
    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private boolean shareActionEnabled = defaultEnabled;

    /**
     * Visibility applied on the blinker's next tick, flipped after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * The blink toggles the current-time view, not the title view. With the flag starting false,
     * the first tick hides the time and the second shows it again, and so on until resetTitleBlink
     * stops it and forces it visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Set in onCreate before any adapter work; refreshPlaylistAdapter, the receivers and
     * CacheSyncTask all reach the adapter through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown by the adapter; null until built or delivered by the manager, and possibly
     * the same object as the service's list after adoption.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and compared with the no-track placeholder.
     */
    private String statusText;

    /**
     * Created with the activity, so it posts to the thread that built the activity; task callbacks
     * use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Progress loop: reads the service position, updates the bar and the time text, and
     * reschedules itself one second later only while the service is playing, so a pause ends the
     * loop on its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    // -1 means the service has no position; the time text then shows 0:00.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }
                    // postDelayed on the seek bar ties the loop to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Uri of the last live stream whose status page failed to download. It is written from the
     * download listener and read by isNewHtml; volatile makes the write visible to the reading
     * thread. Saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The running track info fetch, so onDestroy and the progress dialog's cancel can cancel it;
     * null when none runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is parceled into the bundle, and a non-null value on
     * recreation makes onCreate ask for a quick playlist load.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Null until the service connects and again after onDestroy; most methods test it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheStatusListener;
    /**
     * Fetched in onCreate; onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The sync task started by the cache connection, held so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and it is
     * saved so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The refresh menu item, or null before the menu exists or when refresh is removed;
     * showRefreshItem and hideRefreshItem expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    // Intent extra for setting auto play track when object is created
    static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    // Intent extra indicating intent was started from notification
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Context menu constants
    static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    /**
     * Each context menu entry is added with one of these values as its group id and the playlist
     * index as its item id; onContextItemSelected splits them back apart, so the values must stay
     * distinct. The ringtone, notification and alarm values equal the REQUEST_ codes but are used
     * separately.
     */
    static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
    static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
    static final int CONTEXT_MENU_CACHE_TRACK = 12;
    static final int CONTEXT_MENU_STREAM_TRACK = 15;
    static final int CONTEXT_MENU_PLAY_TRACK = 14;
    static final int CONTEXT_MENU_RINGTONE = 1;
    static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_MENU_ALARM_SOUND = 3;
    static final int CONTEXT_MENU_SHARE = 4;
    static final int CONTEXT_MENU_TRACK_INFO = 6;
    static final int CONTEXT_MENU_PLAY_PAUSE = 16;
    static final int CONTEXT_MENU_STOP = 17;
    static final int CONTEXT_MENU_RESET = 18;

    // Track info dialog saved state
    static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Saving the title text lets onCreate show it again at once, before the service reconnects and
     * redraws.
     */
    static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Text for the track info dialog: setTrackInfo and the tag listener fill it, onPrepareDialog
     * shows each non-empty field, and the bundle keeps it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    //////////////////////////////////////////////////////////////////////////////////////////
    // Nested classes
    //////////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receiver for the audio service's local broadcasts; it maps each action onto the
            // control bar.
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are dropped, so only playback of this
            // list changes the controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);

                // The extra must name a PlaybackState constant exactly; valueOf throws on an
                // unknown or missing name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing: the title comes from the service, the pause button shows,
                    // blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: the bar resets and the play button shows.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A real title is blanked on stop, but the no-track placeholder is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: refreshPlayerUi reloads the duration and title and restarts the
                    // progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused: the play button returns and the time display starts to blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the adapter can show the new state on the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and the time text directly, without asking the
                // service.
                if (seekBar != null) {
                    int msec = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Non-empty text is replaced by an
                // empty string when the service is stopped and a real title is showing, which
                // matches the blanking done for the Stopped state.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (
                        audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))
                        ) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded: whether this list is the one playing is decided before the swap, because
            // afterwards isSameAs would be comparing against the new list. A service with no list
            // also counts as playing, so it receives the new list.
            if ("com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Store current playlist state to copy to new playlist
                boolean isPlaylistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Current modes are read before the swap so the loaded list takes on what the user
                // has now rather than what was saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load saved playlist from manager service
                Playlist newList = Audio55310_PlaylistManager.getLoadedPlaylist();
                // A null list from the manager leaves the screen as it was.
                if (newList != null) {
                    // Set new repeat and shuffle modes
                    playlist = newList;
                    // Modes are copied onto the new list before syncing so the service receives a
                    // list that already carries them.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure new playlist is in the right state
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list is written back right away through the manager.
                    savePlaylist();
                    // The service's list is replaced again here so its start position is reset as
                    // well.
                    if (isPlaylistPlaying) {
                        // Update service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraw and re-blink as the service connection does, since the shown list
                    // object has changed.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be restored -- need to expand it now
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Store current playlist state to copy to new playlist
                boolean isPlaylistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Expanded: same swap as the loaded case, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load expanded playlist from manager service
                Playlist newList = Audio55310_PlaylistManager.getLoadedPlaylist();
                // With a null list the old playlist stays, but hideRefreshItem below still stops
                // the progress view.
                if (newList != null) {
                    // Set new repeat and shuffle modes
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure new playlist is in the right state
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The service gets the expanded list only if it was idle or playing this list.
                    if (isPlaylistPlaying) {
                        // Update service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh progress that expandPlaylist started, whether or not a list
                // arrived.
                hideRefreshItem();
            } else if ("com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status should be in the intent as a string
                String statusName = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
                // The status must be a PlaylistStatus constant name; valueOf throws otherwise.
                if (statusName != null) {
                    // Only an expansion error has a visible effect: it stops the refresh progress,
                    // and other statuses are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Inherited and overridden methods
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared helper with this fixed key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55310_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout holds the RecyclerView, the ad container and the stub for the music controls
        // used below.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before buttons are looked up, saved
        // state is restored before the playlist path is chosen, and the playlist is set up before
        // colours are applied.
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // True when the restored state has the track info dialog open or a fetch in flight; it
        // forces a zero max age below.
        boolean showingTrackInfoRestored = false;

        setToolbarTitle(R.string.Audio55310_activity_title);

        // The play, pause, previous and next buttons live in the stub's layout, so they can be
        // found only after it is inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it instead of
            // overriding it with the stub's setting.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            // If inflation yields nothing, the stub is hidden.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set play button on click listener
        if (playButton == null) {
            // Looked up only if not yet set, which keeps one instance of each button reference.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        // Set pause button on click listener
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        // Set previous track button on click listener
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set next track button on click listener
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set shuffle indicator button on click listener
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set repeat indicator button on click listener
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Setup RecyclerView with layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // The accent colour is looked up once per instance.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restored before the playlist path below, because showingTrackInfo and
        // gettingTrackInfoItem decide the max age.
        if (savedInstanceState != null) {
            // Restore data (excluding playlist) for track info dialog
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // The flag is seeded from the dialog state and then widened by a pending fetch.
            showingTrackInfoRestored = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            showingTrackInfoRestored = showingTrackInfoRestored || (gettingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            
            // The saved title is shown again and kept in statusText, which the broadcasts compare
            // with the placeholder.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh-progress state and the expandable flag are restored so the menu built later
            // matches the state before recreation.
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Extract intent extras
        boolean insideNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // The autoplay track is honoured only on a fresh creation; after recreation it is -1,
            // so a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            // Whether the screen was opened from the playback notification.
            insideNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Opening from the notification or recreating never autoplays track 0.
        autoPlayPending = (savedInstanceState == null && !insideNotification);
        
        // If a load is already running, for example after recreation, no second one is started;
        // the receiver delivers that result.
        if (!Audio55310_PlaylistManager.isLoading(this)) {
            // Check if playlist is expandable -- must happen before calling loadPlaylist
            playlistExpandable = (Playlist.isExpandable(
                    this,
                    R.array.Audio55310_track_types,
                    R.array.Audio55310_track_files
            ));

            // An expandable playlist always keeps the refresh action.
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                // Max age 0 is used when track info is showing or being fetched after recreation;
                // otherwise it is 86,400,000 ms.
                if (showingTrackInfo || showingTrackInfoRestored) {
                    // Need quick load if recreated and showing track info
                    maxAge = 0L;
                } else {
                    // Saved playlist becomes stale after max age
                    maxAge = DATA_STALE_MILLISECS;
                }

                // Load playlist from file or static data
                loadPlaylist(maxAge);
            } else {
                // Playlist on static data -- build it directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Asset folder for the static tracks; the track info asset lookup falls back to
                // this same path when there is no playlist.
                expander.folder = "Audio55310/playlist_4";
                // Titles, descriptions and types are read from parallel arrays alongside the file
                // names.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Audio55310_track_files,
                        R.array.Audio55310_track_titles,
                        R.array.Audio55310_track_descriptions,
                        R.array.Audio55310_track_types
                );
                // Static lists are marked AUTOMATIC and take the current modes before build.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id that isSameAs later compares
                // against the service's list. Expanded lists use the same id, so they count as the
                // same playlist.
                resourceExpander.ownerClassName = getClass().getName();
                // The built list is used directly, with no manager round trip.
                playlist = resourceExpander.build();

                // Creates the adapter; autoplay inside it runs only if the service has already
                // connected, otherwise the service connection handles it.
                refreshPlaylistAdapter();
            }
        } else {
            // Only update on first creation
            if (savedInstanceState == null) {
                // The flags are recomputed only on first creation; after recreation the restored
                // values stand.
                playlistExpandable = needRefreshAction = (Playlist.isExpandable(
                        this,
                        R.array.Audio55310_track_types,
                        R.array.Audio55310_track_files
                ));
            }

            // An expansion already running gets its progress view, deferred via progressWhenReady
            // until the menu exists.
            if (Audio55310_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation in lastRotation; the display may be null, in which case it
        // stays -1.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // getRotation gives a Surface rotation constant.
            lastRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated whole, then items are removed or adjusted by flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share action enabled, the item is shown in the bar if room allows and given the
        // share icon; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and stored so showRefreshItem can expand it
        // later.
        if (needRefreshAction) {
            // If an expansion began before the menu existed, progressWhenReady asks for its
            // progress view now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start progress if refresh was in progress before the menu was available
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            // Without refresh the item is removed and the reference cleared, so show and hide do
            // nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflated menu is passed to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries follow the
        // current modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Anything other than SEQUENTIAL checks the on entry.
                int checkedID = (
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on
                );
                item = subMenu.findItem(checkedID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat submenu: for example ONE_TRACK checks the single entry, ALL_TRACKS the all entry,
        // and OFF or any other value the off entry.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedID = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                item = subMenu.findItem(checkedID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // The base class gets the menu after the checks are set.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        // A row tap plays that track through playTrackAt.
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // No menu is built for an invalid index or a missing playlist.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the item id carries the index
                // for onContextItemSelected.
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the flag and a phone radio; notification, alarm and share need
            // only their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is left to the base class.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewID = v.getId();
            // Play hands this screen's list to the service and sends its play action with the
            // list's current index, or 0 without a list; the player type extra is fixed at 0.
            if (viewID == R.id.play) {
                if (audioService != null) {
                    // Set the new playlist on the service
                    audioService.setPlaylist(playlist);
                    // Reset before every play request, as elsewhere in the class.
                    audioService.startPosition = 0;

                    Intent tempIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    // Set up intent extras
                    tempIntent.putExtra(
                            "com.mivorio.dev378700.app435370.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    tempIntent.putExtra(
                            "com.mivorio.dev378700.app435370.extra.PLAYER_TYPE",
                            0
                    );
                    startService(tempIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewID == R.id.prev) {
                // Previous and next go through the service only when it plays this list; otherwise
                // they move the local index and redraw the rows, which selects a track without
                // playing it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Local move only; no service is involved.
                        playlist.previous();

                        // Redraw so the new current row shows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                    }
                }
            } else if (viewID == R.id.next) {
                // Same split as previous: the service when playing this list, else a local move
                // with the MANUAL reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL is passed as the reason for the advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                    }
                }
            } else if (viewID == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any other mode is
                // treated as on and switches to SEQUENTIAL.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming each new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF: {
                        currentMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(currentMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        currentMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(currentMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        currentMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(currentMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the playlist index that onCreateItemContextMenu put there.
        final int iPlaylistPosition = item.getItemId();
        // An id of -1 marks an entry not built with an index, which the base class handles.
        if (iPlaylistPosition == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action.
        final int contextMenuId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the fetch.
        if (contextMenuId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                // Show the 'Getting track info' progress dialog for the selected item
                AudioItem trackInfoItem = playlist.getItem(iPlaylistPosition);
                if (trackInfoItem != null) {
                    // Must be set before showDialog, because onPrepareDialog reads it.
                    gettingTrackInfoItem = trackInfoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        } else {

            Intent shareIntent;
            switch (contextMenuId) {
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // With write-settings access the flow goes straight to the storage
                        // permission; without it the settings screen is requested first and the
                        // flow resumes in onActivityResult.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_RINGTONE, iPlaylistPosition);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, iPlaylistPosition);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, iPlaylistPosition);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, iPlaylistPosition);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_ALARM_SOUND, iPlaylistPosition);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, iPlaylistPosition);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    if (shareMenuEnabled) {
                        // The share intent stays null on any lookup failure, so nothing is started
                        // and a toast explains why.
                        shareIntent = null;

                        if (playlist != null) {
                            AudioItem trackToShare = playlist.getItem(iPlaylistPosition);
                            if (trackToShare != null) {
                                // The text carries the title, the artist, album and year when
                                // present, and the uri for remote items, wrapped in the
                                // listening-to template.
                                String nowPlayingText = buildNowPlayingText(trackToShare);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast toast = Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                );
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            );
                            toast.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY_TRACK:
                case CONTEXT_MENU_STREAM_TRACK: {
                    // Play and stream share one path: playTrackAt, then the analytics calls.
                    playTrackAt(iPlaylistPosition);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(iPlaylistPosition);
                        // Download-and-play applies only to cacheable items that are not live
                        // streams.
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps the system from handing
                            // back an existing PendingIntent with older extras, since requests
                            // that differ only in extras otherwise match.
                            int playPendingIntentID = RequestCodeGenerator.next();
                            Intent intent;

                            // Build play intent
                            PendingIntent playPendingIntent;
                            {
                                // The block builds the play request the cache service fires once
                                // the download finishes.
                                Playlist tempPlaylist = playlist;
                                Intent tempIntent = new Intent(
                                        "com.mivorio.dev378700.app435370.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );

                                // Set up intent extras
                                tempIntent.putExtra(
                                        "com.mivorio.dev378700.app435370.extra.TRACK_INDEX",
                                        iPlaylistPosition
                                );
                                tempIntent.putExtra(
                                        "com.mivorio.dev378700.app435370.extra.PLAYER_TYPE",
                                        0
                                );
                                if (tempPlaylist != null) {
                                    tempIntent.putExtra(
                                            "com.mivorio.dev378700.app435370.extra.PLAYLIST_ID",
                                            tempPlaylist.id
                                    );
                                }
                                tempIntent.putExtra(
                                        "com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio55310_PlaylistManager.getActionPrefix()
                                );
                                String title = downloadItem.title;
                                if (title != null && !title.isEmpty()) {
                                    tempIntent.putExtra(
                                            "com.mivorio.dev378700.app435370.extra.TITLE",
                                            title
                                    );
                                }
                                // A load request for the saved playlist file travels with the play
                                // request so the service can restore the list if it needs to.
                                intent = Audio55310_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio55310_playlist.json"
                                );
                                // The load request is wrapped in its own PendingIntent with
                                // another fresh request code.
                                tempIntent.putExtra(
                                        "com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this,
                                                RequestCodeGenerator.next(),
                                                intent,
                                                0
                                        )
                                );
                                // The play PendingIntent targets AudioService with the chosen
                                // index, this list's id and the manager prefix.
                                playPendingIntent = PendingIntent.getService(
                                        this,
                                        playPendingIntentID,
                                        tempIntent,
                                        0
                                );
                            }

                            // A null PendingIntent shows the unable-to-start toast instead.
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with the autoplay flag and
                                // PendingIntent as extras.
                                if (audioCacheService != null) {
                                    // Request item with autoplay PendingIntent
                                    audioCacheService.startDownload(
                                            downloadItem.uri,
                                            false,
                                            true,
                                            playPendingIntent
                                    );
                                } else {
                                    // Build download intent
                                    intent = new Intent(
                                            "com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                                    // Set up intent extras
                                    intent.putExtra(
                                            "com.mivorio.dev378700.app435370.extra.FROM_URI",
                                            downloadItem.uri
                                    );
                                    intent.putExtra(
                                            "com.mivorio.dev378700.app435370.extra.AUTOPLAY",
                                            true
                                    );
                                    intent.putExtra(
                                            "com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT",
                                            playPendingIntent
                                    );

                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                // Error getting play intent
                                Toast
                                        .makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG
                                        )
                                        .show();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CACHE_TRACK: {
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(iPlaylistPosition);
                        if (queueItem != null && queueItem.isCacheable() && !queueItem.type.isLiveStream()) {
                            // Queue only: the bound service queues it, or a DOWNLOAD intent is
                            // sent with autoplay off.
                            if (audioCacheService != null) {
                                // Queue item for download
                                audioCacheService.queueDownload(queueItem.uri);
                            } else {
                                // Build download intent
                                Intent tempIntent = new Intent(
                                        "com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                // Set up intent extras
                                tempIntent.putExtra(
                                        "com.mivorio.dev378700.app435370.extra.FROM_URI",
                                        queueItem.uri
                                );
                                tempIntent.putExtra(
                                        "com.mivorio.dev378700.app435370.extra.AUTOPLAY",
                                        false
                                );
                                startService(tempIntent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(iPlaylistPosition);
                        if (cancelItem != null) {
                            // Cancel download
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(iPlaylistPosition);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                // Delete item
                                audioCacheService.deleteItem(deleteItem.uri);
                            } else {
                                // Build delete intent
                                Intent tempIntent = new Intent(
                                        "com.mivorio.dev378700.app435370.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                // Set up intent extras
                                tempIntent.putExtra(
                                        "com.mivorio.dev378700.app435370.extra.FROM_URI",
                                        deleteItem.uri
                                );
                                startService(tempIntent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this list and the chosen
                        // row is its current track, so another row's menu cannot pause unrelated
                        // playback.
                        boolean canPlayPause = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(iPlaylistPosition);

                        // Reset flags go to the service before the pause action is sent.
                        if (canPlayPause) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent tempIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(tempIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean canStop = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(iPlaylistPosition);

                        if (canStop) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent tempIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(tempIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        // Reset rewinds the service only for the current track of this list;
                        // either way a bound cache service has the track's stored progress set to
                        // 0 and the rows are redrawn.
                        boolean canReset = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(iPlaylistPosition);

                        if (canReset) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            // Seeks the service to 0 before the cache progress is cleared.
                            audioService.seekTo(0);

                            // Reset state
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(iPlaylistPosition), 0);
                            }
                            updateAdapter = true;
                        } else {
                            // Not the playing track: only the stored progress is cleared, and a
                            // redraw follows only if the cache service is bound.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(iPlaylistPosition), 0);
                                updateAdapter = true;
                            }
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets color scheme based on theme parameters.
     *
     * @param color Color to use as primary color (-1 for default)
     */
    private void applyThemeColors(int color) {
        // Get primary color from theme if color not specified
        if (color == -1) {
            // Colour -1 means the primary colour comes from the toolbar theme; with no theme
            // attribute the previous primaryColor stays.
            int themeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                Context themeColorID = ThemeUtils.createThemedContext(this, themeID);
                // A themed context is built so the toolbar theme's colours can be read.
                primaryColor = (
                        ThemeUtils.getPrimaryColor(themeColorID)
                );
            }
        } else {
            // An explicit colour, such as the swatch text colour, is used as is.
            primaryColor = color;
        }

        // Get secondary color from theme
        secondaryColor = primaryColor;
        // Secondary starts equal to primary and is derived from the theme when one exists; it
        // tints the shuffle and repeat indicators.
        int themeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
                Context themeColorID = ThemeUtils.createThemedContext(this, themeID);
                // The secondary text colour is worked out from the theme and the chosen primary
                // colour.
                secondaryColor = (
                        ThemeUtils.getSecondaryTextColor(
                                themeColorID,
                                primaryColor
                        )
                );
        }

        // Update primary colors for view
        ImageView indicatorView = (ImageView) findViewById(R.id.play);
        if (indicatorView != null) {
            indicatorView.setColorFilter(
                    primaryColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        indicatorView = (ImageView) findViewById(R.id.pause);
        if (indicatorView != null) {
            indicatorView.setColorFilter(
                    primaryColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        // Title and current-time text take the primary colour.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        indicatorView =  (ImageView) findViewById(R.id.prev);
        if (indicatorView != null) {
            indicatorView.setColorFilter(
                    primaryColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        indicatorView =  (ImageView) findViewById(R.id.next);
        if (indicatorView != null) {
            indicatorView.setColorFilter(
                    primaryColor,
                    PorterDuff.Mode.SRC_IN
            );
        }

        // Update secondary colors for view
        indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(
                    secondaryColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(
                    secondaryColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
        // The total-time text also takes the primary colour.
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Set toolbar and controls color
        if (color != -1) {
            // The toolbar colour is also painted onto the control bar so both match.
            toolbarColor = color;

            // Found by id and cast to LinearLayout; nothing is painted if the lookup fails.
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's text colour becomes the control tint; a textColor of -1 falls back to the
        // theme.
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Restart ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds share text for one item; the result is always wrapped in the listening-to template,
     * so it is never empty even when the item is null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            // Title present: for example title "Song", artist "A" and year "1999" give "Song (A,
            // 1999)"; with only an album "B" it gives "Song (B)".
            if (trackTitle != null && trackTitle.length() > 0) {
                String tempTrackTitle = trackTitle;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistDefined = (artist != null && artist.length() > 0);
                boolean albumDefined = (album != null && album.length() > 0);
                boolean yearDefined = (year != null && year.length() > 0);

                // Append "(artist, album, year)"
                if (artistDefined || albumDefined || yearDefined) {
                    // The parenthesis opens only when at least one of artist, album or year is
                    // set.
                    tempTrackTitle = tempTrackTitle + " (";

                    // Order is artist, album, year, joined by ", " with no leading comma.
                    if (artistDefined) {
                        tempTrackTitle = tempTrackTitle + artist;
                        if (albumDefined) {
                            tempTrackTitle = tempTrackTitle + ", " + album;
                        }
                        if (yearDefined) {
                            tempTrackTitle = tempTrackTitle + ", " + year;
                        }
                    } else if (albumDefined) {
                        tempTrackTitle = tempTrackTitle + album;
                        if (yearDefined) {
                            tempTrackTitle = tempTrackTitle + ", " + year;
                        }
                    } else if (yearDefined) {
                        tempTrackTitle = tempTrackTitle + year;
                    }

                    // Closes the parenthesis opened above.
                    tempTrackTitle = tempTrackTitle + ")";
                }

                // Append the item's address if it is a webpage
                if (item.isRemote()) {
                    // Remote items get a space and then their uri appended.
                    if (tempTrackTitle.length() > 0) {
                        tempTrackTitle = tempTrackTitle + " ";
                    }

                    tempTrackTitle = tempTrackTitle + item.uri;
                }

                nowPlayingText = tempTrackTitle;
            } else {
                // Without a title the uri alone is used, if non-empty.
                String dataSource = item.uri;
                if (dataSource != null && dataSource.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The pieces are put into the listening-to string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    private boolean canWriteSettings() {
        // From Android 6.0 the app must hold the write-settings grant; on earlier versions the
        // check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The request is stored first so onActivityResult can resume it after the settings screen.
        pendingRequestCode = requestCode;
        pendingRequestGroup = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this app write-settings
                        // access.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // Points the screen at this package.
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    // The negative button reaches this listener too and clears the pending
                    // request.
                    default:
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog also clears the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestGroup = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // The result code does not tell whether access was granted, so it is checked again
                // on return.
                if (canWriteSettings()) {
                    // The stored request resumes with the storage permission step.
                    if (pendingRequestCode != -1 && pendingRequestGroup != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingRequestGroup);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestGroup = -1;
                }
                break;
            }
        }

        // The base class always receives the result too.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Kept for onRequestPermissionsResult, which finds the track through pendingRequestGroup.
        pendingRequestCode = requestCode;
        pendingRequestGroup = trackIndex;

        // Storage permission is needed before a ringtone is set; without it the user is either
        // shown a rationale dialog or asked directly.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Show an explanation to the user before requesting the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code equals requestCode, since both were set at the
                                // top of this method.
                                ActivityCompat.requestPermissions(
                                        Audio55310.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode
                                );
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // No rationale needed: the system prompt is shown directly.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
            }
        } else {
            // Permission has already been granted -- set as ringtone
            switch (requestCode) {
                // Already granted: the sound is set now and the pending request is cleared.
                case REQUEST_RINGTONE: {
                    setAsRingtone(pendingRequestGroup, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND: {
                    setAsRingtone(pendingRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND: {
                    setAsRingtone(pendingRequestGroup, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // Cleared so a later settings result cannot replay this request.
            pendingRequestCode = -1;
            pendingRequestGroup = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each request code maps to a RingtoneManager type; empty results mean the prompt was
        // cancelled and nothing is set.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, whether granted, denied or unknown.
        pendingRequestCode = -1;
        pendingRequestGroup = -1;
    }

    private void setAsRingtone(int ringtoneTrackIndex, int ringtoneType) {
        // Check if external storage is available
        if (isExternalStorageMounted()) {
            // The item must exist and not be a live stream; a ringtone also needs telephony, while
            // notification and alarm sounds do not.
            if (playlist != null) {
                // Get item to download and/or set as ringtone
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, which leads to the could-not-get toast.
                if (playlist.isValidIndex(ringtoneTrackIndex)) {
                    audioItem = playlist.getItem(ringtoneTrackIndex);
                }

                if (audioItem != null) {
                    // Can't set a live stream as ringtone
                    if (!audioItem.type.isLiveStream()) {
                        // Only set ringtone if has telephony
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Start service to download file, move to permanent storage, and set as
                            // ringtone
                            Intent docIntent = new Intent(this, SetRingtoneService.class);

                            // Set up intent extras
                            docIntent.putExtra(
                                    "com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM",
                                    audioItem
                            );
                            // The playlist folder goes with the item so the service can find the
                            // file.
                            docIntent.putExtra(
                                    "com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder
                            );
                            docIntent.putExtra(
                                    "com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType
                            );

                            // The service does the work in the background; its outcome is
                            // broadcast to SetRingtoneReceiver.
                            startService(docIntent);
                        } else {
                            Toast toast = Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            );
                            toast.show();
                        }
                    }
                    else {
                        // Unable to select live stream as ringtone
                        Toast toast = Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                    }
                }
                else {
                    Toast toast = Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    );
                    toast.show();
                }

            }
            else {
                Toast toast = Toast.makeText(
                        this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG
                );
                toast.show();
            }
        }
        else {
            // Unable to set ringtone
            Toast toast = Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            );
            toast.show();
        }
    }

    /**
     * Indicates whether telephony is available
     *
     * @return True if telephony is available, false if not
     */
    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (
                TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE
        );
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE counts as no telephony.
            hasTelephony = (
                    telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
            );
        }

        return hasTelephony;
    }

    private void setTrackTitle(String newTitle) {
        // statusText is updated even if the view is missing.
        statusText = newTitle;

        // The title view is looked up again after onStop or playTrackAt cleared it.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    private void setCurrentTime(String newTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    private void setTotalTime(String newTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playPressed) {
        // Pause shows only when play was pressed and this list is the one playing; for example
        // playPressed true while the service plays another list still shows play.
        boolean playVisible = !playPressed || !isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateModeIndicators() {
        // Mode values come through the getters, so preferences win.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                // SEQUENTIAL gets the shuffle icon and the secondary tint.
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    color = secondaryColor;
                    break;
                }
                // SHUFFLE keeps the current icon and takes the primary tint.
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                // Any other mode sets the icon and the secondary tint and returns early.
                default: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIndicator.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    return;
                }
            }
            shuffleIndicator.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            // The local list takes the new mode and is shuffled when shuffling is turned on.
            localPlaylist.shuffleMode = newMode;
            // Switching back to SEQUENTIAL only sets the field here.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list gets the same mode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (localPlaylist != null) {
                    // It is reshuffled only when hasSameOrder reports an order different from the
                    // local list, and always when there is no local list.
                    if (!servicePlaylist.hasSameOrder(localPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator follows the new mode.
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE; loadShuffleMode reads this key, so getShuffleMode
                // returns the new mode from now on.
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the value is stored before the method returns.
                editor.commit();
            }
        }

        // Menu paths pass null and get no toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    // OFF gets the plain repeat icon and the secondary tint.
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    // ONE_TRACK gets the repeat-one icon in the primary tint.
                    color = primaryColor;
                    break;
                }
                // ALL_TRACKS gets the plain icon; the later SRC_IN filter with primaryColor is the
                // tint that ends up applied.
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary)
                    );
                    color = primaryColor;
                    break;
                }
                // Unknown modes get the secondary tint and return early.
                default: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    return;
                }
            }
            repeatIndicator.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            // The service and the local list both take the mode.
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under REPEAT_MODE, which loadRepeatMode reads.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is present and isSameAs matches this list against the
        // service's list.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
    private boolean canAutoPlay() {
        // Callers must ensure audioService is not null. For example, a service paused on this list
        // returns false, so autoplay never resumes or restarts it.
        return audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
    }

    /**
     * Indicates whether the cached file with the given name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        // Needs the bound cache service and a non-empty name; the path comes from the service and
        // existence is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Copies the service's track position and playback state to the given playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Copies the service's track position and state onto newPlaylist before handing it over,
        // so a reloaded list keeps the playing row.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service list matches the current playlist, no index fixing is needed.
                // Callers assign the field before calling, so this compares with the new list.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different list keeps it; nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service list's own index.
                    int iCurrentTrack = servicePlaylist.getCurrentIndex();

                    // Validate service track
                    if (iCurrentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(iCurrentTrack), audioService.getCurrentItem())) {
                        // The index is re-derived when it is -1 or no longer points at the
                        // service's current item: first by item, then by uri. For example a track
                        // at index 3 of the old list and 5 of the expanded one yields 5.
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            // Get index of service track
                            iCurrentTrack = newPlaylist.indexOf(serviceTrack);
                            // -1 from indexOf falls back to a uri match.
                            if (iCurrentTrack == -1) {
                                iCurrentTrack = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            iCurrentTrack = -1;
                        }
                    }

                    // Set new playlist track index
                    if (newPlaylist.isValidIndex(iCurrentTrack)) {
                        // An index still invalid leaves the new list's current index unchanged.
                        newPlaylist.setCurrentIndex(iCurrentTrack);
                    }
                }

                // Sync playback state
                newPlaylist.playerState = audioService.getState();
            }

            // Set playlist on audio service
            audioService.setPlaylist(newPlaylist);
            // The start position is reset after every hand-over.
            audioService.startPosition = 0;
        }
    }

    private void savePlaylist() {
        // The list is passed through the manager's static slot before the service starts, so the
        // SAVE action writes this list.
        Intent intent = new Intent(
                "com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.action.SAVE",
                null,
                this,
                Audio55310_PlaylistManager.class
        );
        // The same file name is used by load, save and expand.
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55310_playlist.json");

        // Must happen before startService, which reads the slot.
        Audio55310_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = (
                new android.support.v7.app.AlertDialog.Builder(this)
        );
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissal goes to the cancel listener.
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        // Starts the manager's LOAD action; the answer comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent(
                "com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.action.LOAD",
                null,
                this,
                Audio55310_PlaylistManager.class
        );

        // Set up intent extras
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55310_playlist.json");
        // The age is passed as a long extra.
        intent.putExtra(
                "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs
        );

        // No progress view is shown for a load.
        startService(intent);
    }

    /**
     * Drops the finished fetch and its item, as the inline callbacks do (used by the helper files).
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Dialog 2 opens scrolled to the top (used by the helper files).
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private boolean isNewHtml(String html) {
        // False for a null uri or for the stream that last failed, so that stream's status page is
        // not fetched again.
        return (html != null && !html.equals(lastBadHtml));
    }

    private void showRefreshItem() {
        // The progress view can show only once the menu item exists.
        final boolean refreshActionItemMissing = (refreshMenuItem == null);

        // Check if action bar item is available yet
        if (!refreshActionItemMissing) {
            // Expanding the action view shows the refresh progress.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // Start the progress later if the menu item is not available yet
        progressWhenReady = refreshActionItemMissing;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            // Collapses the progress view if the item exists.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always cleared so a later onCreateOptionsMenu does not restart progress.
        progressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves scroll position.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, meaning no row is fully visible, is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Store list index and track if available
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // This uses the activity's own preference file, separate from the mode preferences in
            // getPrefs.
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Player state and current track are stored only when there is a playlist.
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is stored by enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores scroll position.
     */
    private void restoreScrollPosition() {
        int index = 0;

        // Load list view index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0 when nothing was saved.
            index = prefs.getInt("listIndex", 0);

            // Scroll to saved index
            if (layoutManager != null) {
                // Scrolls so the saved row is visible.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void refreshPlaylistAdapter() {
        // Called only after onCreate has set the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later lists are swapped into it with setPlaylist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio55310
            ));
        } else {
            // Update existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The existing adapter takes the new list.
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last position viewed
        restoreScrollPosition();

        // Check if playback can start based on autoplay flags
        if (playlist != null && audioService != null) {
            // Same autoplay rules as the service connection: the explicit track first, then track
            // 0 once, each only under canAutoPlay.
            if (autoPlayTrack >= 0) {
                // Start playback if audio service is stopped, or paused on another playlist
                if (canAutoPlay()) {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared after one try whether or not it played.
                autoPlayTrack = -1;
            } else {
                // Only want to start one time
                if (!autoPlayPending) {
                    // Nothing pending: return without clearing anything.
                    return;
                }

                // Start playback if audio service is stopped, or paused on another playlist
                if (canAutoPlay()) {
                    playTrackAt(0);
                }
            }

            // Ensures autoplay is tried only once.
            autoPlayPending = false;
        }
    }

    private void playTrackAt(int index) {
        // The index is set even when no service is bound, so the row shows as current.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The track is looked up through the adapter; a missing item skips playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A null adapter gives no track.
        AudioItem track = (adapter != null ? adapter.getItem(index) : null);
        // Playback needs both the track and the service.
        if (track != null && audioService != null) {
            // Set the new playlist on the service
            audioService.setPlaylist(playlist);
            // Reset before the play action is sent.
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // Create intent to play selected track
            Intent tempIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );

            // Set up intent extras
            tempIntent.putExtra(
                    "com.mivorio.dev378700.app435370.extra.TRACK_INDEX",
                    index
            );

            // Start the service
            startService(tempIntent);

            // Cleared so refreshPlayerUi, which retitles when titleView is null, takes the title
            // from the service.
            titleView = null;

            // Bind service to activity
            if (!serviceBound) {
                // Binding uses the same play intent; onServiceConnected then redraws the player.
                serviceBinding = true;
                // BIND_AUTO_CREATE creates the service if it is not running.
                bindService(tempIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            // Already bound: redraw now.
            refreshPlayerUi();
        }
    }

    /**
     * Gets playlist repeat mode based on preferences first, playlist second, and audio service third.
     *
     * @return Mode to use for playlist repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Preferences come first; the list and service fallbacks run only when loadRepeatMode
        // returns null, which happens only when getPrefs returns null.
        Playlist.RepeatMode modeToUse = loadRepeatMode();
        // Final default OFF.
        if (modeToUse == null) {
            if (playlist != null) {
                modeToUse = playlist.repeatMode;
            } else if (audioService != null) {
                modeToUse = audioService.getRepeatMode();
            } else {
                modeToUse = Playlist.RepeatMode.OFF;
            }
        }

        return modeToUse;
    }

    /**
     * Gets playlist shuffle mode based on preferences first, playlist second, and audio service third.
     *
     * @return Mode to use for playlist shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as repeat, ending in SEQUENTIAL.
        Playlist.ShuffleMode modeToUse = loadShuffleMode();
        if (modeToUse == null) {
            if (playlist != null) {
                modeToUse = playlist.shuffleMode;
            } else if (audioService != null) {
                modeToUse = audioService.getShuffleMode();
            } else {
                modeToUse = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return modeToUse;
    }

    private SharedPreferences getPrefs() {
        // One shared preference file holds both modes.
        return getSharedPreferences("com.mivorio.dev378700.app435370.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Loads saved playlist repeat mode.
     *
     * @return Saved playlist repeat mode, or NULL if preferences are unavailable
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key yields OFF; a stored string that is not a RepeatMode name makes valueOf
        // throw.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Loads saved playlist shuffle mode.
     *
     * @return Saved playlist shuffle mode, or NULL if preferences are unavailable
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key yields SEQUENTIAL; the same valueOf rule applies.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Fills the track info dialog fields from the given item and stream info.
     */
    private void setTrackInfo(AudioItem itemInfo, TrackInfo2 trackInfo) {
        String extraInfo;
        // The stream-info path applies only to a non-null object that is not TrackInfo2.empty().
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            // Lines are joined with the platform line separator.
            String lineSeparator = System.getProperty("line.separator");

            // With a song title, the dialog title is the item title, a blank line, then the song.
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = itemInfo.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = itemInfo.title;
            }

            // The info block lists online or offline status (status not 0 is online), current and
            // unique listeners, peak, maximum and bitrate.
            extraInfo = (
                    getString(trackInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners,
                                    trackInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                    trackInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate,
                                    trackInfo.bitrate)
            );
        } else {
            // Without stream info only the item title is kept and the info block is empty.
            trackInfoTitle = itemInfo.title;
            extraInfo = "";
        }

        // Artist, album and year are blanked; the tag listener fills them afterwards for
        // non-stream tracks.
        trackInfoShoutcast = extraInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = itemInfo.description;
    }

    void showTrackInfo(final AudioItem itemInfo, final TrackInfo2 trackInfo) {
        // Marks the fetch finished before the dialog work is posted.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the activity's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog means a fresh one is built next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Fills the fields, resets the scroll and marks the dialog open before showing
                    // it.
                    setTrackInfo(itemInfo, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(itemInfo.uri);
                }
            });
        }
    }

    private String getSoundTypeName(int soundType) {
        int stringID;

        // Only the three RingtoneManager types are valid.
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                stringID = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringID = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                stringID = R.string.ringtone;
                break;
            }
            default:
                // Any other type throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringID);
    }

    /**
     * Determines if external storage is mounted.
     * @return True if external storage is available, false if not
     */
    private static boolean isExternalStorageMounted() {
        // Storage must be mounted before a sound is set.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gets analytics event string for current tile.
     *
     * @return Analytics event string for current event
     */
    private static String getAnalyticsEvent() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause.
        saveScrollPosition();

        // Cleared here once the activity pauses.
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Cancels any fetch so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        // The service reference is dropped.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedValues) {
        super.onRestoreInstanceState(savedValues);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before the base class returns its object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in flight is parceled so onCreate sees it.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        // The failed stream uri survives recreation.
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // Get scroll position of track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The dialog's scroll is read only while it is open.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is stored for onPrepareDialog to restore.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Get current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once: not while bound and not while a bind is pending.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a quick repeat call does not bind twice.
            serviceBinding = true;

            // Bind the audio service connection to activity
            Intent tempIntent = new Intent(
                    "com.mivorio.dev378700.app435370.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            // Set up intent extras
            tempIntent.putExtra(
                    "com.mivorio.dev378700.app435370.extra.PLAYER_TYPE",
                    0
            );

            // Uses the START action with player type 0.
            bindService(tempIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // A false return from bindService leaves cacheBound false, so the next onStart tries
        // again.
        if (!cacheBound) {
            // The cache service's connection sets the cache files and merges this screen's cache.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }
                
        // Add intent filters
        if (receiver == null) {
            // Audio service broadcasts handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
            // The DEFAULT category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registered locally, so only broadcasts sent through LocalBroadcastManager in this
            // process arrive.
            receiver = new AudioServiceReceiver();
            if (receiver != null) {
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager results handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Request UI update
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless a save is already running.
        if (playlistExpandable && !Audio55310_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled first so the task stops its item loop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            // Unbinds and clears both flags so onStart can bind again.
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // The cache service is unbound the same way.
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
        }

        // Unregistered and nulled, keeping null equal to unregistered.
        if (receiver != null) {
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clean up resources
        titleView = null;
        // Views are looked up again after the next start.
        seekBar = null;

        // Collapses the progress view and clears the deferred flag.
        hideRefreshItem();
    }

    /**
     * Refreshes player UI based on track and player state.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up fresh on each redraw.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls only when the service plays this list; otherwise everything resets to
            // placeholders.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Max, position and times need a prepared player; before that only progress 0 is
                // set.
                if (audioService.isPrepared()) {
                    // Set max and current equal to duration and time
                    seekBar.setMax(audioService.getDuration());

                    // Set the current track title
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The service's title is used when there is no view yet, no text, or only
                        // the placeholder, so a real message is not overwritten.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means no position; the bar and text show 0.
                    int msec = audioService.getPosition();
                    String curTime;
                    // The current time is formatted with TimeFormatter.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        curTime = TimeFormatter.format(msec);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTime(curTime);

                    // -1 duration shows 0:00 as the total.
                    msec = audioService.getDuration();
                    String totalTime = "0:00";
                    // Known durations are formatted the same way.
                    if (msec != -1) {
                        totalTime = TimeFormatter.format(msec);
                    }
                    setTotalTime(totalTime);

                    // Update current time on intervals
                    if (audioService.isPlaying()) {
                        // The progress loop starts only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Not prepared: progress 0.
                    seekBar.setProgress(0);
                }

                // A new listener is set on every redraw.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only user drags act; the updates this class makes itself are
                                // ignored.
                                if (fromUser && audioService != null) {
                                    // Seeks only this list's playback, but the time text follows
                                    // the drag either way.
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    // The text shows the dragged position.
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }
                );

                // Set state of play pause buttons
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Idle state: bar disabled, times 0:00, placeholder title, no blink.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // The placeholder is the value that later checks compare against.
                setTrackTitle(getString(R.string.no_track));
                // Stops any blink.
                resetTitleBlink();

                // Rows redraw to drop the current-play marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and cached until removeDialog; onPrepareDialog
        // runs on each showDialog.
        Dialog dialog = null;
            switch (id) {
                case DIALOG_TRACK_INFO: {
                    // The inflated view is kept so onPrepareDialog and onSaveInstanceState can
                    // reach it.
                    trackInfoView = LayoutInflater.from(this).inflate(
                            R.layout.audio_track_info,
                            null
                    );

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    // Both OK and cancel mark the dialog closed.
                    dialog = (builder).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cleared so a later save does not record the dialog as open.
                                    showingTrackInfo = false;
                                }
                            }
                    ).setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                    ).create();
                    break;
                }
                case DIALOG_GETTING_TRACK_INFO: {
                    // Indeterminate progress is shown while a fetch runs.
                    ProgressDialog pd = new ProgressDialog(this);
                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    // Cancelling stops the fetch and removes the dialog.
                    pd.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Only acts when a task is running.
                                    if (trackInfoTask != null) {
                                        trackInfoTask.cancel(true);
                                        trackInfoTask = null;
                                        gettingTrackInfoItem = null;
                                        // Removed so the next showDialog builds a fresh one.
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                }
                            }
                    );
                    dialog = pd;
                    break;
                }
                default: {
                    // Other ids go to the base class.
                    dialog = super.onCreateDialog(id);
                    break;
                }
            }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Track info: each section is shown only when its text is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            // Needs the open flag and the inflated view.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the no-title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist: heading, divider and text shown together or hidden together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The description sits in a ScrollView.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the content
                            // height is known.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Progress dialog: starts the fetch for the recorded item.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream info from their status page.
                if (item.type.isLiveStream()) {
                    // Live stream gets track info from the stream's status page
                    if (isNewHtml(item.uri)) {
                        // Re-recorded for the save path.
                        gettingTrackInfoItem = item;

                        // Success shows the info; an error records the uri so it is skipped next
                        // time.
                        RemoteTrackInfoTask.DownloadListener listener = new RemoteTrackInfoTask.DownloadListener() {
                            @Override
                            public void onTrackInfoDownloaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Marks this stream as failed.
                                lastBadHtml = item.uri;
                            }
                        };

                        // Held so it can be cancelled.
                        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = infoTask;
                        // The stream uri is the task's input.
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        // A known failing stream shows empty info at once.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Non-stream tracks read tags.
                    gettingTrackInfoItem = item;

                    // The tags go to the dialog's tag fields; the stream renderer would blank them.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo info) {
                            // A track that could not be read gives null: its tags show as blank.
                            if (info == null) info = new TrackInfo();
                            // Clears the fetch state and removes the progress dialog first.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // Fills the base fields from the item, then overlays the tags.
                            setTrackInfo(item, null);
                            // The tags go to the artist, album and year fields.
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Assets are opened from the app's assets folder.
                    if (item.isAsset()) {
                        // Asset track reads its info from the asset file
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        // Held for cancellation.
                        trackInfoTask = infoTask;

                        try {
                            String trackFile = item.uri;
                            // Folder plus "/" plus the uri; with no folder, the uri alone.
                            String subFolder = playlist != null ? playlist.folder : "Audio55310/playlist_4";
                            // A null or empty folder uses the uri unchanged.
                            String assetPath = subFolder != null && !"".equals(subFolder)
                                    ? subFolder + "/" + trackFile
                                    : trackFile;
                            // openFd throws IOException for a missing asset.
                            infoTask.execute(new android.content.res.AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            // On failure, empty info is shown.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // Posted so it runs after the current dialog call.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tracks read tags from the uri.
                        RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                        trackInfoTask = infoTask;

                        // The uri is the task's input.
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item: the progress dialog is removed after this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload when the activity restarts.
        if (playlistExpandable) {
            AdManager.refresh();

            // The manager's saved status decides between expand and load.
            PlaylistStatus status = Audio55310_PlaylistManager.loadStatus(this);
            // EXPANDED runs expansion again; SAVED loads with the 24-hour age.
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expands.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Playlist is saved -- load it from storage
                loadPlaylist(DATA_STALE_MILLISECS);
            }
        }
    }

    private void expandPlaylist() {
        // Starts the manager's EXPAND action.
        Intent intent = new Intent(
                "com.mivorio.dev378700.app435370.Audio55310.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio55310_PlaylistManager.class
        );

        // Hand the playlist settings to the manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Seeds the manager with an empty list carrying the folder, source, modes and owner id.
        expander.folder = "Audio55310/playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Passed through the static slot before the service starts.
        Audio55310_PlaylistManager.setLoadedPlaylist(expander.build());

        // Set up intent extras
        intent.putExtra(
                "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio55310_track_files
        );
        // Resource ids for the arrays the manager expands.
        intent.putExtra(
                "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio55310_track_titles
        );
        intent.putExtra(
                "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55310_track_descriptions
        );
        intent.putExtra(
                "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55310_track_types
        );
        // Saved under the shared file name.
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55310_playlist.json");
        // The manager saves after expanding, so the EXPANDED handler need not save.
        intent.putExtra(
                "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        // Start service
        startService(intent);

        // Show refresh progress while expanding playlist
        showRefreshItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Menu shuffle maps on to SHUFFLE and off to SEQUENTIAL, with no toast.
                Playlist.ShuffleMode newMode = (
                        item.getItemId() == R.id.shuffle_mode_on ?
                                Playlist.ShuffleMode.SHUFFLE :
                                Playlist.ShuffleMode.SEQUENTIAL
                );
                // No toast on the menu path.
                setShuffleMode(newMode, null);
                // Left unconsumed, so the base class is also called.
                consumed = false;
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Consumed only when there is a playlist.
                consumed = false;
                // Without a playlist the repeat menu does nothing here.
                if (playlist != null) {
                    Playlist.RepeatMode currentMode = null;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            currentMode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            currentMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            currentMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        default:
                            break;
                    }
                    // No toast on the menu path.
                    setRepeatMode(currentMode, null);
                    // Marked consumed.
                    consumed = true;
                }
                break;

            case R.id.share: {
                // Build share intent with the now playing text
                String nowPlayingText = "";
                // A prepared service supplies the now-playing text.
                if (audioService != null && audioService.isPrepared()) {
                    // Get current track and webpage and build now playing text from it
                    String audioItemTitle = audioService.getNowPlayingText();
                    // The placeholder and empty titles are skipped.
                    if (audioItemTitle != null &&
                            audioItemTitle.length() > 0 &&
                            !audioItemTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, audioItemTitle);
                    }

                    // Append current webpage if there is one
                    AudioItem webpageItem = audioService.getCurrentItem();
                    // Remote items add their uri.
                    if (webpageItem != null && webpageItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + webpageItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the local current item is used.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to the app name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                consumed = true;
                break;
            }

            case R.id.refresh: {
                // Saves the scroll before the list changes.
                saveScrollPosition();

                // Expansion shows the refresh progress.
                expandPlaylist();

                consumed = true;
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                // Always shows the no-current-track toast.
                Toast
                        .makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG
                        )
                        .show();
                consumed = true;
                break;
            }

            case R.id.stop: {
                // Sends the stop action to the service.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            }

            default:
                consumed = false;
                break;
        }

        // The base class is called only when unhandled.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Background pass that makes each cached item's mark and state agree with the files on disk
     * and with the service's playback.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute; read on the background thread.
         */
        Audio55310 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Track whether items were changed
            boolean itemsChanged = false;

            // Query cache for each item and sync status
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Caching and auto download are read once per run.
                boolean cacheAvailable = CacheSettings.isCachingEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a service, playback state is synced too.
                if (activity.audioService != null) {
                    // Determine if playlist is playing
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not playing, an empty item is used so no row counts as
                    // current.
                    AudioItem playingItem = (
                            playlistActive ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty()
                    );

                    // Loop through tracks and sync cache state
                    itemsChanged = false;
                    // The loop checks isCancelled on each item so onStop can stop it.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        // Get item at current index
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // Cache entries are keyed by uri.
                        String key = item.uri;
                        // Compared with the playing item.
                        boolean isCurrentTrack = item.isSameAs(playingItem);

                        // Check if item is in the cache
                        if (activity.audioCacheService.isItemPresent(key)) {
                            // The cache entry is fetched by key.
                            CacheItem cacheItem = (
                                    activity.audioCacheService.getItem(key)
                            );
                            // Marked entries are unmarked when caching is off or their file is
                            // gone.
                            if (cacheItem.marked) {
                                // For example, caching disabled gives cacheAvailable false, so the
                                // mark is cleared.
                                if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemMarked(
                                            key,
                                            false
                                    );
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded but unmarked entry is marked if its file exists,
                                // else reset to NONE.
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemMarked(
                                            key,
                                            true
                                    );
                                } else {
                                    // File has been deleted externally
                                    activity.audioCacheService.setItemState(
                                            key,
                                            CacheItem.CacheState.NONE
                                    );
                                }
                                // Counted as changed.
                                itemsChanged = true;
                            }

                            // The state read earlier is used; changes made above are not reread.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items download when auto download is on.
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                // Download item if queued
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playlistActive || !isCurrentTrack)) {
                                // Update state if item was playing or streaming but is not currently playing
                                activity.audioCacheService.setItemState(
                                        key,
                                        CacheItem.CacheState.STOPPED
                                );
                                // A stale playing or streaming state becomes STOPPED.
                                itemsChanged = true;
                            }
                        }

                        // Update state if this item is the currently playing track
                        if (playlistActive && isCurrentTrack) {
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service.
                            CacheItem.CacheState targetState;

                            // Playing splits on isStreaming.
                            if (activity.audioService.isPlaying()) {
                                targetState = (
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING
                                );
                            } else {
                                // Neither playing nor paused: no change.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                // Paused.
                                targetState = CacheItem.CacheState.PAUSED;
                            }

                            // Written and counted.
                            activity.audioCacheService.setItemState(key, targetState);
                            itemsChanged = true;
                        }
                    }
                } else {
                    // Without a service only the marks are synced.
                    itemsChanged = false;
                    int numItems = activity.playlist.size();
                    // Same cancellation check.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        // Get item at current index
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;

                        // Check if item is in the cache
                        if (activity.audioCacheService.isItemPresent(key)) {
                            CacheItem cacheItem = (
                                    activity.audioCacheService.getItem(key)
                            );

                            // Marked with its file present: unchanged.
                            if (cacheItem.marked) {
                                // Skips when still valid.
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemMarked(
                                        key,
                                        false
                                );
                            } else {
                                // Only downloaded entries are rechecked.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // Marked, or reset when the file is missing.
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemMarked(
                                            key,
                                            true
                                    );
                                } else {
                                    // File has been deleted externally
                                    activity.audioCacheService.setItemState(
                                            key,
                                            CacheItem.CacheState.NONE
                                    );
                                }
                            }
                            // Any mark or state change counts.
                            itemsChanged = true;
                        }
                    }
                }
            }

            // Tells onPostExecute whether to redraw.
            return itemsChanged;
        }

        @Override
        protected void onPostExecute(Boolean itemsUpdated) {
            // Redraws only on change and not after cancellation.
            if (!isCancelled() && itemsUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
