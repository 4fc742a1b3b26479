/*
 * Shows one screen of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService through start intents and a seek bar. onStart binds
 * the audio and cache services and registers three local receivers. The playback receiver updates
 * the title, times and buttons only while the local playlist isSameAs the service's list. The
 * playlist-manager receiver swaps in lists that Audio55308_PlaylistManager loaded or expanded and
 * merges them into the service. onCreate either asks that manager to load a saved list, when the
 * track resources are expandable, or builds the list straight from resource arrays; autoplay waits
 * until both the list and the service exist. Row context menus set a track as a system sound after
 * permission steps, share it, manage cached downloads, or fetch track info shown first in progress
 * dialog 3 and then in dialog 2.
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

public class Audio55308 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; its only use here is isParentReachable, which asks it about the
     * "material" name.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    /**
     * Builds "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    @SuppressWarnings("unused")
    private boolean configChanging;

    /**
     * Looked up in onCreate; many methods call recyclerView.getAdapter() without a null check, so
     * the layout must supply R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the track
     * resources are expandable, and it is saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a spinner request made while refreshItem was still null, so that
     * onCreateOptionsMenu can start the spinner once the item exists. It is also saved across
     * recreation.
     */
    private boolean refreshProgressActive;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when that item
     * is removed; startRefreshProgress and stopRefreshProgress check it before touching the action
     * view.
     */
    private MenuItem refreshItem;
    /**
     * The list this screen shows. It is replaced by manager broadcasts and by the service's own
     * instance on connect, and it is compared with the service's list through isSameAs to decide
     * whether playback events belong to this screen.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resource arrays can be expanded by the playlist manager. It selects
     * load-or-build in onCreate and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * One-shot request to start track 0 once both a list and a bound service exist. It is set only
     * on a fresh launch that did not come from a notification.
     */
    private boolean autoPlayOnLoad;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. When it is set it takes
     * precedence over autoPlayOnLoad and is reset to -1 after its single use.
     */
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Both colours start at the same value; applyThemeColors replaces them from the theme or the
     * toolbar swatch before the indicators use them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarSwatchColor;

    /**
     * The five feature flags below are all true and nothing here changes them, so every gated menu
     * entry is offered; only the ringtone entry also needs a phone service.
     */
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Carries a set-as-sound request across the permission and settings dialogs; -1 means nothing
     * is pending. The type value 1, 2 or 3 doubles as the storage permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row the pending set-as-sound request applies to, or -1. onRequestPermissionsResult
     * and onActivityResult read it back once the user has answered.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences at the start of each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Set from the binder when the cache connection is made. When it is null, cache actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Set to null when the cache service disconnects.
     */
    private TrackInfoLoader pendingCacheTask;
    /**
     * Started once per cache connection and cancelled in onStop; onStop also sets it to null, so a
     * later connection creates a fresh task.
     */
    private CacheUpdateTask cacheTask;

    /**
     * True while dialog 2 is meant to be showing. onPrepareDialog fills dialog 2 only while it is
     * true, and dismissing or cancelling the dialog clears it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of dialog 2's scroll view. It is saved in onSaveInstanceState and
     * re-applied after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The six track fields below hold the text dialog 2 shows; they survive recreation through the
     * instance state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Taken from the binder on connect and set to null only in onDestroy; almost every use checks
     * it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding marks a bind that has
     * been requested, so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * -1 means not yet fetched. onCreate fills it once from AppInfo.getAccentColor.
     */
    int defaultAccentColor = -1;

    /**
     * Created with the activity, so posted runnables run on the thread the activity was built on,
     * which is the one that updates the views.
     */
    private final Handler handler = new Handler();

    /**
     * Toggled by the blinker runnable. It holds the visibility the next run will apply.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Each run of this runnable flips currentTimeView between visible and invisible, which makes
     * the elapsed time blink while playback is paused; stopTitleBlink stops it and forces the view
     * visible again.
     */
    private final Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Mirrors the last text given to setTrackTitle. It is compared with the no_track string to
     * decide whether a new title may overwrite it, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Item whose info is being fetched for dialog 3. It is restored from the bundle, and a
     * restored value makes onCreate ask the manager for a fresh playlist (maximum age 0).
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URL of the last stream info fetch that failed with code -1 or -3. differsFromLastHtml
     * compares against it so the same URL is not fetched again.
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager broadcastManager;

    /**
     * Turns service broadcasts into UI updates. Every action is dropped unless this screen's list
     * is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Without this gate, events from another screen's playback would overwrite this
            // screen's title, seek bar and buttons.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // any other string and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Playing:
                        // Playing needs the full refresh so that the seek bar maximum, title and
                        // progress updater are set up for the new track before the buttons flip.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the blinking elapsed-time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Clears the title only when it holds a real track name; the no_track text
                        // is left as it is so the screen keeps saying that no track is playing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button at
                        // position 0:00 before any position events arrive.
                        if (audioService != null) {
                            setTrackTitle((audioService.getNowPlayingText()));
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Redraws every row so the per-row playing state follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar maximum, which
                // refreshPlaybackUi sets from getDuration; a missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text becomes
                // blank instead when the service is stopped and the title currently holds a real
                // track name, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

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

    /**
     * Receives results from Audio55308_PlaylistManager. The lists themselves travel through its
     * static loaded-playlist slot, not through the broadcast intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced: true when the service has no list, or when
                // its list isSameAs the list this screen held until now. Moving this line below
                // the assignment would compare against the incoming list instead.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap and copied onto the incoming list, so a reload
                // does not reset the user's shuffle and repeat choice.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist incomingPlaylist = Audio55308_PlaylistManager.getLoadedPlaylist();

                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // mergePlaylist runs after the field has been replaced, so inside it
                    // activity.playlist is already the incoming list.
                    mergePlaylist(Audio55308.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded path saves here; the expand path asks the manager to save
                    // with SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on this list gets the blinking elapsed time back once the
                    // new list is in place.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }


            } else if ("com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays, and
                // startPlaylistExpand also starts the refresh spinner.
                startPlaylistExpand();
            } else if ("com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same sequence as the loaded branch, without a save and without the playback UI
                // refresh.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist incomingPlaylist = Audio55308_PlaylistManager.getLoadedPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    mergePlaylist(Audio55308.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager delivered a list.
                stopRefreshProgress();
            } else if ("com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // work here: stopping the spinner that startPlaylistExpand started.
                String statusStr = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Hands the new playlist to the service, keeping the service's current track where possible.
        private void mergePlaylist(Audio55308 activity, Playlist incomingPlaylist) {

            // Nothing happens without a bound service or an incoming list.
            if (activity.audioService != null && incomingPlaylist != null) {

                Playlist currentPlaylist = activity.audioService.getPlaylist();
                if (currentPlaylist != null) {

                    // When the service's list does not match the incoming list, the incoming list
                    // is taken over only if it isSameAs the service's list; the current track
                    // index is then carried across.
                    if (!currentPlaylist.matches(activity.playlist)) {

                        // Returning here leaves the service on an unrelated list; the service
                        // keeps playing its own list untouched.
                        if (!currentPlaylist.isSameAs(incomingPlaylist)) {
                            return;
                        }

                        // The service list's own index is kept when it still points at the
                        // service's current item. Otherwise the item is searched in the incoming
                        // list, first as an item, then by uri. For example, if the current item
                        // sits at index 4 in the old list and at 6 in the new one, the new list
                        // gets index 6.
                        int currentTrackIndex = currentPlaylist.getCurrentIndex();
                        if (currentTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex),
                                activity.audioService.getCurrentItem())) {
                            AudioItem currentItem = activity.audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentTrackIndex = incomingPlaylist.indexOf(currentItem);
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = incomingPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentTrackIndex = -1;
                            }
                        }

                        // An index of -1 or one out of range leaves the incoming list's own
                        // current index unchanged.
                        if (incomingPlaylist.isValidIndex(currentTrackIndex)) {
                            incomingPlaylist.setCurrentIndex(currentTrackIndex);
                        }
                    }

                    // Copies the service's playback state into the list, so the adapter rows
                    // reflect what the service is doing.
                    incomingPlaylist.playerState = activity.audioService.getState();
                }

                // Every setPlaylist call in this class is followed by startPosition = 0. Keep the two
                // together when adding a call.
                activity.audioService.setPlaylist(incomingPlaylist);
                activity.audioService.startPosition = 0;
            }
        }
    }

    /**
     * Connection for the audio service. It adopts the service's list or hands ours over, then runs
     * any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The service comes out of the binder's serviceReference. The steps below null-check
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The flag is set before refreshPlaybackUi, which reads the service through
            // isPlayingCurrentPlaylist.
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If the service holds a non-empty list that isSameAs ours, this screen adopts the
            // service's instance so both sides share one object. If the service holds nothing,
            // ours is handed over. A different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // setAutoStart(false) is used on both branches, so handing over or
                        // adopting a list does not start playback.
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
                // Autoplay is one-shot: the request is cleared whether or not canAutoPlay allowed
                // it, so it does not fire again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    if (canAutoPlay()) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. setCurrentFile runs before mergeAndDeleteCache so that
     * this screen's cache file is merged into the current shared file, and then a CacheUpdateTask
     * reconciles the entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio55308_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio55308.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A later connection starts its own CacheUpdateTask.
            pendingCacheTask = null;
        }
    };

    /**
     * Display rotation at creation, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Handles the transport and mode buttons wired up in onCreate.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch(view.getId()) {
            case R.id.play:
                // Play hands the local list to the service first, so the start intent's
                // TRACK_INDEX refers to this list; without a list the index sent is 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service is on this list, the service moves to the previous track.
                // Otherwise only the local selection moves and the rows redraw, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.next:
                // Mirrors the previous button: the service advances when it is on this list;
                // otherwise the local list advances with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two modes; setShuffleMode persists the choice and shows the
                // matching toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with one toast per step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, msg);

                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, msg);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Sets the list's index, then takes the item from the adapter, not the list, so nothing plays
     * while no adapter is set. The list is handed to the service before the start intent so the
     * index matches.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent startIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", index);
                startService(startIntent);

                // Dropping the cached view makes the next setTrackTitle look R.id.track_title up
                // again.
                trackTitleView = null;

                // When the service is not yet bound, the play intent itself is used to bind;
                // onServiceConnected then refreshes the UI. Otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The blinker may stop in its invisible phase, so the elapsed time is forced visible after
     * stopping it.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets " " plus its uri. An item without a title
     * uses just its uri, and a null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String itemText = item.title;

                String artist = item.artist;
                String album =  item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemText += " (";
                    if (hasArtist) {
                        itemText += artist;
                        if (hasAlbum) {
                            itemText += ", " + album;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemText += album;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }

                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
                text = itemText;

            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The inner text is inserted into the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid rows get no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // The menu item id is the row position and the group id picks the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected dispatches on both.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones are offered only when hasPhoneService is true.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage reports MEDIA_MOUNTED; startSetRingtoneService refuses
        // to run otherwise.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * having none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Builds the controls and the list, restores state, starts loading or builds the playlist, and
     * applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55308_activity_title);

        // The stub is filled with music_controls. NO_ID keeps the inflated layout's own id, which
        // onToolbarSwatchReady later looks up as R.id.music_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields may already be set, so they are looked up only when null; the
        // other buttons are kept only as locals.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Holds getAccentColor's result. It is used only as the argument to AppInfo.getAppName
        // for the share fallback text.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getAccentColor(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restores the info dialog fields, the title and the refresh flags; the key names must
        // match those written in onSaveInstanceState.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means an info fetch was under way, which also forces a
            // zero-age playlist load below.
            wasShowingTrackInfo = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on first creation; a recreated activity
            // keeps -1 so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Playback starts on its own only for a fresh launch that did not come from a
        // notification.
        autoPlayOnLoad = savedInstanceState == null && !fromNotification;

        // The list is requested only when the manager is neither loading nor expanding, so a
        // manager still busy from an earlier instance is not started twice.
        if (!Audio55308_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio55308_track_types,
                    R.array.Audio55308_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 0 when the info dialog was showing or being fetched,
                // otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxCacheAge = (showingTrackInfo || wasShowingTrackInfo) ?
                        0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxCacheAge);
            } else {
                // Non-expandable tracks are built here synchronously from the resource arrays
                // under the folder "Audio55308/playlist_2", with the saved modes applied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio55308/playlist_2";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio55308_track_files,
                        R.array.Audio55308_track_titles,
                        R.array.Audio55308_track_descriptions,
                        R.array.Audio55308_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; a
            // recreated activity keeps the restored flags. If the manager is expanding, the
            // spinner resumes.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio55308_track_types,
                        R.array.Audio55308_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio55308_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The window manager's default display supplies the rotation recorded in lastRotation.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 tells applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Runs a set-as-sound request once WRITE_EXTERNAL_STORAGE is granted. The type 1, 2 or 3 is
     * stored and also used as the permission request code, so onRequestPermissionsResult can
     * resume it with pendingTrackIndex.
     */
    private void setAsSoundWithPermission(int setType, int index) {
        pendingPermissionType = setType;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first, and its
            // OK button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio55308.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                        pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing clears the pending request so
                                        // that no stale request is resumed later.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat
                        .requestPermissions(
                                Audio55308.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                setType);

                // pendingPermissionType will be handled in the callback.
            }
        } else {
            // Maps the menu group to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            // Any other value does nothing.
            switch (setType) {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from setAsSoundWithPermission. An empty grantResults array, as on
     * a cancelled request, counts as a denial. Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every result, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Converts a RingtoneManager type to its label for toasts. Any other type throws
     * IllegalArgumentException, and callers pass only the three supported types.
     */
    private String getSetTypeLabel(int setType) {
        String setLabel = null;
        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                setLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                setLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                setLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return setLabel;
    }

    /**
     * Before Android M no write-settings grant exists, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the request, then offers the system write-settings screen; its result comes back
     * through onActivityResult with request code 50.
     */
    private void requestWriteSettingsThenSet(int setType, int index) {
        pendingPermissionType = setType;
        pendingTrackIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package so the settings screen
                                // opens on its entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * On code 50 the write-settings grant is checked again. When it was given and a request is
     * pending, setAsSoundWithPermission resumes it, which may still need the storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks are made in order: mounted storage, a playlist, a valid row, not a live stream, and
     * phone service for ringtones; the first failure shows a toast and stops. The item and the
     * list folder go to SetRingtoneService, whose results arrive through SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int position, int restrictedType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetTypeLabel(restrictedType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && restrictedType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", restrictedType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(restrictedType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The list is put in the manager's static slot before the SAVE intent is sent, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.action.SAVE",
                null, this, Audio55308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55308_playlist.json");
        Audio55308_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use with this activity as click and context-menu listener, or
     * swaps the list into the existing one, then restores the scroll position. Autoplay fires here
     * when the service is already bound; otherwise onServiceConnected handles it.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio55308));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Both autoplay branches clear autoPlayOnLoad at the end; the explicit track index
            // wins over the start-from-zero request.
            if (autoPlayTrack >= 0) {
                if (canAutoPlay()) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                if (canAutoPlay()) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes; the list scroll position lives in the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev378700.app435370.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name, defaulting to OFF, wins over the list's or the service's value. Those
        // are used only when loadRepeatMode returns null, which happens only if getPrefs gave
        // null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored value, defaulting to SEQUENTIAL, comes first,
        // then the list, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    /**
     * True only with a service and a local list that isSameAs the service's list. Most
     * playback UI updates are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    /** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
    private boolean canAutoPlay() {
        // Dereferences audioService without a check; both callers test it for null first.
        return audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
    }

    /**
     * The stored string is written with name() in setRepeatMode; valueOf throws if the stored text
     * is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * The shuffle mode is stored under the key PLAYLIST_MODE; a missing key defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * list's player state and current index. commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                return;
            }
            editor.putInt("listIndex", listIndex);
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * The view is looked up lazily because the controls come from an inflated stub; onStop does
     * not clear this reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playing flag is combined with isPlayingCurrentPlaylist, so another screen's playback
     * never shows the pause button here; exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffles the local list, then the service's list. The service's list is reshuffled only when
     * there is no local list or its order differs from the local one, so a list already in the
     * local order is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator and the stored value update even when neither list exists, so the choice
        // applies to the next list built.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field; the
     * stored name then becomes the value that getRepeatMode returns.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Only SEQUENTIAL and unknown modes reset the drawable; SHUFFLE keeps the current one and only
     * switches to the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable,
     * told apart by inactive versus active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu, and the group id selects
        // the action. -1 goes to super.
        int itemId = item.getItemId();
        if (itemId != -1) {

            Intent intent = null;
            switch (item.getGroupId()) {
                // Group 6 opens progress dialog 3; onPrepareDialog then starts the info fetch for
                // pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 ask for the write-settings grant first when it is missing; the
                // storage permission is handled afterwards in setAsSoundWithPermission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    break;
                // Shares the row's built text as plain text; if the built text were empty, the
                // app-name fallback would be used instead.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String itemText = buildNowPlayingText(audioItem);
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultAccentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 11 downloads a cacheable, non-live track and has the cache service play it
                // when done. The play intent carries the list id, the manager preference name and
                // a load intent so the service can rebuild the list; each PendingIntent gets its
                // own RequestCodeGenerator code, so the two are not matched as one.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {

                            int requestCode = RequestCodeGenerator.next();

                            Playlist savedPlaylist = playlist;
                            String title = audioItem.title;
                            int trackIndex = itemId;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev378700.app435370.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                            if (savedPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", savedPlaylist.id);

                            }
                            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio55308_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", title);
                            }
                            Intent managerIntent = Audio55308_PlaylistManager
                                    .createLoadIntent(this, "Audio55308_playlist.json");
                            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodeGenerator.next(),
                                            managerIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same uri and autoplay intent starts it.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                // Group 12 queues a download without autoplay; live streams are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null &&
                                audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download and works only while the cache service is bound.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the row is the service's current track
                // on this same list; any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean doRelease = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                doRelease = true;
                            }
                        }
                        if (doRelease) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean doRelease = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                doRelease = true;
                            }
                        }
                        if (doRelease) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Group 18 rewinds: it seeks to 0 when the row is the current track, and resets
                // the row's saved cache progress whenever the cache service is bound; the rows
                // redraw if either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean doRelease = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                doRelease = true;
                            }
                        }
                        if (doRelease) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);
                        }
                        if (cacheService != null && playlist != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            doRelease = true;
                        }
                        if (doRelease) {
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, through the bound service or through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {

                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }

                        }
                    }
                    break;
                default:
                    // Unknown groups, and item id -1 below, go to the framework; every handled
                    // group returns true.
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The share item is forced into the action bar. The refresh item is kept only when
     * refreshNeeded is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            final SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem check = subMenu.findItem(id);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            final SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem check = subMenu.findItem(id);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the manager to load the saved list if it is younger than maxCacheAge; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.action.LOAD",
                null, this, Audio55308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55308_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with a list built from an expander that holds the folder, source,
     * modes and owner but no tracks added here, then passes the four resource array ids; the
     * manager answers with PLAYLIST_EXPANDED or ERROR and saves afterwards.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio55308_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio55308/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio55308_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio55308_track_files);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio55308_track_titles);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55308_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55308_track_types);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55308_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Without the menu item the request is only remembered; onCreateOptionsMenu replays it once
     * the item exists.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Items not marked handled fall through to the framework.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The position is saved first so restoreListPosition can return to the same row
                // once the expanded list arrives.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.goto_current_track:
                isHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text comes from the prepared service (now-playing text, plus the uri for
            // remote items), else from the local current item, else an app-name fallback.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultAccentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                isHandled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                isHandled = true;
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        }
        if (!isHandled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and current track each time the screen leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the screen returns, an expandable list is refreshed according to the manager's stored
     * status: EXPANDED expands again, SAVED reloads with a one-day maximum age (1000 * 60 * 60 *
     * 24 = 86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio55308_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers; each piece is guarded so a repeated start
     * does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so another onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent playIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The cache service's connection sets the cache files and merges this screen's cache.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop sets them back to null, so each start
        // registers one fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistsManagerFilter = new IntentFilter(
                    "com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistsManagerFilter.addAction("com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistsManagerFilter.addAction("com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistsManagerFilter.addAction("com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistsManagerFilter.addAction("com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.ERROR");
            playlistsManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistsManagerFilter);
            }
        }

        // Brings the controls up to date with whatever the service is doing.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and clears the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio55308_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps its callback from showing dialog 2 for this instance; the
        // pending item is dropped with it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * One Toast is reused so quick repeated mode changes replace the text instead of queueing
     * toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so it can be restored
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * While the service plays this list: enables the seek bar, sets its maximum to the duration
     * and its progress to the position, and posts progressUpdater one second ahead if playing.
     * Otherwise everything resets to 0:00 with the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                int seekPos;
                int trackDuration;
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view is cached yet or it holds nothing
                    // or no_track, so an error or track name already shown is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String text = TimeFormatter.format(seekPos);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    trackDuration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    String duration = trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00";
                    setTotalTimeText(duration);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each refresh. User drags seek only when the
                // service is on this list, but the elapsed time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String progressStr = TimeFormatter.format(progress);
                                setCurrentTimeText(progressStr);
                            }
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
                // Another list or no service: the bar is disabled and reset, the pause button
                // hidden, the blink stopped, and the rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs every 1000 ms while the service reports playing and stops rescheduling once it does
     * not; a position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos;
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String text = TimeFormatter.format(seekPos);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Drops the finished fetch and its item, as the inline callbacks do (used by the helper files).
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Dialog 2 opens scrolled to the top (used by the helper files).
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null argument and for the URL that last failed, so the stream fetch is skipped
     * for that URL.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state, then on the handler's thread closes progress dialog 3, builds the
     * six dialog fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title;
                    String artist;
                    String album;
                    String year;
                    String shoutcast;
                    String description;
                    // An empty result is detected by identity with TrackInfo2.empty(), so it takes
                    // the plain path with only the item's title and description.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune".
                        String cr = System.getProperty("line.separator");
                        title = item.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            title += cr + cr + trackInfo.getSongTitle();
                        }
                        // Any non-zero status value counts as online.
                        shoutcast = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // The status block gets one line each for current and unique listeners,
                        // peak, maximum and bitrate, in that order, after the online or offline
                        // line.
                        shoutcast += cr;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast += cr;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        shoutcast += cr;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        shoutcast += cr;
                        shoutcast += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        // Stream info has no artist, album or year, so those sections are hidden
                        // in dialog 2.
                        artist = "";
                        album = "";
                        year = "";
                        description = item.description;
                    } else {
                        title = item.title;
                        artist = "";
                        album = "";
                        year = "";
                        shoutcast = "";
                        description = item.description;
                    }

                    trackTitle = title;
                    trackArtist = artist;
                    trackAlbum = album;
                    trackYear = year;
                    trackShoutcast = shoutcast;
                    trackDescription = description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache service's entries for every track with the files on disk and with the
     * service's playback state, off the main thread; it returns whether any entry changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Integer, Boolean> {
        Audio55308 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {

            boolean itemUpdated = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {

                // File checks run only when caching is enabled. With it disabled, cacheExists
                // stays false, so marked entries are unmarked and DOWNLOADED entries reset to
                // NONE.
                boolean doPurge = CacheSettings.isCachingEnabled();
                boolean doAutoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioItem currentItem = null;
                if (activity.audioService != null) {

                    // When the service is on another list, an empty placeholder stands in for the
                    // current item, so no row counts as the current track.
                    final boolean onPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = onPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked before each track, so onStop's cancel ends the
                        // loop at the next track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            final boolean onTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isItemPresent(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean cacheExists = false;
                                // A marked entry keeps its mark only while its file still exists.
                                if (cacheItem.marked) {
                                    if (doPurge) {
                                        cacheExists = cacheItem.fileName != null &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    }

                                    if (!cacheExists) {
                                        activity.cacheService.setItemMarked(url, false);
                                        itemUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (doPurge) {
                                        cacheExists = cacheItem.fileName != null &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (cacheExists) {
                                        activity.cacheService.setItemMarked(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    itemUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED entries for cacheable, non-live
                                // tracks are queued again.
                                if (doAutoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() &&
                                            !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!onPlaylist || !onTrack) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        itemUpdated = true;
                                    }
                                }
                            }
                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (onPlaylist && onTrack) {

                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.cacheService.setItemState(url, state);
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isItemPresent(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean cacheExists = false;
                                if (cacheItem.marked) {
                                    if (doPurge) {
                                        cacheExists = cacheItem.fileName != null &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    }

                                    if (!cacheExists) {
                                        activity.cacheService.setItemMarked(url, false);
                                        itemUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (doPurge) {
                                        cacheExists = cacheItem.fileName != null &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (cacheExists) {
                                        activity.cacheService.setItemMarked(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    itemUpdated = true;
                                }
                            }
                        }
                    }

                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService service = activity.cacheService;
                }
            }
            return itemUpdated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the rows alone.
            if (isCancelled()) {
                return;
            }
            boolean updated = result.booleanValue();
            if (updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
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
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55308_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary swatch; otherwise it becomes the controls background.
        if (primaryColor != -1) {

            toolbarSwatchColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * With -1 the active colour comes from the toolbar theme's primary colour; the inactive colour
     * is that theme's secondary text colour derived from it, or the active colour itself when no
     * toolbar theme is set. It tints the buttons, texts and both indicators.
     */
    private void applyThemeColors(int accentColor) {

        if (accentColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }


        inactiveColor = activeColor;


        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancel clear the flag, so a later
                                // recreation does not show the dialog again.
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
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so the next showDialog(3) creates it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists;
                // otherwise it keeps its current contents.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView description_tv;
                // Each section below is shown only with non-empty text; empty fields hide the
                // heading, the divider line and the text together.
                TextView title_tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title_tv != null) {
                    title_tv.setText(trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle :
                            getString(R.string.track_has_no_title));
                }

                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year_tv != null) {
                        year_tv.setText(trackYear);
                        year_tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year_tv != null) {
                        year_tv.setVisibility(View.GONE);
                    }
                }

                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_tv != null) {
                        shoutcast_tv.setText(trackShoutcast);
                        shoutcast_tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast_tv != null) {
                        shoutcast_tv.setVisibility(View.GONE);
                    }
                }


                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                description_tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description_tv != null) {
                        description_tv.setText(trackDescription);
                        description_tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; it is re-applied only
                            // when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description_tv != null) {
                        description_tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Starts the info fetch for pendingItem. Live streams use RemoteTrackInfoTask
                // unless their URL last failed, in which case empty info is shown at once; other
                // items read tags from an asset or from a remote file.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastHtml(item.uri)) {
                            pendingItem = item;
                            RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(
                                    new RemoteTrackInfoTask.DownloadListener() {
                                        @Override
                                        public void onTrackInfoDownloaded(final TrackInfo2 trackInfo) {
                                            showTrackInfo(item, trackInfo);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            // Codes -1 and -3 record the URL, so the next request
                                            // for it goes straight to empty info.
                                            if (code == -3 || code == -1) lastBadHtml = url;
                                        }
                                    }
                            );
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        // The tags go to the dialog's tag fields; the stream renderer would blank them.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo tags) {
                                // A track that could not be read gives null: its tags show as blank.
                                if (tags == null) tags = new TrackInfo();
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackTitle = item.title;
                                trackArtist = tags.artist;
                                trackAlbum = tags.album;
                                trackYear = tags.year;
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Asset paths are the list folder, or "Audio55308/playlist_2" without a
                        // list, joined to the uri; for example uri "a.mp3" gives
                        // "Audio55308/playlist_2/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String path = playlist != null ? playlist.folder : "Audio55308/playlist_2";
                                if (path != null && !"".equals(path)) {
                                    filename = path + "/" +
                                            filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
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
                            // Other items are fetched by uri, and the same callback fills the tag
                            // fields.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed in a posted runnable,
                    // after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }
}
