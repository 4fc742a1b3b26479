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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Implements View.OnClickListener for the transport buttons and mode indicators, and the two
 * PlaylistAdapter callbacks for row taps and row context menus; refreshList builds the adapter
 * with this activity passed as every listener.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class Audio55316 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Ids of the two managed dialogs: onCreateDialog builds each one once, and onPrepareDialog
    // fills it on every show. DIALOG_TRACK_INFO displays the gathered track fields, and
    // DIALOG_GET_TRACK_INFO is the spinner shown while a fetch runs, whose preparation also starts
    // that fetch.
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Handles the playback service's local broadcasts between onStart, which registers it, and
    // onStop, which unregisters it. STATE_CHANGED updates buttons, blinking and progress.
    // POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR change the title.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this screen's playlist, so
            // playback started from another list does not touch these controls;
            // isCurrentPlaylistPlaying is also false while audioService or playlist is null.
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf throws IllegalArgumentException for a name that is not a
                // constant and NullPointerException when the extra is missing. The player-type
                // extra on the next line is read but its value is not used.
                String stateMsg = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateMsg);
                switch (state) {
                    // A new track is starting. The title is taken from the service, the pause
                    // button is shown (updatePlayPauseButtons shows it only because this list is
                    // current), blinking stops, and progress and the time label reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop clears seekBar, so it is looked up again here. The title is blanked
                    // unless it currently reads the no-track text, so a stopped screen keeps that
                    // placeholder once it is shown.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            setTitle("");
                        }
                        break;
                    // updateServiceState rereads the duration, position and title from the service
                    // and starts the one-second progress polling; resetBlink then leaves the time
                    // label steadily visible.
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // The play button comes back and the blinker starts toggling the time label.
                    // The label keeps blinking until a later Preparing, Stopped or Playing
                    // broadcast calls resetBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // All rows are rebound after any state change, because no finer-grained
                // notification is sent to the adapter here.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar, whose max is the service's duration set in
                // updateServiceState, and also goes formatted to the time label. A missing extra
                // gives 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no-track string. Otherwise, while the
                // service is stopped, the title is blanked unless it already reads the no-track
                // text, which matches the Stopped case above.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false) {
                        titleText = "";
                    }
                }
                setTitle(titleText);
            } else if ("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title. A broadcast without the extra
                // leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    } // class AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Registered in onStart for the two result actions that SetRingtoneService may send, and
    // unregistered in onStop.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is acted upon here
            if ("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // class SetRingtoneReceiver

    // Handles the playlist manager's broadcasts. LOADED and EXPANDED both take the manager's
    // current playlist, reapply the present shuffle and repeat modes, give the list to the service
    // where appropriate and rebuild the list view. NOT_LOADED starts an expansion, and an ERROR
    // with ERROR_EXPANDING status only hides the refresh spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing;
            if ("com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is computed before the playlist field is replaced, because isSameAs must
                // compare against the list the screen showed until now. It is also true when the
                // service has no playlist, so an idle service receives the new list.
                playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the field is replaced, because getRepeatMode and
                // getShuffleMode fall back to the current playlist when no preferences object is
                // available. Writing them onto the loaded list makes the user's present choice
                // override whatever the stored list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio55316_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // expandPlaylist(service, list) may already install the list in the service
                    // while keeping its place. The playing branch below then sets it again and
                    // resets the start position to 0.
                    expandPlaylist(audioService, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves here. The EXPANDED branch does not need to,
                    // because expandPlaylist() starts every expansion with SAVE_AFTER_EXPANDING
                    // set.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls are resynced once the list and service agree. If the service is
                    // paused on this list, the time label starts blinking again, which is
                    // otherwise done only by a Paused broadcast.
                    updateServiceState();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the tracks are expanded from the resource
                // arrays; that result returns here as PLAYLIST_EXPANDED or as ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio55316_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandPlaylist(audioService, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner that expandPlaylist() started is hidden even when the manager
                // produced no playlist.
                hideRefreshItem();
            } else if ("com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the screen's title is not affected.
                // PlaylistStatus.valueOf throws on an unknown name, and of all statuses only
                // ERROR_EXPANDING has an effect.
                String statusText =
                        intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    } // class PlaylistManagerReceiver

    // Walks the playlist off the UI thread and brings the cache service's records in line with the
    // files on disk and with the playback service's current item. The activity field must be set
    // before execute, as cacheConnection does. onStop cancels the task, and the loops stop between
    // items once it is cancelled. The result says whether any record changed, so onPostExecute
    // redraws only when needed.
    final class CacheSyncTask extends AsyncTask<Void, Long, Boolean> {
        Audio55316 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Nothing is checked, and false is returned, unless both a playlist and a bound cache
            // service are present when the pass starts.
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            boolean isCurrent;
            AudioItem currentAudioItem;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With isCachingEnabled off, exists below is always false. Every marked item is then
                // unmarked and every DOWNLOADED item is reset to NONE, whether or not its file is
                // still there.
                boolean keepPlayed = CacheSettings.isCachingEnabled();
                // Both settings are read once before the loops, so one pass applies the same
                // values to every item.
                boolean metaDownload = CacheSettings.isAutoDownloadEnabled();
                // With the playback service bound, each item is also compared with the service's
                // current item. Without the service, the else branch below runs only the mark and
                // file-presence checks.
                if (activity.audioService != null) {
                    // When the service plays a different list, currentAudioItem is
                    // AudioItem.empty(), and isCurrent is then decided against that empty item.
                    boolean samePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentAudioItem = samePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is tested before each item, so cancel(true) from onStop ends the
                    // pass early. Records already changed keep their new values.
                    for (int index = 0; index < size && isCancelled() == false; index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            // Cache records are keyed by the item's uri, the same key used for
                            // every cache service call in this class.
                            String key = item.uri;
                            isCurrent = item.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.isItemPresent(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A marked item keeps its mark only while isCachingEnabled is on and its
                                // file exists. It is never reset to NONE here.
                                if (cacheItem.marked) {
                                    boolean exists =
                                            keepPlayed &&
                                                    activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists == false) {
                                        activity.audioCacheService.setItemMarked(key, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unmarked DOWNLOADED item is marked when its file still
                                    // exists and caching is on, and is reset to NONE otherwise. A
                                    // change is counted either way. For example, with caching on
                                    // and the file present the item becomes marked, and with
                                    // caching off it becomes NONE.
                                    boolean exists =
                                            keepPlayed &&
                                                    activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemMarked(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resubmitted only when isAutoDownloadEnabled is on,
                                // and never for non-cacheable items or live streams.
                                if (metaDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && item.type.isLiveStream() == false) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record left PLAYING or STREAMING becomes STOPPED unless it
                                    // is the current item of the list the service is playing. This
                                    // clears live states left behind by earlier sessions, and the
                                    // current item gets its live state again just below.
                                    if (samePlaylist == false || isCurrent == false) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            // When the service is neither playing nor paused, the record is left
                            // as it is.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only marked and DOWNLOADED records are
                    // reconciled. QUEUED, PLAYING and STREAMING records are left untouched in this
                    // branch.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && isCancelled() == false; index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isItemPresent(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.marked) {
                                    boolean exists =
                                            keepPlayed &&
                                                    activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists == false) {
                                        activity.audioCacheService.setItemMarked(key, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists =
                                            keepPlayed &&
                                                    activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemMarked(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        /**
         * Runs on the UI thread after doInBackground. The adapter is notified only when a record
         * changed and the task was not cancelled, which spares a full rebind after a pass that
         * changed nothing.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled() == false) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Builds the event name "audio_event" from a lowercased prefix.
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // A value of -1 means the accent color has not been read yet. onCreate fills it from AppInfo,
    // and it is passed to AppInfo.getAppName when the share text falls back to naming the app.
    int accentColor = -1;
    // One helper is shared by all instances, and isParentReachable uses it with the "material"
    // key.
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    // True on a fresh launch that was not opened from a notification. It asks for track 0 to play
    // once both a playlist and the service exist, and it is cleared after the first attempt
    // whether or not playback started.
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private ImageButton pauseButton;
    private ImageButton playButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // The menu's refresh action, held only while refreshNeeded is true. It stays null until the
    // options menu is built, which is why showRefreshItem can only defer a request through
    // progressPending.
    private MenuItem refreshItem;
    // Records a spinner request made before the menu existed. onCreateOptionsMenu honours it, and
    // it is saved across recreation under StartProgressWhenActionReady.
    private boolean progressPending;
    // Whether the options menu keeps its refresh action. It is set for expandable playlists and
    // saved across recreation.
    private boolean refreshNeeded;
    // The list this screen shows. onServiceConnected adopts the service's own instance when
    // isSameAs matches, so index and mode changes made here can then affect playback directly.
    private Playlist playlist;
    private TrackInfoLoader pendingDownload;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    // Track position and menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that
    // is waiting on a permission step; -1 when nothing is waiting. Every end of that flow resets
    // both fields together.
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    // Starting colors that applyToolbarColors replaces from the toolbar theme or the palette
    // swatch. textColor tints the transport controls and active indicators, and iconTint tints
    // inactive indicators.
    private int textColor = -536870913;
    private int iconTint = -536870913;
    // serviceBinding marks a bind request already sent, so onStart and playTrackAt do not bind
    // twice; serviceBound becomes true in onServiceConnected. onStop clears both after unbinding.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Feature switches for the row context menu and the share action. All start true, and no code
    // in this class changes them.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled =
            true;
    private AudioService audioService;
    // The visibility the blinker will apply to the time label on its next tick: true shows it,
    // false hides it.
    private boolean blinkOn = false;
    // Created while the activity is constructed on the main thread, so runnables that fetch
    // callbacks post through it run on the UI thread, where dialogs and toasts may be shown.
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    // Track index from the launching intent's AutoPlayTrack extra, or -1. It is read only on a
    // fresh start and is reset to -1 after the first auto-play attempt.
    private int autoPlayTrack = -1;

    // Cache service members
    private AudioCacheService audioCacheService;
    // Set from bindService's return value in onStart, so it is already true while the bind is
    // pending, before cacheConnection's onServiceConnected runs.
    private boolean cacheBound;

    private static boolean enabled = true;

    // The item whose track info is being fetched. It is saved across recreation, and its presence
    // in onCreate shows that a fetch was running, which forces an immediate playlist load.
    AudioItem pendingItem;
    // The running info fetch, kept so the spinner's cancel handler and onDestroy can cancel it.
    TrackInfoTask pendingTrackInfoTask;
    // Uri of the last live stream whose info fetch failed. isNewHtml compares against it, so that
    // stream shows empty info instead of being fetched again. It is written from a fetch callback,
    // hence volatile.
    volatile String lastBadHtml;
    // True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
    // it, and it is saved so recreation keeps the dialog's content.
    boolean showingTrackInfo;
    // Texts the info dialog shows. onPrepareDialog hides the heading, divider and text of every
    // field that is null or empty.
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    // Scroll offset of the info dialog's description. onSaveInstanceState captures it,
    // onPrepareDialog applies it after layout, and each newly shown info resets it to 0.
    int trackInfoScrollY;
    // Whether the resource arrays must be expanded by the playlist manager. It decides whether
    // onCreate loads or builds the list, whether onRestart refreshes it and whether onStop saves
    // it.
    private boolean playlistExpandable;

    // Connection to AudioService. On connect the controls are synced first, then the playlists are
    // reconciled: a service without a list receives this one, and a service holding the same list
    // by isSameAs has its instance adopted here. A service playing any other list keeps it, and a
    // pending auto-play is then attempted once.
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName classname, IBinder service) {
            // The service instance comes from the binder's serviceReference. The checks on
            // audioService below cover the case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateServiceState();
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // An empty or missing service list means nothing is queued, so this list is
                // installed at position 0 without auto-start.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = (0);
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(oldPlaylist)) {
                    // The service already plays this list, so its instance replaces the local one.
                    // Index and state changes are then shared, and the adapter is pointed at the
                    // same object.
                    playlist = oldPlaylist;
                    audioService.startPosition = (0);
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }
                // This is the same auto-play step as in refreshList. Whichever of the two runs
                // first with both a playlist and the service consumes the request, and an explicit
                // AutoPlayTrack takes precedence over autoPlayPending.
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
            // Indicators are redrawn once the service is known and any playlist swap above has
            // happened, since the mode getters can fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    // On connect, selects the shared cache file, calls mergeAndDeleteCache with the name of this
    // screen's own cache file, then starts a CacheSyncTask to reconcile the records with the
    // playlist.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName classname, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio55316" + "_cache.dat");
            // Each connection gets a new task. activity must be assigned before execute, because
            // doInBackground reads everything through that field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio55316.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            pendingDownload = null;
        }
    };

    // Toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick applies blinkOn and then flips it, so successive ticks alternate between
        // visible and invisible. Blinker decides the timing of the ticks.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Polls the service once a second while it plays, copying the position to the seek bar and
    // time label. It reposts itself on the seek bar only while isPlaying is true, so polling ends
    // by itself on pause or stop; updateServiceState starts it.
    private Runnable progressTask = (new Runnable() { public void run() {
        if (audioService == null) {
            return;
        }
        if (seekBar == null) return;
        int position = audioService.getPosition();
        // -1 means no position is available. The bar receives -1, which SeekBar clamps to its
        // minimum, and the label shows 0:00.
        if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
        } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
            seekBar.postDelayed(progressTask, 1000);
        }
    }});

    // Row tap from the adapter. Negative positions are ignored, and any other position is played
    // from the start through playTrackAt.
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Builds a row's context menu. The group id names the action and the item id carries the row
    // position, which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3
    // alarm, 4 share. The info entry needs an item at that row, and the ringtone entry needs a
    // telephony-capable device.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
    // getPreferences file that holds the list position.
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev378700.app435370.AudioActivity",
                Context.MODE_PRIVATE);
    }

    // Checks the stored preference first, then this playlist, then the service, then OFF.
    // loadRepeatModePref already defaults to OFF when no value is stored, so the later fallbacks
    // run only when getPrefs returns null.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Same order as getRepeatMode, with SEQUENTIAL as the final default. The stored value also
    // defaults to SEQUENTIAL, so the fallbacks run only without a preferences object.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // A swatchColor of -1 means no swatch: the text color then comes from the toolbar theme's
    // primary color, or stays as it was when the theme attribute is missing. iconTint starts equal
    // to textColor and becomes the theme's secondary text color when a toolbar theme exists.
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            textColor = swatchColor;
        }
        iconTint =
                textColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), textColor);
        }

        // The play, pause, previous and next icons and the title and time texts take textColor.
        // The shuffle and repeat indicators take iconTint here, and the update methods later
        // retint them by mode.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(textColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(textColor);
        }
    }

    // Maps the ringtone type codes 1, 2 and 4 to display names. These are the type values passed
    // to setRingtone, not the menu groups: the alarm is group 3 but type 4. Any other value throws
    // IllegalArgumentException.
    private String ringtoneTypeName(int type) {
        String name;
        int id;
        switch (type) {
            case 1:
                id = (R.string.ringtone);
                break;
            case 2:
                id = (R.string.notification_sound);
                break;
            case 4:
                id = (R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        name = getString(id);
        return name;
    }

    // Stops blinking and leaves the time label visible. When the label has not been found, nothing
    // is stopped.
    private void resetBlink() {
        if (blinker == null) return;
        if (currentTimeView == null) return;
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    // Expands the refresh action's view when the menu item exists. Otherwise progressPending asks
    // onCreateOptionsMenu to do it once the menu is built.
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    // Collapses the action view and also clears any deferred request, so a later menu build does
    // not expand it again.
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    // The list is passed through the manager's static current-playlist setter rather than in the
    // intent, so the setter is called before the SAVE action is started. The file name matches the
    // one used for loading and expanding.
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio55316_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
                "Audio55316_playlist.json");
        Audio55316_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Creates the adapter on first use, with this activity as every listener and the row layout
    // for this screen; later calls only swap its playlist. The saved first row is then scrolled
    // into view.
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55316);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or is paused on another playlist.
            // The flags are cleared even when it does not run, so a skipped auto-play never fires
            // later.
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
    }

    // True when the service holds this list according to isSameAs, whatever its playback state.
    // False when either side is missing.
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
    private boolean canAutoPlay() {
        return audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying());
    }

    // From API 23 on, writing system settings needs the user's explicit grant. Below that it is
    // treated as granted.
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    // Without a TelephonyManager the device is assumed to have telephony. Otherwise
    // PHONE_TYPE_NONE means no phone radio, which hides the ringtone entry and makes setRingtone
    // reject ringtone type 1.
    private boolean hasTelephony() {
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // A null or empty file name, or an unbound cache service, counts as missing. Otherwise the
    // cache service turns the name into a full path, which is then checked on disk.
    private boolean isCachedFilePresent(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getItemPath(filename)).exists();
    }

    // Starts a fresh expansion. A builder-made list carrying the folder, source, current modes and
    // owner class is placed in the manager's slot, and the intent carries the four resource array
    // ids, the save file and a request to save afterwards. The outcome returns as
    // PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio55316_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.folder = "Audio55316/playlist_9";
        builder.source = (Playlist.PlaylistSource.AUTOMATIC);
        builder.shuffleMode = (getShuffleMode());
        builder.repeatMode = (getRepeatMode());
        builder.ownerClassName = (getClass().getName());
        Audio55316_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55316_track_files);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55316_track_titles);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55316_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55316_track_types);
        intent.putExtra(
                "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
                "Audio55316_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    // Hands a newly loaded or expanded list to the service while keeping its place. The callers
    // have already set the playlist field to the new list. When the service's list does not match
    // that field and is not the same list by isSameAs, the service keeps its own list and nothing
    // changes.
    private void expandPlaylist(AudioService service, Playlist expandedPlaylist) {
        if (service == null) return;
        if (expandedPlaylist == null) return;
        Playlist oldPlaylist = service.getPlaylist();
        if (oldPlaylist != null) {
            if (oldPlaylist.matches(playlist) == false) {
                if (oldPlaylist.isSameAs(expandedPlaylist) == false) {
                    return;
                }
                // The old list's index is kept when its item is the service's current item.
                // Otherwise the current item is searched for in the new list, first with indexOf
                // and then by uri. For example, if the service plays uri U while the old list
                // points elsewhere, U's position in the new list becomes the current index.
                int index = oldPlaylist.getCurrentIndex();
                if (index == -1 ||
                        AudioItem.areSame(
                                oldPlaylist.getItem(index),
                                service.getCurrentItem()) == false) {
                    AudioItem currentAudioTrack = service.getCurrentItem();
                    index = -1;
                    if (currentAudioTrack != null) {
                        index = expandedPlaylist.indexOf(currentAudioTrack);
                        if (index == -1) {
                            index = expandedPlaylist.indexOfUri(currentAudioTrack.uri);
                        }
                    }
                }
                // An index of -1, or one outside the new list, leaves that list's own current
                // index.
                if (expandedPlaylist.isValidIndex(index)) {
                    expandedPlaylist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied onto the list, and saveListPosition later
            // stores it under playerState.
            expandedPlaylist.playerState = (service.getState());
        }
        service.setPlaylist(expandedPlaylist);
        service.startPosition = 0;
    }

    // Sets the index on this list. If the adapter has an item at that index and the service is
    // known, the list is installed and the play action is sent with the track index. When not yet
    // bound, the same intent is used to bind. titleView is cleared so that updateServiceState
    // finds it null and rewrites the title.
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter's getItem acts as the bounds check. recyclerView is set in onCreate and is
        // used here without a null test.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    // The label lives in the inflated music controls, so it is looked up lazily. It stays null if
    // those controls did not inflate.
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    // Resyncs the controls from the service. When this list is in the service, the bar's max is
    // the duration, position and total time are shown, the title is refreshed when unset or
    // showing the no-track text, and polling starts while playing. Otherwise the bar is disabled,
    // both times read 0:00 and the title shows the no-track text.
    private void updateServiceState() {
        // The bar is looked up again on every call, because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while this
                // list is current, but the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // The buttons follow isPlaying, even when the service is not yet prepared.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Shows pause only when playing is true and the service holds this list; every other case
    // shows play. Both buttons are looked up lazily if they have not been found yet.
    private void updatePlayPauseButtons(boolean playing) {
        boolean haveService = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (haveService) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (haveService) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // statusText mirrors the shown title. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers and
    // updateServiceState compare it with the no-track string, and it is saved across recreation.
    private void setTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Storage step of setting a sound, run after write-settings access is available. The request
    // code is the menu group (1, 2 or 3) and doubles as the permission request code, so
    // onRequestPermissionsResult can tell the type. With storage already granted, the group is
    // mapped to a type and setRingtone runs at once.
    private void startRingtoneFlow(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a rationale, a confirm dialog comes first. OK
            // requests the permission with the stored pendingRequestCode, while the negative
            // button or a dismissal clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // The only interesting action is user clicks PositiveButton,
                            // in which case, we launch the Permission request UI
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio55316.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Just launch the Permission request UI
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps group to type: 1 to ringtone type 1, 2 to notification type 2, 3 to alarm type
            // 4. Any other code leaves -1 and nothing is set, and the pending state is cleared in
            // both cases.
            int ringtoneType = -1;
            switch (requestCode) {
                case 1:
                    ringtoneType = 1;
                    break;
                case 2:
                    ringtoneType = 2;
                    break;
                case 3:
                    ringtoneType = 4;
                    break;
            }
            if (ringtoneType != -1) {
                setRingtone(index, ringtoneType);
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Runs a series of checks, each ending with a toast when it fails: mounted external storage, a
    // playlist, an item at a valid index, not a live stream, and telephony when the type is the
    // ringtone (1). The item, the playlist's folder and the type then go to SetRingtoneService,
    // whose result actions are the ones SetRingtoneReceiver listens for.
    private void setRingtone(int index, int ringtoneType) {
        if (isStorageMounted() == false) {
            String toastText =
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(Audio55316.this, toastText, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(
                    Audio55316.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(
                    Audio55316.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String toastText =
                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
            Toast.makeText(Audio55316.this, toastText, Toast.LENGTH_LONG).show();
            return;
        }
        if (hasTelephony() == false && ringtoneType == 1) {
            Toast.makeText(
                    Audio55316.this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    // Step taken when write-settings access is missing. After confirmation, the system screen for
    // this package's settings opens with request code 50, and onActivityResult continues with
    // startRingtoneFlow if access was granted. The code and index are stored before the dialog so
    // they are still available when that screen returns.
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    // The only interesting action is user clicks PositiveButton,
                    // in which case, we open the system settings screen
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri data =
                                        Uri.parse("package:com.mivorio.dev378700.app435370");
                                intent.setData(data);
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Applies the mode to the service and to this list, redraws the indicator, stores the mode
    // under REPEAT_MODE and shows a toast for a non-empty message. commit writes synchronously, so
    // the next getRepeatMode already reads the new value.
    private void setRepeatMode(Playlist.RepeatMode mode, String displayMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    // Picks the icon by mode: repeat for OFF and ALL_TRACKS, repeat-one for ONE_TRACK. The icon
    // ends up tinted iconTint for OFF and textColor for the two active modes. An unknown mode gets
    // the plain icon in iconTint and returns early.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int indicatorColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = iconTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = textColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorColor = textColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            iconTint,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(
                    indicatorColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    // SEQUENTIAL resets the shuffle icon and tints it iconTint. SHUFFLE keeps the current icon and
    // tints it textColor, so the active state is shown by color alone.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int indicatorColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = iconTint;
                    break;
                case SHUFFLE:
                    indicatorColor = textColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(
                            iconTint,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(
                    indicatorColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    // Turning shuffle on reshuffles this list and also the service's list. The second shuffle is
    // skipped when hasSameOrder shows that list already matches this one. Turning shuffle off only
    // sets the mode fields. The mode is stored under PLAYLIST_MODE and the message is shown as a
    // toast when non-empty.
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist oldPlaylist = null;
        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        }
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When hasSameOrder reports the service's list to be this one, it was already
                    // shuffled above and is not shuffled a second time.
                    if (oldPlaylist.hasSameOrder(playlist) == false) {
                        oldPlaylist.shuffle();
                    }
                } else {
                    oldPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    // Both buttons share one click listener, which tells them apart by its choice argument. Back
    // or a touch outside the dialog calls the cancel listener instead.
    private void showConfirmDialog(
            String dialogMessage,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // One Toast is created and reused, so repeated messages update that toast instead of building
    // a new one each time. Null or empty text shows nothing.
    private void showToast(String text) {
        if (text == null || text.length() == 0) return;
        if (toast == null) {
            toast =
                    Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    // True for a non-null uri other than the last failed one. For example, after stream U fails,
    // isNewHtml(U) is false and the next request for U shows empty info straight away, while a
    // different stream is fetched normally.
    private boolean isNewHtml(String uriString) {
        return uriString != null &&
                !uriString.equals(lastBadHtml);
    }

    // Shows an asset or remote file's tags (title, artist, album, year) in the info dialog.
    private void showTags(AudioItem targetItem, TrackInfo info) {
        clearTrackInfo();
        // removeDialog discards the spinner instead of hiding it, so onCreateDialog builds it anew
        // the next time it is shown.
        removeDialog(DIALOG_GET_TRACK_INFO);
        trackTitle = targetItem.title;
        trackArtist = info.artist;
        trackAlbum = info.album;
        trackYear = info.year;
        // Tag info has no stream data, so the shoutcast row is blanked and onPrepareDialog hides
        // it.
        trackShoutcast = "";
        trackDescription = targetItem.description;
        prepareTrackInfoDialog();
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    // Drops the finished fetch and its item (also used by the helper files).
    void clearTrackInfo() {
        pendingTrackInfoTask = null;
        pendingItem = null;
    }

    // A newly opened info dialog starts at the top (also used by the helper files).
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Used for live streams, and as the fallback when an asset cannot be opened. The pending fetch
    // is cleared immediately, and the dialog work is posted to the handler so it runs on the UI
    // thread even when a fetch callback calls this method.
    void showTrackInfo(
            final AudioItem targetItem,
            final TrackInfo2 info) {
        pendingTrackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            String trackTitleString;
                            String trackShoutcastString;
                            String trackArtistString = "";
                            String trackAlbumString = "";
                            String trackYearString = "";
                            String trackDescriptionString = targetItem.description;
                            // Shoutcast details are built only for real info. TrackInfo2.empty() is
                            // matched by identity.
                            if (info != null && info != TrackInfo2.empty()) {
                                String lineBreak =
                                        System.getProperty("line.separator");
                                // With a song title, the dialog title becomes the item title, two
                                // line separators, then the song. For example, item "Radio A" and
                                // song "Song B" give "Radio A", a blank line, and "Song B".
                                if (info.getSongTitle().length() > 0) {
                                    trackTitleString =
                                            targetItem.title + lineBreak + lineBreak + info.getSongTitle();
                                } else {
                                    trackTitleString = targetItem.title;
                                }
                                // A status of 0 reads as offline and any other value as online.
                                // The current and unique listener counts, the peak, the maximum
                                // and the bitrate then follow, each on its own line.
                                trackShoutcastString =
                                        getString(
                                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                                lineBreak +
                                                getString(
                                                        R.string.metadata_current_listeners,
                                                        info.currentListeners,
                                                        info.uniqueListeners) +
                                                lineBreak +
                                                getString(
                                                        R.string.metadata_peak_listeners,
                                                        info.peakListeners) +
                                                lineBreak +
                                                getString(
                                                        R.string.metadata_max_listeners,
                                                        info.maxListeners) +
                                                lineBreak +
                                                getString(
                                                        R.string.metadata_bitrate,
                                                        info.bitrate);
                            } else {
                                trackTitleString = targetItem.title;
                                trackShoutcastString = "";
                            }
                            trackTitle = trackTitleString;
                            trackShoutcast = trackShoutcastString;
                            trackArtist = trackArtistString;
                            trackAlbum = trackAlbumString;
                            trackYear = trackYearString;
                            trackDescription = trackDescriptionString;
                            // A new info dialog starts scrolled to the top. Artist, album and year
                            // stay empty for streams, so onPrepareDialog hides those rows.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(targetItem.uri);
                        }
                    });
        }
    }

    // Reads the first visible row that saveListPosition stored, with 0 as the default when nothing
    // is stored yet.
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Stores the first fully visible row, or 0 when no row is fully visible, together with this
    // list's player state and current index under playerState and currentTrack. It runs from
    // onPause and before a manual refresh.
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(
                                "playerState",
                                playlist.playerState.name());
                        prefsEditor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    // Request 50 returns from the write-settings screen. The grant is read again through
    // canWriteSettings rather than from the result code. With a pending code and index the flow
    // continues to the storage step, and without the grant the pending state is dropped.
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        startRingtoneFlow(pendingRequestCode, pendingTrackIndex);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Dispatches taps on the transport buttons and mode indicators. Play installs this list in the
    // service and sends the play action for its current index. Pause and stop go to the service
    // whatever list it holds. Previous and next go to the service only when it plays this list,
    // and otherwise just move this list's index and redraw the rows.
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev378700.app435370.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.mivorio.dev378700.app435370.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        Audio55316.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        Audio55316.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // A tap on shuffle toggles between SEQUENTIAL and SHUFFLE. A tap on repeat cycles OFF
            // to ONE_TRACK to ALL_TRACKS and back to OFF. Each change shows a toast naming the new
            // mode.
            Playlist.ShuffleMode oldMode = getShuffleMode();
            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode oldMode = getRepeatMode();
            switch (oldMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // The item id is the row position set in onCreateItemContextMenu, and an id of -1 is passed to
    // the base class. The group id selects the action, and any group not handled here also goes to
    // the base class.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Group ids match those added in onCreateItemContextMenu, and the item id is the
            // track position. Write-settings access is obtained before the storage check.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneFlow(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneFlow(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneFlow(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares a plain-text sentence built from the row's item through the system share
            // sheet. A missing playlist or item shows a toast instead, and no intent is started.
            case 4: { // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem targetItem = playlist.getItem(index);
                        if (targetItem != null) {
                            String targetText = buildNowPlayingText(targetItem);
                            if (targetText.length() == 0) {
                                targetText =
                                        getString(
                                                R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, targetText);
                        } else {
                            Toast.makeText(
                                    Audio55316.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                Audio55316.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: // Info
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(index);
                    if (targetItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the fetch.
                        pendingItem = targetItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Only cacheable items that are not live streams are handled. Two PendingIntents are
            // built: one loading this screen's saved playlist file, nested as an extra, and one
            // that plays the track index through AudioService, which is handed to the download so
            // playback can begin once it completes.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem itemToPlay = playlist.getItem(index);
                    if (itemToPlay != null && itemToPlay.isCacheable() && itemToPlay.type.isLiveStream() == false) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator,
                        // so it is not matched with an earlier PendingIntent for the same service.
                        int pendingIntentRequestCode =
                                RequestCodeGenerator.next();
                        Playlist playPlaylist = playlist;
                        String title = itemToPlay.title;
                        Intent playIntent =
                                new Intent(
                                        "com.mivorio.dev378700.app435370.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        playIntent.putExtra(
                                "com.mivorio.dev378700.app435370.extra.TRACK_INDEX",
                                index);
                        playIntent.putExtra(
                                "com.mivorio.dev378700.app435370.extra.PLAYER_TYPE",
                                0);
                        if (playPlaylist != null) {
                            playIntent.putExtra(
                                    "com.mivorio.dev378700.app435370.extra.PLAYLIST_ID",
                                    playPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio55316_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.mivorio.dev378700.app435370.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent =
                                Audio55316_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio55316_playlist.json");
                        playIntent.putExtra(
                                "com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodeGenerator.next(),
                                        loadIntent,
                                        0));
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(
                                        this,
                                        pendingIntentRequestCode,
                                        playIntent,
                                        0);

                        // With the cache service bound, the download starts through it directly.
                        // Otherwise the DOWNLOAD action is sent to AudioCacheService with autoplay
                        // set and the play PendingIntent as extras.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        itemToPlay.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev378700.app435370.extra.FROM_URI",
                                        itemToPlay.uri);
                                intent.putExtra(
                                        "com.mivorio.dev378700.app435370.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the item's uri for download. Non-cacheable items and live streams are skipped
            // without any message.
            case 12: // Download
                if (playlist != null) {
                    AudioItem itemToDownload =
                            playlist.getItem(index);
                    if (itemToDownload != null && itemToDownload.isCacheable()) {
                        if (itemToDownload.type.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(
                                        itemToDownload.uri);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev378700.app435370.extra.FROM_URI",
                                        itemToDownload.uri);
                                intent.putExtra(
                                        "com.mivorio.dev378700.app435370.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Without it, nothing happens.
            case 13: // Cancel
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(index);
                        if (itemToCancel != null) {
                            audioCacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                }
                break;
            // Both group ids play the row from the start through playTrackAt.
            case 14:
            case 15: // Play
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only when the service holds this list and the row is its current track. Pausing
            // any other row does nothing.
            case 16: { // Pause
                boolean foundItem = audioService != null &&
                        playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index));
                if (foundItem) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: { // Stop
                boolean foundItem = audioService != null &&
                        playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index));

                if (foundItem) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the current track the service also seeks to 0. For any track, the cache record's
            // progress is set to 0 when the cache service is bound. The rows are redrawn only if
            // something changed.
            case 18: { // Reset progress
                boolean refreshItem = false;

                if (audioService != null && playlist != null) {
                    boolean foundItem =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);

                    if (foundItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(index),
                                    0);
                        }
                        refreshItem = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(index),
                                    0);
                            refreshItem = true;
                        }
                    }

                    if (refreshItem) {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes the row's cached copy through the bound service, or sends the DELETE action
            // to AudioCacheService when it is not bound.
            case 19: { // Delete from cache
                if (playlist != null) {
                    AudioItem removeFromCacheAudioItem =
                            playlist.getItem(index);
                    if (removeFromCacheAudioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(
                                    removeFromCacheAudioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.mivorio.dev378700.app435370.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev378700.app435370.extra.FROM_URI",
                                    removeFromCacheAudioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Sets up the controls and list, restores the saved info and title state, then picks the
    // playlist source. While the manager is loading, the activity waits for its broadcast.
    // Otherwise an expandable list is requested from the saved file, and a fixed list is built at
    // once from the resource arrays.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize Toolbar
        setToolbarTitle(R.string.Audio55316_activity_title);
        // The music controls are inflated from a ViewStub. Passing -1 to setInflatedId gives the
        // inflated root no new id, so it keeps the id from its own layout, and a failed inflation
        // hides the stub.
        ViewStub musicControls =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Initialize buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton buttonPrevEl =
                (ImageButton) findViewById(R.id.prev);
        if (buttonPrevEl != null) {
            buttonPrevEl.setOnClickListener(this);
        }
        ImageButton buttonNextEl =
                (ImageButton) findViewById(R.id.next);
        if (buttonNextEl != null) {
            buttonNextEl.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track-info fetch was running when state was saved. It then forces an
        // immediate playlist load, with a max age of 0, below.
        boolean haveSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveSavedState = pendingItem != null;
            trackTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreation after
            // rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Asks for track 0 on a fresh launch unless the screen was opened from a notification.
        // refreshList or onServiceConnected consumes the request.
        autoPlayPending =
                savedInstanceState == null && !fromNotification;
        // A load is already running, for example one started before a recreation, and its result
        // will arrive as a broadcast. On a fresh start the expandable flags are computed here,
        // since there is no saved state to provide them.
        if (Audio55316_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                refreshNeeded =
                        playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio55316_track_types,
                                R.array.Audio55316_track_files);
            }
            if (Audio55316_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio55316_track_types,
                    R.array.Audio55316_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours. 0 is passed when track-info state was restored.
                requestPlaylistLoad(
                        showingTrackInfo || haveSavedState ? 0L :
                                86400000L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // folder, source, modes and owner class, and is shown straight away.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.folder = "Audio55316/playlist_9";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio55316_track_files,
                        R.array.Audio55316_track_titles,
                        R.array.Audio55316_track_descriptions,
                        R.array.Audio55316_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = (display.getRotation());
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    // A sourceColor of -1 leaves the controls' background unchanged. The swatch color, which may
    // also be -1, then goes to applyToolbarColors.
    @Override
    protected void onToolbarSwatchReady(int sourceColor, int swatchColor) {
        if (sourceColor != -1) {
            toolbarColor = sourceColor;
            LinearLayout musicControlContainer =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlContainer != null) {
                musicControlContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchColor);
    }

    // Loads the content ad into the same container again after the base class's delayed-load step.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Cancels any running info fetch and drops the service reference. The bindings and receivers
    // themselves are released in onStop.
    @Override
    public void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55316_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    // Builds each managed dialog once, and onPrepareDialog sets its content on every show. The
    // inflated info view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can
    // reach it.
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog getTrackInfoDialog =
                        new ProgressDialog(this);
                dialog = getTrackInfoDialog;
                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                // Cancelling the spinner also cancels the fetch and removes the dialog, so the
                // next show builds it anew and starts a new fetch.
                getTrackInfoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTrackInfoTask != null) {
                                    pendingTrackInfoTask.cancel(true);
                                    pendingTrackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    // For DIALOG_TRACK_INFO, each of artist, album, year, shoutcast and description shows its
    // heading, divider and text when non-empty, and hides all three otherwise. The title falls
    // back to a no-title string. For DIALOG_GET_TRACK_INFO, the fetch starts here, so each time
    // the spinner is shown, one fetch starts, chosen by the kind of item.
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleText != null) {
                    String titleText;
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText = trackTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    trackTitleText.setText(titleText);
                }

                final View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The offset is applied in a posted runnable so the description has been
                        // laid out first. It is restored only when a description exists.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore scroll position:
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GET_TRACK_INFO) {
            // Live streams fetch remote stream info, unless the same uri failed last time, in
            // which case empty info is shown at once. Asset items are read through an asset file
            // descriptor, other items by uri, and their tags go to showTags.
            final AudioItem targetItem = pendingItem;
            if (targetItem != null) {
                if (targetItem.type.isLiveStream()) {
                    if (isNewHtml(targetItem.uri)) {
                        pendingItem = targetItem;
                        RemoteTrackInfoTask.DownloadListener listener = new RemoteTrackInfoTask.DownloadListener() {
                            @Override
                            public void onTrackInfoDownloaded(TrackInfo2 info) {
                                // After an error the task reports null too: onError has handled it.
                                if (info != null) {
                                    showTrackInfo(targetItem, info);
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failing uri is remembered, so the next request for it skips
                                // the fetch. Removing the spinner and showing the toast are posted
                                // to the UI thread.
                                lastBadHtml = targetItem.uri;
                                pendingTrackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(
                                                    Audio55316.this,
                                                    getString(R.string.error_getting_track_info, targetItem.title, String.valueOf(code)),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        pendingTrackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(targetItem.uri);
                        return;
                    }
                    showTrackInfo(targetItem, TrackInfo2.empty());
                    return;
                }
                pendingItem = targetItem;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfo info) {
                        // The tags go to the dialog's tag fields; a track that could not be read
                        // gives null and the error toast.
                        if (info != null) {
                            showTags(targetItem, info);
                            return;
                        }
                        pendingTrackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    Toast.makeText(
                                            Audio55316.this,
                                            getString(R.string.error_getting_track_info, targetItem.title, targetItem.uri),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // Asset paths are prefixed with the playlist's folder, or with this screen's
                // default folder when there is no playlist. For example, folder f and uri t.mp3
                // give f/t.mp3, while a null or empty folder leaves the uri unchanged.
                if (targetItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    pendingTrackInfoTask = assetInfoTask;
                    try {
                        String assetFileName = targetItem.uri;
                        String assetFolder =
                                playlist != null ? playlist.folder : "Audio55316/playlist_9";
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetFileName = assetFolder + '/' + assetFileName;
                        }
                        assetInfoTask.execute(getAssets().openFd(assetFileName));
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTrackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(targetItem, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                pendingTrackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(targetItem.uri);
            } else {
                // No pending item, for example after a recreation without one, removes the spinner
                // and shows a toast explaining that there is no item.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(
                                    Audio55316.this,
                                    R.string.no_item_to_show_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    // The share entry is pinned to the action bar with its icon, or removed when sharing is off.
    // The refresh entry is kept only while refreshNeeded is true and is remembered for
    // showRefreshItem, which runs now if a spinner was requested earlier.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem sharePane = menu.findItem(R.id.share);
            if (sharePane != null) {
                sharePane.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharePane != null) {
                    sharePane.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharePane.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
    // The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent =
                new Intent(
                        "com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio55316_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
                "Audio55316_playlist.json");
        intent.putExtra(
                "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    // Returns true for the items it handles. The repeat entries count as handled only when a
    // playlist exists, and the shuffle entries are applied and then also passed to the base class,
    // since result stays false for them.
    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
        boolean result = false;
        switch (option.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share:
                // While a track is prepared, the text uses the service's now-playing text unless
                // it is empty or the no-track string, and appends the uri for remote items.
                // Otherwise it describes this list's current item. An empty result falls back to a
                // sentence naming the app.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null &&
                            titleText.length() > 0 &&
                            titleText.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem audioItem =
                            audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem =
                            playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText =
                            getString(
                                    R.string.listening_to,
                                    AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(option);
        }
        return result;
    }

    // Always returns a listening_to sentence. With a title, any album, artist and year are added
    // in parentheses in that order, empty ones skipped, followed by the uri for remote items. For
    // example, title T, artist A, year Y and remote uri U give "T (A, Y) U". Without a title the
    // uri alone is used, and with neither an empty string is wrapped.
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album =
                        audioItem.album;
                String artist =
                        audioItem.artist;
                String year =
                        audioItem.year;
                boolean haveAlbum =
                        album != null && album.length() > 0;
                boolean haveArtist =
                        artist != null && artist.length() > 0;
                boolean haveYear =
                        year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    text = title + audioItem.uri;
                }
            } else {
                String titleText = audioItem.uri;
                if (titleText != null && titleText.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    // Each time the menu opens, the submenu entries that match the current shuffle and repeat
    // modes are checked. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                boolean sequential =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int shuffleMode =
                        sequential ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedOption = subMenu.findItem(shuffleMode);
                if (selectedOption != null) {
                    selectedOption.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuId = R.id.repeat_mode_off;
                }
                MenuItem selectedOption = subMenu.findItem(repeatModeMenuId);
                if (selectedOption != null) {
                    selectedOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // The request code is the menu group from startRingtoneFlow, mapped to a type there as well
    // (group 3 becomes alarm type 4). A denied or cancelled request sets nothing. The pending
    // state is cleared in every case, including codes passed on to the base class.
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Defaults to OFF when nothing is stored. valueOf throws if the stored name is not a
    // RepeatMode constant.
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name =
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            mode =
                    Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    // Defaults to SEQUENTIAL when nothing is stored. valueOf throws if the stored name is not a
    // ShuffleMode constant.
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name =
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode =
                    Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    // The scroll position, player state and current index are written on every pause, so they
    // persist even if the process is killed afterwards.
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Marks that the instance is being kept across a configuration change. The next onPause clears
    // the flag.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object instance;
        retainingInstance = true;
        instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

    // When the screen returns from the background, an expandable list is refreshed according to
    // the manager's stored status. After an expansion it is expanded again, and after a save it is
    // reloaded with a 24-hour max age. Any other status leaves the list alone.
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                    Audio55316_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    // Saves the info-dialog fields, the last failed stream, the refresh flags and the title under
    // the same keys onCreate reads, including LastBad7Html. The description's scroll offset is
    // taken from the live view only while the dialog is showing.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Reads the player type, binds the playback service unless it is bound or a bind is pending,
    // binds the cache service, registers the three local receivers when they are absent, then
    // syncs the controls. onStop releases what is set up here.
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action with player type 0, and serviceBinding is set
        // first so a second onStart or playTrackAt does not bind again before the connection
        // arrives.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service's connection sets the cache files and merges this screen's cache.
        if (cacheBound == false) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering, so each receiver is registered at most once while the
        // screen is visible.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateServiceState();
    }

    // Saves an expandable list unless a save is already running, cancels the cache pass, unbinds
    // both services and unregisters the receivers. Each release is guarded by its flag or field,
    // so calling it again does nothing more.
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (Audio55316_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references makes the next updates look the views up again after
        // onStart, and hiding the refresh item clears any deferred spinner request.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }
}
