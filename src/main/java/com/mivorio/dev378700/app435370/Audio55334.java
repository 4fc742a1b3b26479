/*
 * Shows a list of audio tracks built from resource arrays, plays them through a bound
 * AudioService, and offers per-track actions: setting a system sound, sharing, caching through
 * AudioCacheService, and a track info dialog. The playlist field is the shared state at the
 * centre: onCreate either builds it at once or asks Audio55334_PlaylistManager to load or expand
 * it, and PlaylistManagerReceiver later swaps in the result and hands it to the service. onStart
 * binds both services and registers three local receivers, and onStop unbinds them, unregisters
 * the receivers, saves an expandable list and cancels the cache sync. The player bar follows the
 * service only while isCurrentPlaylistActive holds. Track info goes through dialog 3, a progress
 * dialog whose preparation starts the fetch, and then dialog 2, which shows the result.
 */
package com.mivorio.dev378700.app435370;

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

public class Audio55334 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper serves every instance of this screen; in this class it only answers
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set from the body color in onToolbarSwatchReady when that color is not -1, and painted onto
     * the music controls layout.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle, recorded even when the title view is missing. It is
     * saved as "StatusText" and compared with the no_track string to decide whether a new title
     * may replace the one shown.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection. It stays null until the first connection and is
     * cleared in onDestroy, so callers check it before use; canAutoPlay relies on its callers
     * having checked.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is created and registered in onStart only while its field is
     * null, and is unregistered and nulled in onStop, so repeated start and stop cycles do not
     * register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from the return value of bindService in onStart, so true means the bind was accepted,
     * not that cacheConnection has run. audioCacheService can still be null; the download and
     * delete menu actions then fall back to starting AudioCacheService with intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched in onCreate; all three receivers are registered through it, so only broadcasts sent
     * inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Started anew by every cacheConnection connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can find its
     * fields and scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState reads it from the
     * view, onCreate restores it, onPrepareDialog applies it, and it goes back to 0 for a newly
     * shown dialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 shows. fillTrackInfo or showTrackTags fill them,
     * onSaveInstanceState and onCreate carry them across recreation, and a null or empty value
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context menu choice until the
     * fetch finishes, fails or is cancelled, and is saved as "GettingTrackInfo" so onCreate can
     * tell that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info fetch failed. isNewHtml compares against it, so
     * asking again for the same stream skips the network. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Whether the track arrays describe a list that Audio55334_PlaylistManager loads, expands and
     * saves. When false, onCreate builds the list directly and onStop saves nothing.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch without the fromNotification extra; the first connection or
     * list refresh that has both a playlist and a service consumes it.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found only when needRefreshAction is true at menu creation, otherwise null; showRefreshItem
     * and hideRefreshItem expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action belongs in the menu; it is set for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Both its OK button and cancel clear it, and
     * onCreate uses it, with pendingTrackItem, to pick a load age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader trackInfoRequest;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not read yet; onCreate fills it with the accent color, and it is passed to
     * AppInfo.getAppName when a share text falls back to the app name.
     */
    int defaultColor = -1;
    /**
     * The pending sound request: pendingRequestType holds a context menu group (1 ringtone, 2
     * notification, 3 alarm) and pendingRequestTrack a list position. Both are -1 when nothing is
     * pending, and they carry the request through the write-settings screen and the storage
     * permission prompt.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Both icon colors keep this starting value until applyToolbarColors gets a button color or
     * finds a toolbar theme. normalIconColor goes to play, pause, previous, next and the text
     * views; activeIconColor goes to the shuffle and repeat indicators.
     */
    private int normalIconColor = -536870913;
    private int activeIconColor = -536870913;

    /**
     * serviceBinding is set when a bind is requested and reset only in onStop; together with
     * serviceBound it keeps onStart from requesting a second bind while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and are checked again when an entry is chosen.
     */
    private boolean showRingtoneOption =  true;
    private boolean showNotificationOption =  true;
    private boolean showAlarmOption =  true;

    /**
     * showShareOption gates the context menu entry; showShareAction decides in onCreateOptionsMenu
     * whether the toolbar share item stays.
     */
    private boolean showShareOption =  true;
    private boolean showShareAction =  true;

    /**
     * Phase of the paused-time blink run by blinkTimer.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run there; the
     * info fetch callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state so a recreation does not play it again; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it picks up the service, refreshes the controls and
     * starts the blink when the service has this screen's list paused; it then reconciles the two
     * lists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; serviceReference.get() may give null, which the
            // later checks on audioService tolerate.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation needs both lists. Without a local playlist, as with an expandable
            // list still loading, it waits for PlaylistManagerReceiver, and auto-play waits with
            // it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service busy with a different non-empty list keeps it; the player bar then
                // shows the idle state because isCurrentPlaylistActive is false.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a list equal to ours, its instance is
                    // adopted, so the adapter and the service share one object and see the same
                    // current index and player state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing startPosition and auto-start after touching the service's list
                        // means the connection by itself starts nothing.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list or an empty one receives this screen's list, again
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-play runs only once the lists are in place. A track index from the
                // launching intent wins over playing from the start. Both are cleared so a later
                // reconnect does not restart playback. As in refreshTrackList, playback starts only
                // when the service is stopped, or paused on a different list.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay()) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Runs last so the indicators match the modes after any list change.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each connection starts a new CacheSyncTask after the cache file setup, so the sync runs
     * against the merged cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio55334_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio55334.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Losing the cache service also drops trackInfoRequest.
            trackInfoRequest = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run flips blinkVisible; since it starts false, the first run hides the
                // label, the next shows it, and so on.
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
     * Polls the service position while it plays. It reschedules itself through the seek bar every
     * 1000 ms and stops once isPlaying is false; refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position: the label then shows "0:00" while the
                    // raw -1 still goes to the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio55334.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. Each entry's group id names the action and its item id is the row
     * position, so onContextItemSelected recovers both without extra state. Nothing is added for
     * an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info, group 6, is offered only when the row has an item; otherwise a
                // generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony; setAsSound refuses a ringtone
            // without telephony as well.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position,
                        0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Same string resource as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55334_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for a track. With a title, the non-empty artist, album and year follow
     * in parentheses, comma separated, and a remote item adds a space and its uri; without a title
     * the uri alone is used. For title "Song", artist "A", no album and year "1999" the label is
     * "Song (A, 1999)". The label is wrapped in the listening_to string even when it is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String text = "";
            String artist;
            String album;
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                artist = item.artist;
                album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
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
                }

                if (item.isRemote()) {
                    String prefix = text;
                    if (text.length() > 0) {
                        prefix = text + " ";
                    }

                    text = prefix + item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }

            trackLabel = text;
        }

        return getString(R.string.listening_to, new Object[]{trackLabel});
    }

    /**
     * Return from the write-settings screen that requestWriteSettingsPermission opened with code
     * 50. The result code is not consulted; canWriteSettings is asked again. If writing is now
     * allowed the pending request moves on to handleSoundRequest, otherwise the pending pair is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestTrack != -1) {
                    this.handleSoundRequest(this.pendingRequestType, this.pendingRequestTrack);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play, pause and stop are sent through startService with
     * intents built from the bound service's own action strings and class, so they do nothing
     * until the service has connected.
     */
    @Override
    public void onClick(View view) {
        RecyclerView.Adapter adapter;
        Intent intent;
        Playlist.RepeatMode repeatMode;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        // Play hands this screen's list to the service and starts at the list's
                        // current index, or 0 when there is no list.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list, previous and next go to the service;
                    // otherwise only the local current index moves and the rows are redrawn, with
                    // no playback.
                    if (this.isCurrentPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isCurrentPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a confirmation
                    // toast.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    repeatMode = this.getRepeatMode();

                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches context menu choices: the item id is the row position and the group id the
     * action, as set in onCreateItemContextMenu. Handled groups return true; unknown groups and
     * position -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        Intent intent = null;
        boolean logSelection = false;
        AudioItem track;
        switch (group) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. From
            // Build.VERSION_CODES.M on the app must first be allowed to write system settings, so
            // requestWriteSettingsPermission comes first when needed; handleSoundRequest then
            // deals with the storage permission.
            case 1:
                if (!this.showRingtoneOption) {
                    break;
                }

                if (this.canWriteSettings()) {
                    this.handleSoundRequest(1, position);
                } else {
                    this.requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (!this.showNotificationOption) {
                    break;
                }

                if (this.canWriteSettings()) {
                    this.handleSoundRequest(2, position);
                } else {
                    this.requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (!this.showAlarmOption) {
                    break;
                }

                if (this.canWriteSettings()) {
                    this.handleSoundRequest(3, position);
                } else {
                    this.requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (!this.showShareOption) {
                    break;
                }

                // Share sends the track label as plain text through ACTION_SEND, with the app name
                // as fallback when the label is empty.
                if (this.playlist != null) {
                    track = this.playlist.getItem(position);
                    if (track != null) {
                        String trackLabel = this.buildTrackLabel(track);
                        if (trackLabel.length() == 0) {
                            trackLabel = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.defaultColor)});
                        }

                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", trackLabel);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            case 6:
                if (this.playlist != null) {
                    track = this.playlist.getItem(position);
                    if (track != null) {
                        // Dialog 3 reads pendingTrackItem in onPrepareDialog and starts the fetch
                        // there.
                        this.pendingTrackItem = track;
                        this.showDialog(3);
                    }
                }
                break;
            // Group 11 downloads the track and plays it once downloaded. Live streams and items
            // that cannot be cached are skipped.
            case 11:
                if (this.playlist == null) {
                    break;
                }

                track = this.playlist.getItem(position);
                if (track == null || !track.isCacheable() || track.type.isLiveStream()) {
                    break;
                }

                // Two fresh request codes keep each PendingIntent distinct. With flags 0,
                // PendingIntent.getService returns an existing matching PendingIntent unchanged,
                // and extras do not count in that match, so a reused code could bring back old
                // extras.
                int cacheRequestCode = RequestCodeGenerator.next();
                Playlist cachePlaylist = this.playlist;
                String cacheTitle = track.title;
                // The completion intent is a PLAY command for AudioService carrying the track
                // index, playlist id, manager prefix and, when present, the title. It also carries
                // a PendingIntent that loads the playlist file, built by
                // Audio55334_PlaylistManager.buildLoadIntent.
                Intent onCompleteIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, this, AudioService.class);
                onCompleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", position);
                onCompleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                if (cachePlaylist != null) {
                    onCompleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", cachePlaylist.id);
                }

                onCompleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX", Audio55334_PlaylistManager.getPrefix());
                if (cacheTitle != null && !cacheTitle.isEmpty()) {
                    onCompleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", cacheTitle);
                }

                Intent loadIntent = Audio55334_PlaylistManager.buildLoadIntent(this, "Audio55334_playlist.json");
                int requestCode = RequestCodeGenerator.next();

                PendingIntent loadPending = PendingIntent.getService(this, requestCode, loadIntent, 0);
                onCompleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT", loadPending);
                PendingIntent pendingIntent = PendingIntent.getService(this, cacheRequestCode, onCompleteIntent, 0);
                // With the cache service bound the download starts directly; otherwise the
                // DOWNLOAD action is sent with the same uri and completion intent and AUTOPLAY
                // true.
                if (pendingIntent != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                    } else {
                        intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(intent);
                    }
                    logSelection = true;
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            // Group 12 only queues the download, with no playback afterwards.
            case 12:
                if (this.playlist == null) {
                    break;
                }

                track = this.playlist.getItem(position);
                if (track == null || !track.isCacheable() || track.type.isLiveStream()) {
                    break;
                }

                if (this.audioCacheService != null) {
                    this.audioCacheService.queueDownload(track.uri);
                } else {
                    intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", track.uri);
                    intent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            // Group 13 cancels a download, which needs the bound cache service; without it the
            // choice does nothing.
            case 13:
                if (this.playlist == null || this.audioCacheService == null) {
                    break;
                }

                track = this.playlist.getItem(position);
                if (track != null) {
                    this.audioCacheService.cancelDownload(track.uri);
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                this.playTrack(position);
                logSelection = true;
                break;
            case 16:
                // Pause acts only on the current track of the list the service is playing. For any
                // other row the entry does nothing. startPosition and auto-start are reset
                // before the command, as everywhere else a list or command goes to the service.
                if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                    break;
                }

                this.audioService.startPosition = 0;
                this.audioService.setAutoStart(false);
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                break;
            // Stop uses the same guard and reset as pause.
            case 17:
                if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                    break;
                }

                this.audioService.startPosition = 0;
                this.audioService.setAutoStart(false);
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                break;
            // Group 18 restarts a track from 0. For the service's current track of this list it
            // also seeks the player; for any other row only the stored cache progress is reset,
            // which needs the cache service. The rows are redrawn when something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, directly or through the DELETE action when the
            // cache service is not bound.
            case 19:
                if (this.playlist == null) {
                    break;
                }

                track = this.playlist.getItem(position);
                if (track != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteItem(track.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", track.uri);
                        this.startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only the play and download-and-play choices are logged.
        if (logSelection) {
            getEventName();
            this.getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Sets up the screen. Order matters: the controls stub is inflated before any control lookup,
     * saved state is read before the playlist decision because it picks the load age, and the
     * auto-play flags are settled before refreshTrackList may use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio55334_activity_title);

        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its layout. The stub leaves
            // the hierarchy on inflate. Later lookups of R.id.music_controls, such as the
            // LinearLayout cast in onToolbarSwatchReady, find the inflated root only if that
            // layout gives it this id.
            playerControls.setInflatedId(View.NO_ID);
            View view = playerControls.inflate();
            if (view == null)
                playerControls.setVisibility(View.GONE);
        }

        // The buttons are looked up only when not set yet; updatePlayPauseButtons uses the same
        // lazy lookup.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.defaultColor == -1)
            this.defaultColor = AppInfo.getAccentColor(this);

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrackItem means a fetch was running; showingInfo then asks for a
            // fresh load below.
            if (pendingTrackItem != null)
                showingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the player bar title from saved state before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch with the fromNotification extra set, or any recreation, does not auto-play from
        // the start.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, the list is either requested from it or built
        // here. A load while track info was shown or being fetched passes a maximum age of 0 ms,
        // otherwise 86400000 ms (24 hours); the manager decides what that age means.
        if (!Audio55334_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio55334_track_types, R.array.Audio55334_track_files);
            // needRefreshAction is set so the refresh item stays in the menu.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(this.showingTrackInfo || showingInfo ? 0L : 86400000L);
            } else {
                // A list that is not expandable is built straight from the four resource arrays,
                // with the saved modes and this class as owner, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio55334/playlist_26";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio55334_track_files, R.array.Audio55334_track_titles, R.array.Audio55334_track_descriptions, R.array.Audio55334_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshTrackList();
            }
        } else {
            // The manager is already loading, for example across a recreation; its result arrives
            // through PlaylistManagerReceiver once onStart registers it. The flags are recomputed
            // only without saved state, since otherwise they were restored above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio55334_track_types, R.array.Audio55334_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio55334_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows track info; its view is kept in trackInfoView
     * for onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose preparation starts
     * the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next showDialog(3) builds it anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Builds the options menu. The share item is kept as an always-shown action only when
     * showShareAction holds. The refresh item stays only when needRefreshAction holds, and a
     * progress request made earlier is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the item and service references before the
     * superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; branches that set handled return true, and the superclass decides
     * for the rest.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh records the list position first so restoreListPosition can return to it
                // when the expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String trackLabel = "";
                // Sharing prefers the service's now playing text when the player is prepared,
                // skipping the no_track placeholder, and adds the uri of a remote item. Otherwise
                // it uses the local current item's label, and finally the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackLabel = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (trackLabel.length() > 0)
                            trackLabel += " ";

                        trackLabel = trackLabel + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    trackLabel = this.buildTrackLabel(currentItem);
                }

                if (trackLabel.length() == 0) {
                    trackLabel = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.defaultColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackLabel);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also sees them; the repeat
            // items count as handled only with a playlist.
            case R.id.shuffle_mode_on:
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This choice answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Records the list position and playback info each time the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields or, for dialog 3, starts the info fetch for
     * pendingTrackItem. Each info section is a heading, a divider line and a text view; an empty
     * value hides all three.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        TextView textView;
        View heading;
        View line;
        switch(id) {
            case 2:
                // Filled only while showingTrackInfo is true and the view exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio55334.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem trackItem = this.pendingTrackItem;
                // Without an item there is nothing to fetch; the removal is posted so it happens
                // after showDialog has finished with the dialog.
                if (trackItem == null) {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // Live streams use RemoteTrackInfoTask. If this uri failed last time, the empty
                // info is shown at once instead of fetching again.
                if (trackItem.type.isLiveStream()) {
                    if (!this.isNewHtml(trackItem.uri)) {
                        this.showTrackInfo(trackItem, TrackInfo2.empty());
                        return;
                    }

                    this.pendingTrackItem = trackItem;
                    RemoteTrackInfoTask.DownloadListener liveListener = new RemoteTrackInfoTask.DownloadListener() {
                        @Override
                        public void onTrackInfoDownloaded(TrackInfo2 info) {
                            // After an error the task reports null too: onError has handled it.
                            if (info != null) {
                                showTrackInfo(trackItem, info);
                            }
                        }

                        // onError records the uri in lastBadHtml on the main thread, so a second
                        // request for the same stream skips the network until another uri fails.
                        @Override
                        public void onError(final String url, int code) {
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler == null)
                                return;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    lastBadHtml = trackItem.uri;
                                    showToast(getString(R.string.unable_to_get_track_info));
                                }
                            });
                        }
                    };
                    RemoteTrackInfoTask liveTask = new RemoteTrackInfoTask(liveListener);
                    this.pendingTask = liveTask;
                    liveTask.execute(new String[]{trackItem.uri});
                    return;
                }

                // Other items use the tag listener: assets are read through an
                // AssetFileDescriptor, anything else through RemoteInfoTask with the uri.
                this.pendingTrackItem = trackItem;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfo info) {
                        // A file that could not be read (null) takes the error path; the tags go
                        // to the dialog's tag fields, which the stream renderer would blank.
                        if (info == null) {
                            onError(getString(R.string.unable_to_get_track_info));
                            return;
                        }
                        showTrackTags(trackItem, info);
                    }

                    public void onError(final String errorText) {
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler == null)
                            return;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showToast(errorText);
                            }
                        });
                    }
                };
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.pendingTask = assetTask;

                    try {
                        String assetFileName = trackItem.uri;
                        // The asset path is the playlist folder, or the fixed folder when there is
                        // no playlist, joined with the uri: uri "a.mp3" becomes
                        // "Audio55334/playlist_26/a.mp3".
                        String folder = this.playlist != null ? this.playlist.folder : "Audio55334/playlist_26";
                        if (folder != null && !"".equals(folder)) {
                            assetFileName = folder + "/" + assetFileName;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFileName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }

                    return;
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                return;
            }
            default:
                return;
        }

    }

    /**
     * Checks the shuffle and repeat radio items that match the current modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = this.getShuffleMode();
                item = subMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request from handleSoundRequest, whose request code is the
     * request type (1 ringtone, 2 notification, 3 alarm). A grant sets the sound for
     * pendingRequestTrack; the pending pair is cleared for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * For expandable lists, acts on the manager's stored status when the screen comes back: an
     * expanded list is expanded again, a saved one is loaded with the 24 hour age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio55334_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The scroll offset is read from the live view only while the
     * info dialog is shown; otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with its START action unless bound or binding, binds AudioCacheService
     * and registers the three receivers. refreshPlaybackUi runs at the end with whatever service
     * reference is held, and the connection callback refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent serviceIntent;
        // serviceBinding is set before bindService, so a second onStart before the connection does
        // not bind twice.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            serviceIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service's connection sets the cache files and merges this screen's cache.
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Reverses onStart. An expandable list is saved unless the manager is already saving. The
     * title view and seek bar references are dropped so the next refresh looks them up again, and
     * refresh progress is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio55334_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // Cancelling the sync makes its loop stop at the next item and skips its row refresh.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * bodyColor -1 leaves the music controls unpainted; buttonColor goes to applyToolbarColors,
     * where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int buttonColor) {
        if (bodyColor != -1) {
            this.toolbarColor = bodyColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(buttonColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Second stage of setting a sound: the storage permission. The pair is stored first so a later
     * permission result knows the track. Without permission it either explains in a confirm
     * dialog, when a rationale should be shown, or asks at once, with the request type as the
     * request code; onRequestPermissionsResult continues. With permission the type maps to a
     * RingtoneManager type and the pair is cleared; a type outside 1 to 3 only clears the pair.
     */
    private void handleSoundRequest(int requestType, int track) {
        this.pendingRequestType = requestType;
        this.pendingRequestTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer but positive drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio55334.this.pendingRequestType = -1;
                                Audio55334.this.pendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio55334.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio55334.this.pendingRequestType);
                                break;
                            default:
                                Audio55334.this.pendingRequestType = -1;
                                Audio55334.this.pendingRequestTrack = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio55334.this.pendingRequestType = -1;
                        Audio55334.this.pendingRequestTrack = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        switch (requestType) {
            case 1:
                this.setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Fills the info fields for a live stream. With real info the title is the item title, two
     * line separators and the song title, or only the item title when the song title is empty, and
     * trackInfoShoutcast gets five lines: online or offline from status, current and unique
     * listeners, peak, maximum and bitrate. TrackInfo2.empty() is compared by reference and leaves
     * only title and description.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows an asset or remote file's tags (called on the main thread by the tag tasks).
     */
    private void showTrackTags(AudioItem item, TrackInfo info) {
        this.clearTrackInfo();
        removeDialog(3);
        this.trackInfoTitle = item.title;
        this.trackInfoArtist = info.artist;
        this.trackInfoAlbum = info.album;
        this.trackInfoYear = info.year;
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = item.description;
        this.prepareTrackInfoDialog();
        this.showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Drops the finished fetch and its item (also used by the helper files).
     */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * A newly shown info dialog opens at the top (also used by the helper files).
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Called by the stream fetch listener. Pending state is cleared at once; the dialog swap is
     * posted to the main thread, removing dialog 3 before showing dialog 2 at scroll offset 0.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Paints the shuffle indicator: SEQUENTIAL uses activeIconColor, SHUFFLE uses normalIconColor,
     * and any other mode resets the icon and uses activeIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeIconColor;
                    break;
                case SHUFFLE:
                    color = this.normalIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both lists and saves it. The local list is shuffled when switching
     * on; the service's list is shuffled only when its order differs from the local list, so a
     * shared instance is not shuffled twice. The mode is committed under PLAYLIST_MODE, where
     * getShuffleMode reads it first.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Paints the repeat indicator: OFF shows the plain icon in activeIconColor, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in normalIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.normalIconColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as for shuffle: service, local list, icon, then the REPEAT_MODE preference that
     * getRepeatMode reads first.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Repaints both indicators from the current modes.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; dismissing
     * with back or an outside touch reaches cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause stays visible. Pause shows only when playing and when the
     * service's list is this screen's list, so playback of another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isCurrentPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cache path for it
     * exists on disk.
     */
    private boolean isFileReady(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Sets the two icon colors and paints the controls. With -1 the toolbar theme's primary color
     * becomes normalIconColor when that theme attribute exists; otherwise the given color is used.
     * activeIconColor is the theme's secondary text color, given normalIconColor as well, or
     * equals normalIconColor without a toolbar theme. Shuffle and repeat get activeIconColor here;
     * updateModeIcons may repaint them per mode.
     */
    private void applyToolbarColors(int buttonColor) {
        if (buttonColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                buttonColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resId));
                this.normalIconColor = buttonColor;
            }
        } else {
            this.normalIconColor = buttonColor;
        }

        this.activeIconColor = this.normalIconColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), this.normalIconColor);
        }

        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.normalIconColor);
        }

        TextView currentTrackTimeTextView = (TextView) this.findViewById(R.id.time_current);
        if (currentTrackTimeTextView != null) {
            currentTrackTimeTextView.setTextColor(this.normalIconColor);
        }

        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.normalIconColor);
        }

    }

    /**
     * position is the track position. Live streams cannot become a sound, and a ringtone is
     * refused on devices without telephony.
     */
    private void setAsSound(int position, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid position, not a live
        // stream, telephony for a ringtone. Passing all, it starts SetRingtoneService with the
        // item, the playlist folder and the RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem track = null;
                if (this.playlist.isValidIndex(position)) {
                    track = this.playlist.getItem(position);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Display name for the three RingtoneManager types used here; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * A null uri counts as not new; any other uri is new unless it equals the last failed one.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * First stage of setting a sound while the app may not write system settings. The parameters
     * are stored as they stand: requestType holds the menu group (1 to 3) and position the track
     * position. Confirming opens the per-package write-settings screen, and onActivityResult takes
     * over with request code 50. Any other answer, or a cancel, clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position) {
        this.pendingRequestType = requestType;
        this.pendingRequestTrack = position;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio55334.this.pendingRequestType = -1;
                Audio55334.this.pendingRequestTrack = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio55334.this.pendingRequestType = -1;
                        Audio55334.this.pendingRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // Opens the write-settings screen for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
                        Audio55334.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio55334.this.pendingRequestType = -1;
                        Audio55334.this.pendingRequestTrack = -1;
                }

            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Plays a row. The local current index moves even without a service, but the PLAY command goes
     * out only when the adapter has an item at index and the service reference exists.
     * trackTitleView is dropped so the next refresh re-reads the now playing text. If the bound
     * flag is down, the play intent is also used to bind, and the connection callback refreshes
     * the controls.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    /**
     * Shows the playlist: creates the adapter on first use, otherwise swaps its list, then scrolls
     * to the saved position. With a service, pending auto-play runs here with the same rules as in
     * playerConnection, and the flags are consumed.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio55334));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                if (this.canAutoPlay()) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Neither a track index nor start-of-list auto-play is pending, so the flags are
                // left as they are.
                if (!this.autoPlayOnStart) {
                    return;
                }

                if (this.canAutoPlay()) {
                    this.playTrack(0);
                }
            }

            this.autoPlayOnStart = false;
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When it plays this list, the
     * seek bar's maximum is the duration, the title is replaced only if the view is unknown, no
     * status is set or it is the placeholder, a position of -1 shows as 0 and "0:00", and the
     * poller is posted while playing. Otherwise everything returns to the idle look and the rows
     * are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    duration = this.audioService.getPosition();
                    String timeText = "0:00";
                    if (duration != -1) {
                        this.seekBar.setProgress(duration);
                        timeText = TimeFormatter.format(duration);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTimeText(timeText);
                    duration = this.audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }

                    this.setTotalTimeText(timeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the player only while this list is active; the time label
                // follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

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
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Before a new list replaces the old one, carries the service's place over. If the service's
     * list equals the new list but does not match the current one, the service's item is found in
     * the new list by the service's index when it still points at that item, else by item, else by
     * uri: a track moved from index 3 to 5 is found by indexOf and index 5 becomes current. Unless
     * the service holds an unrelated list, which returns early, the new list then goes to the
     * service with the player state copied.
     */
    private void isSameListOrSync(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }

    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the placeholder
     * checks see the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Resets the seek bar and the current time to zero, looking the seek bar up again if onStop
     * dropped it.
     */
    private void resetProgressDisplay() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * The blink is stopped only once the time view has been found; the label is then left visible.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Asks the manager service to load the saved playlist file with the given maximum age in
     * milliseconds; PlaylistManagerReceiver handles the result broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.action.LOAD", null, this, Audio55334_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55334_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The list to save is passed through the static setCurrentPlaylist, set before the service is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.action.SAVE", null, this, Audio55334_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55334_playlist.json");
        Audio55334_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to build the full list from the four resource arrays, starting from a list
     * built by an expander with no tracks that carries the folder, modes and owner class, and to
     * save it afterwards. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio55334_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio55334/playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio55334_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55334_track_files);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55334_track_titles);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55334_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55334_track_types);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55334_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Expands the refresh item's action view as progress; while the menu does not exist yet, the
     * request waits in startProgressWhenReady.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The saved preference wins. loadSavedRepeatMode falls back to OFF for a missing key, so the
     * playlist and service branches run only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = this.loadSavedRepeatMode();
        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same precedence for shuffle, with SEQUENTIAL as the preference default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(externalStorageState);
    }

    /**
     * A named preference file holding the shuffle and repeat modes, separate from this activity's
     * own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev378700.app435370.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant; the same holds for the shuffle name below.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, so the top is stored instead.
            if (position == -1) {
                position = 0;
            }

            // getPreferences is this activity's own file, separate from getPrefs. It holds the
            // list position, the playback state and the current track index.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service's list is this screen's list by Playlist.isSameAs; the player bar,
     * seek bar and broadcasts follow the service only then.
     */
    private boolean isCurrentPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
    private boolean canAutoPlay() {
        // Needs a non-null audioService; each caller checks it first.
        return this.audioService.isStopped() || (this.audioService.isPaused() && !this.isCurrentPlaylistActive());
    }

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M there is no runtime check for writing system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device is taken to have telephony; otherwise
        // PHONE_TYPE_NONE means it has none.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        boolean hasTelephony = true;
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Background pass that brings the cache records of this screen's tracks in line with the
     * settings and the player. Marked entries stay marked only while caching is enabled and their
     * file exists; unmarked downloaded entries are marked under the same condition or else reset
     * to NONE. With a service, queued entries are queued again when auto-download is on, a PLAYING
     * or STREAMING entry that is not the current track becomes STOPPED, and the current track gets
     * STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and
         * services from its background thread.
         */
        Audio55334 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepMarked = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean activePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // Outside the active list currentItem is AudioItem.empty(), and currentTrack
                    // only counts together with activePlaylist.
                    AudioItem currentItem = activePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    // Each pass checks isCancelled, so onStop's cancel ends the loop at the next
                    // item.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.marked) {
                                    if (!(keepMarked && this.activity.isFileReady(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemMarked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepMarked && this.activity.isFileReady(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemMarked(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !currentTrack)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (activePlaylist && currentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the marked and downloaded reconciliation runs.
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.marked) {
                                    if (keepMarked && this.activity.isFileReady(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemMarked(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepMarked && this.activity.isFileReady(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemMarked(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn on the main thread only when something changed and the task
            // was not cancelled.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Applies the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the local list
     * with the manager's current playlist while keeping the user's repeat and shuffle modes;
     * PLAYLIST_NOT_LOADED starts an expansion; PLAYLIST_SAVED causes no change; ERROR hides
     * refresh progress for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newList;
            Playlist.RepeatMode oldMode;
            Playlist.ShuffleMode oldShuffle;
            String action = intent.getAction();
            boolean sameList;
            if ("com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                sameList = true;
                // sameList is computed before the swap: false when there is no service, or when
                // the service holds a list other than this screen's; a service with no list counts
                // as the same. Since && binds tighter than ||, the test reads audioService == null
                // || (list != null && !same).
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameList = false;
                }

                oldMode = getRepeatMode();
                oldShuffle = getShuffleMode();

                newList = Audio55334_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldMode;
                    playlist.shuffleMode = oldShuffle;
                    // isSameListOrSync moves the player's place into the new list and hands it to
                    // the service; the list is then shown, the indicators repainted and the list
                    // saved back.
                    isSameListOrSync(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    savePlaylist();
                    // When sameList holds, the new list is handed to the service again after the
                    // sync.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sameList = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameList = false;
                }

                oldMode = getRepeatMode();
                oldShuffle = getShuffleMode();
                newList = Audio55334_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldMode;
                    playlist.shuffleMode = oldShuffle;
                    isSameListOrSync(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            } else if (!"com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    String status = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                        switch (errorStatus) {
                            case ERROR_EXPANDING:
                                hideRefreshItem();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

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

    /**
     * Follows player broadcasts only while the service plays this screen's list; for any other
     * list each broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio55334.this.isCurrentPlaylistActive()) {
                String title;
                String message;
                if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // Preparing shows the new title, the pause button and zeroed progress.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Stopped zeroes progress, shows play and clears a real title to empty
                        // while leaving the no_track placeholder.
                        case Stopped:
                            resetProgressDisplay();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(Audio55334.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing does a full refresh, which also restarts the position poller.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state broadcast.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the seek bar and time to the broadcast position, 0 when the extra is
                    // absent.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    title = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
                    // An empty now playing text becomes the placeholder; a non-empty one is
                    // blanked while the service is stopped and a real title is shown.
                    if (title != null && title.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio55334.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = Audio55334.this.getString(R.string.no_track);
                    }

                    setTrackTitle(title);
                } else if (!"com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
                    message = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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
}
