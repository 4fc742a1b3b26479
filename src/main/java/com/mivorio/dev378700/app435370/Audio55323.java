/*
 * Presents an audio playlist screen that lists tracks, drives playback through a bound
 * AudioService and keeps per-track cache entries in step through a bound AudioCacheService.
 * onCreate either builds the playlist straight from array resources or asks
 * Audio55323_PlaylistManager to load or expand it; the result comes back as a local broadcast that
 * PlaylistManagerReceiver installs as currentPlaylist. Both services are bound in onStart and
 * unbound in onStop, together with three local broadcast receivers, and most methods compare
 * currentPlaylist with the service's playlist through isPlayingCurrent before touching playback.
 * Repeat and shuffle choices are stored in shared preferences and read back ahead of playlist or
 * service values. A per-track context menu opens track info dialogs, sets a track as ringtone,
 * notification or alarm sound after permission checks, shares it, or starts cache downloads.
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
import java.lang.ref.WeakReference;

public class Audio55323 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable passes it the "material" key to decide whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Intent extra read only on a fresh launch in onCreate: the index of a track to play once both
     * the playlist and the service are available, -1 when absent.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * When this extra is true on a fresh launch, autoPlayFirst stays false, so opening from a
     * notification does not start the first track.
     */
    private static final String EXTRA_IS_FROM_NOTIFICATION = "fromNotification";
    private static final String TITLE = "Audio";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open or pending
     * track info dialog, the title text and the refresh indicator survive recreation.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the activity's private preferences written by saveListPosition; only LIST_INDEX is
     * read back here, by restoreListPosition.
     */
    private static final String LIST_INDEX="listIndex";
    private static final String PLAYER_STATE="playerState";
    private static final String CURRENT_TRACK="currentTrack";

    /**
     * Starts at -1 and is filled from AppInfo.getAccentColor in onCreate; later passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int appInfo = -1;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private String statusText; // For saving the state
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in the next onPause.
     */
    private boolean retaining;
    /**
     * True when the track resources can be expanded by the playlist manager; gates the reload in
     * onRestart and the playlist save in onStop, and is kept in the saved state.
     */
    private boolean expandable;
    /**
     * Asks for track 0 to be played once both a playlist and a connected service exist; set only
     * on a fresh launch without the notification extra and cleared after the first attempt.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launch intent waiting to be played; reset to -1 after one attempt in
     * onServiceConnected or refreshList, whichever sees both playlist and service first.
     */
    private int pendingTrackIndex = -1;
    private int lastRotation = -1;

    /**
     * audioBinding is raised before bindService and audioBound after the connection arrives, so
     * onStart and playTrack never issue a second bind while one is in flight.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private AudioService audioService;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingLoad;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcaster;
    private Playlist currentPlaylist;

    /**
     * Reconciles cache entries in the background; started on every cache connection and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Extras for the SetRingtoneService intent built in startSetRingtoneService: the playlist
     * folder, the item itself and the RingtoneManager type.
     */
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_TYPE = "com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and track index remembered across a
     * permission request or the write settings screen; -1 in both means nothing is waiting.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Refresh menu item whose action view is expanded as a busy indicator; null until the options
     * menu is built, and null when the refresh item is removed.
     */
    private MenuItem refreshItem;

    private Toast toast = null;

    /**
     * Tints for the control buttons (primary) and the shuffle and repeat indicators when inactive
     * (secondary); applyColors replaces both from the theme or the toolbar swatch.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;

    /**
     * Each flag both adds its entry in onCreateItemContextMenu and is checked again in
     * onContextItemSelected before the action runs; showShareAction decides whether share appears
     * as a toolbar action or is removed.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;

    /**
     * The visibility the next blinker tick will apply to the current time view.
     */
    private boolean blinkVisible = false;

    // Toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Applying the stored state and then flipping it makes successive ticks alternate
                // visible and invisible; resetBlink stops the ticks and forces the view visible
                // again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * refreshPending records that showRefresh ran before the options menu existed, so
     * onCreateOptionsMenu can expand the indicator once refreshItem is found; needRefresh decides
     * whether the refresh item is kept in the menu at all.
     */
    private boolean refreshPending;
    private boolean needRefresh;

    /**
     * Created with the activity, so posted runnables run on the thread that created it; used to
     * run dialog work from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track info dialog should show content; cleared by its OK button or by
     * cancelling, and kept in the saved state so the dialog is filled again after recreation.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; showTrackInfo and showTags reset it to 0 for new content.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track info dialog, set by showTrackInfo or showTags and read by
     * onPrepareDialog; an empty or null value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Item whose info is being fetched; set before showDialog(DIALOG_GETTING_INFO) and cleared
     * when the result is shown or the fetch is cancelled. It is kept in the saved state, and a
     * restored non-null value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info came back null; isNewHtml compares against it so that
     * stream is shown with empty info instead of being fetched again.
     */
    volatile String lastHtml;

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int i = v.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                // The service gets this screen's playlist before the play intent, so the
                // TRACK_INDEX extra refers to this list; the index is the playlist's current one,
                // or 0 without a playlist.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (i == R.id.prev) {
            // When the service holds another playlist or none, prev only moves the cursor of the
            // local playlist and redraws the rows; nothing starts playing.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, so the button alternates
            // between the two modes and shows a toast naming the new state.
            final Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (i == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each step.
            final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            final AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as reported by hasTelephony.
            if (showRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared without a pending item; it removes that dialog,
     * and the weak reference lets it do nothing if the activity has been collected.
     */
    static class TrackInfoErrorRunnable implements Runnable {
        WeakReference<Audio55323> activityReference;

        TrackInfoErrorRunnable(final Audio55323 activity) {
            activityReference = new WeakReference<Audio55323>(activity);
        }

        @Override
        public void run() {
            final Audio55323 activity = activityReference.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_GETTING_INFO);
            }
        }
    }

    /**
     * Receives the result of a live stream info download and hands it to the activity through a
     * weak reference, so a late result after the activity is gone is dropped.
     */
    static class AudioItemLoadListener implements RemoteTrackInfoTask.DownloadListener {
        WeakReference<Audio55323> activityReference;
        AudioItem item;

        @Override
        public void onTrackInfoDownloaded(final TrackInfo2 info) {
            final Audio55323 activity = activityReference.get();
            if (activity != null) {
                if (info == null) {
                    // Remember the stream whose metadata could not be read
                    activity.lastHtml = item.uri;
                }
                // A null info still reaches showTrackInfo, which treats null like empty info and
                // shows only the item title and description.
                activity.showTrackInfo(item, info);
            }
        }

        @Override
        public void onError(final String url, final int code) {
        }

        AudioItemLoadListener(final Audio55323 activity, final AudioItem item) {
            activityReference = new WeakReference<Audio55323>(activity);
            this.item = item;
        }
    }

    /**
     * Applies playlist manager broadcasts: a loaded or expanded playlist replaces currentPlaylist,
     * a failed load starts an expansion, and an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the new playlist to the service is decided before
                // currentPlaylist is replaced, since the test compares the service's playlist with
                // the old one; the service takes it only when it has no playlist or already holds
                // this one.
                boolean startPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                // The effective modes are also read before the swap, so when preferences cannot be
                // read they come from the old playlist and carry over to the incoming one.
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist incoming = Audio55323_PlaylistManager.getCurrentPlaylist();
                if (incoming != null) {
                    currentPlaylist = incoming;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    adoptPlaylistState(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    // A freshly loaded playlist is written back through the manager.
                    savePlaylistFile();
                    if (startPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    // After the swap the seek bar and buttons are redrawn, and a service paused on
                    // this playlist restarts the blinking time.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrent()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, without a separate save, since
                // expandPlaylist already asks the manager to save after expanding; the refresh
                // indicator is hidden whether or not a playlist arrived.
                boolean startPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist incoming = Audio55323_PlaylistManager.getCurrentPlaylist();
                if (incoming != null) {
                    currentPlaylist = incoming;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    adoptPlaylistState(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    if (startPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefresh();
            } else if ("com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is mapped with valueOf; only ERROR_EXPANDING has an effect,
                // hiding the refresh indicator.
                final String statusText = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefresh();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service is playing
     * this screen's playlist; broadcasts about another playlist are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the now-playing text, the pause button and a zeroed
                    // position; Stopped resets the seek bar and clears the title unless it already
                    // reads no_track; Playing refreshes the seek bar; Paused starts the blinking
                    // time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change, so the adapter can show the new state
                // of the current track.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateSeekBar sets from the service duration.
                    final int position = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows no_track; a non-empty text is replaced by an empty
                // title when the service is stopped and the title shows something other than
                // no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title.
                final String message = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action needed
            } else if ("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR".equals(action)) {
                // No action needed
            }
        }
    }

    /**
     * Links the activity with AudioService; on connection it aligns the service and screen
     * playlists, then runs any pending autoplay once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder must be a ServiceBinder; the service comes out of its weak reference, so
            // audioService can still be null here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            updateSeekBar();
            if (audioService != null) {
                if (isPlayingCurrent()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (currentPlaylist != null && audioService != null) {
                final Playlist playlist = audioService.getPlaylist();
                // A non-empty service playlist that matches this one replaces currentPlaylist, so
                // the screen and the service share one instance with the same index and state. A
                // non-empty but different service playlist is left alone, and an empty or missing
                // one receives this playlist without autostart.
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Pending autoplay runs only if canAutoPlay allows it, but the request is cleared
                // either way so it is tried once; a launch index takes precedence over
                // autoPlayFirst.
                if (pendingTrackIndex >= 0) {
                    if (canAutoPlay()) {
                        playTrack(pendingTrackIndex);
                    }
                    pendingTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay()) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps the last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * Links the activity with AudioCacheService; each connection selects the current cache file,
     * merges this screen's cache file into it and starts a new CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio55323_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio55323.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * The gate used throughout: true only when the service holds a playlist that isSameAs this
     * screen's playlist.
     */
    private boolean isPlayingCurrent() {
        return audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
    private boolean canAutoPlay() {
        // audioService is dereferenced directly, so callers check it is non-null first.
        return audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent());
    }

    /**
     * Precedence is the stored preference, then the current playlist, then the service, then OFF.
     * readRepeatPref falls back to OFF whenever preferences exist, so the later sources are used
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode effectiveMode = readRepeatPref();
        if (effectiveMode == null) {
            if (currentPlaylist != null) {
                effectiveMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                effectiveMode = audioService.getRepeatMode();
            } else {
                effectiveMode = Playlist.RepeatMode.OFF;
            }
        }
        return effectiveMode;
    }

    /**
     * Same precedence as for repeat: preference, current playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode effectiveMode = readShufflePref();
        if (effectiveMode == null) {
            if (currentPlaylist != null) {
                effectiveMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                effectiveMode = audioService.getShuffleMode();
            } else {
                effectiveMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return effectiveMode;
    }

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode readMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF, so this returns null only when no preferences object is
            // available.
            final String stringValue = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            readMode = Playlist.RepeatMode.valueOf(stringValue);
        }
        return  readMode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode readMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL.
            final String stringValue = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            readMode = Playlist.ShuffleMode.valueOf(stringValue);
        }
        return  readMode;
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void adoptPlaylistState(final Playlist playlist) {
        // If the service has no playlist, the new one is simply handed over. If the service's
        // playlist matches currentPlaylist, only its player state is copied. Otherwise the service
        // must hold a playlist isSameAs the new one, or the method returns without touching the
        // service.
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // playing; otherwise the item is looked up in the new playlist by item, then
                    // by URI. For example, if the service playlist's index no longer matches its
                    // current item and that item sits at row 6 of the new list, row 6 becomes
                    // current; an index of -1 leaves the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (an empty list or one
     * partly visible row), with commit so it is written before the call returns; called on every
     * pause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, position);
                    if (currentPlaylist != null) {
                        // The player state and current index are stored only when a playlist
                        // exists.
                        editor.putString(PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, row 0 if none was stored; refreshList calls it after every
     * adapter update.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * If the menu has not been built yet, the request is remembered in refreshPending and replayed
     * by onCreateOptionsMenu.
     */
    private void showRefresh() {
        final MenuItem item = refreshItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefresh() {
        final MenuItem item = refreshItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }
        // The pending request is dropped even when there is no menu item to collapse, so a later
        // menu build does not show a stale indicator.
        refreshPending = false;
    }

    private static String getEventName() {
        // Builds "audio_event" from TITLE.
        return TITLE.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; types other than alarm, notification and ringtone
     * throw IllegalArgumentException.
     */
    private String getRingtoneLabel(final int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return label;
    }

    private SharedPreferences getPrefs() {
        // A named private preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from
        // the activity-private preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev378700.app435370.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The first call creates the adapter with this activity as its three listeners; later calls
     * only swap in the current playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio55323);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        // Autoplay runs here when the service is already connected and a playlist exists,
        // mirroring onServiceConnected; the launch index wins over autoPlayFirst, and when neither
        // is pending the method returns with nothing to clear.
        if (currentPlaylist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                if (canAutoPlay()) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else if (autoPlayFirst) {
                if (canAutoPlay()) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    private void updatePlayButtons(final boolean playing) {
        // The pause button shows only when playback is running on this screen's playlist; every
        // other case shows play. Both views are looked up lazily because onStop and playTrack
        // clear cached views.
        final boolean show = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is updated even when the view cannot be found, so the saved state and later
        // title checks see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void resetBlink() {
        // Stops the blinking and forces the current time visible, so it is never left hidden after
        // a state change.
        if (blinker == null || currentTimeView == null) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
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

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        boolean handled = true;

        if (id == R.id.repeat_mode_off ||
                id == R.id.repeat_mode_single ||
                id == R.id.repeat_mode_all) {
            // Repeat items need a playlist; without one the item is not handled here and goes to
            // the superclass.
            Playlist.RepeatMode mode = null;
            if (id == R.id.repeat_mode_off) {
                if (currentPlaylist != null) {
                    mode = Playlist.RepeatMode.OFF;
                } else {
                    handled = false;
                }
            } else if (id == R.id.repeat_mode_single) {
                if (currentPlaylist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                } else {
                    handled = false;
                }
            } else if (id == R.id.repeat_mode_all) {
                if (currentPlaylist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                } else {
                    handled = false;
                }
            }
            if (handled) {
                setRepeatMode(mode, null);
            }
        } else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            // The shuffle mode is applied and saved without a toast, and the item is then also
            // passed to the superclass.
            Playlist.ShuffleMode mode;
            if (id == R.id.shuffle_mode_off) {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            } else {
                mode = Playlist.ShuffleMode.SHUFFLE;
            }
            setShuffleMode(mode, null);
            handled = false;
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text when a track is prepared, followed
            // by a space and the item URI for remote items; otherwise it is built from the
            // playlist's current item, and if still empty it names the app.
            String messageText = "";

            if (audioService != null && audioService.isPrepared()) {
                final String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    messageText = getString(R.string.listening_to, title);
                }
                final AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += audioItem.uri;
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                messageText = getListeningText(currentPlaylist.getCurrentItem());
            }

            if (messageText.length() == 0) {
                messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfo));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
            startActivity(intent);
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the playlist is rebuilt, so restoreListPosition
            // can return to it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            // This item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the mode on the screen's playlist and on the service's playlist, shuffling each when
     * SHUFFLE is chosen, then updates the icon, saves the preference and shows an optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String notice) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    // The service playlist is shuffled only when its order differs from the
                    // already shuffled local one, so a shared instance is not shuffled twice.
                    if (!playlist.hasSameOrder(currentPlaylist)) {
                        playlist.shuffle();
                    }
                } else {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * SEQUENTIAL resets the base shuffle drawable with the secondary tint; SHUFFLE keeps the
     * drawable and switches to the primary tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int tint = secondaryTint;
            switch (mode) {
                case SEQUENTIAL: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;
                }

                case SHUFFLE: {
                    tint = primaryTint;
                    break;
                }
                default: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    indicatorShuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorShuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and stores it under
     * REPEAT_MODE; a null notice, as from the options menu, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String notice) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * primary tint and ALL_TRACKS the plain icon in the primary tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int tint = secondaryTint;
            switch (mode) {
                case OFF: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    break;
                }
                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryTint;
                    break;
                }
                case ALL_TRACKS: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = primaryTint;
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                }
                default: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    indicatorRepeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorRepeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55323_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout's root, which onToolbarSwatchReady finds
            // again to color the controls.
            viewStub.setInflatedId(View.NO_ID);

            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfo == -1) {
            appInfo = AppInfo.getAccentColor(this);
        }

        boolean haveSavedContext = false;
        // haveSavedContext is true when a track info fetch was in progress, which makes the
        // playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            haveSavedContext = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            expandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }
        boolean haveIntentContext = false;
        final Intent intent = getIntent();
        // Launch extras are read only without saved state, so recreation does not replay an
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            pendingTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            haveIntentContext = intent.getBooleanExtra(EXTRA_IS_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = savedInstanceState == null && !haveIntentContext;
        // When the manager is idle, an expandable playlist is loaded through the manager with a
        // max age of 0 when info is being shown or fetched, or 86400000 ms (24 hours) otherwise; a
        // non-expandable one is built here from the array resources.
        if (!Audio55323_PlaylistManager.isLoading(this)) {
            expandable = Playlist.isExpandable(this, R.array.Audio55323_track_types, R.array.Audio55323_track_files);
            if (expandable) {
                needRefresh = true;
                // Load, then possibly expand
                loadPlaylist(showingTrackInfo || haveSavedContext ? 0L : 86400000L);
            } else {
                // Build the playlist from the track resources
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio55323/playlist_15";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio55323_track_files, R.array.Audio55323_track_titles, R.array.Audio55323_track_descriptions, R.array.Audio55323_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getEffectiveShuffleMode();
                tracks.repeatMode = getEffectiveRepeatMode();
                tracks.ownerClassName = getClass().getName();
                currentPlaylist = tracks.build();
                refreshList();
            }
        } else {
            // While the manager is still working, only the flags are set, on a fresh start; the
            // playlist arrives later through PlaylistManagerReceiver, and an expansion in progress
            // shows the refresh indicator.
            if (savedInstanceState == null) {
                expandable = needRefresh = Playlist.isExpandable(this, R.array.Audio55323_track_types, R.array.Audio55323_track_files);
            }
            if (Audio55323_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio55323.this, adLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so tints come from the toolbar theme until
        // onToolbarSwatchReady supplies colors.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position; both OK and cancel clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_INFO: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, drops the pending item
                // and removes the dialog so the next showDialog builds a fresh one; nothing
                // happens when no task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows track_has_no_title; every other section
                        // (heading, line, text) is hidden when its value is null or empty.
                        final String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(trackTitle);
                    }

                    View lineView = trackInfoView.findViewById(R.id.artist_heading);
                    View titleView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    lineView = trackInfoView.findViewById(R.id.album_heading);
                    titleView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    lineView = trackInfoView.findViewById(R.id.year_heading);
                    titleView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    titleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    lineView = trackInfoView.findViewById(R.id.description_heading);
                    titleView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's views have
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query the stream URL unless it is the last one that returned no
                    // info, in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        // Try to get track info from this URL
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final AudioItemLoadListener listener = new AudioItemLoadListener(Audio55323.this, item);
                            final RemoteTrackInfoTask downloader = new RemoteTrackInfoTask(listener);
                            infoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback callback = new TrackInfoCallback(Audio55323.this, item);
                        // Assets are opened under the playlist folder, or the default folder
                        // without a playlist; an empty or null folder leaves the URI as is. For a
                        // URI "a.mp3" in the default folder the asset path is
                        // "Audio55323/playlist_15/a.mp3".
                        if (item.isAsset()) {
                            // Get track info from asset file
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio55323/playlist_15";
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(Audio55323.this, item));
                                }
                            }
                        } else {
                            // Get track info from a non-asset file
                            final RemoteInfoTask streamTask = new RemoteInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item (for example after a cancel) the progress dialog is
                    // removed through a posted runnable, after this preparation has returned.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(Audio55323.this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                final int item = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem menuItem = shuffleSubMenu.findItem(item);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int item = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        item = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        item = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem menuItem = repeatSubMenu.findItem(item);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio55323_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)  {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)  {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(SAVED_LAST_BAD_7_HTML, lastHtml);
        state.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        state.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefresh);
        state.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, expandable);
        state.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Activity and Service are not bound outside the START-STOP interval.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // audioBinding is raised before binding so a second onStart or a playTrack before the
        // connection arrives does not bind again.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            final Intent intent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, Audio55323.this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service's connection sets the cache files and merges this screen's cache.
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start and unregistered in onStop; they
        // listen only on the local broadcast manager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the idle state of the controls until the service connection supplies real values.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (expandable && !Audio55323_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // Stop any running cache sync
        if (cacheSyncTask != null) {
            // Cancelling lets the running sync leave its item loop at the next isCancelled check
            // and skip onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service and stop receivers
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookup finds them again.
        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled and the service reference dropped, since a late
        // callback can only reach the activity through a weak reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Makes the index current in the local playlist first, so the cursor moves even when nothing
     * can play; playback needs both an adapter item at that index and a connected service.
     */
    private void playTrack(final int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        // The service receives this playlist without autostart, and the play intent carries the
        // chosen index.
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);

        final Intent intent = new Intent(audioService.getPlayAction(), null, Audio55323.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing titleView makes the next updateSeekBar replace the title with the service's
        // now-playing text.
        titleView = null;

        // When the service is not bound yet, the same play intent is used to bind it; otherwise
        // the controls are refreshed at once.
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Resets the controls to an idle state unless the service is playing this playlist; otherwise
     * sets the range, position and times from the service, schedules progress updates while
     * playing and attaches the drag listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrent()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view is not cached or the title is missing
                // or shows no_track, so a message set by a broadcast is not overwritten.
                if (titleView == null || statusText == null || (statusText != null && statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                String timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(timeText);
                // While playing, progressUpdater is scheduled one second later and keeps
                // rescheduling itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int seekPos, final boolean fromUser) {
                    // Only respond if user changed the seek position directly, i.e., by dragging the thumb
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(seekPos);
                            }
                            setCurrentTime(TimeFormatter.format(seekPos));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekbar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekbar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Runs once a second while the service is playing, copying its position into the seek bar and
     * current time; a position of -1 shows 0:00, and once playback stops it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * From API 23 the system write settings permission must be granted by the user; on older
     * versions writing is always allowed.
     */
    private boolean canWriteSettings() {
        boolean yes;
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                yes = true;
            } else {
                yes = false;
            }
        } else {
            yes = true;
        }
        return yes;
    }

    /**
     * Remembers the request, asks for confirmation and opens the system write settings screen for
     * this package with request code 50, which onActivityResult resumes; declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int type, final int index) {
        pendingType = type;
        pendingTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * The playlist is handed to the manager through its static setter before the save intent
     * starts, since the intent carries only the file name.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.action.SAVE", null, this, Audio55323_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55323_playlist.json");
        Audio55323_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Starts a load of the playlist file; the manager replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.action.LOAD", null, this, Audio55323_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55323_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reconciles the cache service's entries with the playlist in the background and reports
     * whether any entry changed, so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio55323 activity;

        @Override
        protected final Boolean doInBackground(final Object[] args) {
            boolean changed = false;
            // Nothing happens without a playlist and a connected cache service.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                final boolean autoDeleteCache = CacheSettings.isCachingEnabled();
                final boolean autoDownloadCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean thisPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String filename = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            // A marked entry whose file is missing is unmarked, and an unmarked
                            // DOWNLOADED entry is marked when its file exists or reset to NONE
                            // when it does not. Files are checked only when caching is enabled and
                            // the entry has a file name; otherwise they count as missing.
                            if (activity.cacheService.isItemPresent(filename)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.marked) {
                                    boolean fileExists = false;
                                    if (autoDeleteCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFilename = activity.cacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(cacheFilename);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemMarked(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (autoDeleteCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemMarked(filename, true);
                                    } else {
                                        activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, QUEUED entries for cacheable non-live
                                // items are queued again; PLAYING or STREAMING entries that are
                                // not the service's current item on this playlist become STOPPED.
                                if (autoDownloadCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!thisPlaylist || !isCurrent) {
                                        activity.cacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item on this playlist gets STREAMING or
                            // PLAYING while playing and PAUSED while paused, whether or not it
                            // already had a cache entry.
                            if (thisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(filename, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemState(filename, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service, only the marked and downloaded checks
                    // run; playback states are left as they are.
                    final int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String filename = item.uri;
                            if (activity.cacheService.isItemPresent(filename)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.marked) {
                                    boolean fileExists = false;
                                    if (autoDeleteCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemMarked(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (autoDeleteCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemMarked(filename, true);
                                    } else {
                                        activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(final Boolean changedResult) {
            // A cancelled task does not touch the list; otherwise rows are redrawn only when an
            // entry changed.
            if (isCancelled()) {
                return;
            }
            if (changedResult && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Posted when an asset cannot be opened; shows the item with empty info, through a weak
     * reference so nothing happens once the activity is gone.
     */
    static class ShowTrackInfoRunnable implements Runnable {
        AudioItem item;
        WeakReference<Audio55323> activityReference;

        ShowTrackInfoRunnable(final Audio55323 activity, final AudioItem item) {
            activityReference = new WeakReference<Audio55323>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            final Audio55323 activity = activityReference.get();
            if (activity != null) {
                activity.showTrackInfo(item, TrackInfo2.empty());
            }
        }
    }

    /**
     * Clears the pending fetch at once and posts the dialog work to the handler, so it can be
     * called from task callbacks; the posted part removes the progress dialog and shows the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingItem = null;
        infoTask = null;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_INFO);

                String shoutcastText = "";
                String trackInfo = "";
                // Null or empty info shows only the item title and no server block; otherwise the
                // song title follows the item title after a blank line.
                if (info == null || info == TrackInfo2.empty()) {
                    // No metadata available
                    trackInfo = item.title;
                } else {
                    String crlf = System.getProperty("line.separator");
                    String title = info.getSongTitle();
                    if (title.length() > 0) {
                        trackInfo = item.title + crlf + crlf + title;
                    } else {
                        trackInfo = item.title;
                    }
                    StringBuilder sb = new StringBuilder();
                    // The server block has five lines: online or offline from a non-zero status,
                    // current and unique listeners, peak listeners, maximum listeners and bitrate.
                    sb.append(getString(info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline));
                    sb.append(crlf);
                    sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                    sb.append(crlf);
                    sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                    sb.append(crlf);
                    sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                    sb.append(crlf);
                    sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                    shoutcastText = sb.toString();
                }

                trackInfoTitle = trackInfo;
                trackInfoShoutcast = shoutcastText;

                // Live stream info carries no tags, so artist, album and year are cleared and only
                // the item description is kept.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(item.uri);
            }
        });
    }

    // Shows an asset or remote file's tags (title, artist, album, year) in the info dialog. A
    // null result leaves them blank, with the item's title and description.
    private void showTags(final AudioItem item, final TrackInfo info) {
        pendingItem = null;
        infoTask = null;
        removeDialog(DIALOG_GETTING_INFO);
        trackInfoTitle = item.title;
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Delivers asset and remote file tags. The weak reference drops a result that arrives after
     * the activity is gone.
     */
    static class TrackInfoCallback implements TrackInfoListener {
        WeakReference<Audio55323> activityReference;
        AudioItem pendingItem;

        TrackInfoCallback(final Audio55323 activity, final AudioItem item) {
            activityReference = new WeakReference<Audio55323>(activity);
            this.pendingItem = item;
        }

        @Override
        public void onTrackInfoLoaded(final TrackInfo info) {
            final Audio55323 activity = activityReference.get();
            if (activity != null) {
                activity.showTags(pendingItem, info);
            }
        }
    }

    // Whether the URL differs from the last one whose metadata could not be read
    private boolean isNewHtml(final String url) {
        // A null URL is never new, and any non-null URL is new when no failure has been recorded;
        // a URL equal to lastHtml is not new.
        boolean isNew = lastHtml == null || !lastHtml.equals(url);
        return url != null && isNew;
    }

    /**
     * Hands the manager an empty playlist carrying the folder, modes and owner, then asks it to
     * expand the track resources and save the result; the application context is used for the
     * intent, and the reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55323_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio55323/playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio55323_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55323_track_files);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55323_track_titles);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55323_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55323_track_types);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55323_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh indicator stays up until the expanded broadcast or an expansion error hides
        // it.
        showRefresh();
    }

    private void startSetRingtoneService(final int index, final int type) {
        // Requires mounted external storage, a valid item that is not a live stream, and telephony
        // for ringtones; each failure shows a toast naming the sound type instead of starting the
        // service.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            final AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(EXTRA_AUDIO_ITEM, item);
                intent.putExtra(EXTRA_AUDIO_FOLDER, currentPlaylist.folder);
                intent.putExtra(EXTRA_AUDIO_TYPE, type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean result = true;
        final int item = menuItem.getItemId();
        final int group = menuItem.getGroupId();
        if (item != -1) {
            switch (group) {
                case 1: {
                    if (!showRingtone) {
                        break;
                    }
                    // Without the system write settings permission, the system settings screen is
                    // opened first; setAsSound then checks the storage permission.
                    if (!canWriteSettings()) {
                        requestWriteSettingsThenSet(1, item);
                        break;
                    }
                    setAsSound(1, item);
                    break;
                }
                case 2: {
                    if (!showNotification) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettingsThenSet(2, item);
                        break;
                    }
                    setAsSound(2, item);
                    break;
                }
                case 3: {
                    if (!showAlarm) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettingsThenSet(3, item);
                        break;
                    }
                    setAsSound(3, item);
                    break;
                }
                case 4: {
                    if (!showShare) {
                        break;
                    }
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(item);
                        if (audioItem != null) {
                            String messageText = getListeningText(audioItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfo));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(Audio55323.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio55323.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                // Group 11 downloads a cacheable, non-live track and plays it afterwards: the
                // cache service receives a PendingIntent that starts AudioService with the track
                // index, playlist id, manager prefix and title, plus a second PendingIntent that
                // reloads the playlist file.
                case 11: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(item);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    final int requestCode = RequestCodeGenerator.next();
                                    final Playlist playlist = currentPlaylist;
                                    final String title = audioItem.title;
                                    final Intent intent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, Audio55323.this, AudioService.class);
                                    intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", item);
                                    intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX", Audio55323_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", title);
                                    }
                                    final Intent loadIntent = Audio55323_PlaylistManager.buildLoadIntent(this, "Audio55323_playlist.json");
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodeGenerator.next. With flags 0, an earlier PendingIntent
                                    // whose intent differs only in extras would otherwise be
                                    // reused with the old track index.
                                    intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                    final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (autoplayIntent != null) {
                                        // A connected cache service starts the download directly;
                                        // otherwise a DOWNLOAD intent with the same autoplay
                                        // PendingIntent is sent to it.
                                        if (cacheService != null) {
                                            cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                        } else {
                                            final Intent downloadIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(Audio55323.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Group 12 only queues the download, directly or through a DOWNLOAD intent with
                // autoplay off.
                case 12: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(item);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService == null) {
                                        Intent downloadIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    } else {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(item);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(item);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 pause or stop only when the service holds this playlist and the
                // chosen row is its current track.
                case 16: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean sameItem = currentPlaylist.isSameAs(audioService.getPlaylist());
                        if (sameItem) {
                            if (currentPlaylist.isCurrentIndex(item)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean sameItem = currentPlaylist.isSameAs(audioService.getPlaylist());
                        if (sameItem) {
                            if (currentPlaylist.isCurrentIndex(item)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Group 18 restarts a track from 0: the current track is sought to 0 and its cache
                // progress reset, while another track only has its stored progress reset when the
                // cache service is bound; rows are redrawn only if something was reset.
                case 18: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean syncCache = false;
                        boolean sameItem = currentPlaylist.isSameAs(audioService.getPlaylist());
                        if (sameItem && currentPlaylist.isCurrentIndex(item)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                final String audioUrl = currentPlaylist.getUri(item);
                                cacheService.setItemProgress(audioUrl, 0);
                            }
                            syncCache = true;
                        } else if (cacheService != null) {
                            final String audioUrl = currentPlaylist.getUri(item);
                            cacheService.setItemProgress(audioUrl, 0);
                            syncCache = true;
                        }
                        if (syncCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(item);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Group 6 records the item and shows the progress dialog, whose preparation starts
                // the info fetch.
                case 6: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(item);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Builds "title (artist, album, year)", skipping empty parts and the parentheses when all
     * three are empty, then appends the URI for remote items. For example, title "Song", artist
     * "A" and year "1999" give "Song (A, 1999)". Without a title the URI alone is used, and the
     * result is always wrapped in listening_to.
     */
    private String getListeningText(final AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String s = title + " (";
                    if (haveArtist) {
                        s += artist;
                        if (haveAlbum) {
                            s += ", " + album;
                        }
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            s += album;
                            if (haveYear) {
                                s += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                s += year;
                            }
                        }
                    }
                    s += ")";
                    title = s;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackInfo = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                trackInfo = item.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55323_activity_title);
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
        // Passes the shared helper this activity and the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout used in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int selectedColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout root = (LinearLayout) findViewById(R.id.music_controls);
            if (root != null) {
                root.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(selectedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write settings screen opened by requestWriteSettingsThenSet; if the
        // permission is now granted the remembered request continues to setAsSound, otherwise it
        // is dropped.
        if (requestCode == 50) {
            // Returned from the write settings screen
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setAsSound(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With -1 the primary tint comes from the toolbar theme, keeping the previous value if no
     * theme is set; any other value is used directly. The secondary tint is derived from the
     * primary through the theme's secondary text color, or equals it without a theme.
     */
    private void applyColors(final int swatchColor) {
        if (swatchColor == -1) {
            int pressedColor = 0;
            final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                pressedColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                primaryTint = pressedColor;
            }
        } else {
            primaryTint = swatchColor;
        }
        secondaryTint = primaryTint;
        final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryTint);
        }
        // Playback buttons and time and title texts take the primary tint, while the shuffle and
        // repeat indicators take the secondary tint until their update methods tint them for the
        // active mode.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    // type is the context menu group: 1 ringtone, 2 notification, 3 alarm
    private void setAsSound(final int type, final int index) {
        // The type doubles as the permission request code, so onRequestPermissionsResult cases 1
        // to 3 match these groups. With storage permission already granted, the service starts at
        // once and the stored request is cleared; otherwise a rationale dialog or the system
        // prompt is shown first.
        pendingType = type;
        pendingTrack = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio55323.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling
     * calls the separate cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device is treated as having telephony; otherwise a phone
        // type of NONE means it has none.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private static boolean isStorageMounted() {
        // Only the MEDIA_MOUNTED state counts as usable storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showToast(final String message) {
        // One Toast is reused, so quick successive notices replace its text rather than queueing
        // new toasts; null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
