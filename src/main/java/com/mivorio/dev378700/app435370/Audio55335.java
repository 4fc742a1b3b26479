/*
 * Shows one audio playlist with transport controls and keeps it in step with a bound AudioService,
 * which does the playback, and an AudioCacheService, which holds per-track cache records. Taps,
 * toolbar menu picks and long-press menu picks are turned into service intents. onCreate either
 * builds the playlist straight from resource arrays or asks Audio55335_PlaylistManager to load or
 * expand it, and a list from the manager comes back through PlaylistManagerReceiver. onStart binds
 * both services and registers three local broadcast receivers; onStop undoes each of these. When
 * the audio service connects, the activity's playlist and the service's are reconciled and any
 * pending autoplay runs once, while shuffle and repeat modes are stored in SharedPreferences and
 * read from there before any playlist or service value.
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
 * Registered as the click listener of every transport button and passed three times to
 * PlaylistAdapter. A row tap therefore arrives in onItemClick, and a row long-press arrives in
 * onCreateItemContextMenu, whose picks come back through onContextItemSelected with the row
 * position carried as the menu item id.
 */
public class Audio55335 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugMode = true;
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    /**
     * Starts at -1 and is filled from AppInfo.getAccentColor in onCreate only while still -1. Both
     * share paths later pass it to AppInfo.getAppName to build the fallback text when no track
     * text can be made.
     */
    int themeIndex = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper that all instances of this activity share, passing the
        // key "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request kinds for setting a track as a system sound. Each value is also passed as the
     * request code of ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell
     * from the code alone which sound type to set. While a dialog or the system screen is open the
     * kind waits in pendingPermissionType.
     */
    private static final int SET_RINGTONE_PERMISSION = 1;
    private static final int SET_NOTIFICATION_PERMISSION = 2;
    private static final int SET_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult acts only on this code and hands every code, this one included, to super
     * afterwards.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * -1 in either field means nothing is pending. Both are set before a confirmation dialog, the
     * write-settings screen or a permission request, because the answer arrives later in a
     * separate callback that has no row index of its own. They are reset on cancel, denial or
     * completion so a later callback does not act on an old row.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Null until onCreate builds it or the playlist manager delivers one. onServiceConnected can
     * replace it with the service's own copy when both describe the same list, after which the
     * activity and the service work on one object, so changes such as shuffle order show on both
     * sides.
     */
    private Playlist playlist;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most methods test it for
     * null because the service may not be connected yet, for example during the first onStart;
     * isPlayingCurrentPlaylist also returns false while it is null.
     */
    private AudioService audioService;
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Placeholder colors until applyThemeColors runs at the end of onCreate and again from
     * onToolbarSwatchReady. accentColor tints the play, pause, previous and next buttons and the
     * title and time texts; tintColor tints the shuffle and repeat indicators in their off state,
     * and the indicators switch to accentColor when their mode is on.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Toolbar swatch from onToolbarSwatchReady, used as the background of the music controls row.
     */
    private int swatchColor;

    /**
     * serviceBinding is set before bindService so that a second onStart before the connection
     * callback does not bind again; serviceBound becomes true only in the connection callback.
     * onStop clears both flags together, but only when serviceBound is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Feature switches, all true here. Each one both adds its entry in onCreateItemContextMenu and
     * gates the matching action in onContextItemSelected, so turning one off removes the entry and
     * makes a stray pick do nothing. showShareAction decides whether the toolbar share action is
     * kept or removed.
     */
    private boolean enableRingtone = true;
    private boolean enableNotificationSound = true;
    private boolean enableAlarmSound = true;
    private boolean enableShare = true;
    private boolean showShareAction = true;
    /**
     * True when the track list has to be built by the playlist manager rather than straight from
     * the resource arrays. Decided in onCreate, saved across recreation, and checked in onStop,
     * where it triggers a save, and in onRestart, where it triggers a reload.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * it, and it is cleared whether or not canAutoPlay allowed playback, so track 0 is tried at
     * most once per launch.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configurationRetained;
    /**
     * Copy of the title text last passed to setTrackTitle. It survives recreation through instance
     * state, and it is compared with the no_track string to decide whether a newer title from the
     * service may replace it or a stop should blank it.
     */
    private String statusText;
    /**
     * Remembers a request to show the refresh indicator made before the options menu existed;
     * onCreateOptionsMenu shows the indicator once refreshMenuItem has been found. The flag is
     * also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * View references filled lazily by the setters below. titleView and seekBar are nulled in
     * onStop, and titleView also in playTrack, so the next use looks them up again from the
     * layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    /**
     * Flipped on every blink tick, so the time is shown on one tick and hidden on the next.
     */
    private boolean timeBlinkVisible = false;

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // A tick does nothing until setCurrentTime has found the time view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Built on the thread that creates the activity, so runnables posted here run on the main
     * thread. Track info results, the asset fallback and the removal of the progress dialog all go
     * through it before they touch views or dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display at creation time.
     */
    private int displayRotation = -1;

    /**
     * State of the track info dialog (id 2): whether it is showing, its scroll offset and the text
     * of each section. onSaveInstanceState writes all of it and onCreate reads it back, so
     * onPrepareDialog can fill the dialog again after the activity is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track index to play once both service and playlist are ready. Taken from the launch intent's
     * AutoPlayTrack extra only when there is no saved state; -1 means no such track.
     */
    private int autoPlayTrack = -1;

    /**
     * Running cache sync pass, started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). It is saved as a
     * parcelable, so a recreated activity knows a fetch was in progress and treats the info dialog
     * as active when choosing the playlist load age.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose status fetch ended with one of the error codes checked in the
     * remote listener. hasNewHtml returns false for it, so that stream's status is not fetched
     * again and empty info is shown. Declared volatile so a write from any thread is seen by the
     * next read.
     */
    volatile String lastBadHtml;

    /**
     * Binding callbacks for AudioService. The connected callback is the place where the activity's
     * playlist and the service's playlist are reconciled and where autoplay may fire.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service's onBind has to return a ServiceBinder, otherwise this cast throws
            // ClassCastException.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the reconciliation below, so the controls first show whatever the
            // service currently holds.
            updateSeekBarAndControls();

            // A paused track of this playlist makes the current time blink, the same as when a
            // Paused broadcast arrives.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            // Three cases follow. The service holds the same non-empty list, so the activity
            // adopts the service's copy and hands it to the adapter; the service holds an empty
            // list or none, so it is given the activity's list; or it holds a different non-empty
            // list, which is left untouched so other playback goes on.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (servicePlaylist.size() != 0) {
                            if (playlist.isSameAs(servicePlaylist)) {
                                // Adopt the service's copy of the same playlist
                                playlist = servicePlaylist;
                                // Each branch resets the start position to 0 and turns autostart
                                // off before the autoplay step below decides whether anything
                                // plays.
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    }
                    // An explicit track from the launch intent takes priority over the plain
                    // pending autoplay of track 0. Both values are cleared even when canAutoPlay
                    // refuses, so autoplay is tried once. Example: launched with AutoPlayTrack 3
                    // while the service is stopped, so playTrack(3) runs and both flags reset.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay()) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            if (canAutoPlay()) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }
            }

            // The indicators are refreshed after connecting because the mode getters fall back to
            // the service's modes when neither the preferences nor the playlist give one.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * cacheBound holds the return value of bindService, so it turns true as soon as the bind
     * request is accepted, before the connection callback sets it again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private TrackInfoLoader playlistLoader;

    /**
     * Binding callbacks for AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The cache file name is set and mergeAndDeleteCache is called with this screen's
            // cache file name, both before the sync task below is created, so the task reads
            // records only after these two calls.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio55335_cache.dat");
            // A new task is made on each connection. The activity is stored in its field before
            // execute, because doInBackground reads every input, from the playlist to both
            // services, through that field.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio55335.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // playlistLoader is dropped together with the bound flag.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Background pass that brings the cache service's records in line with the playlist and the
     * playback state. doInBackground returns true when it changed a record's mark or state, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, CacheItem, Boolean> {

        Audio55335 activity;

        /**
         * Needs both a playlist and a bound cache service, otherwise it returns false at once.
         * With a bound audio service it also syncs playback states per track; without one it only
         * reconciles the marks of downloaded files.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // playingItem is AudioItem.empty() when the service plays another list;
                // trackIsPlaying is only used together with activityPlayingSelectedPlaylist, which
                // is false in that case.
                if (activity.audioService != null) {
                    boolean activityPlayingSelectedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = activityPlayingSelectedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistItemCount = activity.playlist.size();
                    // The cancellation check per item lets cancel(true) from onStop end the loop
                    // early instead of walking the whole list.
                    for (int i = 0; i < playlistItemCount; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String remoteFile = item.uri;
                            boolean trackIsPlaying = item.isSameAs(playingItem);
                            // Sync cache records
                            boolean delete = false;
                            boolean download = false;
                            boolean clean = false;
                            // Only rows with a cache record are reconciled here; the playing-track
                            // step further down runs whether or not a record exists.
                            if (activity.cacheService.isItemPresent(remoteFile)) {
                                CacheItem cacheItem = activity.cacheService.getItem(remoteFile);
                                // A marked record keeps its mark only when caching is on and its
                                // named file exists on disk; otherwise the mark is cleared.
                                // Example: caching turned off and a marked record whose file
                                // exists, so delete is true and the mark is removed.
                                if (cacheItem.marked) {
                                    delete = !(autoCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (delete) {
                                        activity.cacheService.setItemMarked(remoteFile, false);
                                        result = true;
                                    }
                                } else {
                                    // An unmarked DOWNLOADED record whose file is usable under
                                    // caching gets marked; every other DOWNLOADED record is reset
                                    // to NONE. Either way the record changed, so the result is
                                    // set.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        download = (autoCache && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                        if (download) {
                                            activity.cacheService.setItemMarked(remoteFile, true);
                                        } else {
                                            activity.cacheService.setItemState(remoteFile, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                // Read from the cacheItem object fetched at the top of this
                                // record's step.
                                CacheItem.CacheState oldCacheState = cacheItem.state;
                                // With auto-download on, a queued record is queued again when the
                                // item is cacheable and not a live stream; this does not count as
                                // a change for the result.
                                if (autoDownload && oldCacheState == CacheItem.CacheState.QUEUED) {
                                    clean = (item.isCacheable() && !item.type.isLiveStream());
                                    if (clean) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (oldCacheState == CacheItem.CacheState.PLAYING || oldCacheState == CacheItem.CacheState.STREAMING) {
                                    if (!activityPlayingSelectedPlaylist || !trackIsPlaying) {
                                        activity.cacheService.setItemState(remoteFile, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // See if this is the currently playing track so we can sync that
                            if (activityPlayingSelectedPlaylist && trackIsPlaying) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while paused; in any other state
                                // it keeps what the steps above left.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(remoteFile, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(remoteFile, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(remoteFile, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only the mark reconciliation runs, and continue skips the
                    // result flag for records that needed no change.
                    int playlistItemCount = activity.playlist.size();
                    for (int i = 0; i < playlistItemCount; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String remoteFile = item.uri;
                            // Sync cache records
                            boolean delete = false;
                            boolean download = false;
                            if (activity.cacheService.isItemPresent(remoteFile)) {
                                CacheItem cacheItem = activity.cacheService.getItem(remoteFile);
                                if (cacheItem.marked) {
                                    delete = !(autoCache && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (delete) {
                                        activity.cacheService.setItemMarked(remoteFile, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        download = (autoCache && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                        if (download) {
                                            activity.cacheService.setItemMarked(remoteFile, true);
                                        } else {
                                            activity.cacheService.setItemState(remoteFile, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                // Reached only after a mark was cleared, or after a DOWNLOADED
                                // record was marked or reset.
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the pass. A cancelled task does nothing here, and the
         * adapter is redrawn only when a record changed.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and current time once, then reposts itself after 1000 ms while the
     * service is playing, so the loop ends on its own once playback stops or the seek bar
     * reference is gone. updateSeekBarAndControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 from getPosition means no known position, and the time then reads 0:00.
                    if (pos != -1 ) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each branch sets handled when it consumed the pick. A repeat pick without a playlist and
     * both shuffle picks leave handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The list position is saved first, then a fresh expand is requested, which also shows
            // the refresh indicator until PLAYLIST_EXPANDED or an expand error hides it.
            case R.id.refresh:
                {
                    saveListPosition();
                    requestPlaylistExpand();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;

            // Share text order: with a prepared service, its now-playing text (unless that is the
            // no_track text) plus the URI of a remote current item; otherwise the activity
            // playlist's current item through buildShareText; if still empty, the app name.
            // Example: the service is playing "Song A" from a remote item, so the text is
            // listening_to with "Song A", then a space and the item's URI.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track, so text stays empty and the app
                    // name is used.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildShareText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    String name = AppInfo.getAppName(this, themeIndex);
                    text = getString(R.string.listening_to, name);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            }
            handled = true;
            break;

            // Stop is sent as a service intent with the service's stop action rather than as a
            // direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        int viewId = view.getId();

        int index;
        Intent intent;
        // The activity's playlist is handed to the service first, then the play intent carries the
        // track index (the playlist's current index, or 0 without a playlist) and player type 0.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list it moves to the previous track itself; otherwise
            // only the activity's selection moves and the list is redrawn, leaving the service's
            // own list alone. A true isPlayingCurrentPlaylist also guarantees audioService is not
            // null here, and the next button below follows the same pattern.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Player is not playing this playlist, so only move the selected track
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Player is not playing this playlist, so only move the selected track
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL; the toast
            // text names the new state.
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = currentRepeatMode();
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
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first, because onStart registers all three receivers with it and onStop
        // unregisters them from it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55335_activity_title);

        // The controls layout is inflated in the stub's place; if inflation gives no view, the
        // stub is hidden instead.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given to it in its own layout.
            // onToolbarSwatchReady later looks up R.id.music_controls.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once, and every transport button routes to onClick, which tells
        // them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list has a fixed size and a vertical linear layout; its adapter is attached later in
        // refreshPlaylistView when a playlist is assigned.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getAccentColor(this);
        }
        // See if we are reconstituting after orientation change, etc.
        boolean trackInfoActive = false;
        // Restoring after recreation. trackInfoActive turns true when the info dialog was showing
        // or a fetch was pending, and that later makes the playlist load pass a max age of 0.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoActive = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A notification may pass a track index to play
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // The launch intent's track is honoured only on a fresh creation, so a rotation does
            // not replay it.
            autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // See if this is the first onCreate or a orientation change, etc.
        if (savedInstanceState == null && !fromNotification)
        {
            // Fresh launch that did not come from a notification: track 0 plays once ready, unless
            // AutoPlayTrack names another track.
            autoPlayPending = true;
        }
        // True when the manager is already loading or expanding; then no new request is made, and
        // the result arrives by broadcast.
        boolean playlistLoaded = Audio55335_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoaded) {
            // Expandable lists are loaded from the saved file; the manager answers
            // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver turns into an expand
            // request.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio55335_track_types, R.array.Audio55335_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to 24 hours old, unless track info is being shown
                long refreshTime = 24 * 60 * 60 * 1000;
                // Example: 24 * 60 * 60 * 1000 = 86,400,000 ms; with the info dialog active the
                // age passed is 0 instead.
                if (showingTrackInfo || trackInfoActive)
                    refreshTime = 0;
                loadPlaylist(refreshTime);
            } else {
                // If cannot be expanded, we can assign it to the activity here.  Otherwise we assign it on the load or expand broadcast
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Fixed list: built here from the file, title, description and type arrays, with
                // the current shuffle and repeat modes, so no broadcast has to be awaited.
                expander.folder = "Audio55335/playlist_27";
                expander = expander.addTracks(this, R.array.Audio55335_track_files, R.array.Audio55335_track_titles,
                        R.array.Audio55335_track_descriptions, R.array.Audio55335_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // refreshPlaylistView attaches the adapter and may autoplay if the service is
                // already bound.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh creation while the manager is busy, expandability is recomputed; a
            // recreated activity keeps the values restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio55335_track_types, R.array.Audio55335_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only a running expand shows the indicator; a running load does not.
            if (Audio55335_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff makes applyThemeColors take the accent from the toolbar theme instead of
        // using the value passed.
        applyThemeColors(0xffffffff);
    }

    /**
     * Example: title "Song", artist "Ann", no album, year "1999", local item, giving "Song (Ann,
     * 1999)". The parts present are joined by ", " in the order artist, album, year; a remote item
     * adds a space and its URI; with no title, the URI alone is used.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = audioItem.title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = audioItem.title;
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Even an empty text is wrapped in listening_to, so the returned string is never empty.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with its START action and player type 0; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound only while not already bound; onStop sets cacheBound back to false after
        // unbinding.
        if (!cacheBound) {
            // The cache service's connection sets the cache files and merges this screen's cache.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so each registration pairs with one unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start audioService is still null, so this shows the idle state: disabled
        // seek bar, 0:00 times and the no_track title.
        updateSeekBarAndControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Applies only to expandable lists: refreshes the ad and fetches the list again according to
     * the manager's stored status; statuses other than EXPANDED and SAVED do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio55335_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Accept a saved playlist up to 24 hours old
                this.loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list position and current track are written on every pause, so they are stored before
     * the activity can be stopped or destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configurationRetained = false;
    }

    /**
     * Returns super's value unchanged and only records that a configuration change is under way.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The track info fetch is cancelled and forgotten before super runs, and the service reference
     * is dropped.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * A swatch of -1 leaves the controls background alone; the accent is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {

        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(accent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Order: save the playlist, stop the cache task, unbind both services, unregister the three
     * receivers, drop two cached views and hide the indicator.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio55335_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is cleared here as well, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both views are looked up again on their next use.
        titleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    // Brings a newly loaded or expanded playlist in line with the one the service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the activity's playlist to newPlaylist before calling, so
        // matches(playlist) compares the service's list with the new one. If they neither match
        // nor are the same list, the service is on some other list and is left alone. If the
        // service has no list or its list matches, the new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // on; otherwise the item is looked up in the new list, first as an item and
                    // then by URI. Example: the service plays the item at index 2 of the old order
                    // and the new list holds it at 5, so the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's load, expand, save and error results and swaps the
     * activity's playlist in.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no list or
                // is on the activity's old one, so it should follow the new list.
                boolean shouldAdvance = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read before the swap, so the new list gets the stored or previous
                // modes rather than whatever it was built with.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio55335_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Assign the current shuffle and repeat modes to the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // A loaded list is saved back through the manager straight away.
                    savePlaylist();
                    if (shouldAdvance) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If not loaded, request the expand instead
                requestPlaylistExpand();
            } else if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, except that nothing is saved here (the expand request
                // asked the manager to save afterwards) and the refresh indicator is hidden even
                // when no playlist came back.
                boolean shouldAdvance = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio55335_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Assign the current shuffle and repeat modes to the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (shouldAdvance) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshIndicator();
            } else if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status acts, by hiding the refresh indicator; the status
                // name must be a PlaylistStatus constant for valueOf.
                String status = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This also drops every broadcast while audioService or playlist is null.
            if (!isPlayingCurrentPlaylist()) {
                // Only broadcasts about this activity's playlist are of interest
                return;
            }
            if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant for valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {

                    case Stopped:
                        // Looked up again because onStop may have nulled the reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stop blanks the title unless it already shows the no_track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Preparing:
                        // While preparing, the service's now-playing text is shown, the pause
                        // button appears and the times reset to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Refreshes max, position and total time, and restarts the progress loop.
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        // Paused: the play button returns and the current time starts blinking.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while the seek bar reference is null, for example
                // before the next lookup after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTime(text);
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text; a real title is blanked while the
                // service is stopped and the current title is not no_track.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Keys match the reads in onCreate; the pending fetch item is written only when there is one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the dialog's scroll view only while the dialog is
        // showing; otherwise no offset is written and onCreate reads the default 0.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown, so the
     * checkmarks follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                // OFF is the default and covers every mode other than ALL_TRACKS and ONE_TRACK.
                int index = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled the share action is pinned to the toolbar with its share icon; otherwise it
        // is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and an indicator request made before the menu
        // existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55335_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Example: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Finds the seek bar again on each call, since onStop nulls it.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service is playing this activity's list; otherwise
            // the idle branch below resets them.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The max comes from the service's duration only once it is prepared; before that
                // the bar stays at 0.
                if (audioService.isPrepared()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    // The service's text replaces the title only when no title is set or it shows
                    // no_track, so a shown error message is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String text = TimeFormatter.format(pos);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 means unknown and shows 0:00.
                    total = audioService.getDuration();
                    setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Starts the progress loop only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // service still plays this list, though the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (!fromTouch)
                            return;
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            } else {
                // Idle state: bar disabled, times at 0:00, no_track title, blinking stopped and
                // the list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Both time setters look their views up lazily and do nothing while the view cannot be found.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playerActive is true and the
     * service plays this list.
     */
    private void updatePlayPauseButtons(boolean playerActive) {
        boolean showPause = false;
        if (playerActive) {
            if (isPlayingCurrentPlaylist()) {
                showPause = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The playlist object goes through the manager's static slot before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.SAVE", null, this, Audio55335_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55335_playlist.json");
        Audio55335_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the activity's list and the service's list, then refreshes the
     * indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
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
                // The service's list is shuffled only when there is no activity list or
                // hasSameOrder reports a different order from the activity's list.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // commit writes synchronously, so the stored mode is in place before currentShuffleMode is
        // next read.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses tintColor; SHUFFLE keeps the drawable and uses
     * accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named file. saveListPosition writes the playlist
     * state and track keys into the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev378700.app435370.AudioActivity";
    private static final String PREF_PLAYLIST_STATE = "playerState";
    private static final String PREF_PLAYLIST_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The key's default is SEQUENTIAL, so the result is null only when no preferences object is
     * returned. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String mode = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Sources in order: stored preference, the activity's playlist, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String mode = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Same order as for shuffle, ending with OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {

        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service gets the mode through its setter and the activity's playlist directly, so both
     * follow it; then the indicator, the stored mode and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Keep both activity and service versions in sync
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor; ONE_TRACK the repeat-one icon in accentColor;
     * ALL_TRACKS the plain repeat icon, ending in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist's current index is set first, so the list and the saved state point at the
     * chosen row even when nothing plays.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter; with no adapter or no item at that index nothing is
        // sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // Put the audioService in sync with the playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing titleView makes the next title update look the view up again.
                titleView = null;
                // If the connection was lost, the same play intent is used to bind again;
                // otherwise the controls are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarAndControls();
                }
            }
        }
    }

    /**
     * Dialog 2 shows track info, dialog 3 is the progress dialog while info is fetched; other ids
     * go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Title and contents are set in onPrepareDialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel mark the dialog as closed, so onPrepareDialog and the
                        // saved state see it that way.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the stored fields; dialog 3 starts a fetch for pendingTrackInfoItem
     * each time it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(view != null) {
                    // The title falls back to the track_has_no_title string when empty.
                    String text = (trackInfoTitle!= null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    view.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, divider and text are shown only when its value is
                // non-empty, otherwise all three are GONE; album, year, stream status and
                // description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the recreated dialog view
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            // Now retrieving metadata
            AudioItem audioItem = pendingTrackInfoItem;
            // With no pending item, dialog 3 is removed through a post at the end of this method.
            if (audioItem != null) {
                // Live streams get remote status info; other items get tag info from their asset
                // or remote file.
                if (audioItem.type.isLiveStream()) {
                    // A URL that last failed with one of the recorded errors is not fetched again,
                    // and the dialog shows with empty info.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        RemoteTrackInfoTask.DownloadListener loader = new RemoteTrackInfoTask.DownloadListener() {
                            @Override
                            public void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failure also arrives above as a null result.
                                if (code == -3 || code == -1) lastBadHtml = url;
                            }};

                            // Kept in trackInfoTask so onDestroy or the progress dialog's cancel
                            // can stop it.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(loader);
                            trackInfoTask = remoteTask;

                            remoteTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    TrackInfoListener loader;
                    pendingTrackInfoItem = audioItem;
                    loader = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo trackInfo) {
                            // The tags go to the dialog's tag fields (the stream renderer would
                            // blank them); a track that could not be read gives null: blank tags.
                            if (trackInfo == null) trackInfo = new TrackInfo();
                            // Forget the fetch, drop the progress dialog, then fill the fields:
                            // title and description from the item, artist, album and year from the
                            // tags.
                            clearTrackInfo();
                            removeDialog(3);
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
                            // No stream status for non-live items.
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            // The scroll offset is reset to the top before dialog 2 is shown.
                            prepareTrackInfoDialog();
                            showingTrackInfo = true;
                            showDialog(2);
                        }};
                        // Assets are opened by path: the playlist folder joined to the item's URI.
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the URI alone.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(loader);
                            trackInfoTask = assetTask;
                            try {
                                String file = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : "Audio55335/playlist_27";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    file = audioFolder + "/" + file;
                                }
                                // If the file cannot be opened, the catch below falls back to
                                // empty info.
                                AssetFileDescriptor fd = this.getAssets().openFd(file);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                // The fetch is abandoned and empty info is shown through a post,
                                // so the dialog switch runs after this prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    final AudioItem finalAudioItem = audioItem;
                                    Runnable task = new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(finalAudioItem, TrackInfo2.empty());
                                        }
                                    };
                                    mainHandler.post(task);
                                }
                            }
                        } else {
                            // Any other item is fetched from its URI.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(loader);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                }
            } else {
                // The removal is posted, so it runs after onPrepareDialog returns.
                if (mainHandler != null) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    };
                    mainHandler.post(task);
                }
            }
        }
    }

    /**
     * Drops the finished fetch and its item, as the inline callbacks do (used by the helper files).
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Dialog 2 opens scrolled to the top (used by the helper files).
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the remote listener and by the fallbacks. The fetch state is cleared at once, and
     * all view and dialog work is posted to mainHandler.
     */
    void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            final AudioItem finalAudioItem = audioItem;
            final TrackInfo2 finalTrackInfo = trackInfo;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The empty marker is compared by identity; a real result adds the song title
                    // under the item's title and builds the status block.
                    if (finalTrackInfo != null && finalTrackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio X" and song title "Tune" give "Radio X", two
                        // line separators, then "Tune"; without a song title only "Radio X".
                        trackInfoTitle = finalTrackInfo.getSongTitle().length() > 0
                        ? finalAudioItem.title + lineSeparator + lineSeparator + finalTrackInfo.getSongTitle()
                                : finalAudioItem.title;
                                // Status block: online or offline (a status other than 0 counts as
                                // online), current and unique listeners, peak, max, then bitrate,
                                // each line but the last ending with the system line separator.
                                String status = getString(finalTrackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                                status += getString(R.string.metadata_current_listeners, finalTrackInfo.currentListeners, finalTrackInfo.uniqueListeners) + lineSeparator;
                                status += getString(R.string.metadata_peak_listeners, finalTrackInfo.peakListeners) + lineSeparator;
                                status += getString(R.string.metadata_max_listeners, finalTrackInfo.maxListeners) + lineSeparator;
                                status += getString(R.string.metadata_bitrate, finalTrackInfo.bitrate);
                                trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = finalAudioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Tag sections stay empty for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalAudioItem.description;
                    trackInfoScrollY = 0;

                    // Dialog 2 is shown after dialog 3 was removed in this same runnable.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(finalAudioItem.uri);
                }
            };
            mainHandler.post(task);
        }
    }

    // True if the given address differs from the last one that returned bad HTML
    private boolean hasNewHtml(String url) {
        // Example: with lastBadHtml null any non-null URL counts as new; a null URL never does.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The row position travels as the menu item id and the action as the group id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled = false;
        // A position of -1 goes to super.
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Group 11: builds a pending play intent for this row, with a pending
                // playlist-load intent inside, and hands it to the cache service's download,
                // directly or through a DOWNLOAD intent when the service is not bound.
                case 11:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent takes its own request code from
                                // RequestCodeGenerator.
                                int requestCode = RequestCodeGenerator.next();
                                Playlist thisPlaylist = playlist;
                                String title = audioItem.title;
                                Intent actionIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, this, AudioService.class);
                                actionIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", position);
                                actionIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                                if (thisPlaylist != null) {
                                    actionIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", thisPlaylist.id);
                                }
                                actionIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX", Audio55335_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    actionIntent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", title);
                                }
                                // A pending load of the saved playlist file travels inside the
                                // play intent.
                                Intent playlistLoadIntent = Audio55335_PlaylistManager.createLoadIntent(this, "Audio55335_playlist.json");
                                int playlistLoadIntentId = RequestCodeGenerator.next();
                                PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, playlistLoadIntentId, playlistLoadIntent, 0);
                                actionIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                                PendingIntent pendingActionIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
                                if (pendingActionIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, pendingActionIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", pendingActionIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

                // Group 12: queues a download only, without autoplay.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                Intent intent;
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

                // Group 13: cancelling needs the bound cache service; when it is unbound nothing
                // happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Group 18: resets the row's stored progress to 0; if it is the service's current
                // track of this list, playback also seeks to 0.
                case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean deleted = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            deleted = true;
                            if(cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                        } else {
                            // Without a bound cache service, a row that is not current is left
                            // unchanged and the list is not redrawn.
                            if(cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 17: {
                    // Stop the audioService but don't change track position.
                    if (audioService != null && playlist != null) {
                        // Groups 17 and 16: stop or pause only when the row is the service's
                        // current track of this list.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 16: {
                    // Pause the audioService but don't change track position.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 19: {
                    // Delete the track's entry from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Group 19: deletes the cache entry, through a DELETE service intent
                            // when the service is not bound.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                // Dialog 3's prepare step starts the fetch for the pending item.
                case GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Ringtone, notification and alarm picks follow the same chain: write-settings
                // access first, then storage permission, then a SetRingtoneService request.
                case GROUP_RINGTONE:
                    if (enableRingtone) {
                        if(canWriteSettings()) {
                            requestStoragePermissionAndSet(SET_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION_SOUND:
                    if (enableNotificationSound) {
                        if(canWriteSettings()) {
                            requestStoragePermissionAndSet(SET_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    break;

                case GROUP_ALARM_SOUND:
                    if (enableAlarmSound) {
                        if(canWriteSettings()) {
                            requestStoragePermissionAndSet(SET_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_PERMISSION, position);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (enableShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildShareText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            // Don't need to request permission in older versions
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * The request is remembered, then a confirm dialog opens; OK starts the system screen for this
     * package and the answer reaches onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingPermissionType = requestType;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    break;
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }},
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The result code is ignored; access is checked again directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If storage permission is missing, it is requested (after a rationale dialog when the system
     * asks for one) with the request kind as code; if already granted, the sound is set at once
     * and the pending request cleared.
     */
    private void requestStoragePermissionAndSet(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        String fileSaveMessage = getString(R.string.file_save_permission_request);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission, Cancel forgets the pending request
                showConfirmDialog(fileSaveMessage,
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio55335.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }},
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                } else {
                    // No rationale needed, request directly
                    ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
                }
        } else {
            // Maps each request kind to its RingtoneManager type.
            switch (permissionType) {
            case SET_RINGTONE_PERMISSION:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_PERMISSION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_PERMISSION:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code is the kind set earlier; the row comes from pendingTrackIndex because the
     * result carries none.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case SET_RINGTONE_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case SET_NOTIFICATION_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case SET_ALARM_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Whether we got permission this time or not, clear the pending request
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones; each failure shows a toast.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneActive() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any other type; callers in this class pass only the three RingtoneManager types.
     */
    private String getRingtoneTypeName(int type) {
        int typeResId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeResId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneActive() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so a new message replaces the shown text instead of queuing
            // another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * One click listener serves OK and Cancel and tells them apart by which; back or an outside
     * touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Example: onCreate passes 0xffffffff, so the accent becomes the toolbar theme's primary
     * color; onToolbarSwatchReady passes a real accent, which is used as is.
     */
    private void applyThemeColors(int accent) {
        boolean accentNeeded = accent == 0xffffffff;
        if (!accentNeeded) {
            this.accentColor = accent;
        } else {
            // Without a toolbar theme attribute the previous accent stays.
            int toolbarIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarIndex != 0) {
                Context toolbarStyle = ThemeUtils.createThemedContext(this, toolbarIndex);
                accent = ThemeUtils.getPrimaryColor(toolbarStyle);
                this.accentColor = accent;
            }
        }
        // tintColor defaults to the accent, then with a toolbar theme becomes the secondary text
        // color computed from it.
        this.tintColor = this.accentColor;
        int toolbarIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarIndex != 0) {
            Context toolbarStyle = ThemeUtils.createThemedContext(this, toolbarIndex);
            tintColor = ThemeUtils.getSecondaryTextColor(toolbarStyle, accentColor);
        }

        // Transport buttons and texts take the accent; the indicators take the tint.
        ImageView imagePlayView = (ImageView) findViewById(R.id.play);
        if (imagePlayView != null) {
            imagePlayView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imagePauseView = (ImageView) findViewById(R.id.pause);
        if (imagePauseView != null) {
            imagePauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textTitleView = (TextView) findViewById(R.id.track_title);
        if (textTitleView != null) {
            textTitleView.setTextColor(accentColor);
        }

        TextView textCurrentTimeView = (TextView) findViewById(R.id.time_current);
        if (textCurrentTimeView != null) {
            textCurrentTimeView.setTextColor(accentColor);
        }

        ImageView imagePrevView = (ImageView) findViewById(R.id.prev);
        if (imagePrevView != null) {
            imagePrevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageNextView = (ImageView) findViewById(R.id.next);
        if (imageNextView != null) {
            imageNextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageShuffleView != null) {
            imageShuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageRepeatView != null) {
            imageRepeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textTotalTimeView = (TextView) findViewById(R.id.time_total);
        if (textTotalTimeView != null) {
            textTotalTimeView.setTextColor(accentColor);
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev378700.app435370.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Forces the time visible so stopping mid-blink does not leave it hidden; does nothing until
     * the view has been found.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null-checked test that the service holds a list isSameAs this activity's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
    private boolean canAutoPlay() {
        // Needs audioService non-null; both callers check that first.
        return audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
    }

    /**
     * Without the menu item yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any request remembered for the menu.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.LOAD", null, this, Audio55335_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55335_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager's static slot with a list shell (folder, source, modes, owner), then
     * passes the array ids; the manager answers with PLAYLIST_EXPANDED.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55335_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio55335/playlist_27";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio55335_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55335_track_files);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55335_track_titles);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55335_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55335_track_types);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55335_playlist.json");
        // The manager saves after expanding, so the expand handler does not.
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    /**
     * The adapter is created once, then only its playlist is swapped; the scroll is restored and
     * autoplay runs as in onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55335));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs both; whichever of this and onServiceConnected first has both consumes
        // it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                if (canAutoPlay()) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    if (canAutoPlay()) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Saves the first fully visible row (-1, no row fully visible, becomes 0), plus the playlist's
     * player state name and current index.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;
            // getPreferences uses the activity's own file, separate from PREFS_NAME.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(PREF_PLAYLIST_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, or row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView.NO_POSITION is -1, so such clicks are dropped.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as item id, so onContextItemSelected reads the row back
     * from getItemId.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only for a real item.
                    menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony.
                if (enableRingtone && isPhoneActive()) {
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (enableNotificationSound) {
                    menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (enableAlarmSound) {
                    menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (enableShare) {
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * These values are case labels in onContextItemSelected.
     */
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * These share the values 1 to 4 with the SET_* request kinds but are read only as menu group
     * ids.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
}
