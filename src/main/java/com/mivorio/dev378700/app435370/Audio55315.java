/*
 * Shows one fixed playlist of audio tracks, taken from resource arrays, and drives playback of it
 * through a bound AudioService, with downloads handled by a bound AudioCacheService. When the
 * playlist can be expanded, onCreate asks Audio55315_PlaylistManager to load the saved JSON copy
 * or to expand the resources; the result comes back as a local broadcast, is stored in playlist,
 * and is handed to the service by syncServicePlaylist. onStart binds both services and registers
 * the receivers, and onStop undoes all of it. Playback starts from the launch intent only once
 * both the playlist and the service connection exist. Shuffle and repeat modes are kept in shared
 * preferences and copied onto both playlist instances.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener; refreshPlaylistView passes this for both when it builds the
 * PlaylistAdapter.
 */
public class Audio55315 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Static, so every instance shares it; in this class only isParentReachable queries it.
     */
    private static MivorioActivity.ActivityHelper libraryHelper = new MivorioActivity.ActivityHelper();

    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is set just before each
     * bindService call, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these flags gates both the context-menu entry for its action and the matching branch
     * in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starts as white with 0xDF alpha. applyColors replaces it from the toolbar swatch or theme.
     * It tints the transport controls, and the shuffle and repeat indicators when their mode is
     * on.
     */
    private int defaultIconTint = 0xDFFFFFFF;
    /**
     * Tints the shuffle and repeat indicators when their mode is off. applyColors sets it to the
     * theme's secondary text colour, falling back to defaultIconTint.
     */
    private int activeIconTint = 0xDFFFFFFF;
    /**
     * Together with pendingTrackIndex, holds a ringtone request while permission dialogs, the
     * system settings screen or the permission prompt are open. The code is 1, 2 or 3 for
     * ringtone, notification and alarm, and -1 means nothing is pending. Every exit path resets
     * both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton, pauseButton;
    private TrackInfoLoader cacheStatusHolder;
    private AudioService audioService;
    /**
     * The connection to AudioService. Once connected, it reconciles the service's playlist with
     * this activity's playlist and fires any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference supplies the service. The
            // result may be null, and the checks below allow for that.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the seek bar, times and title show the
            // service's state as soon as the connection exists.
            updateControls();
            if(audioService != null) {
                // A service left paused on this activity's playlist makes the current-time label
                // blink, the same as when a Paused broadcast arrives.
                if(isPlayingThisPlaylist()) {
                    if(audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkController != null)
                            blinkController.start();
                    }
                }
            }

            // Only runs once the local playlist exists. If the service connects first,
            // refreshPlaylistView does the autoplay step later instead.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist as is, from position 0, without
                // starting playback by itself.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // When both sides describe the same playlist, the activity adopts the
                    // service's instance. Both then share one current index and shuffle order, and
                    // the adapter is rebound so the rows show that shared state.
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launch intent takes priority over the plain
                // autoplay-at-start flag. Both are cleared whether or not canAutoPlay allowed
                // playing, so a later reconnect, for example after onStop and onStart, never
                // starts playback again.
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay())
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    if(canAutoPlay())
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed from the stored modes, because the adopted service playlist may
            // carry different values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. onStart looks at both serviceBound and
            // serviceBinding before binding again.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The connection to AudioCacheService. It prepares the cache file and starts a CacheSyncTask
     * each time it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file first, then passes the activity's own cache file name
            // to mergeAndDeleteCache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio55315_cache.dat");
            // A new task runs on each connection, and onStop cancels it. activity is set before
            // execute because doInBackground reads its fields right away.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio55315.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusHolder = null;
        }
    };
    /**
     * Second step of setting a ringtone, after WRITE_SETTINGS is available. It stores the request,
     * then either shows a rationale dialog, asks for WRITE_EXTERNAL_STORAGE directly, or, if the
     * permission is already granted, calls setAsRingtone at once. The request code doubles as the
     * permission request code, so onRequestPermissionsResult can map back. Example: choosing alarm
     * on row 4 with storage already granted runs setAsRingtone(4, TYPE_ALARM) and clears the
     * pending fields.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {

        // Stored before any dialog opens, because the dialog callbacks and
        // onRequestPermissionsResult run later and read these fields rather than the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, which still equals requestCode
                                        // unless another request replaced it while the dialog was
                                        // open.
                                        ActivityCompat.requestPermissions(Audio55315.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than OK, including the negative button,
                                        // drops the pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or by tapping outside also drops the
                            // request.
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing here, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio55315_playlist.json, at most maxAgeMillis
     * old. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver. onCreate passes 0 or 24 hours, and onRestart passes 86,400,000 ms,
     * which is also 24 hours.
     */
    private void reloadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.action.LOAD", null, Audio55315.this, Audio55315_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55315_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * State of the track-info dialog (dialog 2). onSaveInstanceState saves these fields and
     * onCreate restores them, so the dialog's contents survive recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The row whose info is being fetched while progress dialog 3 is up. Saved as a Parcelable so
     * the lookup can be redone after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Holds the URI of the last live stream whose lookup reported an error. isDifferentHtml
     * returns false for that same URI, so the next request shows the title without fetching again.
     */
    volatile String lastHtml;
    /**
     * Created when the activity is constructed, so runnables posted from task callbacks run on
     * that thread, where the dialogs are shown.
     */
    private final Handler handler = new Handler();

    /** Drops the finished fetch and its item, as the inline callbacks do (used by the helper files). */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Dialog 2 opens scrolled to the top (used by the helper files). */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Called from the lookup callbacks, possibly off the UI thread, so it clears the task fields
     * at once and posts all dialog work to handler. The posted step removes progress dialog 3,
     * fills the fields that onPrepareDialog reads, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    String newline = System.getProperty("line.separator");
                    // TrackInfo2.empty() is compared by reference, so only that exact instance
                    // means no data. A null info is treated the same way.
                    if (info != null && info != TrackInfo2.empty()) {

                        // Example: item title "Morning" with song title "Song A" gives "Morning",
                        // a blank line, then "Song A". An empty song title leaves just "Morning".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;

                        // A non-zero status reads as online. The listener, peak, max and
                        // bitrate lines follow, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    }
                    else
                        trackInfoTitle = item.title;

                    // Stays empty when there is no info, which makes onPrepareDialog hide the
                    // stream statistics section.
                    trackInfoShoutcast = shoutcast;
                    // Stream lookups have no artist, album or year. Blanking them hides those
                    // sections in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh result always opens scrolled to the top. Only a restored dialog
                    // keeps its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Decided in onCreate by Playlist.isExpandable. When true, onStop saves the playlist file and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending is true only for a fresh launch that did not come from the notification.
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean autoPlayPending, retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item stays in the menu. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Replaced by the app's accent colour in onCreate and passed to AppInfo.getAppName when the
     * share text falls back to the app name.
     */
    int defaultColor = Color.WHITE;

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * separate instance. It then updates the icon, stores the mode's enum name under
     * PLAYLIST_MODE_KEY, and shows text as a toast if given. The menu path passes null text, and
     * the indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if(audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // When hasSameOrder reports the service copy already matches the freshly
                    // shuffled local one, it is not shuffled again, so one shared instance is not
                    // shuffled twice. With no local playlist the service copy is always shuffled.
                    if(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                        servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                e.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so the following getShuffleMode, which reads
                // preferences first, already sees the new value.
                e.commit();
            }
        }

        if(text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * SEQUENTIAL and any unknown mode show the shuffle drawable in the off tint. SHUFFLE only
     * changes the tint to defaultIconTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                default: // unknown
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through setRepeatMode, and the local playlist field is set directly. The
     * mode's enum name is stored under REPEAT_MODE_KEY, where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                e.putString(REPEAT_MODE_KEY, repeatMode.name());
                e.commit();
            }
        }

        if(text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * OFF and unknown modes use the plain repeat drawable in the off tint. ONE_TRACK switches to
     * the repeat-one drawable. ALL_TRACKS keeps the plain drawable in defaultIconTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                default: // unknown
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument.
     * cancelListener covers dismissal by back or by a tap outside, where neither button fires.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }



    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. Several
     * checks compare it with the no_track string to decide whether to overwrite or blank the
     * title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Preference keys in the file from getPrefs. Each value is an enum constant name, read back
     * with valueOf.
     */
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Handles AudioService broadcasts. Every broadcast is ignored unless the service's playlist is
     * the same as this activity's, so another playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingThisPlaylist()) {
                if("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name; valueOf throws on
                    // any other value, including null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch(state) {
                        // A new track is loading, so the title comes from the service, the pause
                        // button shows, and progress and time reset to 0:00.
                        case Preparing:
                            if(audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseVisibility(true);
                            showTimeLabel();
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Playing: {
                            // updateControls sets the seek bar maximum and restarts the one-second
                            // progress updater.
                            updateControls();
                            updatePlayPauseVisibility(true);
                            showTimeLabel();
                            break;
                        }
                        case Paused:
                            updatePlayPauseVisibility(false);
                            // Pausing starts the current-time label blinking. Preparing, Playing
                            // and Stopped call showTimeLabel, which stops it.
                            if(blinkController != null)
                                blinkController.start();
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again here.
                            if(seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            showTimeLabel();
                            // Example: with the title showing "Song (LP)", a stop blanks it; a
                            // null title or one already reading no_track is left as is.
                            if(!(statusText == null || statusText.equals(getString(R.string.no_track))))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }
                    // Rows show each track's play state, so any state change redraws the whole
                    // list.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();



                }
                else if("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // The position is in the same units as the seek bar maximum, which
                        // updateControls takes from getDuration. TimeFormatter turns it into the
                        // label text.
                        int position = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);
                    }
                }
                else if("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. If the service is stopped while the title
                    // shows anything else, the text is blanked instead, as in the Stopped case
                    // above.
                    if(text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                    setTrackTitle(text);
                }
                else if("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title. An error without a message leaves
                    // the title as it was.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles replies from Audio55315_PlaylistManager. A loaded or expanded playlist replaces the
     * local one, takes the stored modes, goes to the service, and redraws the list. A failed load
     * falls back to expanding the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is false when there is no service, or
                // when the service holds a playlist that is not the same as the old local one; a
                // service with no playlist counts as playing this one.
                boolean isPlayingThisPlaylist = true;
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    isPlayingThisPlaylist = false;
                // Read before the swap, so the loaded playlist takes the modes from preferences
                // rather than whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through a static current playlist rather than
                // in the intent.
                Playlist newPlaylist = Audio55315_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // By now playlist and newPlaylist are the same object, since it was assigned
                    // just above.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the stored modes, is written back to the
                    // file. The expanded branch below does not do this, since the expand request
                    // already asks the manager to save.
                    savePlaylistFile();

                    // Only reached with a service present, because the flag above is false
                    // whenever audioService is null.
                    if(isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    if(audioService != null) {
                        if(isPlayingThisPlaylist()) {
                            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                                if(blinkController != null)
                                    blinkController.start();
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from the resource arrays. That
                // reply comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlayingThisPlaylist = true;
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    isPlayingThisPlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio55315_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh progress always stops once
                // expansion ends.
                hideRefreshAction();
            }
            else if("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING has an effect, stopping the refresh progress. A STATUS
                // value that is not a PlaylistStatus name makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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

    // Hands the new playlist to the service, keeping the service's current track where the playlist is the same.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist, nothing happens. A service with no playlist simply
        // receives the new one.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // When the service's list no longer matches the local one, the current track must
                // be found again in the new list. A service holding a different playlist returns
                // early and is left untouched.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's own index is kept if it still points at the item the service
                    // is playing. Otherwise the playing item is looked up in the new list, first
                    // by identity and then by URI. Example: the service stored index 2, but the
                    // item it plays has URI u, which sits at row 5 of the new list, so the new
                    // list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The play state is copied whenever the service has a playlist, even when the
                // lists already match.
                newPlaylist.playerState = audioService.getState();
            }

            // The new playlist always starts from position 0 in the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty strings are ignored. Otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String s) {
        if(s != null && s.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * textColor -1 means the swatch gave no colour, so the toolbar theme's primary colour is used.
     * If the theme attribute is absent, defaultIconTint keeps its previous value. The transport
     * controls, title and times get defaultIconTint. The shuffle and repeat indicators get
     * activeIconTint until updateShuffleIcon and updateRepeatIcon tint them per mode.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultIconTint = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else
            defaultIconTint = textColor;

        activeIconTint = defaultIconTint;
        // activeIconTint starts as defaultIconTint and changes only when the toolbar theme
        // attribute resolves, with defaultIconTint passed along to getSecondaryTextColor.
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            activeIconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), defaultIconTint);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(defaultIconTint);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null)
            timeView.setTextColor(defaultIconTint);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);

        // A local lookup. The field of the same name is filled separately by setTotalTime.
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setTextColor(defaultIconTint);


    }

    /**
     * Checks run in this order: storage mounted, a playlist, a valid index, not a live stream, and
     * a phone for the ringtone type only. Each failure shows a long toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type. Notification and
     * alarm sounds need no telephony.
     */
    private void setAsRingtone(int trackIndex, int type) {

        boolean mounted = isStorageMounted();
        if(mounted) {

            AudioItem item = null;
            if(playlist != null) {
                // An out-of-range index leaves item null, which gives the "could not get selected
                // item" toast.
                if(playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if(item != null) {

                    if (item.type.isLiveStream()) {
                        // getRingtoneLabel accepts only the three RingtoneManager types. Every
                        // caller here passes one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneSupported = hasPhone();
                        if (!phoneSupported && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total-time view once and caches it. A missing view makes the call do nothing.
     */
    private void setTotalTime(String timeString) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * The local current index moves first, even when no service is connected. With a service and a
     * valid adapter row, the playlist goes to the service and a play intent with the index is sent
     * through startService, so playback outlives this activity's binding. If the service
     * connection is gone, it also binds again.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item comes from the adapter at the same position, so positions must refer to the
        // adapter's playlist; after onServiceConnected that is the playlist the service holds.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the cached title view makes updateControls treat the title as unset and
            // rewrite it from the service; setTrackTitle looks the view up again.
            trackTitleView = null;

            // serviceBinding stops onStart from binding a second time while this bind is pending.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Finds the current-time view once and caches it. The blinker and showTimeLabel also use this
     * field, so they do nothing until this has run.
     */
    private void setCurrentTime(String timeString) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Builds the share text for an item: the title with album, artist and year in parentheses,
     * skipping empty ones, plus the URI for remote items. With no title, the URI alone is used,
     * without parentheses. Example: title "Song", album "LP", year "1999", no artist gives "Song
     * (LP, 1999)". The result always passes through the listening_to format, even when the text is
     * empty or the item is null.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title == null || title.length() == 0) {
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
            else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if(hasAlbum) {
                        title += album;
                        if(hasArtist)
                            title += ", " + artist;
                        if(hasYear)
                            title += ", " + year;
                    }
                    else if(hasArtist) {
                        title += artist;
                        if(hasYear)
                            title += ", " + year;
                    }
                    else if(hasYear)
                        title += year;
                    title += ")";
                }
                if(audioItem.isRemote()) {
                    if(title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        int stringId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks see the intended
     * title.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. It first
     * publishes an empty playlist carrying folder, source, the current modes and this class's
     * name, which the manager fills in. The manager saves after expanding and replies
     * PLAYLIST_EXPANDED or ERROR. Refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55315_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio55315/playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Set before startService, so the playlist is already in place when the manager handles
        // the EXPAND intent.
        Audio55315_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55315_track_files);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55315_track_titles);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55315_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55315_track_types);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55315_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Builds the adapter the first time, with this activity as both listeners, and later only
     * swaps the playlist. Then it restores the saved scroll row.
     */
    private void refreshPlaylistView() {

        if(playlistView == null)
            return;

        if(playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55315));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Both this method and onServiceConnected run the autoplay step and require both the
        // playlist and the service. Whichever of the two arrives second starts playback, and the
        // first clears nothing.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                if(canAutoPlay())
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending) {
                if(canAutoPlay())
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position;
     * onContextItemSelected decodes both. Invalid positions get no menu. The track-info entry
     * needs a non-null item, and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(ringtoneEnabled && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55315_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper about the "material" key with this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return libraryHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background colour of -1 means the swatch had none, so the controls bar keeps its
     * background. The text colour, -1 included, always goes to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if(bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(musicLayout != null)
                musicLayout.setBackgroundColor(toolbarColor);
        }
        applyColors(textColor);
    }

    /**
     * Handles the toolbar items. The refresh, share, stop and goto cases, and the repeat cases
     * when a playlist exists, mark the item handled. The shuffle cases leave isHandled false, so
     * the item is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch(item.getItemId()) {
            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshPlaylistView can restore it
                // when the new playlist arrives.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                isHandled = true;
                break;
            case R.id.share:

                String text = "";

                // Prefers the service's now-playing text while a track is prepared, adding the URI
                // for remote items. Otherwise it describes the local current item. If both give
                // nothing, the app name is used.
                if(audioService != null && audioService.isPrepared()) {
                    String tileText = audioService.getNowPlayingText();
                    if(tileText != null && tileText.length() > 0 && !tileText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, tileText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if(playlist != null) {
                    if(playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = getNowPlayingText(audioItem);
                    }
                }

                if(text.length() == 0)
                    text = getString(R.string.listening_to, com.mivorio.dev378700.app435370.AppInfo.getAppName(this, defaultColor));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                isHandled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item only shows the "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // share is pinned to the toolbar with show-as-action value 2,
        // MenuItem.SHOW_AS_ACTION_ALWAYS, or removed when sharing is off.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(2);
                if(item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // refresh stays only when needRefreshAction is set. A progress request made before the
        // menu existed, recorded in startProgressWhenReady, is carried out now that
        // refreshMenuItem is known.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries that match the stored modes. Any shuffle mode other than
        // SEQUENTIAL checks the "on" entry. A repeat mode outside the three cases checks "off".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem checkedItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkedItemId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position and the group id selects the action, as set
        // up in onCreateItemContextMenu. An id of -1 goes to the superclass.
        int index = item.getItemId();
        if(index != -1) {
            boolean isHandled = false;
            switch(item.getGroupId()) {
                case 1: // ringtone
                    // Ringtone, notification and alarm share one flow: first WRITE_SETTINGS
                    // through the system screen when needed, then the storage permission, then
                    // setAsRingtone. Each step carries the group number as its request code.
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermissionAndSet(1, index);
                        }
                        else
                            requestSettingsPermission(1, index);
                    }
                    isHandled = true;
                    break;
                case 2: // notification
                    if(notificationEnabled) {
                        if(canWriteSettings())
                            requestStoragePermissionAndSet(2, index);
                        else
                            requestSettingsPermission(2, index);
                    }
                    isHandled = true;
                    break;
                case 3: // alarm
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermissionAndSet(3, index);
                        }
                        else
                            requestSettingsPermission(3, index);
                    }
                    isHandled = true;
                    break;
                case 4: // share
                    Intent sendIntent = null;
                    int errorResourceId = 0;
                    // With sharing off nothing happens, but the item still counts as handled.
                    if(shareEnabled) {
                        AudioItem audioItem = null;
                        if(playlist != null) {
                            audioItem = playlist.getItem(index);
                            if(audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if(nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, com.mivorio.dev378700.app435370.AppInfo.getAppName(this, defaultColor));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                                errorResourceId = R.string.error_could_not_get_selected_item;
                        }
                        else
                            errorResourceId = R.string.error_no_playlist;
                        if(sendIntent != null) {
                            startActivity(sendIntent);
                        }
                        else if(errorResourceId != 0) {
                            Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
                        }
                    }
                    isHandled = true;
                    break;
                case 6: // track info

                    if(playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog(3)
                            // reads pendingTrackItem to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    isHandled = true;
                    break;
                case 11: { // download and play
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable items that are not live streams are downloaded. Other
                        // rows are ignored silently.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Every PendingIntent gets its own code from RequestCodeGenerator.
                            // PendingIntents for the same component with the same code would
                            // otherwise be treated as one and share extras.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // Built for when the download completes: it plays row index of this
                            // playlist, and carries the playlist id, the manager prefix, the title
                            // and a PendingIntent that reloads the saved playlist.
                            Intent playIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX", Audio55315_PlaylistManager.getPrefsPrefix());
                            if(title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", title);
                            Intent loadIntent = Audio55315_PlaylistManager.createLoadIntent(this, "Audio55315_playlist.json");
                            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoplayIntent != null) {
                                // A bound cache service takes the request directly. Otherwise an
                                // explicit DOWNLOAD intent starts the service with the same
                                // autoplay intent.
                                if(audioCacheService != null)
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 12: { // download
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // The same split as above: direct queueing when bound, or a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if(audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                                audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 13: { // cancel download
                    // Cancelling needs the bound cache service. Without it the item is still
                    // marked handled and nothing happens.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    isHandled = true;
                    break;
                }
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    isHandled = true;
                    break;
                case 16: // pause
                    // Pause and stop apply only to the row the service is currently on, and only
                    // when the service holds this playlist. Other rows are ignored.
                    if(audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    isHandled = true;
                    break;
                case 17: // stop
                    if(audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    isHandled = true;
                    break;
                case 18: { // restart from beginning
                    if(audioService != null && playlist != null) {
                        boolean changed = false;
                        // On the current row the service also seeks to 0. In both cases the cached
                        // progress for the row's URI resets to 0, and the list is redrawn only if
                        // something changed.
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    isHandled = true;
                    break;
                }
                case 19: { // delete download
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            // Deletion goes through the bound cache service when there is one,
                            // otherwise through a DELETE intent.
                            if(audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else
                                audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                    isHandled = true;
                    break;
                }
                default:
                    // Unknown groups go straight to the superclass, skipping the isHandled check
                    // below.
                    return super.onContextItemSelected(item);
            }
            if(isHandled)
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Binds AudioService and the cache service if they are not bound, and registers the three
     * local receivers that onStop removes. Each receiver field is null after onStop, so
     * registration happens once per start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action is used here only for binding; bindService does not deliver the
            // intent to onStartCommand. Playback itself is requested later through startService.
            Intent intent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            // bindService's result is stored, so a failed bind leaves cacheBound false and is
            // tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // localBroadcastManager is created in onCreate, which always runs before onStart.
            if(audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);

        }
        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Shows the current state at once, before any connection or broadcast arrives.
        updateControls();
    }

    /**
     * Undoes onStart in reverse: the playlist file is saved, the sync task cancelled, both
     * services unbound and all receivers unregistered. Cached views are dropped so the next
     * lookups find them afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable) {
            // Not saved while the manager is saving or expanding, so this save does not compete
            // with one already running.
            boolean shouldSavePlaylist = !Audio55315_PlaylistManager.isSavingOrExpanding(this);
            if(shouldSavePlaylist)
                savePlaylistFile();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        // Cleared here and set again only by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, so its callbacks do not post dialogs to a destroyed
        // activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A raw AsyncTask that walks the playlist on a worker thread and brings cache records into
     * line with the files on disk and with what the service is playing now. It returns true when
     * it changed any record, and onPostExecute then redraws the list. It reads the activity's
     * fields directly, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio55315 activity;

        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only a service playing this playlist has a playing track here. Otherwise
                    // AudioItem.empty() stands in, and isPlaying is computed against it for every
                    // row.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.isSameAs(playingTrack);
                            if (activity.audioCacheService.isItemPresent(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A marked record whose file is gone, or with caching off, is
                                // unmarked. An unmarked DOWNLOADED record is marked when its file
                                // exists, or reset to NONE when it does not. Either way that
                                // counts as a change.
                                if (cacheItem.marked) {
                                    if (!(cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemMarked(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemMarked(url, true);
                                    } else
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED records are queued again, but only
                                // for cacheable items that are not live streams.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Any record still PLAYING or STREAMING that is not the track
                                    // currently playing from this playlist becomes STOPPED.
                                    if ((!isPlayingThisPlaylist || !isPlaying)) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The live track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // leaves it alone.
                            if (isPlayingThisPlaylist && isPlaying) {
                                AudioCacheService cacheService = activity.audioCacheService;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file check runs, since nothing is known about
                    // playback.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isItemPresent(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.marked) {
                                    if (!(cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemMarked(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemMarked(url, true);
                                    } else
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        protected final void onCancelled() {

        }

        protected final void onPostExecute(Object changedObj) {
            Boolean changed = (Boolean)changedObj;
            // The adapter is redrawn only for an uncancelled run that changed something.
            // doInBackground always returns a Boolean, so the cast holds.
            if(!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Codes 1, 2 and 3 come from requestStoragePermissionAndSet. An empty grantResults means the
     * prompt was cancelled, and then nothing is set. The pending fields are cleared on every path,
     * after super for other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private int displayRotation = -1;

    /**
     * Before API 23 (M) there is no runtime check for writing settings, so access is assumed.
     */
    private boolean canWriteSettings() {

        boolean access = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            access = Settings.System.canWrite(this);
        }
        return access;
    }
    /**
     * Stores the pending request, then offers the system screen where the user allows this package
     * to modify system settings. The answer returns to onActivityResult with
     * REQUEST_SETTINGS_ALLOWED.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
                        startActivityForResult(intent, REQUEST_SETTINGS_ALLOWED);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * Kept apart from the codes 1 to 3 that the storage permission requests use.
     */
    private static final int REQUEST_SETTINGS_ALLOWED = 50;
    /**
     * Coming back from the settings screen, the permission is checked again. If it was granted and
     * a request is still pending, the storage step runs with the stored code and row. Otherwise
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_SETTINGS_ALLOWED:

                if(canWriteSettings()) {
                    // the setting can now be written, so continue with the pending request
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the transport and indicator buttons. prev and next go to the service only while it
     * plays this playlist. Otherwise they move the local current index and redraw, so the next
     * play starts from there. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
     * again.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if(audioService != null) {
                    // The service always receives this activity's playlist on play, replacing
                    // whatever it held. With no playlist the track index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                }
            }
        }
    }
    private SeekBar seekBar;
    /**
     * Refreshes the seek bar and current time from the service, then reposts itself 1000 ms later
     * while the service is playing. It stops once playback stops or seekBar is null;
     * updateControls and the Playing broadcast start it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        String timeStr = TimeFormatter.format(pos);
                        setCurrentTime(timeStr);
                    } else {
                        seekBar.setProgress(pos);
                        String timeStr = "0:00";
                        setCurrentTime(timeStr);
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The manager reads the playlist from the static current playlist, so it is set before the
     * SAVE intent is sent.
     */
    private void savePlaylistFile() {
        Intent playlistIntent = new Intent("com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.action.SAVE", null, this, Audio55315_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55315_playlist.json");
        Audio55315_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Reads the row stored by saveScrollPosition from this activity's preferences, defaulting to
     * row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is. It also stores the playlist's player
     * state name and current index, so the playlist's playerState must be non-null here.
     */
    private void saveScrollPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putInt("listIndex", index);
                    if(playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The playing argument only counts when the service
     * holds this playlist.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Depends only on the service holding a playlist the same as this one, not on the play state.
     * A paused or stopped service on this list still counts.
     */
    private boolean isPlayingThisPlaylist() {

        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
    private boolean canAutoPlay() {
        // Dereferences audioService without a check. Each caller first checks that the service is
        // not null.
        return audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, separate from the activity's own
        // preferences, which hold the scroll row.
        return getSharedPreferences("com.mivorio.dev378700.app435370.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // readRepeatMode returns a value, defaulting to OFF, whenever preferences are available.
        // So the playlist and service fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode mode = readRepeatMode();
        if(mode == null) {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preferences first, defaulting to SEQUENTIAL, then the
        // playlist, then the service.
        Playlist.ShuffleMode mode = readShuffleMode();
        if(mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A stored name that is not a RepeatMode constant makes valueOf throw.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The row to play from the launch intent's AutoPlayTrack extra, or -1 for none. It is cleared
     * once the autoplay step runs.
     */
    private int autoPlayTrack = -1;
    /**
     * Saves everything onCreate needs to rebuild the track-info state, the refresh progress and
     * the title. The dialog's scroll offset is read from the live view, and only while the dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Coming back after onStop, an expandable playlist is brought up to date from the manager's
     * status. EXPANDED expands again. SAVED reloads the file if it is at most 86,400,000 ms (24
     * hours) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            com.mivorio.dev378700.app435370.AdManager.refresh();

            PlaylistStatus status = Audio55315_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                reloadPlaylist(86400000L);
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, then obtains the playlist. That comes
     * either from the manager, asynchronously, or directly from the resource arrays when the
     * playlist cannot be expanded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55315_activity_title);

        Intent intent;
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View musicLayout = viewStub.inflate();
            if(musicLayout == null)
                viewStub.setVisibility(View.GONE);
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout must contain the recycler; nothing here checks for its absence.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if(defaultColor == Color.WHITE)
            defaultColor = com.mivorio.dev378700.app435370.AppInfo.getAccentColor(this);

        // trackInfoActive becomes 1 when the info dialog was showing or a track info lookup was
        // pending. Either case forces a reload with maximum age 0.
        int trackInfoActive;
        if(savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo") ? 1 : 0;
            showingTrackInfo = trackInfoActive != 0;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                trackInfoActive = 1;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text seen before recreation, before any broadcast or connection
            // replaces it.
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoActive = 0;

        boolean fromNotification = false;
        intent = this.getIntent();
        if(intent != null) {
            // Autoplay from the intent happens only on a fresh launch. A recreated activity gets
            // -1, so a rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is made. The activity
        // waits for that request's broadcast and shows progress if it is expanding.
        boolean isLoadingOrExpanding = Audio55315_PlaylistManager.isLoadingOrExpanding(this);

        if(!isLoadingOrExpanding) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio55315_track_types, R.array.Audio55315_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed when the track-info dialog or a lookup is being
                // restored; otherwise 24*60*60*1000 = 86,400,000 ms, a day.
                reloadPlaylist(showingTrackInfo || trackInfoActive != 0 ? 0 : (24 * 60 * 60 * 1000));
            }
            else {
                // A playlist that cannot be expanded is built at once from the arrays and shown
                // without any broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio55315/playlist_8";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio55315_track_files, R.array.Audio55315_track_titles, R.array.Audio55315_track_descriptions, R.array.Audio55315_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }

        }
        else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio55315_track_types, R.array.Audio55315_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio55315_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme-based colours at once, before the toolbar swatch, if it arrives, calls
        // applyColors again.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Dialog 2 shows track info, and onPrepareDialog fills it on each showing. Dialog 3 is the
     * indeterminate progress dialog shown while a lookup runs. Other ids go to the superclass.
     */
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

        }
        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2, each section is filled from the stored fields or hidden with its heading and
     * divider when its text is empty. For dialog 3, it starts the lookup for pendingTrackItem.
     * Live streams get a network fetch of stream statistics; other items are read from an asset or
     * from their remote URI.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the "track has no title" string.
                    if(titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if(artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if(albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if(yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posted so the scroll happens after layout. The saved offset is
                                // applied only when the description is shown, since that branch
                                // holds the scroll code.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if(descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        // Example: the first error on URI U sets lastHtml to U, and a later
                        // request for U skips the fetch and shows just the title and description.
                        if(isDifferentHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            RemoteTrackInfoTask.DownloadListener listener = new RemoteTrackInfoTask.DownloadListener() {
                                public void onTrackInfoDownloaded(final TrackInfo2 info) {
                                    // After an error the task reports null too: onError has handled it.
                                    if(info != null)
                                        showTrackInfo(audioItem, info);
                                }
                                public void onError(final String url, final int code) {
                                    // Recorded first, so a repeated request for this URI does not
                                    // fetch again.
                                    lastHtml = audioItem.uri;
                                    showTrackInfo(audioItem, null);
                                    if(handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audio55315.this, getString(R.string.error_getting_track_info, audioItem.title, String.valueOf(code)), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {audioItem.uri});
                        }
                        else
                            showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                    else {
                        pendingTrackItem = audioItem;

                        TrackInfoListener listener = new TrackInfoListener() {
                            public void onTrackInfoLoaded(final TrackInfo info) {
                                // A null result is treated as a failure with no message, which
                                // picks the asset or remote wording in onError.
                                if(info == null) {
                                    onError(null);
                                    return;
                                }
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                            public void onError(final String message) {
                                // Even on failure the info dialog opens, showing the title and
                                // description.
                                showTrackInfo(audioItem, TrackInfo2.empty());
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            if(message != null)
                                                Toast.makeText(Audio55315.this, message, Toast.LENGTH_LONG).show();
                                            else
                                                Toast.makeText(Audio55315.this, getString(audioItem.isAsset() ? R.string.unable_to_get_info_from_asset : R.string.unable_to_get_info_from_remote, audioItem.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        if(audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetFileName = audioItem.uri;
                                // Example: uri "a.mp3" in folder "Audio55315/playlist_8" opens
                                // "Audio55315/playlist_8/a.mp3". An empty or null folder leaves
                                // the bare name.
                                String assetsFolder = playlist != null ? playlist.folder : "Audio55315/playlist_8";
                                if(assetsFolder != null && !"".equals(assetsFolder)) {
                                    assetFileName = assetsFolder + '/' + assetFileName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFileName);
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If openFd throws, the task is never started, so the pending
                                // state is cleared here and the progress dialog removed with two
                                // explanatory toasts.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio55315.this, getString(R.string.unable_to_open_asset_file, audioItem.uri), Toast.LENGTH_LONG).show();
                                            Toast.makeText(Audio55315.this, getString(R.string.unable_to_get_info_from_asset, audioItem.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if(handler != null) {
                    // No pending item, for example after the state was cleared, means there is
                    // nothing to look up. The progress dialog is removed with an error toast.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio55315.this, R.string.error_get_selected_item_with_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }



                break;
        }
    }

    /**
     * False for a null URI and for the URI of the last failed live-stream lookup; true otherwise.
     */
    private boolean isDifferentHtml(String uri) {
        boolean isDifferent = uri != null;
        if(isDifferent) {
            if(uri.equals(lastHtml))
                isDifferent = false;
        }
        return isDifferent;
    }

    /**
     * Assumes a phone when no TelephonyManager is available. Otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    private static boolean isStorageMounted() {
        // True only when the external storage state is exactly MEDIA_MOUNTED, so read-only media
        // count as unmounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, it records
     * the request for onCreateOptionsMenu instead.
     */
    private void showRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when there is no menu item, so a pending request is not carried out later.
        startProgressWhenReady = false;
    }
    /**
     * Always looks up the seek bar again, since onStop nulls it. While the service plays this
     * playlist, the bar is enabled and, if a track is prepared, takes the duration as maximum and
     * the current position, and the updater starts. Otherwise every control resets to 0:00 and
     * no_track.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when it is unset or reads no_track, so
                    // a text such as an error message stays.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        String timeString = TimeFormatter.format(current);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        String timeString = "0:00";
                        setCurrentTime(timeString);
                    }
                    int duration = audioService.getDuration();
                    String durationString;

                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    } else
                        durationString = "0:00";
                    setTotalTime(durationString);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    seekBar.setProgress(0);

                }
                // The listener reacts only to user drags and seeks only while this playlist is
                // playing. The time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if (audioService != null) {
                                if(isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                String timeStr = TimeFormatter.format(progress);
                                setCurrentTime(timeStr);
                            }
                        }
                    }
                });

                // Sets play and pause visibility from the service's real state rather than from
                // the broadcast that triggered this call.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeLabel();
                // Rows drop their play state when the service is not on this playlist.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On each tick from the Blinker, the current-time label flips between visible and invisible.
     * showTimeLabel stops it and leaves the label visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {

        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the label.
     */
    private boolean timeVisibleToggle = false;


    private void showTimeLabel() {
        if(blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Root of the track-info dialog, set when onCreateDialog(2) inflates it. onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View trackInfoView;


    /**
     * Cached title view, nulled by playTrack and onStop so setTrackTitle looks it up again.
     */
    private TextView trackTitleView;


}
