/*
 * Runs a screen that lists the tracks of one playlist, controls playback through a bound
 * AudioService and keeps a download cache in step through a bound AudioCacheService. onCreate gets
 * the list in one of two ways: it asks Audio55307_PlaylistManager to load or expand it, or it
 * builds it in place from string-array resources. When the manager answers,
 * PlaylistManagerReceiver installs the list, gives it to the service through syncServicePlaylist
 * and refreshes the adapter. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes these steps. Playback state arrives through AudioServiceReceiver
 * broadcasts and a progressUpdater that runs once a second, while shuffle and repeat modes are
 * kept in shared preferences and applied to whichever list is current. Row context menus set
 * system sounds after settings and storage permission checks, share track text, open track info
 * dialogs and manage cached downloads.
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
 * The activity is the click listener for the playback controls and, through the two
 * PlaylistAdapter interfaces, for row taps and row context menus. For that reason refreshAdapter
 * passes it as the first three adapter constructor arguments.
 */
public class Audio55307 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Static data
    private static boolean enabled = true;

    /**
     * One helper is shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" argument.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Member data
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is null until the non-expandable branch of onCreate or a
     * manager broadcast assigns it. onServiceConnected may replace it with the service's own
     * instance when the two are isSameAs, and each load or expand broadcast replaces it with the
     * manager's list.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is reset to 0 whenever new info
     * is filled in, captured from the live view in onSaveInstanceState, and reapplied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts dialog 2 displays. They are saved and restored through
     * the instance state bundle, so the dialog can be rebuilt with the same content after the
     * activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching. The context menu sets it before showDialog(3), it
     * is parcelled across recreation, and it is cleared when a fetch finishes, fails to open or is
     * cancelled.
     */
    AudioItem pendingItem;

    /**
     * True while dialog 2 is up; its OK and cancel handlers clear it. When it comes back true from
     * saved state, onCreate loads the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * The running fetch behind dialog 3. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a live stream whose statistics request ended with error code -3 or -1. A later info
     * request for the same URI skips the network fetch and shows the stream without statistics. It
     * is saved under the LastBad7Html key.
     */
    volatile String lastHtml;

    // Service stuff
    private AudioService audioService;
    /**
     * Set when the player connection reports connected and cleared on disconnect and in onStop.
     * playTrack binds again with its play intent while this is false.
     */
    private boolean serviceBound = false;
    /**
     * True on a fresh start that was not launched from a notification. It asks the first
     * connection callback or adapter refresh that has both a list and a service to play track 0
     * when canAutoPlay allows. It is then cleared whether or not playback started.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private MenuItem refreshItem;
    /**
     * progressOnReady records that the refresh spinner was requested before the menu item existed.
     * needRefresh decides whether the options menu keeps the refresh item at all. Both are saved
     * across recreation.
     */
    private boolean progressOnReady,
                    needRefresh;

    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheSync;
    /**
     * Reconciliation pass started each time the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * True when the track resources make the list expandable. In that case the list comes from the
     * playlist manager, is saved in onStop, and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Marks a bind request in flight, so onStart does not issue a second bind before the first
     * connects. onStop resets it only when the connection had actually been bound.
     */
    private boolean serviceBinding = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retained;

    /**
     * Switches for the row context menu entries and the toolbar share action. All start true, and
     * both the menu builders and onContextItemSelected check them, so turning one off hides the
     * entry and also ignores a stale selection of it.
     */
    private boolean ringtoneMenuEnabled = true,
                    notificationMenuEnabled = true,
                    alarmMenuEnabled = true,
                    shareMenuEnabled = true,
                    shareOptionEnabled = true;

    /**
     * Created while the activity is constructed, so runnables posted to it run on that same
     * thread; the track info callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Toggled by each blinker tick so that the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Index taken from the AutoPlayTrack extra on a fresh start, -1 otherwise. Whichever of
     * onServiceConnected and refreshAdapter first has both a list and a service consumes it and
     * resets it to -1. It takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * The OR of the two masks is 0xFFFFFFFF, which is -1 as an int, so the check in onCreate holds
     * and each new instance fetches its colour from AppInfo.getAccentColor.
     */
    int accentColor = (0xFF000000|0xFFFFFFFF);

    /**
     * pendingRequestCode is the sound action waiting for a grant (1 ringtone, 2 notification, 3
     * alarm), and pendingRingtoneType holds the list index of the item. Each is -1 when nothing
     * waits. Every grant, refusal and dialog dismissal path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast created on first use by showToast and then reused with new text for each later
     * message.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Colour for active controls and labels. inactiveTintColor starts equal to it, and
     * applyThemeColors recomputes both from the toolbar theme; the shuffle and repeat indicators
     * use the inactive tint when their mode is off.
     */
    private int tintColor = 0xDFFFFFFF;
    private int inactiveTintColor = tintColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists and is saved in
     * the instance state. Several handlers compare it with the no_track string to decide whether
     * to overwrite or blank the title.
     */
    private String statusText;

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved row. When both a list and a service exist it also runs any pending autoplay: an
     * explicit autoPlayTrack wins over autoPlayPending, and both flags are cleared even when
     * canAutoPlay refused.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio55307));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(this.playlist);
            }

            this.restoreScrollPosition();

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    if (this.canAutoPlay()) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                }
                else {
                    // With no autoplay pending, return early so autoPlayPending is left false
                    // rather than written again.
                    if (!this.autoPlayPending) return;

                    if (this.canAutoPlay()) {
                        this.playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Private preference file holding the REPEAT_MODE and PLAYLIST_MODE keys. It is separate from
     * the activity-level getPreferences file used for the scroll index and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app435370.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, or OFF when the key is absent. A stored name that matches no
     * RepeatMode constant makes valueOf throw IllegalArgumentException. The result is null only
     * when getPrefs gives null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same pattern as loadRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Falls back to the local list's mode, then the service's, then OFF, but only when
     * loadRepeatMode returned null. Otherwise the stored preference wins over whatever mode either
     * playlist object carries.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same fallback order as getRepeatMode: preference first, then the local list, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Scrolls to the row index written by saveScrollPosition, or to 0 when none has been saved
     * yet.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, mapping -1 (no row fully visible) to 0. When a list
     * exists it also stores its player state name and current index. commit writes synchronously,
     * so the values are on disk before onPause continues.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrack completes. If the service already holds a
        // non-empty list that isSameAs the local one, the service's instance replaces the local
        // one so its position and state carry over. Otherwise the local list is handed to the
        // service. Pending autoplay then runs, and the shuffle and repeat icons are refreshed from
        // the stored modes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service's onBind returning a ServiceBinder; the service
            // object is taken from its serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            Audio55307.this.audioService = (AudioService) binder.serviceReference.get();
            Audio55307.this.serviceBound = true;
            Audio55307.this.updateControls();
            // If the service is already paused on this list, the current-time label starts
            // blinking at once instead of waiting for the next state broadcast.
            if (Audio55307.this.audioService != null && Audio55307.this.isPlayingThisPlaylist() && Audio55307.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio55307.this.blinker != null) Audio55307.this.blinker.start();
            }

            if (Audio55307.this.playlist != null && Audio55307.this.audioService != null) {
                Playlist playlist = Audio55307.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Service playlist takes precedence (due to config changes)
                    if (Audio55307.this.playlist.isSameAs(playlist)) {
                        Audio55307.this.playlist = playlist;
                        // Clears the start offset and the autostart flag on the service, the same
                        // two steps playTrack takes before sending its own play request.
                        Audio55307.this.audioService.startPosition = 0;
                        Audio55307.this.audioService.setAutoStart(false);
                        // The adapter is told about the adopted instance, so rows reflect the
                        // service's current track and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio55307.this.recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist);
                    }
                }
                else {
                    // When the service has no list, or an empty one, it takes this screen's list.
                    Audio55307.this.audioService.setPlaylist(Audio55307.this.playlist);
                    Audio55307.this.audioService.startPosition = 0;
                    Audio55307.this.audioService.setAutoStart(false);
                }

                // Same priority as in refreshAdapter: an explicit track index first, otherwise
                // track 0 when autoPlayPending, with both flags cleared afterwards.
                if (Audio55307.this.autoPlayTrack >= 0) {
                    if (Audio55307.this.canAutoPlay()) Audio55307.this.playTrack(Audio55307.this.autoPlayTrack);
                    Audio55307.this.autoPlayTrack = -1;
                    Audio55307.this.autoPlayPending = false;
                }
                else if (Audio55307.this.autoPlayPending) {
                    if (Audio55307.this.canAutoPlay()) Audio55307.this.playTrack(0);
                    Audio55307.this.autoPlayPending = false;
                }
            }

            // The icons follow the stored modes, which take precedence over the modes the service
            // reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // The system calls this when the connection to the service is lost, not in response to
        // unbindService; only the bound flag is cleared here.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio55307.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, selects audio_cache.dat as the current cache file and passes this screen's
        // own cache file to mergeAndDeleteCache. It then starts a PlaylistCacheTask that
        // reconciles cache entries with the list. Each connection starts a new task, and onStop
        // cancels the latest one.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio55307.this.cacheService = (AudioCacheService) binder.serviceReference.get();
            Audio55307.this.cacheBound = true;
            Audio55307.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio55307.this.cacheService.mergeAndDeleteCache("Audio55307_cache.dat");
            Audio55307.this.cacheTask = new PlaylistCacheTask();
            Audio55307.this.cacheTask.activity = Audio55307.this;
            Audio55307.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cacheService reference itself stays set; only the bound flag and cacheSync are
            // cleared.
            Audio55307.this.cacheBound = false;
            Audio55307.this.cacheSync = null;
        }
    };

    /**
     * Background pass over the playlist that brings each cache entry's marked flag and state into
     * line with the files on disk and with what the service is playing. The activity field must be
     * assigned before execute. The Boolean result is true when any entry changed, and
     * onPostExecute then redraws the rows.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio55307 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Both settings are read once, so the whole pass works with one consistent pair of
                // values.
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // sameList decides whether the service's current item matters for this list.
                    // When another list is playing, each item is compared with AudioItem.empty()
                    // instead of the service's item.
                    boolean sameList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checking isCancelled for each item lets the cancel in onStop end the
                        // pass early.
                        if (this.isCancelled()) break;

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean sameItem = item.isSameAs(currentItem);

                        if (this.activity.cacheService.isItemPresent(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            // A marked entry is unmarked when caching is turned off or its file is
                            // no longer on disk.
                            if (cacheItem.marked) {
                                if (!(keepCached && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.cacheService.setItemMarked(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark it as cached, unless it's not cached any longer
                                if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    // A DOWNLOADED entry whose file still exists becomes marked.
                                    // Otherwise it is reset to NONE, so the row no longer claims a
                                    // local copy.
                                    this.activity.cacheService.setItemMarked(uri, true);
                                }
                                else {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, entries waiting in QUEUED are queued again,
                            // but only for cacheable items that are not live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // An entry still recorded as playing or streaming is set to
                                // STOPPED unless it is the very item the service is playing from
                                // this list.
                                if (!sameList || !sameItem) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // Position
                        if (sameList && sameItem) {
                            // The service's current item becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused. A stopped service leaves the
                            // entry's state unchanged.
                            if (this.activity.audioService.isPlaying()) {
                                CacheItem.CacheState state = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                this.activity.cacheService.setItemState(uri, state);
                                result = true;
                            }
                            else if (this.activity.audioService.isPaused()) {
                                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                this.activity.cacheService.setItemState(uri, state);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the marked flag and DOWNLOADED state are reconciled;
                    // playing states are left as they are.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) break;

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;

                        if (this.activity.cacheService.isItemPresent(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            if (cacheItem.marked) {
                                if (!(keepCached && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.cacheService.setItemMarked(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark it as cached, unless it's not cached any longer
                                if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.cacheService.setItemMarked(uri, true);
                                }
                                else {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Nothing to undo on cancel; AsyncTask does not call onPostExecute for a cancelled task.
         */
        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Object result) {
            // The cast assumes doInBackground returned its Boolean. notifyDataSetChanged redraws
            // every row, because the pass does not track which positions changed.
            if (!this.isCancelled()) {
                if (((Boolean)result) && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered on the local broadcast manager in onStart for state, position, now-playing text,
     * track and error broadcasts. Each broadcast is ignored unless the service is playing this
     * screen's list, so playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                // A missing state extra gives null, and valueOf throws both on null and on a name
                // that matches no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped: {
                        // On Stopped, the seek bar is looked up again if onStop cleared it. Bar
                        // and time are reset to zero and the play button shown. The title is
                        // blanked unless it is null or already reads no_track.
                        if (Audio55307.this.seekBar == null) {
                            Audio55307.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio55307.this.seekBar != null) Audio55307.this.seekBar.setProgress(0);
                        Audio55307.this.setCurrentTime("0:00");
                        Audio55307.this.updatePlayPauseButtons(false);
                        Audio55307.this.resetBlink();

                        if (Audio55307.this.statusText != null && !Audio55307.this.statusText.equals(getString(R.string.no_track))) {
                            Audio55307.this.setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing: {
                        if (Audio55307.this.audioService != null) {
                            // Preparing shows the new track's text and the pause button straight
                            // away, before any audio is heard, and resets bar and time to zero.
                            Audio55307.this.setTrackTitle(Audio55307.this.audioService.getNowPlayingText());
                        }
                        Audio55307.this.updatePlayPauseButtons(true);
                        Audio55307.this.resetBlink();
                        if (Audio55307.this.seekBar != null) {
                            Audio55307.this.seekBar.setProgress(0);
                        }
                        Audio55307.this.setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        // Playing re-runs updateControls, which reads duration and position from
                        // the service and schedules progressUpdater.
                        Audio55307.this.updateControls();
                        Audio55307.this.updatePlayPauseButtons(true);
                        Audio55307.this.resetBlink();
                        break;
                    }

                    case Paused: {
                        Audio55307.this.updatePlayPauseButtons(false);
                        // Paused starts the blinker so the frozen time flashes. Every other state
                        // calls resetBlink, which stops it again.
                        if (Audio55307.this.blinker != null) Audio55307.this.blinker.start();
                        break;
                    }
                }

                // Every state change redraws all rows, so the row markers for the current track
                // follow the new state.
                RecyclerView.Adapter adapter = Audio55307.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar reference exists, and onStop clears
                // that reference.
                if (Audio55307.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
                    Audio55307.this.seekBar.setProgress(position);
                    Audio55307.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes no_track. A non-empty text that arrives while the
                // service is stopped is replaced by an empty title, unless the current title is
                // null or already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
                else if (Audio55307.this.audioService != null && Audio55307.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio55307.this.statusText != null && !Audio55307.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Audio55307.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMsg = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Audio55307.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only the fully mounted state counts, so media mounted read-only returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Checks, in order, external storage, a playlist, a valid item, that the item is not a live
     * stream, and for ringtones a phone radio. At the first failure it shows a toast and stops. If
     * every check passes, it starts SetRingtoneService with the item, the list's folder and the
     * RingtoneManager type.
     */
    private void setSoundFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeLabel throws for any type other than the three
                        // RingtoneManager types used in this file.
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    Intent ringtone = new Intent(this, SetRingtoneService.class);
                    ringtone.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", item);
                    ringtone.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtone.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", type);

                    this.startService(ringtone);
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs a per-app grant from a settings
     * screen; earlier versions allow it through the manifest alone.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Returns true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE counts as lacking a radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Remembers the pending action, then asks whether to open the system write-settings page for
     * this package. OK launches that page with request code 50, which onActivityResult continues
     * from. Cancel or dismissing the dialog clears the pending pair.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = index;

        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request),
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      if (which == DialogInterface.BUTTON_POSITIVE) {
                                          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package: URI limits the settings page to this
                                          // application.
                                          intent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
                                          Audio55307.this.startActivityForResult(intent, 50);
                                      }
                                      else {
                                          Audio55307.this.pendingRequestCode = -1;
                                          Audio55307.this.pendingRingtoneType = -1;
                                      }
                                  }
                              },
                              new DialogInterface.OnCancelListener() {
                                  @Override
                                  public void onCancel(DialogInterface dialog) {
                                      Audio55307.this.pendingRequestCode = -1;
                                      Audio55307.this.pendingRingtoneType = -1;
                                  }
                              });
    }

    /**
     * With WRITE_EXTERNAL_STORAGE already granted, it sets the sound at once for request codes 1
     * to 3 and clears the pending pair. Otherwise it requests the permission, first showing a
     * rationale dialog when the system says one is due. onRequestPermissionsResult then finishes,
     * using requestCode to choose the sound type.
     */
    private void setSoundWithPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showChoiceDialog(getString(R.string.file_save_permission_request),
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              switch (which) {
                                                  case Dialog.BUTTON_POSITIVE:
                                                      // The stored pendingRequestCode equals requestCode
                                                      // here, because it was assigned at the start of the
                                                      // method.
                                                      ActivityCompat.requestPermissions(Audio55307.this,
                                                                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                        Audio55307.this.pendingRequestCode);
                                                      break;

                                                  case Dialog.BUTTON_NEGATIVE:
                                                      Audio55307.this.pendingRequestCode = -1;
                                                      Audio55307.this.pendingRingtoneType = -1;
                                                      break;

                                                  default:
                                                      Audio55307.this.pendingRequestCode = -1;
                                                      Audio55307.this.pendingRingtoneType = -1;
                                                      break;
                                              }
                                          }
                                      },
                                      new DialogInterface.OnCancelListener() {
                                          @Override
                                          public void onCancel(DialogInterface dialog) {
                                              Audio55307.this.pendingRequestCode = -1;
                                              Audio55307.this.pendingRingtoneType = -1;
                                          }
                                      });
            }
            else {
                // first grant
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else {
            // A code other than 1, 2 or 3 changes nothing except clearing the pending pair.
            switch (requestCode) {
                case 1:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index is ignored; any other tap plays that row through playTrack.
        if (index < 0) return;

        this.playTrack(index);

        Audio55307.getAnalyticsEventName();
        Audio55307.this.getActivityTitleForAnalytics();
    }

    private void savePlaylist() {
        // Save current list
        Intent saveList = new Intent("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.action.SAVE",
                null,
                this,
                Audio55307_PlaylistManager.class);
        saveList.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
                "Audio55307_playlist.json");
        Audio55307_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(saveList);
    }

    /**
     * Switching to SHUFFLE reshuffles the local list. The service's list gets the same mode, but
     * it is reshuffled only when there is no local list or hasSameOrder says the two differ;
     * otherwise only its mode flag changes. The mode is saved under PLAYLIST_MODE, and a null or
     * empty message shows no toast.
     */
    private void setCurrentPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            Playlist playlist = this.audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                        playlist.shuffle();
                    }
                }
            }
        }
        // The icon and the stored preference change even when neither a local nor a service list
        // exists.
        updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updatePlayPauseButtons(boolean bStopped) {
        // Shows exactly one of play and pause. Pause is shown only when bStopped is true and the
        // service is on this list; callers pass true for the preparing and playing states. Each
        // button is found by id on first use while its field is still null.
        boolean playing = (bStopped && this.isPlayingThisPlaylist());

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares with isSameAs rather than reference equality, so a separate instance of the
        // same list still counts as this screen's playlist.
        return (this.audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
    private boolean canAutoPlay() {
        // audioService must be non-null here; both callers check it first.
        return this.audioService.isStopped() || (this.audioService.isPaused() && !this.isPlayingThisPlaylist());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Uses tintColor when shuffle is on and inactiveTintColor for sequential or any other
        // mode; a layout without the indicator is skipped.
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button == null) return;

        int newColor;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                newColor = this.inactiveTintColor;
                break;
            case SHUFFLE:
                newColor = tintColor;
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        // Set in service first
        if (this.audioService != null) this.audioService.setRepeatMode(mode);
        if (this.playlist != null) this.playlist.repeatMode = mode;

        this.updateRepeatIcon(mode);

        // Save in prefs
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            this.showToast(messageText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one drawable. For ALL_TRACKS the colorPrimary filter is
        // replaced by the final setColorFilter call, so both active modes end with tintColor.
        ImageView icon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (icon == null) return;

        int newColor;
        switch (mode) {
            case OFF:
                icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                newColor = this.inactiveTintColor;
                break;
            case ONE_TRACK:
                icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                newColor = tintColor;
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                newColor = this.tintColor;
                break;
            default:
                icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        icon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Moves the list's current index, gives the list to the service and starts the service's play
     * action for that index. The item is read from the adapter, so nothing plays while the adapter
     * has no item there or no service is connected, though the index has already moved. Without a
     * bound connection it binds using the play intent and returns, and onServiceConnected then
     * calls updateControls.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent play = new Intent(audioService.getPlayAction(),
                    null,
                    Audio55307.this,
                    this.audioService.getClass());
            play.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", index);
            this.startService(play);

            // Clearing the cached title view makes the next setTrackTitle look it up again in the
            // current layout.
            this.trackTitleView = null;

            // Bind to the service for further interaction
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(play, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateControls();
        }
    }

    /**
     * Each label setter finds its view on first use and keeps it. When the layout has no such
     * view, the call does nothing.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no view exists, so the text still reaches
        // onSaveInstanceState.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void showToast(String text) {
        // Null or empty text is ignored. One Toast object is created on first use and then given
        // each new text before show.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * With WHITE as playIconColor, the tint comes from the toolbar theme's primary colour when
     * that attribute exists; otherwise the previous tintColor stays. Any other colour is used
     * directly. The inactive tint is the toolbar theme's secondary text colour for that tint, or
     * the tint itself when there is no toolbar theme. Play, pause, previous, next and the labels
     * get the active tint, while shuffle and repeat start with the inactive one.
     */
    private void applyThemeColors(int playIconColor) {
        if (playIconColor == android.graphics.Color.WHITE) {
            // Make stuff from the theme match the toolbar - if there is one
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, resId);
                this.tintColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        }
        else {
            this.tintColor = playIconColor;
        }

        this.inactiveTintColor = this.tintColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, resId);
            this.inactiveTintColor = ThemeUtils.getSecondaryTextColor(toolbarContext, this.tintColor);
        }

        ImageView icon = (ImageView) this.findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.tintColor);
        }

        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.tintColor);
        }

        icon = (ImageView) this.findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) this.findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.tintColor);
        }
    }

    // Fills the track info fields for a stream, adding the server statistics when there are any
    private void fillTrackInfo(AudioItem info, TrackInfo2 metadata) {
        // The empty instance is recognised by reference. With real metadata and song "S", title
        // "R" becomes "R", two line separators, then "S". The statistics block has five lines:
        // online or offline from a non-zero status, current and unique listeners, peak, max, and
        // bitrate. Artist, album and year are always blanked.
        String shoutcast;
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? info.title + newline + newline + metadata.getSongTitle()
                    : info.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = info.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = info.description;
    }

    void showStreamInfo(final AudioItem info, final TrackInfo2 metadata) {
        // The task and pending item are dropped at once. Dialog work is posted to the handler: the
        // progress dialog 3 is removed, the stream info is filled in, and dialog 2 opens scrolled
        // to the top.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio55307.this.removeDialog(3);
                    Audio55307.this.fillTrackInfo(info, metadata);
                    Audio55307.this.trackInfoScrollY = 0;
                    Audio55307.this.showingTrackInfo = true;
                    Audio55307.this.showDialog(2);
                    Audio55307.this.differsFromLastHtml(info.uri);
                }
            });
        }
    }

    /**
     * Drops the finished fetch and its item, as the inline callbacks do (used by the helper files).
     */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /**
     * Dialog 2 opens scrolled to the top (used by the helper files).
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    private boolean differsFromLastHtml(String uri) {
        // True for a non-null URI other than the last failed one; while lastHtml is null, every
        // non-null URI counts as different.
        return uri != null && !uri.equals(this.lastHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // Needs a connected cache service and a non-empty name; the full path comes from the
        // service's getItemPath.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist playlist) {
        // Acts only when both a service and a list exist. If the service's list neither matches
        // this.playlist nor isSameAs the given list, the method returns before setPlaylist, and
        // the service keeps its own list. When the service has no list at all, the given one is
        // handed over directly and no playback state is copied.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the service's
                    // current item, for example index 4 stays 4. Otherwise the current item is
                    // searched in the new list, first as an item and then by URI, and is used only
                    // if that gives a valid index.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem track = this.audioService.getCurrentItem();
                        if (track != null) {
                            // Try matching by item, then URI
                            currentTrackIndex = playlist.indexOf(track);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(track.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied onto the given list whenever the service
                // holds any list, including one that matches this.playlist.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return this.getString(R.string.Audio55307_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" argument whether the parent screen is
        // reachable.
        return Audio55307.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of possible parent screens come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores saved dialog and status fields, and decides
        // on autoplay. It then gets the playlist in one of three ways: through the manager when
        // the resources are expandable, built in place from the resource arrays otherwise, or by
        // waiting when the manager is already busy loading. Volume keys are tied to the music
        // stream and the theme colours are applied last.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio55307_activity_title);

        // The playback controls are inflated from a stub. Setting NO_ID as the inflated id keeps
        // the inflated view's own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the list
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip measuring itself again when only the
        // adapter's contents change.
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        // trackInfoPending becomes true when dialog 2 was showing or a fetch for dialog 3 was
        // under way. Either one makes loadPlaylist get a maximum age of 0 instead of one day,
        // which is 86400000 ms (24 × 60 × 60 × 1000).
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean shouldAutoPlay = false;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreating the screen does not
            // replay the track. A launch from a notification switches off the default of playing
            // from the start.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            shouldAutoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = (savedInstanceState == null && !shouldAutoPlay);

        // Load the playlist unless the playlist manager is still busy loading it
        if (!Audio55307_PlaylistManager.isBusyLoading(this)) {
            // An expandable list is always loaded through the manager, and the refresh menu item
            // is kept.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio55307_track_types,
                    R.array.Audio55307_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillis = (!this.showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // For a list that cannot be expanded, the list is built here from the track
                // resource arrays in the playlist_1 folder with the stored modes, and
                // refreshAdapter shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio55307/playlist_1";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio55307_track_files,
                        R.array.Audio55307_track_titles,
                        R.array.Audio55307_track_descriptions,
                        R.array.Audio55307_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshAdapter();
            }
        }
        else {
            // While the manager is busy, only a fresh start recomputes the expandable flag,
            // because after recreation the restored flags stand. The spinner is shown if an expand
            // is running, and the manager's broadcast later supplies the list.
            if (savedInstanceState == null) {
                this.playlistExpandable = this.needRefresh = Playlist.isExpandable(this,
                        R.array.Audio55307_track_types,
                        R.array.Audio55307_track_files);
            }

            if (Audio55307_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Check for rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Current display rotation, used only as a baseline.
            this.lastRotation = display.getRotation();
        }

        this.applyThemeColors(android.graphics.Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Audio55307.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        Audio55307.this.showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (Audio55307.this.trackInfoTask != null) {
                            Audio55307.this.trackInfoTask.cancel(true);
                            Audio55307.this.trackInfoTask = null;
                            Audio55307.this.pendingItem = null;
                            Audio55307.this.removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the content height is
                        // known and the offset can take effect.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio55307.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // When pendingItem is null, the branch at the end removes the progress dialog on the
            // next handler turn.
            final AudioItem info = this.pendingItem;
            if (info != null) {
                if (info.type.isLiveStream()) {
                    // A live stream whose URI differs from lastHtml has its statistics fetched.
                    // With an equal URI it is shown at once with TrackInfo2.empty().
                    if (this.differsFromLastHtml(info.uri)) {
                        this.pendingItem = info;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.DownloadListener() {
                            @Override
                            public void onTrackInfoDownloaded(TrackInfo2 metadata) {
                                Audio55307.this.showStreamInfo(info, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the URI in lastHtml, so later
                                // requests for the same stream show it without fetching.
                                if (code == -3 || code == -1) Audio55307.this.lastHtml = url;
                            }
                        });
                        this.trackInfoTask = task;
                        task.execute(new String[]{info.uri});
                        return;
                    }
                    this.showStreamInfo(info, TrackInfo2.empty());
                    return;
                }

                this.pendingItem = info;
                // Shared by the asset and remote fetch paths. It clears the task, removes the
                // progress dialog, and fills dialog 2 from the tags plus the item's own
                // description.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfo tags) {
                        // A track that could not be read gives null: its tags show as blank.
                        if (tags == null) tags = new TrackInfo();
                        Audio55307.this.trackInfoTask = null;
                        Audio55307.this.pendingItem = null;
                        Audio55307.this.removeDialog(3);
                        Audio55307.this.trackInfoTitle = tags.title;
                        Audio55307.this.trackInfoArtist = tags.artist;
                        Audio55307.this.trackInfoAlbum = tags.album;
                        Audio55307.this.trackInfoYear = tags.year;
                        Audio55307.this.trackInfoShoutcast = "";
                        Audio55307.this.trackInfoDescription = info.description;
                        Audio55307.this.trackInfoScrollY = 0;
                        Audio55307.this.showingTrackInfo = true;
                        Audio55307.this.showDialog(2);
                    }
                };
                // Asset items are opened under the list's folder, or under playlist_1 when there
                // is no list; a null or empty folder uses the bare URI. For example folder "f" and
                // URI "a.mp3" give "f/a.mp3".
                if (info.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        String uri = info.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Audio55307/playlist_1";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio55307.this.removeDialog(3);
                                    Audio55307.this.fillTrackInfo(info, null);
                                    Audio55307.this.trackInfoScrollY = 0;
                                    Audio55307.this.showingTrackInfo = true;
                                    Audio55307.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other item that is not a live stream is fetched by URI through
                // RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                this.trackInfoTask = task;
                task.execute(new String[]{info.uri});
                return;
            }
            // No pending item, so the progress dialog is removed on the next handler turn instead
            // of staying up.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio55307.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        // Saves the scroll index and player state each time the screen leaves the foreground;
        // restoreScrollPosition reads them on the next adapter refresh.
        super.onPause();

        // Save scroll position
        this.saveScrollPosition();
        this.retained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Binds the player service with its START action unless it is bound or a bind is already
        // in flight, binds the cache service, and registers each of the three receivers once.
        // updateControls then reflects any service that is already connected. BIND_AUTO_CREATE
        // creates a service that is not running yet.
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            // Bind to the service for further interaction
            this.serviceBinding = true;
            Intent bind = new Intent(
                    "com.mivorio.dev378700.app435370.audio.action.START",
                    null,
                    Audio55307.this,
                    AudioService.class);
            bind.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
            this.bindService(bind, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // The cache service's connection sets the cache files and merges this screen's cache.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // Register the receiver for messages from the service
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioIntentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Register the receiver for messages from the service
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            // Register the receiver for messages from the playlist manager service
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistIntentFilter);
            }
        }

        this.updateControls();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless a save is already running, cancels the cache pass,
        // unbinds both services, unregisters the receivers and drops cached views. Unregistering
        // here pairs with the registration in onStart, so broadcasts stop reaching the screen
        // while it is not visible.
        super.onStop();

        if (this.playlistExpandable && !Audio55307_PlaylistManager.isBusySaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these references makes the next use look the views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Cancels any track info fetch and drops the service reference before the superclass is
        // destroyed.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (R.id.play == id) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    Intent play = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    play.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX",
                                  playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                    this.startService(play);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (R.id.pause == id) {
                if (this.audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    this.startService(pause);
                }
            }
            else if (R.id.stop == id) {
                if (this.audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    this.startService(stop);
                }
            }
            else if (R.id.prev == id) {
                if (this.isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    this.startService(prev);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (R.id.next == id) {
                if (this.isPlayingThisPlaylist()) {
                    Intent next = new Intent(this.audioService.getNextAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    this.startService(next);
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (R.id.indicator_shuffle == id) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setCurrentPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setCurrentPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (R.id.indicator_repeat == id) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.refresh: {
                result = true;

                // Refresh saves the scroll index first, then starts an expand; its spinner stays
                // until PLAYLIST_EXPANDED or an expand error hides it.
                saveScrollPosition();
                this.expandPlaylist();

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();

                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setCurrentPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                this.setCurrentPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.stop: {
                result = true;
                if (this.audioService != null) {
                    Intent stop = new Intent(this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    this.startService(stop);
                }
                break;
            }

            case R.id.share: {
                String text = "";

                // Share text is the service's current title unless it is empty or no_track,
                // followed by the item's URI when it isRemote. Without a track in the service, the
                // local current item is described. The app name is the last fallback.
                if (this.audioService != null && this.audioService.isPrepared())  {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(this.getString(R.string.no_track))) {
                            text = this.getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }

                // With no text from either source, the share text names the application instead.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }

                result = true;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);

                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int selectedId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressOnReady) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio55307_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Only load it if it's less than a day old
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list when it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver answers the
     * second with an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadList = new Intent(
                "com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.action.LOAD",
                null,
                this,
                Audio55307_PlaylistManager.class);
        loadList.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
                          "Audio55307_playlist.json");
        loadList.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        this.startService(loadList);
    }

    /**
     * Gives the manager a template list with folder, source, modes and owner but no tracks, then
     * passes the resource array ids so the manager builds the tracks and saves them afterwards.
     * The spinner shows until the receiver hides it.
     */
    private void expandPlaylist() {
        Intent expandList = new Intent(
                "com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio55307_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio55307/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio55307_PlaylistManager.setCurrentPlaylist(expander.build());
        expandList.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio55307_track_files);
        expandList.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio55307_track_titles);
        expandList.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55307_track_descriptions);
        expandList.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55307_track_types);
        expandList.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
                            "Audio55307_playlist.json");
        expandList.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandList);
        this.showRefreshItem();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressOnReady, so onCreateOptionsMenu expands it later.
     */
    private void showRefreshItem() {
        boolean waitForItem;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            waitForItem = false;
        }
        else {
            waitForItem = true;
        }
        this.progressOnReady = waitForItem;
    }

    /**
     * Collapses the action view and cancels any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressOnReady = false;
    }

    /**
     * For example, title "Song", artist "A", empty album and year "1999" give "Song (A, 1999)".
     * The parentheses appear only when at least one of artist, album or year is set, and the URI
     * follows after a space when the item isRemote. Without a title the URI alone is used, and a
     * null item gives an empty string. The result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem info) {
        String title = "";
        if (info != null && info.title != null && info.title.length() > 0) {
            String artist = info.artist;
            String album = info.album;
            String year = info.year;

            boolean bHaveArtist = (artist != null && artist.length() > 0);
            boolean bHaveAlbum = (album != null && album.length() > 0);
            boolean bHaveYear = (year != null && year.length() > 0);

            title = info.title;

            if (bHaveArtist || bHaveAlbum || bHaveYear) {
                title += " (";
                // Artist, album and year are joined with ", " in that order. For example album "B"
                // and year "2000" without an artist give "Song (B, 2000)".
                if (bHaveArtist) {
                    title += artist;
                    if (bHaveAlbum) {
                        title += ", " + album;
                    }
                    if (bHaveYear) {
                        title += ", " + year;
                    }
                } else if (bHaveAlbum) {
                    title += album;
                    if (bHaveYear) {
                        title += ", " + year;
                    }
                } else {
                    if (bHaveYear) {
                        title += year;
                    }
                }
                title += ")";
            }

            if (info.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += info.uri;
            }
        } else if (info != null) {
            title = info.uri;
            if (title == null || title.length() <= 0) {
                title = "";
            }
        }
        return this.getString(R.string.listening_to, title);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int playIconColor) {
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(playIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
        	int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    // When canWriteSettings is false, requestWriteSettings first sends the user to
                    // the system page and resumes through onActivityResult.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, id);
                        }
                        else {
                            this.requestWriteSettings(1, id);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, id);
                        }
                        else {
                            this.requestWriteSettings(2, id);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, id);
                        }
                        else {
                            this.requestWriteSettings(3, id);
                        }
                    }
                    break;

                case 4:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem info = this.playlist.getItem(id);
                            if (info != null) {
                                String text = describeTrack(info);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (this.playlist != null) {
                        AudioItem info = this.playlist.getItem(id);
                        if (info != null) {
                            // The fetch itself starts in onPrepareDialog, which reads pendingItem.
                            this.pendingItem = info;
                            this.showDialog(3);
                        }
                    }
                    break;

                case 11: {
                    boolean started = false;

                    if (this.playlist != null) {
                        AudioItem info = this.playlist.getItem(id);
                        if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodeGenerator. With flags 0, a request code already in use
                            // for an equal intent would return the existing PendingIntent with its
                            // old extras, so the track index for another row would be reused.
                            int requestCode = RequestCodeGenerator.next();

                            Playlist list = this.playlist;
                            String track = info.title;
                            Intent autoPlay = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY",
                                    null,
                                    Audio55307.this,
                                    AudioService.class);
                            autoPlay.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", id);
                            autoPlay.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                            if (list != null) autoPlay.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", list.id);
                            autoPlay.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX", Audio55307_PlaylistManager.getPrefsName());
                            if (track != null && !track.isEmpty()) autoPlay.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", track);
                            Intent loadList = Audio55307_PlaylistManager.createLoadIntent(this, "Audio55307_playlist.json");
                            PendingIntent resendLoadIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadList, 0);
                            autoPlay.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT", resendLoadIntent);

                            PendingIntent autoIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
                            if (autoIntent != null) {
                                // With the cache service bound, the download is started directly.
                                // Otherwise a DOWNLOAD intent carries the same PendingIntent with
                                // autoplay set.
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(info.uri, false, true, autoIntent);
                                }
                                else {
                                    Intent download = new Intent(
                                            "com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", info.uri);
                                    download.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", autoIntent);
                                    this.startService(download);
                                }
                                started = true;
                            }
                            else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }

                    if (started) {
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                }

                case 12: {
                    if (this.playlist != null) {
                        AudioItem info = this.playlist.getItem(id);
                        // Downloads without playing. A bound service queues the item; without one,
                        // a DOWNLOAD intent starts it. Live streams and items that cannot be
                        // cached are skipped.
                        if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent download = new Intent(
                                        "com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", info.uri);
                                download.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
                                this.startService(download);
                            }
                            else {
                                this.cacheService.queueDownload(info.uri);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; without one nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem info = this.playlist.getItem(id);
                        if (info != null) {
                            this.cacheService.cancelDownload(info.uri);
                        }
                    }
                    break;
                }

                // Both groups play the row.
                case 14:
                case 15:
                    this.playTrack(id);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause, and stop in group 17, act only when the row is the current track of
                    // the list the service is playing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);

                        Intent pause = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        this.startService(pause);
                    }
                    break;

                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);

                        Intent stop = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        this.startService(stop);
                    }
                    break;

                case 18: {
                    // Resets the row's progress to 0. The playing row also makes the service seek
                    // to the start. Any row, when the cache service is bound, gets progress 0
                    // recorded there, and the rows are redrawn.
                    int currentPosition = 0;
                    boolean notifyChanged = false;

                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(currentPosition);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(id), currentPosition);
                            }
                            notifyChanged = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(id), currentPosition);
                            notifyChanged = true;
                        }
                        if (notifyChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19: {
                    // Deletes the row's cached copy, through the bound service or with a DELETE
                    // intent when none is bound.
                    if (this.playlist != null) {
                        AudioItem info = this.playlist.getItem(id);
                        if (info != null) {
                            if (this.cacheService == null) {
                                Intent delete = new Intent(
                                        "com.mivorio.dev378700.app435370.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", info.uri);
                                this.startService(delete);
                            }
                            else {
                                this.cacheService.deleteItem(info.uri);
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

        return super.onContextItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressOnReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void resetBlink() {
        // Stops the blinker and makes the time visible again, but only when the time view has been
        // found; otherwise nothing is stopped.
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible, and does nothing when
     * the label has not been looked up yet.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio55307.this.currentTimeView != null) {
                if (Audio55307.this.blinkVisible) {
                    Audio55307.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio55307.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio55307.this.blinkVisible = !Audio55307.this.blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, and while playing schedules
     * itself again one second later through the seek bar. A position of -1 shows 0:00 and passes
     * -1 to the bar, which clamps it to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio55307.this.audioService != null) {
                if (Audio55307.this.seekBar != null) {
                    int currentPosition = Audio55307.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Audio55307.this.seekBar.setProgress(currentPosition);
                        Audio55307.this.setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        Audio55307.this.seekBar.setProgress(currentPosition);
                        Audio55307.this.setCurrentTime("0:00");
                    }

                    if (Audio55307.this.audioService.isPlaying()) {
                        Audio55307.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updateControls() {
        // Looks the seek bar up again. When the service plays this list, it sets the range and
        // position from the service, refreshes the title if it is unset or shows no_track, and
        // wires user seeking. Otherwise it disables the bar and resets the times, title, buttons
        // and blink. For example a prepared track of 185000 ms gives the bar a maximum of 185000.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared())  {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()){
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags move playback, and only while this list is the service's;
                // setProgress calls made by the code report fromUser as false.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio55307.this.audioService != null) {
                            if (Audio55307.this.isPlayingThisPlaylist()) Audio55307.this.audioService.seekTo(progress);
                            Audio55307.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Passes isPlaying, so a paused or preparing service shows the play button here.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private String getRingtoneTypeLabel(int type) {
        // Maps the three RingtoneManager types to their label strings; any other value throws
        // IllegalArgumentException.
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type)) ;
        }
        return this.getString(id);
    }

    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel, so it branches on which. Back presses and taps
        // outside the dialog go to cancelListener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean bPlayPlaylist = !(Audio55307.this.audioService == null
                        || (Audio55307.this.audioService.getPlaylist() != null && !Audio55307.this.audioService.getPlaylist().isSameAs(Audio55307.this.playlist)));

                Playlist.RepeatMode repeatMode = Audio55307.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio55307.this.getShuffleMode();

                Playlist playlist = Audio55307_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio55307.this.playlist = playlist;
                    Audio55307.this.playlist.repeatMode = repeatMode;
                    Audio55307.this.playlist.shuffleMode = shuffleMode;

                    Audio55307.this.syncServicePlaylist(Audio55307.this.playlist);

                    Audio55307.this.refreshAdapter();
                    Audio55307.this.updateShuffleIcon(Audio55307.this.getShuffleMode());
                    Audio55307.this.updateRepeatIcon(Audio55307.this.getRepeatMode());

                    // A loaded list is saved again straight away. An expanded one is not saved
                    // here, because the expand request already asked for saving.
                    Audio55307.this.savePlaylist();

                    if (bPlayPlaylist) {
                        Audio55307.this.audioService.setPlaylist(Audio55307.this.playlist);
                        Audio55307.this.audioService.startPosition = 0;
                    }

                    Audio55307.this.updateControls();
                    // After the update, a service paused on this list makes the time label blink,
                    // as onServiceConnected does.
                    if (Audio55307.this.audioService != null && Audio55307.this.isPlayingThisPlaylist() && Audio55307.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio55307.this.blinker != null) Audio55307.this.blinker.start();
                    }
                }

            }
            else if ("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from the resources.
                Audio55307.this.expandPlaylist();
            }
            else if ("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean bPlayPlaylist = !(Audio55307.this.audioService == null
                        || (Audio55307.this.audioService.getPlaylist() != null && !Audio55307.this.audioService.getPlaylist().isSameAs(Audio55307.this.playlist)));

                Playlist.RepeatMode repeatMode = Audio55307.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio55307.this.getShuffleMode();

                Playlist playlist = Audio55307_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio55307.this.playlist = playlist;
                    Audio55307.this.playlist.repeatMode = repeatMode;
                    Audio55307.this.playlist.shuffleMode = shuffleMode;

                    Audio55307.this.syncServicePlaylist(Audio55307.this.playlist);

                    Audio55307.this.refreshAdapter();
                    Audio55307.this.updateShuffleIcon(Audio55307.this.getShuffleMode());
                    Audio55307.this.updateRepeatIcon(Audio55307.this.getRepeatMode());

                    if (bPlayPlaylist) {
                        Audio55307.this.audioService.setPlaylist(Audio55307.this.playlist);
                        Audio55307.this.audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no list.
                Audio55307.this.hideRefreshItem();
            }
            else if ("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING needs action: the spinner started by expandPlaylist is
                    // hidden. valueOf throws on a status name that matches no PlaylistStatus.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    // All we need to do is cancel anything that was in progress
                    switch (s) {
                        case ERROR_EXPANDING:
                            Audio55307.this.hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }
}
