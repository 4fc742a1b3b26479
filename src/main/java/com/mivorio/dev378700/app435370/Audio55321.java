/*
 * Runs a playlist screen that lists audio tracks, controls playback through a bound AudioService,
 * and offers per-track actions such as setting a ringtone, sharing, caching and showing track
 * info. onCreate builds the controls and either builds the playlist straight from resource arrays
 * or asks the Audio55321_PlaylistManager service to load it. onStart binds the audio and cache
 * services and registers three local broadcast receivers; onStop saves the playlist, unbinds and
 * unregisters them. The playlist field is shared with the service: playerConnection and
 * PlaylistManagerReceiver decide whether the activity adopts the service's copy or hands its own
 * over, and a pending autoplay runs once both a playlist and a service exist. Playback state comes
 * back through AudioServiceReceiver broadcasts and a one-second progress runnable, and shuffle and
 * repeat modes are stored in shared preferences, which take priority over the playlist's and the
 * service's own values.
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
 * Serves as the click listener for the playback buttons and as the item-click and context-menu
 * listener of PlaylistAdapter; refreshPlaylistAdapter passes this activity to the adapter for all
 * three roles.
 */
public class Audio55321 extends MivorioActivity
    implements View.OnClickListener, 
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 so onCreate looks up the accent color only once; the value is later passed to
     * AppInfo.getAppName when share text needs the fallback wording.
     */
    int themeColor = -1; // see onCreate
    /**
     * Pending ringtone request: 1 is ringtone, 2 notification sound, 3 alarm sound, -1 none. The
     * same value is used as the permission request code, so onRequestPermissionsResult can switch
     * on it.
     */
    private int permissionRequestType = -1;
    /**
     * Playlist position of the track in the pending ringtone request, or -1. Permission callbacks
     * receive only a request code, so the track index is carried in this field.
     */
    private int permissionRequestTrack = -1;
    
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained in onCreate, before onStart registers the three receivers on it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved in
     * instance state, and compared with the no_track string to decide whether a stopped state may
     * clear the title.
     */
    private String statusText;
    /**
     * Root of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private TrackInfoLoader cacheRequestHolder;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection; it guards unbinding
     * in onStop so the cache service is unbound only when a binding was made.
     */
    private boolean cacheServiceBound;

    /**
     * Second step of a ringtone request, after the write-settings check: WRITE_EXTERNAL_STORAGE
     * must be granted before setAsRingtone runs. When it is missing the request is asked for with
     * ringtoneType as the request code, and the ringtone is set later in
     * onRequestPermissionsResult.
     */
    private void handleStoragePermission(int ringtoneType, int selectedIndex) {

        // Stored before asking, because the dialog callbacks and onRequestPermissionsResult read
        // the track and type from these fields rather than from parameters.
        permissionRequestType = ringtoneType;
        permissionRequestTrack = selectedIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // No permission.
            boolean showingReason = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // shouldShowRequestPermissionRationale is true after an earlier denial, so the user
            // first sees why the permission is needed and asks only after pressing OK.
            if (showingReason) {
                // Show permission rationale dialog
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request code is permissionRequestType, which equals the
                            // ringtoneType stored above, so the result is routed to the matching
                            // ringtone type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission
                                ActivityCompat.requestPermissions(Audio55321.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Any answer other than OK drops the pending request, so a later
                            // onActivityResult or permission result does not replay it.
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Cancelling with back or a touch outside does not call onClick, so the
                    // pending request is cleared here as well.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });

            } else {
                // No rationale required. Ask for permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

            // Nothing more happens now; the ringtone is set from onRequestPermissionsResult once
            // the user answers the system prompt.
            return;

        } else {

            // Permission is available
            switch (ringtoneType) {
                // Maps the request type to the RingtoneManager constant: 1 to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other value sets nothing.
                case 1:
                    setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete, so the pending state is reset to -1 for the next one.
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }

    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelling
     * needs its own listener because it does not reach onClick.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            // Play always hands the activity's playlist to the service first, so the service plays
            // this list even if it last played another screen's list.
            if (id == R.id.play) {
                if (audioService != null) {

                    // Always set current playlist so that service knows what to play
                    audioService.setPlaylist(playlist);
                    // The service's startPosition is reset to 0 before every play request sent
                    // from this screen.
                    audioService.startPosition = 0;

                    // Create play intent
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current selection, or index 0 when there is no
                    // playlist; for example, a selection at row 3 sends TRACK_INDEX 3.
                    i.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    i.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop only send the service's own action intents; the UI changes
                    // later when the STATE_CHANGED broadcast arrives.
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it moves to the previous track itself;
                // otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        // Same fallback as prev, with AdvanceReason.MANUAL passed to the
                        // playlist's next.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds share text as "title (artist, album, year)", leaving out missing parts and appending
     * the URI for remote items. For example title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)". An untitled item uses its URI, and a null item gives an empty name;
     * the result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) { 
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album and year is
                // non-empty, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    // Each present part after the first is preceded by ", "; with only an album
                    // and a year the text is "Song (Album, 1999)".
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items also carry their URI after a space, so the shared text holds a
                // playable address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingText = title;

            } else {
                // No title: the URI stands in when it is non-empty, otherwise the name stays
                // empty.
                String s = item.uri;
                if (s != null && s.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so it counts as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step of a ringtone request when settings cannot be written: stores the request and
     * explains why the permission is needed. OK opens the system write-settings screen with
     * request code 50, and onActivityResult continues with handleStoragePermission once access is
     * granted.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int selectedIndex) {

        permissionRequestType = ringtoneType;
        permissionRequestTrack = selectedIndex;

        // No permission.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Go to the permission screen
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own
                        // write-settings switch.
                        i.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
                        // Request code 50 is the one onActivityResult checks for to resume the
                        // pending ringtone request.
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining leaves nothing pending, so onActivityResult has nothing to
                        // resume.
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * Treated as capable unless TelephonyManager reports PHONE_TYPE_NONE; a null manager also
     * counts as capable.
     */
    private boolean isPhoneCapable() {
        // Can't set phone ringtone if this device has no phone radio
        boolean isPhoneCapable = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhoneCapable = false;
        }
        return isPhoneCapable;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static boolean sEnabled = true;

    /**
     * Holds the toolbar swatch color from onToolbarSwatchReady, which is also painted behind the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Tint for the main controls and for active mode indicators; keeps this starting value until
     * applyThemeColors finds a color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from the
     * toolbar theme, or copies primaryColor when there is no theme.
     */
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and onStop or disconnection; playTrack binds again when it
     * is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared in onStop, so onStart does not issue a second bind
     * while one is still in flight.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in playerConnection; null until the first connection and again after
     * onDestroy, so every playback path checks it first.
     */
    private AudioService audioService;
    /**
     * Bound cache service, or null; when null, the cache actions fall back to sending intents with
     * startService.
     */
    private AudioCacheService cacheService;
    /**
     * True when the resource arrays describe a playlist the manager service must expand; it
     * decides whether onStop saves and onRestart reloads, and it survives recreation through
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; consumed by whichever of
     * refreshPlaylistAdapter and playerConnection first sees both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * One Toast is reused, so each mode-change message replaces the text of the same toast object
     * instead of creating a new one.
     */
    private Toast toast = null;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen; it may be replaced by the service's copy in playerConnection or by
     * the manager's playlist in PlaylistManagerReceiver, and stays null until built or loaded.
     */
    private Playlist playlist;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which context actions
     * onContextItemSelected carries out; shareMenuEnabled gates the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The refresh menu item, or null when onCreateOptionsMenu removed it or has not run yet.
     */
    private MenuItem refreshItem;
    /**
     * True while a refresh animation has been requested but could not start because the menu item
     * did not exist yet; saved so a recreated activity restarts it.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; true when the playlist comes from the
     * manager service.
     */
    private boolean needRefreshAction;
    /**
     * Background reconciliation started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One helper shared by every instance of this screen, used to decide whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker =
            new MivorioActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared helper with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55321_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Produces "audio_event" from the fixed type name.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int statusBarComplementaryColor) {
        // A swatch of -1 means none was found: the controls background stays as it is, but the
        // text and icon colors are still applied.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A complementary color of -1 makes applyThemeColors fall back to the toolbar theme's
        // primary text color.
        applyThemeColors(statusBarComplementaryColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce no entries, which leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // Track info is offered only when the row has an item; otherwise a generic header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio, the same check setAsRingtone repeats
        // later.
        if (ringtoneEnabled && isPhoneCapable()) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The permission is checked again because the result code does not say whether the
            // user turned the switch on.
            if (canWriteSettings()) {
                // With access granted the pending request moves on to the storage-permission step;
                // without it the request is dropped.
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    handleStoragePermission(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        // The superclass gets every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position that onCreateItemContextMenu put there. -1 is passed on to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 follow the same chain: write-settings permission, then storage permission,
        // then SetRingtoneService through setAsRingtone.
        switch (item.getGroupId()) {
            // Ringtone
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            // Notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            // Alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share
            case 4:
                if (shareEnabled) {
                    // The share intent is built only when the selected row has an item; otherwise
                    // a toast explains why and nothing starts.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = getNowPlayingText(selectedItem);
                            // Falls back to the listening_to text built with the app's name when
                            // the item gave no text.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // AudioCacheService downloads context menu options
            case 11:
                if (this.playlist != null) {
                    AudioItem original = this.playlist.getItem(position);
                    
                    // Don't cache if it's a live stream
                    if (original == null || !original.isCacheable() || original.type.isLiveStream()) {
                        break;
                    }
                    
                    // Download now and enable autoplay
                    int requestCode = RequestCodeGenerator.next();
                    Playlist curPlaylist = this.playlist;
                    String title = original.title;
                    
                    // Intent that plays the track once it is available
                    Intent i = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, this,
                            AudioService.class);
                    i.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", position);
                    i.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                    if (curPlaylist != null) {
                        i.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", curPlaylist.id);
                    }
                    i.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio55321_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        i.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", title);
                    }
                    // Intent that loads our playlist into the playlist manager service
                    Intent loadPlaylistIntent = Audio55321_PlaylistManager.createLoadIntent(this,
                            "Audio55321_playlist.json");
                    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                            this, RequestCodeGenerator.next(),
                            loadPlaylistIntent, 0);
                    i.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT",
                            loadPlaylistPendingIntent);
                    
                    // Flags 0 with a fresh request code create a new PendingIntent holding the
                    // extras set above.
                    PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);
                    if (pi != null) {
                        // A bound cache service is called directly; otherwise the same data goes
                        // to AudioCacheService as DOWNLOAD intent extras, with AUTOPLAY true.
                        if (cacheService != null) {
                            cacheService.startDownload(original.uri, false, true, pi);
                        } else {
                            Intent ci = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            ci.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", original.uri);
                            ci.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
                            ci.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", pi);
                            startService(ci);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem original = this.playlist.getItem(position);
                    
                    // Don't cache if it's a live stream
                    if (original == null || !original.isCacheable() || original.type.isLiveStream()) {
                        break;
                    }
                    
                    // Queues the download without autoplay, either directly or through a DOWNLOAD
                    // intent with AUTOPLAY false.
                    if (cacheService != null) {
                        cacheService.queueDownload(original.uri);
                    } else {
                        Intent i = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", original.uri);
                        i.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
                        startService(i);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (this.playlist != null && cacheService != null) {
                    AudioItem original = this.playlist.getItem(position);
                    if (original != null) {
                        cacheService.cancelDownload(original.uri);
                    }
                }
                break;
            case 14:
                // fall-through
            case 15:
                // Groups 14 and 15 both play the chosen row.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the service is playing this playlist and that row is its
                // current track; autostart is turned off before the pause intent is sent.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case 17:
                // Stop uses the same guard as pause, so stopping one row never stops another
                // playlist.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case 18: // Remove partial download
                if (audioService != null && this.playlist != null) {
                    // When the row is the track now playing, playback seeks back to 0 as well as
                    // having its cache progress zeroed; otherwise only the cache progress is
                    // reset, which needs a bound cache service.
                    boolean isPlaying = (this.playlist.isSameAs(audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position));
                    boolean removed = false;
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        removed = true;
                        if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        removed = true;
                    }
                    // The list is redrawn only when one of the two branches actually reset
                    // something.
                    if (removed) {
                        // Force UI to update
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Remove downloaded file
                if (this.playlist != null) {
                    AudioItem original = this.playlist.getItem(position);
                    if (original != null) {
                        // Deletion goes straight to a bound cache service, or through a DELETE
                        // intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteItem(original.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", original.uri);
                            startService(i);
                        }
                    }
                }
                break;
                
            case 6:
                // Get track info
                AudioItem original =
                        (playlist != null ? playlist.getItem(position) : null);
                if (original != null) {
                    // pendingTrack must be set before showDialog, because onPrepareDialog for the
                    // progress dialog reads it to start the lookup.
                    pendingTrack = original;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Returning true marks every handled group as consumed, whether or not its guard let
        // anything happen.
        return true;
    }

    private void applyThemeColors(int statusBarComplementaryColor) {
        // -1 means no complementary color was given: the toolbar theme's primary text color is
        // used when the theme attribute resolves; with neither, primaryColor keeps its previous
        // value.
        if (statusBarComplementaryColor == -1) {
            // Use primary text color of the selected toolbar theme, if one was found
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                statusBarComplementaryColor =
                        ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = statusBarComplementaryColor;
            }
        } else {
            primaryColor = statusBarComplementaryColor;
        }

        // secondaryColor defaults to primaryColor and is replaced by the toolbar theme's secondary
        // text color when that theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, prev, next, the title and both time labels get primaryColor; shuffle and
        // repeat get secondaryColor below.
        ImageView next = (ImageView) findViewById(R.id.play);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        next = (ImageView) findViewById(R.id.pause);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        next = (ImageView) findViewById(R.id.prev);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        next = (ImageView) findViewById(R.id.indicator_shuffle);
        if (next != null) {
            // Both indicators start in the inactive tint here; updateShuffleIndicator and
            // updateRepeatIndicator switch active modes to primaryColor.
            next.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        next = (ImageView) findViewById(R.id.indicator_repeat);
        if (next != null) {
            next.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Compares the storage state with MEDIA_MOUNTED, so read-only or missing storage counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone radio for TYPE_RINGTONE. Each failure shows a toast naming the sound type; when all
     * pass, the item, playlist folder and type go to SetRingtoneService.
     */
    private void setAsRingtone(int selectedIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            // unable to set ringtone
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            // unable to set ringtone: no playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index becomes null and ends at the "could not get selected item" toast at the
        // bottom.
        AudioItem selectedItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
        if (selectedItem != null) {

            // unable to set ringtone: live stream
            if (selectedItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            // unable to set phone ringtone on devices without a phone
            if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Run the service to set the track
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);

            return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and its playlist isSameAs this screen's playlist.
        return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
    private boolean canAutoPlay() {
        // Precondition: audioService is non-null; both callers check it first.
        return audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
    }

    private void expandPlaylist() {
        // Builds a playlist shell with folder, modes and owner class but adds no tracks here; the
        // manager service fills it from the resource arrays, saves it, and answers with
        // PLAYLIST_EXPANDED.
        Intent i = new Intent("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio55321_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Audio55321/playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist nextPlaylist = expander.build();

        // The shell is placed in the manager's static slot before the EXPAND intent goes out.
        Audio55321_PlaylistManager.setCurrentPlaylist(nextPlaylist);
        i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55321_track_files);
        i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55321_track_titles);
        i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55321_track_descriptions);
        i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55321_track_types);
        i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55321_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
        // that loadPlaylist reads.
        i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Maps a RingtoneManager type to a label for toasts; any other value throws
        // IllegalArgumentException, and callers pass only the three constants.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the superclass sets the content view before any findViewById below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Audio55321.this);

        setToolbarTitle(R.string.Audio55321_activity_title);

        // The controls stub is replaced with music_controls; with the inflated id set to -1
        // (View.NO_ID) the inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields so updatePlayPauseButtons can toggle
        // them without looking them up again.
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
        // layoutManager is kept so saveListState and restoreListPosition can read and set the
        // scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Restore state
        boolean showTrackInfo = false;
        // Look the value up only once
        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }
        // On recreation the track-info state, the title and the refresh flags are restored; a
        // saved pendingTrack means an info lookup was under way, and onPrepareDialog restarts it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent i = getIntent();
        // Autoplay extras are read only on first creation; after rotation the saved state decides
        // instead.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch autoplays track 0 unless it came from a notification; an explicit
        // AutoPlayTrack takes precedence in refreshPlaylistAdapter and playerConnection.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the playlist manager is already loading, wait for its result.
        if (!Audio55321_PlaylistManager.isLoading(this)) {
            // When the manager is idle, the resource arrays decide between an expandable playlist
            // loaded through the manager and one built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio55321_track_types,
                    R.array.Audio55321_track_files);
            if (playlistExpandable) {
                // Load the playlist in the playlist manager service
                needRefreshAction = true;
                // The max age is 86400000 ms, one day, unless the track-info dialog is showing or
                // a lookup was pending, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the saved modes, so no manager round trip is needed and the adapter is filled
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Audio55321/playlist_13";
                expander = expander.addTracks(this,
                        R.array.Audio55321_track_files,
                        R.array.Audio55321_track_titles,
                        R.array.Audio55321_track_descriptions,
                        R.array.Audio55321_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }

        } else {
            // Indicate that we can fetch an updated playlist
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio55321_track_types,
                        R.array.Audio55321_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio55321_PlaylistManager.isExpanding(this)) {
                // Either expands the menu item now or marks the animation as pending until
                // onCreateOptionsMenu runs.
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add banner and/or popup ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the toolbar theme's colors before any swatch arrives, so the controls are tinted
        // from the start.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is always shown as an action with its icon when enabled, and removed otherwise.
        if (shareMenuEnabled) {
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

        // refreshItem is assigned before startRefreshAnimation, so a deferred animation starts now
        // instead of being deferred again.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh action the item is removed and the field cleared, so
            // startRefreshAnimation falls back to only setting its flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again once the superclass reports a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu opens, so the checked radio items match the modes as they are
        // now, including changes made from the buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean singlePlaylist = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                item = subMenu.findItem(singlePlaylist ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    // Unknown repeat modes fall back to checking "off".
                    default:
                        id = R.id.repeat_mode_off;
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type passed in handleStoragePermission; the track comes
        // from permissionRequestTrack. A denial or empty result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes the superclass
        // handled.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    private boolean isNewHtml(String html) {
        // True for a non-null URI other than lastBadHtml, the URI whose lookup failed first; a
        // stream whose lookup failed is then shown with empty info instead of being fetched again.
        return (html != null && !html.equals(lastBadHtml));
    }

    private boolean isCachedFilePresent(String fileName) {
        // Requires a bound cache service and a non-empty name, then checks that the file at the
        // service's item path exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Called from lookup callbacks; the work is posted to the main handler because it removes and
     * shows dialogs and sets the fields onPrepareDialog reads. Only title, listener data and
     * description are filled here; artist, album and year stay empty.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    trackInfoTitle = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";
                    
                    // info is compared with TrackInfo2.empty() by reference, so only that exact
                    // object counts as "no data".
                    if (info != null && info != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A stream with a song title shows both, separated by a blank line: "Radio
                        // X", a blank line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status 0 reads as offline and any other value as online, followed by
                        // listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog comes after every field is set, because onPrepareDialog copies
                    // the fields into the dialog's views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Shows an asset or remote file's tags (title, artist, album, year) in the info dialog.
    private void showTags(AudioItem item, TrackInfo info) {
        // The progress dialog is removed first, so the info dialog replaces it.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        clearTrackInfo();
        trackInfoTitle = item.title;
        trackInfoArtist = info.artist;
        trackInfoAlbum = info.album;
        trackInfoYear = info.year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        showingTrackInfo = true;
        // The scroll offset is reset to 0 before showDialog, so the description opens at the top.
        prepareTrackInfoDialog();
        showDialog(DIALOG_TRACK_INFO);
    }

    // Drops the finished lookup and its track (also used by the helper files).
    void clearTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
    }

    // A newly opened info dialog starts at the top (also used by the helper files).
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The running info lookup; cleared when it finishes or fails, and cancelled when the progress
     * dialog is cancelled or in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Written from lookup callbacks and read on the main thread; it is set only while still null,
     * so it holds the first URI whose lookup failed.
     */
    volatile String lastBadHtml;

    private void refreshPlaylistAdapter() {
        // Creates the adapter on the first call and later only swaps its playlist, so the
        // RecyclerView keeps a single adapter.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(Audio55321.this, Audio55321.this, Audio55321.this, 
                            playlist, R.layout.audio_list_row_audio55321));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        // The saved scroll position is applied after the adapter has data.
        restoreListPosition();
        // Autoplay needs both a playlist and a service; whichever of this method and
        // playerConnection runs second performs it.
        if (playlist != null && audioService != null) {
            // Check if we need to autoplay a track
            if (autoPlayTrack >= 0) {
                // The track plays when the service is stopped, or when it is paused on a different
                // playlist. A service that is playing, or paused on this playlist, is not
                // interrupted, but the pending autoplay is still dropped.
                if (canAutoPlay()) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (canAutoPlay()) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void playTrack(int position) {
        // Set the currently selected item
        if (playlist != null) {
            // The index is set on the playlist even when nothing can be played, so the selection
            // still moves.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        // Playback needs an item at that position in the adapter and a service; otherwise only the
        // selection changes.
        if (item != null && audioService != null) {
            
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", position);
            startService(i);

            // The cached title view is dropped so setTrackTitle looks it up again.
            trackTitleView = null;

            // If no binding exists yet, the play intent is also used to bind, and the seek bar is
            // updated from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void savePlaylist() {
        // The playlist goes into the manager's static slot before the SAVE intent is sent; the
        // PLAYLIST_SAVED reply is ignored.
        Intent i = new Intent("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.action.SAVE", null, this,
                Audio55321_PlaylistManager.class);
        i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55321_playlist.json");
        Audio55321_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void restoreListPosition() {

        // getPreferences is private to this activity; listIndex defaults to 0, the top of the
        // list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
           return;
        }

        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example in an empty list, and is stored
            // as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playlist's player state and current index are saved next to the
                        // scroll position.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes further into the background.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * A named preference file, separate from getPreferences, holding the shuffle and repeat modes.
     */
    private SharedPreferences getPlaylistPrefs() {
        return getSharedPreferences(
            "com.mivorio.dev378700.app435370.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            // The stored string must be a ShuffleMode constant name, since valueOf throws
            // otherwise; a missing key gives SEQUENTIAL, so the result is null only when prefs is
            // null.
            ret = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return ret;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            // Same rule as above, with OFF as the default when nothing is stored.
            ret = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return ret;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only
        // if no preference file is available.
        Playlist.ShuffleMode ret = getSavedShuffleMode();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same fallback chain as getShuffleMode, ending at OFF.
        Playlist.RepeatMode ret = getSavedRepeatMode();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else if (audioService != null) {
                ret = audioService.getRepeatMode();
            } else {
                ret = Playlist.RepeatMode.OFF;
            }
        }
        return ret;
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // Applies the mode to the local playlist and to the service's playlist, updates the
        // indicator, persists the mode, and shows the message if there is one.
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            // Generate a new shuffled order, if needed
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;

            // Generate a new shuffled order, if needed
            if (newMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        // Menu-driven changes pass null, so no toast appears for them.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

        // The service is updated through setRepeatMode, while the local playlist's field is set
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL shows the shuffle icon in secondaryColor; SHUFFLE keeps the current icon and
        // uses primaryColor; any other mode resets the icon and tint and returns early.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = secondaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = secondaryColor;
            // Pick the icon based on the playlist's repeat mode
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Reads the effective modes, which are the saved preferences when available, and redraws
        // both indicators.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setCurrentTimeText(String currentTimeText) {
        // Views are looked up lazily and cached; onStop and playTrack null some of them so they
        // are found again.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even if the title view cannot be found, so it can be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message) {
        // Empty messages are ignored, which is how callers skip the toast.
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void startRefreshAnimation() {
        // When the menu item exists its action view is expanded now; otherwise the flag stays set
        // and onCreateOptionsMenu starts the animation once the item exists.
        boolean needHelper;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needHelper = false;
        } else {
            // Start it once the menu item exists
            needHelper = true;
        }
        refreshAnimating = needHelper;
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so no deferred start happens later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    private void startTitleBlink() {
        // Used while playback is paused; each Blinker tick toggles the current-time label.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Stopping forces the time label visible, so it never stays hidden after a blink ends
        // halfway; nothing happens if either the blinker or the label is missing.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo or showTags, copied into views by
     * onPrepareDialog, and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; non-null while the progress dialog has work to do.
     */
    AudioItem pendingTrack;
    /**
     * True while the info dialog is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Position to play from the launching intent, or -1 when there is none or it has been
     * consumed.
     */
    private int autoPlayTrack = -1;

    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Starting with titleBlinkOn false, the first tick hides the label, the next shows
                // it, and so on.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Reconciles the cache service's per-item records with the playlist and the current playback
     * state in the background, started from cacheConnection and cancelled in onStop. It returns
     * whether any record changed, and onPostExecute redraws the list only then. It reads the
     * activity's fields through audioActivity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio55321 audioActivity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean itemChanged = false;
            if (audioActivity.playlist != null && audioActivity.cacheService != null) {
                // Caching settings are read once per run.
                boolean cacheDownloads = CacheSettings.isCachingEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

                // If the audio service is associated with the current playlist,
                // determine current playback status
                if (audioActivity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is used as its
                    // current item, so no row here matches it.
                    boolean samePlaylist =
                            audioActivity.playlist.isSameAs(audioActivity.audioService.getPlaylist());
                    AudioItem currentService =
                            (samePlaylist ? audioActivity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = audioActivity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audioActivity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisIsCurrentPlayer = item.isSameAs(currentService);
                            if (audioActivity.cacheService.isItemPresent(uri)) {
                                CacheItem ci = audioActivity.cacheService.getItem(uri);
                                // Check cached status and update it if it changed
                                if (ci.marked) {
                                    boolean keepFile = cacheDownloads &&
                                            audioActivity.isCachedFilePresent(ci.fileName);
                                    if (!keepFile) {
                                        audioActivity.cacheService.setItemMarked(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = cacheDownloads &&
                                            audioActivity.isCachedFilePresent(ci.fileName);
                                    if (!keepFile) {
                                        audioActivity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        audioActivity.cacheService.setItemMarked(uri, true);
                                    }
                                    itemChanged = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, QUEUED items are queued again, skipping
                                // uncacheable items and live streams.
                                if (queueDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audioActivity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !thisIsCurrentPlayer) {
                                        audioActivity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            if (samePlaylist) {
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, unchanged when
                                // stopped.
                                if (thisIsCurrentPlayer) {
                                    if (audioActivity.audioService.isPlaying()) {
                                        audioActivity.cacheService.setItemState(uri,
                                                (audioActivity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING));
                                        itemChanged = true;
                                    } else if (audioActivity.audioService.isPaused()) {
                                        audioActivity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                        itemChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // There's no audio service, so only the cached state is checked
                    int count = audioActivity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audioActivity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioActivity.cacheService.isItemPresent(uri)) {
                                CacheItem ci = audioActivity.cacheService.getItem(uri);
                                // Check cached status and update it if it changed
                                if (ci.marked) {
                                    boolean keepFile = cacheDownloads &&
                                            audioActivity.isCachedFilePresent(ci.fileName);
                                    if (!keepFile) {
                                        audioActivity.cacheService.setItemMarked(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepFile = cacheDownloads &&
                                                audioActivity.isCachedFilePresent(ci.fileName);
                                        if (!keepFile) {
                                            audioActivity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            audioActivity.cacheService.setItemMarked(uri, true);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }

            return itemChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast is safe to unbox here.
            Boolean b = (Boolean)result;
            // A cancelled task does not touch the UI, since onStop may already have run.
            if (!isCancelled() && b) {
                if (audioActivity.recyclerView != null) {
                    RecyclerView.Adapter a = audioActivity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means the item was fully handled here; false passes it to the superclass. The
        // shuffle items change the mode here and still go to the superclass.
        boolean noExceptions = true;
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            // Save current list position; the new playlist may be shorter
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.share) {
            String text = "";
            // With a prepared service the text comes from its now-playing text, unless that is
            // empty or the no_track string; remote tracks append their URI after a space.
            if (audioService != null && audioService.isPrepared()) {
                String currentTitle = audioService.getNowPlayingText();
                if (currentTitle != null && currentTitle.length() > 0 &&
                        !currentTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, currentTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else {
                // Without a prepared service the local current selection supplies the text, if
                // there is one.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = getNowPlayingText(currentItem);
                }
            }
            // Falls back to the listening_to text built with the app's name.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }
            
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            startActivity(shareIntent);

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            noExceptions = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            noExceptions = false;
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat choices apply only when a playlist exists; otherwise the superclass gets the
            // item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                noExceptions = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                noExceptions = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                noExceptions = false;
            }
        } else if (itemId == R.id.goto_current_track) {
            // This item only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            noExceptions = false;
        }

        return noExceptions || super.onOptionsItemSelected(item);
    }

    /**
     * Receives the service's local broadcasts registered in onStart and updates the seek bar, time
     * labels, title, buttons and list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only react while the service plays this activity's playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: the title comes from the service, pause is shown,
                    // blinking stops and progress resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar field is null, for example after
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a non-empty text is replaced by ""
                // when the service is stopped and the title is not no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if (!"com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Brings the controls in line with the service. Without a service, or when it plays another
     * playlist, everything resets to the no_track state and returns. Otherwise the bar is enabled,
     * and for a prepared track its max, position, total time and title are set, with
     * progressUpdater scheduled while playing.
     */
    private void updateSeekBar() {

        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The bar's max is the duration, so progress uses the same unit as
                // getPosition.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached or the text is missing
                // or no_track, so an error message already shown stays.
                if (trackTitleView == null ||
                        statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from getPosition means no position is known, shown as 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Update progress time with Handler
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
        } else {
            // Without a seek bar there is nothing to attach the listener to.
            return;
        }

        // Update time when needed from user input
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User drags seek only while this playlist is playing; the time label follows the
                // drag either way.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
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
        // audioService is non-null here, since the method returned earlier when it was null.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean updatePlayButton) {
        // Pause is shown and play hidden only when the caller reports playing and the service is
        // playing this playlist; otherwise the opposite, so exactly one of the pair is visible.
        boolean hideIt = updatePlayButton && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hideIt) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hideIt) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SeekBar seekBar;
    /**
     * Updates the bar and time once a second and reposts itself only while the service is playing;
     * it stops at the next tick after pause, stop, or onStop clearing seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Update progress time with Handler
                seekBar.postDelayed(progressUpdater, 1000);
            }       
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // The binder exposes the service through serviceReference.
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is set before this screen's own cache file is merged into it
            // and deleted.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio55321_cache.dat");
            // Each connection starts a new reconciliation pass against the freshly bound cache
            // service.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audioActivity = Audio55321.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags are reset; cacheService keeps its last reference.
            cacheServiceBound = false;
            cacheRequestHolder = null;
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read from its scroll view only while the dialog is
        // showing; otherwise the saved offset is omitted and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-synced: EXPANDED triggers a new expansion, and SAVED
        // reloads with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio55321_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON file; the reply is PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        Intent i = new Intent("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.action.LOAD", null, this,
                Audio55321_PlaylistManager.class);
        i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55321_playlist.json");
        // maxAge is in milliseconds; onCreate passes 86400000 for one day, or 0.
        i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a bind is already in place or in flight; the
        // connection fills audioService and runs autoplay.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service's connection sets the cache files and merges this screen's cache.
        if (!cacheServiceBound) {
            // bindService returns false when binding fails, leaving the flag false so onStop will
            // not unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop nulls the fields
        // after unregistering, so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the no_track state until playerConnection reports the service.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on every stop unless the manager is already saving or expanding.
        if (playlistExpandable &&
                !Audio55321_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The sync task is cancelled before the cache service is unbound, so its later UI step
            // is skipped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next update looks them up again; clearing seekBar also
        // ends the progress loop at its next tick.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    // Hands the given playlist to the service, keeping the track that is currently playing selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service's playlist matches the activity's, only the player state is copied
        // over. When it does not match and is not the same list as newPlaylist, the method returns
        // without handing anything over. Otherwise the service's current item is located in
        // newPlaylist by item, then by URI: a track at index 4 in the old list and at 2 in the new
        // list makes 2 the new current index.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's index is kept only when it still points at the item the
                    // service reports as current.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1 and leaves newPlaylist's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Except for the early return, the service always ends up holding newPlaylist with
            // startPosition 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // Updates the controls first, then starts blinking when the service is paused on this
            // playlist.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Determine if user changed the playlist from another activity
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that is the same list as ours is adopted, so
                // activity and service share one object; an empty or missing one receives ours; a
                // different non-empty playlist is left alone.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Use the service's copy of the playlist
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Give the service the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // See if we need to autoplay a track
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay()) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, so the indicators reflect the saved modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup so its callback does not touch a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the screen loses focus.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Runs on every showDialog, including re-creation after rotation, so both dialogs always
        // reflect the current fields.
        if (dialogId == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title string.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            
            final View heading = trackInfoView.findViewById(R.id.artist_heading);
            final View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text are shown only when its field is
            // non-empty, and hidden entirely otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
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
            final View album_heading = trackInfoView.findViewById(R.id.album_heading);
            final View album_line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (album_heading != null) {
                    album_heading.setVisibility(View.VISIBLE);
                }
                if (album_line != null) {
                    album_line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (album_heading != null) {
                    album_heading.setVisibility(View.GONE);
                }
                if (album_line != null) {
                    album_line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            final View year_heading = trackInfoView.findViewById(R.id.year_heading);
            final View year_line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (year_heading != null) {
                    year_heading.setVisibility(View.VISIBLE);
                }
                if (year_line != null) {
                    year_line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (year_heading != null) {
                    year_heading.setVisibility(View.GONE);
                }
                if (year_line != null) {
                    year_line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            final View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcast_heading != null) {
                    shoutcast_heading.setVisibility(View.VISIBLE);
                }
                if (shoutcast_line != null) {
                    shoutcast_line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcast_heading != null) {
                    shoutcast_heading.setVisibility(View.GONE);
                }
                if (shoutcast_line != null) {
                    shoutcast_line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            final View description_heading = trackInfoView.findViewById(R.id.description_heading);
            final View description_line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (description_heading != null) {
                    description_heading.setVisibility(View.VISIBLE);
                }
                if (description_line != null) {
                    description_line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling before layout would have no content height to scroll through.
                        scrollView.post(new Runnable() { 
                            @Override
                            public void run() { 
                                scrollView.scrollTo(0, trackInfoScrollY); 
                            } 
                        }); 
                    }
                }
            }  else {
                if (description_heading != null) {
                    description_heading.setVisibility(View.GONE);
                }
                if (description_line != null) {
                    description_line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for pendingTrack; because this runs again after recreation, a
            // restored pendingTrack restarts its lookup.
            final AudioItem trackToMonitor = pendingTrack;
            if (trackToMonitor != null) {
                if (trackToMonitor.type.isLiveStream()) {
                    // Live streams use RemoteTrackInfoTask unless their URI is lastBadHtml, in
                    // which case the dialog shows empty info without a network request.
                    if (isNewHtml(trackToMonitor.uri)) {
                        pendingTrack = trackToMonitor;
                        RemoteTrackInfoTask.DownloadListener onLoadListener = new RemoteTrackInfoTask.DownloadListener() {
                            @Override
                            public void onTrackInfoDownloaded(TrackInfo2 model) {
                                pendingTask = null;
                                if (model instanceof TrackInfo2) {
                                    showTrackInfo(trackToMonitor, model);
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                                pendingTask = null;
                                pendingTrack = null;
                                // Only the first failing URI is kept, since lastBadHtml is set
                                // only while null.
                                if (lastBadHtml == null) {
                                    lastBadHtml = trackToMonitor.uri;
                                }
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(onLoadListener);
                        pendingTask = task;
                        task.execute(new String[]{trackToMonitor.uri});
                    } else {
                        showTrackInfo(trackToMonitor, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = trackToMonitor;
                    // Non-stream tracks read tags: assets through AssetInfoTask on an opened file
                    // descriptor, other URIs through RemoteInfoTask, with the same listener for
                    // both.
                    TrackInfoListener onLoadListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo model) {
                            pendingTask = null;
                            // The tags go to the dialog's tag fields; a track that could not be
                            // read gives null and the error toast.
                            if (model != null) {
                                showTags(trackToMonitor, model);
                                return;
                            }
                            pendingTrack = null;
                            if (lastBadHtml == null) {
                                lastBadHtml = trackToMonitor.uri;
                            }
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio55321.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    };
                    if (trackToMonitor.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(onLoadListener);
                        pendingTask = task;
                        try {
                            String filename = trackToMonitor.uri;
                            // Asset paths are the playlist folder plus the track URI: folder
                            // "Audio55321/playlist_13" and URI "a.mp3" open
                            // "Audio55321/playlist_13/a.mp3". An empty folder leaves the URI as it
                            // is.
                            String folder = (playlist != null ? playlist.folder : "Audio55321/playlist_13");
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackToMonitor, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(onLoadListener);
                        pendingTask = task;
                        task.execute(new String[]{trackToMonitor.uri});
                    }
                }
            } else if (handler != null) {
                // With no track to look up, the progress dialog is removed in a posted runnable
                // rather than during its own prepare step.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or by cancelling clears showingTrackInfo, so a
                                // later save does not record an open dialog.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showDialog builds a fresh one; when no task is running the dialog just
                        // closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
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
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE intents sent by this
     * screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it isn't playing a different one
                boolean isSamePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }

                // The modes are read before the swap so the user's choices override the ones
                // stored in the loaded playlist.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist inMemoryPlaylist = Audio55321_PlaylistManager.getCurrentPlaylist();
                if (inMemoryPlaylist != null) {
                    playlist = inMemoryPlaylist;

                    // Restore shuffle/repeat settings
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Order: align the service, refresh the adapter (which may autoplay), redraw
                    // the indicators, then save the playlist back.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if (isSamePlaylist) {
                        // audioService is non-null here, because isSamePlaylist is false whenever
                        // it is null.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                
                // Only hand the new playlist to the service if it isn't playing a different one
                boolean isSamePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }
                
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                
                Playlist inMemoryPlaylist = Audio55321_PlaylistManager.getCurrentPlaylist();
                if (inMemoryPlaylist != null) {
                    playlist = inMemoryPlaylist;

                    // Restore shuffle/repeat settings
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
                
            } else if ("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING is acted on, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
