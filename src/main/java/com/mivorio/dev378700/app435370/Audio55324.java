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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio55324 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Accent color, or -1 until onCreate first reads it from AppInfo.getAccentColor; the same
     * value is passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;
    /**
     * URI of the last live stream whose metadata fetch delivered null. isNewTrackInfoUrl compares
     * against it, so opening info for that stream again skips the network and shows the item's own
     * data. Kept across recreation under the key "LastBad7Html"; volatile so a write made on
     * another thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched: set before showDialog(3), read by onPrepareDialog to
     * start the task, and cleared when the result arrives or the progress dialog is cancelled.
     * Saved as "GettingTrackInfo", so after recreation onCreate treats the fetch as pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, held so the progress dialog's cancel listener and onDestroy can cancel
     * it; null when none is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog (id 2) is meant to be visible. Its OK and cancel listeners clear
     * it, and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView: read from the view in onSaveInstanceState,
     * applied after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's sections. A null or empty value hides that section's heading,
     * line and text; all six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Layout manager of the track list, used to save and restore the first fully visible row.
     */
    protected LinearLayoutManager listLayoutManager;
    protected RecyclerView recyclerView;
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be opened.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();
    /**
     * True when the track resource arrays describe a playlist that the playlist manager service
     * must load or expand. The list then arrives by broadcast, is saved on stop and rechecked on
     * restart; otherwise onCreate builds it directly.
     */
    private boolean playlistIsExpandable;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Ringtone request waiting for a permission: the type (1 ringtone, 2 notification, 3 alarm, as
     * in the context menu groups) and the track index, both -1 when nothing is waiting. The type
     * also serves as the storage permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Set on a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistAdapter and the playback connection first has both a playlist and a service
     * consumes it, playing track 0 if canAutoPlay allows.
     */
    private boolean autoPlayPending;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean leavingForConfigChange;
    /**
     * Playlist shown by this screen. After onServiceConnected assigns the service's instance to
     * it, this screen and the service work on the same object.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. Several paths
     * compare it with the no_track string to decide whether text from the service may replace it;
     * it is saved as "StatusText".
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * Refresh item of the options menu; null before the menu is created or when refresh is
     * unavailable, in which case showRefreshAction defers the spinner through refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for active controls and texts, replaced by applyToolbarColors once theme or swatch
     * colors are known.
     */
    private int lightIconColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat states; applyToolbarColors derives it from the toolbar
     * theme's secondary text color.
     */
    private int darkIconColor = 0xdfffffff;
    /**
     * serviceBound is true from the playback connection's callback until onStop;
     * serviceBindRequested is set as soon as bindService is called, so onStart and playTrack do
     * not bind a second time while the connection is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Whether the refresh item stays in the options menu; saved as "NeedRefreshAction".
     */
    private boolean refreshAvailable;
    /**
     * Spinner requested while the refresh menu item did not exist yet; onCreateOptionsMenu starts
     * it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Visibility the next blink tick applies to the current-time text, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * listeners run on that thread and may touch views and managed dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private Audio55324.CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none; it takes priority
     * over autoPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Audio55324.AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reused by showToast and created lazily on first use.
     */
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Binding to the playback service. Its callback wires the service into this screen's playlist
     * and auto-play, and updates the controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service arrives through the binder's serviceReference; the lines below test
            // audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, times, title and buttons in line with the service's state as
            // soon as it is reachable.
            updateSeekBarState();
            // A service already paused on this screen's playlist resumes the blinking of the
            // current time.
            if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty list equal to this
            // one by isSameAs, the service's instance replaces the local one and the adapter shows
            // it; if the service's list is null or empty, it receives this one. A service holding
            // a different non-empty list is left alone. Each handover resets startPosition to 0
            // and turns auto-start off, as playTrack does.
            if(playlist != null && audioService != null) {
                Playlist updated = audioService.getPlaylist();
                if(updated != null && updated.size() != 0) {
                    if(playlist.isSameAs(updated)) {
                        playlist = updated;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(updated);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launch intent takes priority over the generic
                // auto-play of track 0. Both flags are cleared so a reconnect does not replay.
                // As in refreshPlaylistAdapter, a playing track, or one paused on this same
                // playlist, is never interrupted.
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if(canAutoPlay()) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, and playTrack uses
            // serviceBound to decide whether to bind again.
            serviceBound = false;
        }
    };
    /**
     * Binding to the cache service, whose callback also starts the cache reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the cache file "audio_cache.dat", calls mergeAndDeleteCache with this
            // screen's own cache file name, and only after both calls starts CacheSyncTask. The
            // task is kept in cacheSyncTask so onStop can cancel it.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio55324_cache.dat");
            cacheSyncTask = new Audio55324.CacheSyncTask();
            cacheSyncTask.activity = Audio55324.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader tied to the cache service is dropped with the binding.
            trackInfoLoader = null;
        }
    };
    // Blinks the current time while playback is paused.
    private Blinker seekBarUpdater = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // Example: with blinkVisible false the first tick hides the text and sets the flag,
            // and the next tick shows it again; hideTrackProgress restores visibility when
            // blinking stops.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Seek bar updater. It reposts itself every 1000 ms only while the service reports playing, so
     * the loop ends by itself after a pause or stop; updateSeekBarState starts it.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 means none is known: the bar is given -1 and the time reads
                    // 0:00 instead of a formatted negative value.
                    if(currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Builds share text for a track. With a title, any of artist, album and year are added in
     * parentheses in that order, comma separated: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)", and album "B" alone gives "Song (B)". For a remote item the URI follows
     * after a space. Without a title the URI alone is used, and for null or an item with neither,
     * an empty string. The result always goes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        boolean haveArtist = false;
        boolean haveAlbum = false;
        boolean haveYear = false;
        if(track != null) {
            String text = track.title;
            if(text != null && text.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                if(artist != null && artist.length() > 0) {
                    haveArtist = true;
                }

                if(album != null && album.length() > 0) {
                    haveAlbum = true;
                }

                if(year != null && year.length() > 0) {
                    haveYear = true;
                }

                if(haveArtist || haveAlbum || haveYear) {
                    text = text + " (";
                    if(haveArtist) {
                        text = text + artist;
                        if(haveAlbum) {
                            text = text + ", " + album;
                        }

                        if(haveYear) {
                            text = text + ", " + year;
                        }
                    } else if(haveAlbum) {
                        text = text + album;
                        if(haveYear) {
                            text = text + ", " + year;
                        }
                    } else if(haveYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                nowPlaying = text;
                if(track.isRemote()) {
                    String prefix = nowPlaying;
                    if(nowPlaying.length() > 0) {
                        prefix = nowPlaying + " ";
                    }

                    nowPlaying = prefix + track.uri;
                }
            } else {
                String uri = track.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{nowPlaying});
    }

    /**
     * Second step of setting a ringtone, after the write-settings check. The request is stored
     * first so the permission callbacks can resume it. Without WRITE_EXTERNAL_STORAGE (a check
     * result other than 0, PERMISSION_GRANTED) it asks for the permission, first through a
     * rationale dialog when the platform advises one; with it, setRingtone runs at once.
     */
    private void startRingtoneWithPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one
                        // (DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE); any answer other
                        // than OK drops the waiting request.
                        switch(which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio55324.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            case -2:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }

                    }
                }, new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale needed: the request goes out directly, with the type as request
                // code so onRequestPermissionsResult can tell ringtone, notification and alarm
                // apart.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            // Nothing is set yet; the pending fields stay filled for the permission callback.
            return;
        }

        // Menu type 3 (alarm) is passed to setRingtone as 4, while 1 and 2 pass unchanged; this is
        // the numbering getRingtoneTypeName accepts.
        switch(type) {
            case 1:
                this.setRingtone(track, 1);
                break;
            case 2:
                this.setRingtone(track, 2);
                break;
            case 3:
                this.setRingtone(track, 4);
                break;
            default:
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }


    /**
     * Maps a setRingtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. It
     * takes the mapped value, not the menu type, so 3 and every other value throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Plays one track of this screen's playlist. The index is made current first, then the item is
     * looked up through the adapter; if the adapter, item or service is absent, only the index
     * change remains. Otherwise the playlist goes to the service and a play intent with
     * TRACK_INDEX is sent through startService.
     */
    private void playTrack(int track) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if(adapter != null) {
            selectedItem = adapter.getItem(track);
        }

        if(selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", track);
            this.startService(playIntent);
            // Dropping the cached title view makes updateSeekBarState treat the title as unset and
            // take the service's now-playing text, so the previous track's title is replaced.
            this.trackTitleView = null;
            // If not yet bound, the same intent is used to bind and the connection callback
            // refreshes the controls; otherwise they are refreshed now.
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.playbackConnection, 1);
            } else {
                this.updateSeekBarState();
            }
        }

    }

    /**
     * Each of the three text setters looks its view up on first use and keeps it; when the layout
     * has no such view the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * statusText is updated before the view lookup, so saved state and the no_track comparisons
     * see the text even without a view. onStop and playTrack clear trackTitleView, forcing a new
     * lookup.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass
     * 86400000 ms (24 hours) as the maximum age, and onCreate passes 0 while a track-info dialog
     * is pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.action.LOAD", null, this, Audio55324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55324_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The TrackInfo2.empty() instance, like null, means no stream data. Example title: item
     * "Radio" with song "X" becomes "Radio", a blank line, then "X". Artist, album and year are
     * always cleared on this path.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcastText;
        if(metadata != null && metadata != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // The stream's song title, when present, goes below the item title after a blank line.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Status comes first (online when status is non-zero), then current and unique
            // listeners, peak, maximum and bitrate on separate lines, each from its own format
            // string.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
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
     * Completion path of the live-stream metadata fetch. The task fields are cleared at once, and
     * the dialog work is posted to the handler so it runs on the main thread. The progress dialog
     * (id 3) is removed, not just dismissed, so the managed dialog is not restored later, and the
     * info dialog (id 2) opens at scroll position 0.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    // Drops the finished fetch and its item (used by the helper files).
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    // A newly opened info dialog starts at the top (used by the helper files).
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and save it.
     * A playlist with folder, source, modes and owner but no tracks added here is handed over
     * through setLastPlaylist before the intent is sent, and the refresh spinner runs until
     * PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio55324_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Audio55324/playlist_16";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = this.getShuffleModeOrDefault();
        pe.repeatMode = this.getRepeatModeOrDefault();
        pe.ownerClassName = this.getClass().getName();
        Audio55324_PlaylistManager.setLastPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55324_track_files);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55324_track_titles);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55324_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55324_track_types);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55324_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * setLastPlaylist is called before startService; the SAVE intent itself carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.action.SAVE", null, this, Audio55324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55324_playlist.json");
        Audio55324_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping the service's place in it. When
     * the service's list does not match this screen's, anything is changed only if that list
     * isSameAs the loaded one: the service's current index is kept while it still points at the
     * service's current item, otherwise the playing item is searched in the loaded list, first as
     * an item and then by URI. The service's player state is copied and the loaded list replaces
     * the service's.
     */
    private void mergeLoadedPlaylist(Playlist loaded) {
        if(this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                if(!current.matches(this.playlist)) {
                    if(!current.isSameAs(loaded)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if(playingItem != null) {
                            index = loaded.indexOf(playingItem);
                            if(index == -1) {
                                index = loaded.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Example: the playing item sat at index 3 before a reload moved it to 5;
                    // indexOf finds 5 and the loaded list is positioned there. An index of -1
                    // fails isValidIndex and leaves the loaded list's own index.
                    if(loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                loaded.playerState = this.audioService.getState();
            }

            // Reached when the service had no playlist, one matching this screen's, or one
            // isSameAs the loaded list.
            this.audioService.setPlaylist(loaded);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Puts this.playlist into the list, creating the adapter on first call and swapping its
     * playlist afterwards, then returns to the saved scroll row. Auto-play runs only once both the
     * playlist and the service exist; otherwise the flags stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio55324));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListScroll();
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                // The requested track is consumed even when playback is not started. A later
                // refresh must not replay it.
                // Auto-play starts when the service is stopped, or when it is paused on a
                // different playlist. It never interrupts a track that is playing, or one paused
                // on this same playlist.
                if(this.canAutoPlay()) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // No explicit track and no pending auto-play: nothing more to do.
                if(!this.autoPlayPending) {
                    return;
                }

                if(this.canAutoPlay()) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the light tint; SEQUENTIAL and any other value
     * show the shuffle icon in the dark tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(btn != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.darkIconColor;
                    break;
                case SHUFFLE:
                    color = this.lightIconColor;
                    break;
                default:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.darkIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * OFF shows the plain repeat icon in the dark tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the light tint; the last setColorFilter call decides the
     * tint that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.darkIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.lightIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.lightIconColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.darkIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Both modes are read from preferences first, so the indicators show the last saved choice.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleModeOrDefault());
        this.updateRepeatIndicator(this.getRepeatModeOrDefault());
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, updates the
     * indicator, stores the mode name under "PLAYLIST_MODE" and shows reportText when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String reportText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Avoids a second shuffle when the service's list already has the local order, as when
            // both refer to the same instance.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!servicePlaylist.hasSameOrder(this.playlist):true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // commit writes synchronously, so the next getShuffleModeOrDefault reads the new
                // mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(reportText != null && reportText.length() > 0) {
            this.showToast(reportText);
        }

    }

    /**
     * Same steps as setShuffleMode for repeat: service, local playlist, indicator, the
     * "REPEAT_MODE" preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String reportText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(reportText != null && reportText.length() > 0) {
            this.showToast(reportText);
        }

    }

    /**
     * True whenever the service holds a playlist that isSameAs this screen's, whether it is
     * playing, paused or stopped; most control updates and broadcast handling are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
    private boolean canAutoPlay() {
        // audioService is dereferenced directly; both callers check it for null first.
        return this.audioService.isStopped() || (this.audioService.isPaused() && !this.isCurrentPlaylistPlaying());
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; closing the
     * dialog any other way calls cancelListener.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)) .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * With both buttons present exactly one shows: pause when playing is true and the service
     * holds this screen's playlist, play in every other case. Each button is looked up once and
     * skipped if absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean setState = playing && this.isCurrentPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(setState) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(setState) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Expands the refresh item's action view when the item exists.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            // The menu item is not created yet; start once it is.
            this.refreshSpinning = true;
        }

    }

    /**
     * Clears refreshSpinning in every case, so a spinner deferred for a menu not yet created is
     * dropped too.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Rebuilds the playback controls from the service. The seek bar is looked up each time because
     * onStop drops it.
     */
    private void updateSeekBarState() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            // Controls are active only when the service holds this playlist. When prepared, the
            // bar's maximum is the duration, the title takes the service's text if the view was
            // reset, no text is known or it shows no_track, times use 0:00 for -1, and a playing
            // service starts the once-a-second progress loop.
            if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getPosition();
                    String durationText;
                    if(currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        durationText = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        durationText = "0:00";
                    }

                    this.setCurrentTimeText(durationText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1?TimeFormatter.format(duration):"0:00");
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    // Not prepared yet: the bar stays at 0 until a later refresh.
                    this.seekBar.setProgress(0);
                }

                // Only user drags count: the service seeks only if it still holds this playlist,
                // while the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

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
                this.hideTrackProgress();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Used on a Stopped broadcast: zeroes the bar and current time but leaves the enabled state
     * and total time as they are.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Starts the blinker, whose ticks toggle the current-time view's visibility.
     */
    private void startBlinking() {
        if(this.seekBarUpdater != null) {
            this.seekBarUpdater.start();
        }
    }

    /**
     * Stops blinking and forces the time text visible, since a tick may have left it invisible.
     * Nothing happens before currentTimeView has been looked up.
     */
    private void hideTrackProgress() {
        if(this.seekBarUpdater != null && this.currentTimeView != null) {
            this.seekBarUpdater.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * True only with a bound cache service, a non-empty file name and a file existing at the
     * service's path for it.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Last step of setting a ringtone, reached with permissions granted. Checks run in order:
     * external storage mounted, a playlist, a valid index, not a live stream, and for type 1 a
     * phone radio. Each failure shows a long toast; success starts SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int track, int type) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem selected = null;
                if(this.playlist.isValidIndex(track)) {
                    selected = this.playlist.getItem(track);
                }

                if(selected != null) {
                    if(selected.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(!this.isTelephonyAvailable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", selected);
                        setRingtoneIntent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A missing TelephonyManager counts as available; phone type 0 (PHONE_TYPE_NONE), as on a
     * device without a phone radio, does not. The ringtone menu item is offered only when this
     * returns true.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * First step of setting a ringtone when the app may not write system settings. After the user
     * confirms, the system screen for this package opens with request code 50, and
     * onActivityResult resumes with the stored type and track.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -1:
                        Intent manageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        manageIntent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
                        startActivityForResult(manageIntent, 50);
                        break;
                    case -2:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }

            }
        }, new android.content.DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Named preferences holding the shuffle and repeat modes. Scroll row and player state go to
     * getPreferences instead, a separate store private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev378700.app435370.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListState, row 0 if none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.listLayoutManager != null) {
                this.listLayoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Saves the first completely visible row (0 when the layout reports -1 because none is), and
     * with a playlist its player state name and current index, to the activity's own preferences.
     * Called from onPause and before a refresh.
     */
    private void saveListState() {
        if(this.listLayoutManager != null) {
            int listIndex = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Preferences come first. loadShuffleMode returns null only when getPrefs does, since a
     * missing key yields SEQUENTIAL, so the playlist and service fallbacks are reached only in
     * that case.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        return prefs != null?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
    }

    /**
     * Same order as getShuffleModeOrDefault, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
    }

    /**
     * False for a null URI or for the URI that last gave no metadata; onPrepareDialog uses it to
     * decide whether to fetch stream metadata again.
     */
    private boolean isNewTrackInfoUrl(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the light and dark tints and applies them. A textColor of -1 means none was given, and
     * the light tint then comes from the toolbar theme's primary color when that theme attribute
     * resolves. The dark tint comes from ThemeUtils.getSecondaryTextColor for that theme and the
     * light tint; without a theme both tints end up equal. Play, pause, prev, next and the title
     * and time texts take the light tint, the shuffle and repeat indicators the dark one.
     */
    private void applyToolbarColors(int textColor) {
        if(textColor != -1) {
            this.lightIconColor = textColor;
        } else {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.lightIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }

        this.darkIconColor = this.lightIconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.darkIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.lightIconColor);
        }

        ImageView playButtonImage = (ImageView)this.findViewById(R.id.play);
        if(playButtonImage != null) {
            playButtonImage.setColorFilter(this.lightIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonImage = (ImageView)this.findViewById(R.id.pause);
        if(pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(this.lightIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if(trackTitleText != null) {
            trackTitleText.setTextColor(this.lightIconColor);
        }

        TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(this.lightIconColor);
        }

        ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
        if(prevImage != null) {
            prevImage.setColorFilter(this.lightIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)this.findViewById(R.id.next);
        if(nextImage != null) {
            nextImage.setColorFilter(this.lightIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            shuffleImage.setColorFilter(this.darkIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            repeatImage.setColorFilter(this.darkIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(this.lightIconColor);
        }

    }

    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if(trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio55324_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing "material".
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now exists and a request is waiting, the storage permission step runs; otherwise
     * the waiting request is dropped. Case 50 has no break, so super.onActivityResult runs for it
     * as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(this.canWriteSettings()) {
                    if(this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                        this.startRingtoneWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionTrack = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the bottom controls. Play hands this screen's playlist to the service and plays its
     * current index, or 0 without a playlist; pause and stop send the matching service actions.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            Intent controlIntent;
            RecyclerView.Adapter adapter;
            int viewId = v.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    controlIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    controlIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    controlIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                    this.startService(controlIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                }
            } else if(viewId == R.id.prev) {
                if(this.isCurrentPlaylistPlaying()) {
                    controlIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    controlIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                boolean sequential = this.getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL;
                if(sequential) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatModeOrDefault();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }

        }
    }

    /**
     * Loads a content ad into contentAdLayout after the superclass's delayed-ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on every pause so restoreListScroll can return to it.
        this.saveListState();
        this.leavingForConfigChange = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is retained for a configuration change; onPause clears it again.
        this.leavingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the info dialog state and the texts needed after recreation. The scroll offset is read
     * from the live dialog only while it is showing; otherwise no offset is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services and registers the three local receivers; onStop undoes
     * each step, and the null and flag checks keep each one to a single registration per start.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START intent is used here only to bind; flag 1 is Context.BIND_AUTO_CREATE,
            // which creates the service if needed.
            Intent playIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
            this.bindService(playIntent, this.playbackConnection, 1);
        }
        // The cache service's connection sets the cache files and merges this screen's cache.
        if(!this.cacheServiceBound) {
            // bindService's return value marks the binding as requested; the connection sets the
            // flag again when it arrives.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio55324.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // If no service has connected yet this shows the no-track state; the connection callback
        // refreshes the controls again.
        this.updateSeekBarState();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving, and
     * cancelling the cache sync task stops its loop at the next track.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistIsExpandable && !Audio55324_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if(this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views cached in fields are dropped so the next lookup finds the current ones, and the
        // refresh spinner is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id selects the action (see
        // onCreateItemContextMenu).
        int currentPosition = item.getItemId();
        // -1 is not a track index; such items go to the superclass.
        if(currentPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch(groupId) {
            // Groups 1 to 3 set ringtone, notification and alarm sounds. Without the
            // write-settings grant the request first goes through requestWriteSettingsPermission;
            // with it, it goes straight to the storage permission step.
            case 1:
                if(this.ringtoneMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.startRingtoneWithPermission(1, currentPosition);
                    } else {
                        this.requestWriteSettingsPermission(1, currentPosition);
                    }
                }
                break;
            case 2:
                if(this.notificationMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.startRingtoneWithPermission(2, currentPosition);
                    } else {
                        this.requestWriteSettingsPermission(2, currentPosition);
                    }
                }
                break;
            case 3:
                if(this.alarmMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.startRingtoneWithPermission(3, currentPosition);
                    } else {
                        this.requestWriteSettingsPermission(3, currentPosition);
                    }
                }
                break;
            // Share builds text from the chosen track and falls back to the app name when that
            // text is empty.
            case 4:
                if(this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(currentPosition);
                        if(shareItem != null) {
                            String nowPlaying = this.buildNowPlayingText(shareItem);
                            if(nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.defaultColor)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Track info: the item is stored and the progress dialog shown; onPrepareDialog for
            // that dialog starts the fetch.
            case 6:
                if(this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(currentPosition);
                    if(infoItem != null) {
                        this.pendingTrackInfoItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Download and then play. The play request is wrapped in a PendingIntent for
            // AudioService with the track index, playlist id, manager prefix, title and a
            // PendingIntent that reloads the playlist; each PendingIntent gets its own request
            // code from RequestCodeGenerator so the system does not match it with an earlier one.
            // With the cache service bound it starts the download directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY true carries the same PendingIntent.
            case 11:
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(currentPosition);
                    if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        Intent controlIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, this, AudioService.class);
                        controlIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", currentPosition);
                        controlIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            controlIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        controlIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX", Audio55324_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            controlIntent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio55324_PlaylistManager.createLoadIntent(this, "Audio55324_playlist.json");
                        controlIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPI = PendingIntent.getService(this, requestCode, controlIntent, 0);
                        if(playPI != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(downloadItem.uri, false, true, playPI);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", playPI);
                                this.startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queue a download without playing; only cacheable items that are not live streams
            // qualify.
            case 12:
                if(this.playlist != null) {
                    AudioItem queueItem = this.playlist.getItem(currentPosition);
                    if(queueItem != null && queueItem.isCacheable() && !queueItem.type.isLiveStream()) {
                        if(this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", queueItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.queueDownload(queueItem.uri);
                        }
                    }
                }
                break;
            // Cancel a download; this needs the bound cache service.
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(currentPosition);
                    if(cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                this.playTrack(currentPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the service's own
            // playlist.
            case 16:
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentPosition)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentPosition)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            // Reset progress to the start. For the service's current track it also seeks to 0; any
            // track has its stored progress set to 0 when the cache service is bound. Rows are
            // redrawn only when something changed.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(currentPosition), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(currentPosition), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete the cached copy, through the bound cache service or else with a DELETE
            // intent.
            case 19:
                if(this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(currentPosition);
                    if(deleteItem != null) {
                        if(this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", deleteItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(deleteItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports true, even when its feature flag turned the action
        // off.
        return true;
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the track index and its group
     * picks the action in onContextItemSelected. The info item needs a non-null track, and the
     * ringtone item also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.isTelephonyAvailable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Sets up the screen and decides how the playlist arrives. The broadcast manager is obtained
     * first because onStart uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio55324_activity_title);
        // The controls come from a ViewStub; setInflatedId(-1), View.NO_ID, keeps whatever id the
        // inflated layout's root declares.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsStubView = controlsStub.inflate();
            if(controlsStubView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton)this.findViewById(R.id.prev);
        if(prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton)this.findViewById(R.id.next);
        if(nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list is set up before any path below calls refreshPlaylistAdapter.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.listLayoutManager);
        if(this.defaultColor == -1) {
            this.defaultColor = AppInfo.getAccentColor(this);
        }

        boolean trackInfoPending = false;
        boolean fromNotification = false;
        // Restores what onSaveInstanceState wrote; a saved pending fetch also counts as track info
        // pending.
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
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
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay an auto-play
        // request.
        if(launchIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a normal launch sets autoPlayPending; a launch from a notification, or any
        // recreation, does not.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is not loading, an expandable playlist is loaded (maximum age 24 hours,
        // or 0 while track info is pending) and any other playlist is built now from the resource
        // arrays. If it is already loading, as after recreation, its broadcast will deliver the
        // list, and the spinner is restored while it is expanding.
        if(!Audio55324_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio55324_track_types, R.array.Audio55324_track_files);
            if(this.playlistIsExpandable) {
                this.refreshAvailable = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending?86400000L:0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio55324/playlist_16";
                Playlist.PlaylistExpander pe = builder.addTracks(this, R.array.Audio55324_track_files, R.array.Audio55324_track_titles, R.array.Audio55324_track_descriptions, R.array.Audio55324_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = this.getShuffleModeOrDefault();
                pe.repeatMode = this.getRepeatModeOrDefault();
                pe.ownerClassName = this.getClass().getName();
                this.playlist = pe.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio55324_track_types, R.array.Audio55324_track_files);
                this.refreshAvailable = this.playlistIsExpandable;
            }

            if(Audio55324_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet; tints come from the theme until onToolbarSwatchReady
        // supplies one.
        this.applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs: 2 is the track info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; 3 is the indeterminate progress shown while info loads. Closing dialog
     * 2 either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so it is not restored; with no task running nothing happens.
                        if(trackInfoTask != null) {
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
     * Share is pinned to the toolbar (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or removed. The refresh
     * item stays only when refreshAvailable, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat choices apply only with a playlist, shuffle choices always; both are applied after
     * the switch without a toast. A repeat choice marks the item handled, while a shuffle choice
     * leaves handled false, so super.onOptionsItemSelected also receives it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll row first, then rebuilds the playlist through the manager.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            // With a prepared service the text is its now-playing text inside listening_to, unless
            // that is empty or no_track, plus the URI of a remote item after a space. Otherwise
            // the playlist's current item is used, and an empty result falls back to the app name.
            case R.id.share:
                String shareText = "";
                String nowPlaying;
                AudioItem currentItem;
                if(this.audioService != null && this.audioService.isPrepared()) {
                    nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                        shareText = nowPlaying;
                    }

                    currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        nowPlaying = currentItem.uri;
                        shareText = shareText + nowPlaying;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentItem = this.playlist.getCurrentItem();
                    shareText = this.buildNowPlayingText(currentItem);
                }

                if(shareText.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.defaultColor)});
                    shareText = nowPlaying;
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
        }

        if(shuffleMode != null) {
            this.setShuffleMode(shuffleMode, null);
        }

        if(repeatMode != null) {
            this.setRepeatMode(repeatMode, null);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * For dialog 2 fills the view from the trackInfo fields; for dialog 3 starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // A null or empty title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream data and description each show heading, line and
                // text only when their value is non-empty, and hide all three otherwise.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scroll restore happens only on this path, when a description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if(id == 3) {
            final AudioItem infoItem = this.pendingTrackInfoItem;
            if(infoItem != null) {
                // Live streams fetch stream metadata unless this URI failed before; a known
                // failure shows the dialog at once with the item's own title and description.
                if(infoItem.type.isLiveStream()) {
                    if(this.isNewTrackInfoUrl(infoItem.uri)) {
                        this.pendingTrackInfoItem = infoItem;
                        RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.DownloadListener() {

                            @Override
                            public void onTrackInfoDownloaded(TrackInfo2 metadata) {
                                // A null result records the URI so the next request skips the
                                // fetch. onError takes no action, so the progress dialog is closed
                                // from this callback.
                                if(metadata == null) {
                                    lastBadHtml = infoItem.uri;
                                }
                                onTrackInfoLoaded(infoItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        });
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{infoItem.uri});
                        return;
                    }

                    this.onTrackInfoLoaded(infoItem, TrackInfo2.empty());
                    return;
                }

                this.pendingTrackInfoItem = infoItem;
                // Tag listener for files: the tag title replaces the item title only when
                // non-empty, stream data is cleared, the item's description is kept, and the
                // dialog switch is posted to the main thread.
                TrackInfoListener tagListener = new TrackInfoListener() {

                    @Override
                    public void onTrackInfoLoaded(TrackInfo info) {
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = infoItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are read through a file descriptor from the asset manager, and
                // everything else by URI. For folder "a/b" and file "x.mp3" the asset path is
                // "a/b/x.mp3". An empty or null folder leaves the file name alone. While the
                // playlist is still loading, the folder this screen builds its playlist with is used.
                if(infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = infoItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Audio55324/playlist_16";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(infoItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is not an asset is read by URI.
                RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{infoItem.uri});
                return;
            }

            // No pending item, as when the dialog is restored after its fetch finished: the
            // progress dialog is removed.
            if(this.handler != null) {
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu is prepared, so the
     * checks follow changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if(shuffleSubMenu != null) {
                boolean sequential = this.getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL;
                int menuItem = sequential?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(menuItem);
                if(shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatModeOrDefault();
                int repeatChecked = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatChecked = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatChecked = R.id.repeat_mode_all;
                }

                MenuItem repeatModeItem = submenu.findItem(repeatChecked);
                if(repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from startRingtoneWithPermission; a first grant result of 0
     * (PERMISSION_GRANTED) sets the sound, with alarm mapped to 4. The waiting request is cleared
     * whatever the result, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Only an expandable playlist is refreshed on return: EXPANDED status expands again from the
     * resources, SAVED reloads with a 24-hour maximum age, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio55324_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * A vibrantColor of -1 leaves the bottom bar's background as it is; the text color, -1 or not,
     * goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        if(vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout bottomBar = (LinearLayout)this.findViewById(R.id.music_controls);
            if(bottomBar != null) {
                bottomBar.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(vibrantTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's last
     * playlist with the saved modes; LOADED also saves it back and refreshes the controls, and
     * EXPANDED stops the spinner. NOT_LOADED falls back to expanding from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String msg;
            if("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, so the comparison is with the list
                // shown so far: the service is updated only when it had no list or that old one.
                boolean updateService = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist stored = Audio55324_PlaylistManager.getLastPlaylist();
                if(stored != null) {
                    playlist = stored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarState();
                    if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: build one from the resource arrays.
                expandPlaylist();
            } else if("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist stored = Audio55324_PlaylistManager.getLastPlaylist();
                if(stored != null) {
                    playlist = stored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if(!"com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.broadcast.ERROR".equals(action)) {
                msg = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
                if(msg != null) {
                    PlaylistStatus stat = PlaylistStatus.valueOf(msg);
                    switch(stat) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Receives playback broadcasts and ignores all of them unless the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio55324.this.isCurrentPlaylistPlaying()) {
                if("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch(playbackState) {
                        // Playing refreshes the controls and starts the progress loop, Paused
                        // starts blinking, Stopped zeroes the position and blanks the title unless
                        // it already reads no_track, and Preparing shows the service's text with
                        // zeroed time and the pause button.
                        case Playing:
                            Audio55324.this.updateSeekBarState();
                            Audio55324.this.updatePlayPauseButtons(true);
                            Audio55324.this.hideTrackProgress();
                            break;
                        case Paused:
                            Audio55324.this.updatePlayPauseButtons(false);
                            Audio55324.this.startBlinking();
                            break;
                        case Stopped:
                            Audio55324.this.resetSeekBar();
                            Audio55324.this.updatePlayPauseButtons(false);
                            Audio55324.this.hideTrackProgress();
                            if(Audio55324.this.statusText != null && !Audio55324.this.statusText.equals(Audio55324.this.getString(R.string.no_track))) {
                                Audio55324.this.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if(audioService != null) {
                                Audio55324.this.setTrackTitle(audioService.getNowPlayingText());
                            }
                            Audio55324.this.updatePlayPauseButtons(true);
                            Audio55324.this.hideTrackProgress();
                            if(Audio55324.this.seekBar != null) {
                                Audio55324.this.seekBar.setProgress(0);
                            }
                            Audio55324.this.setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state broadcast.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
                        if(seekBar != null) {
                            int position = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    } else if("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // An empty text shows no_track; a text arriving while the service is
                        // stopped and the title is not no_track is blanked.
                        String nowPlayingText = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
                        if(nowPlayingText != null && nowPlayingText.length() != 0) {
                            if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        } else {
                            nowPlayingText = getString(R.string.no_track);
                        }

                        Audio55324.this.setTrackTitle(nowPlayingText);
                    } else if(!"com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
                        if(errorMessage != null) {
                            Audio55324.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }

        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; onReceive reads the
     * action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev378700.app435370.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with this playlist and the
     * playback state. It reads the outer activity's fields, checks isCancelled before each track
     * so onStop's cancel ends the loop, and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio55324 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            if(playlist != null && audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the service: marks and states are corrected as below, then the service's
                // current track gets STREAMING, PLAYING or PAUSED.
                if(audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // against, and isCurrentPlaylist false keeps any track from being treated as
                    // playing.
                    AudioItem playingTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.isSameAs(playingTrack);
                            if(audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A marked entry loses its mark when caching is off or its file is
                                // gone. An unmarked DOWNLOADED entry gains the mark when the file
                                // exists with caching on and drops to NONE otherwise. Example: a
                                // downloaded file deleted from disk turns an unmarked DOWNLOADED
                                // entry into NONE and sets dataChanged.
                                if(cacheItem.marked) {
                                    if(!(cachingEnabled && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemMarked(uri, false);
                                        dataChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cachingEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemMarked(uri, true);
                                    } else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED cacheable non-live track is
                                // queued again; a PLAYING or STREAMING entry that is not the
                                // service's current track becomes STOPPED.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isCacheable() && !track.type.isLiveStream()) {
                                        audioCacheService.queueDownload(track.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayingTrack)) {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if(isCurrentPlaylist && isPlayingTrack) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    dataChanged = true;
                                } else if(audioService.isPaused()) {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the marks are corrected; marked entries with their
                    // file present and unmarked entries not in DOWNLOADED are skipped.
                    int count = playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if(cacheItem.marked) {
                                    if(cachingEnabled && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    audioCacheService.setItemMarked(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cachingEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemMarked(uri, true);
                                    } else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        /**
         * Runs on the main thread after the background pass; the rows are redrawn only when the
         * pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
