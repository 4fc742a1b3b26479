/*
 * Shows an audio playlist as a list with transport controls, and drives playback, caching and
 * playlist storage through separate components. onCreate builds the playlist from resource arrays
 * or asks Audio55326_PlaylistManager to load or expand it and waits for its broadcasts; onStart
 * binds AudioService and AudioCacheService and registers the receivers that onStop removes. The
 * playlist and audioService fields are the shared state: the playback connection reconciles the
 * local list with the service's, and service broadcasts update the seek bar, labels and buttons
 * only while the service holds this list. Row context menus lead to track info dialogs, cache
 * actions, sharing, and a permission chain for setting sounds.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Receives clicks from the control buttons itself, and row clicks and row context menus from
 * PlaylistAdapter, which refreshPlaylistView builds with this activity as both listeners.
 */
public class Audio55326
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;

  /**
   * Static, so every instance of this screen shares it; isParentReachable asks it whether the
   * parent screen can be reached.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
  /**
   * Last toolbar swatch colour, also used as the background of the music controls bar; it stays 0
   * until onToolbarSwatchReady receives a colour other than -1.
   */
  private int toolbarColor;
  /*package*/ int accentColor = -1;

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio55326_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * The list shown in the RecyclerView. It can be replaced by the service's instance when the
   * service connects, or by the manager's when a load or expand finishes, so code should re-read
   * the field rather than keep its own copy.
   */
  private Playlist playlist;
  /**
   * True when the track arrays must be expanded by the playlist manager instead of built in place;
   * it decides whether onStop saves and onRestart reloads, and it survives configuration changes
   * through the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Request to start the first track once both the playlist and the service are ready; onCreate
   * clears it and the two ready paths consume it.
   */
  private boolean pendingAutoPlay;
  /**
   * Set while the activity hands over state for a configuration change and cleared again in
   * onPause.
   */
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Local broadcasts from the playback service, the ringtone service and the playlist manager
   * arrive through these three receivers, which exist only between onStart and onStop.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Background pass that reconciles cache entries with the playlist; started from the cache
   * connection and cancelled in onStop.
   */
  private CacheSyncTask syncTask;
  /**
   * Holds the sound type awaiting a permission (1 ringtone, 2 notification, 3 alarm, as
   * setItemAsRingtone maps them); -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist row the pending sound request applies to; reset to -1 together with
   * pendingRequestCode whenever the request finishes or is dropped.
   */
  private int pendingPermissionCode = -1;

  /**
   * Bound playback service, null until playbackConnection connects and again after onDestroy; most
   * control paths test it for null first.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * True while a bind to the cache service is in force; onStart sets it from bindService's return
   * value, so a failed bind is tried again on the next start.
   */
  private boolean cacheBound;
  /**
   * Whether the options menu keeps its refresh item; only expandable playlists need it.
   */
  private boolean needRefreshAction;

  /**
   * Read again from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Text last put in the track title view; kept so it can be compared with the no_track string and
   * restored after rotation.
   */
  private String statusText;

  /**
   * Feature switches for the row context menu entries and the toolbar share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the paused-time blink: the next tick shows the label when true and hides it when
   * false.
   */
  private boolean blinkVisible = false;

  @Override
  protected boolean isParentReachable() {
    return(activityHelper.isReachable(this, "material"));
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the system write-settings screen opened from
    // requestWriteSettingsPermission; the result code is ignored and the grant itself is checked
    // again.
    if (requestCode == 50) {
      // With the grant, the saved type and row resume the sound flow; without it the pending
      // request is dropped.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
          setItemAsRingtone(pendingRequestCode, pendingPermissionCode);
        }
      } else {
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Before API 23 there is no separate write-settings grant, so the answer there is true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  @Override
  protected void onToolbarSwatchReady(int windowAccentColor, int accentTextColor) {
    // -1 means no swatch colour; the controls bar background is then left as it is, but the tints
    // below are still recomputed.
    if (windowAccentColor != -1) {
      toolbarColor = windowAccentColor;

      LinearLayout musicsLayout;

      musicsLayout = ((LinearLayout)findViewById(R.id.music_controls));
      if (musicsLayout != null) {
        musicsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(accentTextColor);
  }

  /**
   * serviceBound tracks a live connection; bindRequested stops onStart and playTrack from binding
   * twice while a connection is still on its way.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Runs on each connect: publishes the service, refreshes the controls, reconciles the two
   * playlists, and then carries out any autoplay asked for by the intent or by pendingAutoPlay.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      ServiceBinder binderBridge = (ServiceBinder) service;
      // The binder hands over a reference that can come back null, which is why the code below
      // tests audioService before use.
      audioService = (AudioService) binderBridge.serviceReference.get();
      serviceBound = true;
      // Runs first so the seek bar and labels match the service before any track is started below.
      refreshPlayerState();
      if (audioService != null) {
        // A service already paused on this list makes the time label blink straight away instead
        // of waiting for the next state broadcast.
        if (isPlayingCurrentPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) {
              progressBlinker.start();
            }
          }
        }
      }
      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // Three cases: a non-empty service list with the same items is adopted, so both sides
          // share one object and cursor; a different non-empty list is left alone; no list or an
          // empty one receives this screen's list.
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (playlist.isSameAs(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startPosition = 0;
              audioService.setAutoStart(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            // The service gets the local list without starting it; startPosition 0 and autoStart
            // false follow each such hand-over in this file.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
          }

          // An explicit track index from the intent wins over pendingAutoPlay; both are cleared
          // whether or not canAutoPlay allowed the start, so autoplay is tried only once.
          if (autoPlayTrack >= 0) {
            if (canAutoPlay()) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingAutoPlay = false;
          } else if (pendingAutoPlay) {
            if (canAutoPlay()) {
              playTrack(0);
            }
            pendingAutoPlay = false;
          }
        }
      }
      // Mode indicators are refreshed after the service is known, because getShuffleMode and
      // getRepeatMode can fall back to it.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * True only when the service's playlist holds the same items as this screen's, as judged by
   * Playlist.isSameAs; most control paths branch on this.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  /** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
  private boolean canAutoPlay() {
    return audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
  }

  /**
   * Shows the pause button only when playback runs and the service holds this list, otherwise the
   * play button; each button is looked up again when its cached field is null.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause;

    showPause = (playing && isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * On connect, points the cache service at the shared cache file, merges this screen's own cache
   * file into it, and starts a CacheSyncTask to reconcile the playlist's cache states.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binderBridge = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binderBridge.serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Audio55326_cache.dat");
      syncTask = new CacheSyncTask();
      // The task reads the playlist and service fields through this back reference, so it must be
      // set before execute.
      syncTask.activity = Audio55326.this;
      syncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Dropping cacheDownloadTask ties it to the cache connection's lifetime.
      cacheDownloadTask = null;
    }

  };

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's text, saved across rotation and reset to 0 for each newly
   * filled dialog.
   */
  int trackInfoScrollY;
  /**
   * Values shown by the info dialog (id 2); each one that is empty or null hides its heading,
   * divider line and text in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog (id 3) shows; a non-null value also
   * tells onCreate after rotation that a fetch was under way.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Running fetch, cancelled when the progress dialog is cancelled or the activity is destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * True while the info dialog is open; its OK button and its cancel both clear it.
   */
  boolean showingTrackInfo;
  /**
   * Address of the last live stream whose info came back null or empty; isNewHtml uses it to skip
   * another remote query for that address.
   */
  volatile String lastBadHtml;
  private TrackInfoLoader cacheDownloadTask;

  /**
   * Track index taken from the AutoPlayTrack extra on a fresh start; -1 means no autoplay.
   */
  private int autoPlayTrack = -1;
  /**
   * Set when refresh progress was asked for before the options menu existed; onCreateOptionsMenu
   * then shows it.
   */
  private boolean startProgressPending;
  /**
   * Refresh menu item, kept only while the menu includes it; null otherwise.
   */
  private MenuItem refreshItem;

  /**
   * Created with the activity on the UI thread, so runnables posted to it run there; the info
   * callbacks use it to change dialogs and fields.
   */
  private final Handler mainHandler = new Handler();

  // Toggles the current time label so it blinks while paused
  private Blinker progressBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Each call flips blinkVisible, so the label alternates between visible and invisible until
      // stopBlinking forces it visible.
      if (currentTimeView != null) {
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
   * SEQUENTIAL, which also takes any other value through the default label above it, shows the
   * shuffle icon in activeTint; SHUFFLE keeps the current icon and switches to defaultTint, the
   * colour of the play button.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btnShuffle != null) {
      switch (shuffleMode) {
        default:
        case SEQUENTIAL:
          btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          btnShuffle.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          btnShuffle.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF and unknown modes use activeTint with the plain repeat icon; ONE_TRACK shows the
   * repeat-one icon and ALL_TRACKS the repeat icon, both in defaultTint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      switch (repeatMode) {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatView.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * defaultTint colours buttons, labels and an active mode indicator; activeTint colours an
   * inactive one. applyToolbarColors replaces both.
   */
  private int defaultTint = 0xdfffffff;
  private int activeTint = 0xdfffffff;

  /**
   * With -1 the tint comes from the primary colour of the toolbar theme when that attribute is
   * set, and otherwise keeps its previous value; a real colour is used as given. activeTint equals
   * defaultTint unless a toolbar theme is set, in which case getSecondaryTextColor derives it with
   * defaultTint passed along; then each control that exists is tinted.
   */
  private void applyToolbarColors(int accentTextColor) {
    if (accentTextColor == -1) {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        accentTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
        defaultTint = accentTextColor;
      }
    }
    else
    {
      defaultTint = accentTextColor;
    }

    activeTint = defaultTint;
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), defaultTint);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(defaultTint);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(defaultTint);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(defaultTint);
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Order matters here: the controls stub is inflated before any button lookup, saved state is
   * read before deciding how to get the playlist, and the intent's autoplay index is read only on
   * a fresh start so a rotation does not replay a track.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean configChange;

    // Execute common code
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio55326_activity_title);
    // The music controls come from a ViewStub; NO_ID lets the inflated root keep its own layout
    // id, and the stub is hidden if inflation returns null.
    ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
    if (music_controls != null) {
      music_controls.setLayoutResource(R.layout.music_controls);
      music_controls.setInflatedId(View.NO_ID);
      if (music_controls.inflate() == null) {
        music_controls.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton;

    prevButton = ((ImageButton)findViewById(R.id.prev));
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton;

    nextButton = ((ImageButton)findViewById(R.id.next));
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton;

    shuffleButton = ((ImageButton)findViewById(R.id.indicator_shuffle));
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton;

    repeatButton = ((ImageButton)findViewById(R.id.indicator_repeat));
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // The list must exist in the layout: it is used here and in later methods without a null
    // check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The accent colour is computed once; any value other than -1 is kept.
    if (accentColor == -1) {
      accentColor = AppInfo.getAccentColor(this);
    }

    // configChange becomes true if the info dialog was open or a fetch was in progress, which
    // makes the playlist load below use a max age of 0.
    if (savedInstanceState != null)
    {
      configChange = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = configChange;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        configChange = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        // Restores the title shown before rotation instead of waiting for the next broadcast.
        setTrackTitle(statusText);
      }
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      configChange = false;
    }

    Intent intent = getIntent();
    // Only a fresh launch reads the autoplay extra; on recreation autoPlayTrack stays -1.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;

    // With the manager idle, an expandable list is loaded from its saved JSON file and a plain one
    // is built in place; with the manager busy, this screen only waits for its broadcast and shows
    // refresh progress while it expands.
    if (!Audio55326_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio55326_track_types, R.array.Audio55326_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge;

        // 0 when resuming a dialog or a fetch; otherwise 24*60*60*1000 = 86,400,000 ms, one day.
        if (showingTrackInfo || configChange) {
          maxAge = 0;
        } else {
          maxAge = 24*60*60*1000L;
        }
        loadPlaylist(maxAge);
      } else {
        // Builds the playlist synchronously from the four parallel resource arrays, with modes
        // taken from the stored preferences and this class as owner, then shows it at once.
        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio55326/playlist_18";
        expander = expander.addTracks(this,
            R.array.Audio55326_track_files,
            R.array.Audio55326_track_titles,
            R.array.Audio55326_track_descriptions,
            R.array.Audio55326_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      // A fresh creation while the manager is busy still has to decide whether the refresh action
      // applies; after rotation both values came from the saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio55326_track_types, R.array.Audio55326_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio55326_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(3);
    AdManager.loadContentAd(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager windowManager;
    Display display;

    windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks for tints derived from the toolbar theme, because no swatch colour is known yet.
    applyToolbarColors(-1);
  }

  /**
   * Gives "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Play and pause go straight to the service; previous and next go to the service only while it
   * holds this list, and otherwise just move the local cursor and redraw the rows.
   */
  @Override
  public void onClick(View v) {
   if (v != null) {
     int id = v.getId();
     if (id == R.id.play) {
      if (audioService != null) {
        // The service receives this screen's list before each play, so pressing play switches the
        // service to it, starting at the current row, or at 0 without a playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        i.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
        startService(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(i);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(i);
      }
    } else if (id == R.id.prev) {
      // Without the service on this list, the local cursor moves and the highlighted row changes,
      // but nothing starts playing.
      if (isPlayingCurrentPlaylist()) {
        Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(i);
      } else {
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
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(i);
      } else {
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
    } else if (id == R.id.indicator_shuffle) {

      // Two-state toggle: SEQUENTIAL turns shuffle on, anything else turns it off, and each change
      // shows a toast.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode;

      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two taps starting from
      // OFF give ALL_TRACKS.
      repeatMode = getRepeatMode();
      switch (repeatMode)
      {
        case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        default:
          break;
      }
    }
   }
  }

  /**
   * Asks the manager to read Audio55326_playlist.json with maxAge in milliseconds; the answer
   * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent;

    intent = new Intent("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.action.LOAD", null, this,
        Audio55326_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55326_playlist.json");
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The manager receives an empty playlist carrying the name, modes and owner through the static
   * setCurrentPlaylist, plus the resource array ids to fill it from. SAVE_AFTER_EXPANDING has it save the
   * result, which is why PLAYLIST_EXPANDED doesn't call savePlaylist. The refresh action shows
   * progress until PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent;

    intent = new Intent("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio55326_PlaylistManager.class);
    Playlist.PlaylistExpander expander;

    expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Audio55326/playlist_18";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio55326_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio55326_track_files);
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio55326_track_titles);
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio55326_track_descriptions);
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio55326_track_types);
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55326_playlist.json");
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Progress starts now, or when the menu is created if it isn't built yet.
    showRefreshAction();
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException, so callers pass only the three types used here.
   */
  private String getRingtoneTypeName(int type) {
    int resId = 0;
    switch (type)
    {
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
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return(getString(resId));
  }

  /**
   * The list's scroll row, player state and cursor are written to preferences each time the screen
   * pauses.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Drops the finished fetch and its item (also used by the helper files).
   */
  void clearTrackInfo() {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
  }

  /**
   * A newly opened info dialog starts at the top (also used by the helper files).
   */
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * Clears the fetch state at once, then does all dialog and field work in a runnable posted to
   * mainHandler.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          String shoutcast;

          // Closes the progress dialog (id 3) before the info dialog (id 2) opens.
          removeDialog(3);
          // Compared by reference with TrackInfo2.empty(); null or that value gives a dialog with
          // the item title and no stream section.
          if (trackInfo != null && trackInfo != TrackInfo2.empty())
          {
            String lineSep = System.getProperty("line.separator");

            if (trackInfo.getSongTitle().length() > 0) {
              // The stream's song title follows the item title after a blank line; item "Radio"
              // with song "Tune" gives "Radio", two line separators, then "Tune".
              trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline; any other value reads as online.
            StringBuilder buffer = new StringBuilder(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep);
            // The stream section has five lines: status, current and unique listeners, peak,
            // maximum, and bitrate, each from its format string.
            buffer.append(getString(R.string.metadata_current_listeners,
                trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSep);
            buffer.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(lineSep);
            buffer.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineSep);
            buffer.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

            shoutcast = buffer.toString();
          }
          else
          {
            trackInfoTitle = item.title;
            shoutcast = "";
          }
          trackInfoShoutcast = shoutcast;
          // Streams carry no tag data here, so artist, album and year are blanked and their
          // sections hide.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          // showingTrackInfo is set before showDialog because onPrepareDialog fills the view only
          // when it is true.
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for a non-null address that differs from the last one whose info came back empty.
   */
  private boolean isNewHtml(String src) {
    return (src != null && !src.equals(lastBadHtml));
  }

  /**
   * Id 2 is the track info dialog and id 3 the progress dialog; managed dialogs are kept once
   * created, so the code calls removeDialog to get a freshly built one each time.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2:
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its text views and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;

      case 3:
      {
        ProgressDialog progressDialog;

        // Cancelling the progress dialog cancels the running fetch, forgets its item and removes
        // the dialog.
        dialog = progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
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

  /**
   * Id 2 copies the stored strings into the info view; id 3 starts the fetch that later replaces
   * the progress dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Nothing is filled in unless the dialog is meant to be showing and its view exists.
      if (showingTrackInfo && trackInfoView != null) {
        View headingView;
        View lineView;
        TextView textView;

        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String title;
          // An empty or null title falls back to the track_has_no_title string.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }
          textView.setText(title);
        }
        headingView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section follows one rule: a non-empty value shows heading, divider line and text;
        // an empty or null value hides all three.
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
        }
        else
        {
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
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
        }
        else
        {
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
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
        }
        else
        {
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
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
        }
        else
        {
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
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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

            // The scroll is posted so it runs after layout, when the restored trackInfoScrollY can
            // be reached.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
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
    } else if (id == 3) {
      // Reads the item that showDialog(3) was opened for; without one the progress dialog is
      // closed again.
      final AudioItem item = gettingTrackInfoItem;

      if (item != null) {
        // Live streams query their address remotely unless it is the last one that failed; then
        // the empty info is shown at once.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            RemoteTrackInfoTask task;
            RemoteInfoTaskListener listener;

            gettingTrackInfoItem = item;
            listener = new RemoteInfoTaskListener(item);
            task = new RemoteTrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          // Other items read tag data: assets through a file descriptor from the app's assets,
          // anything else from its address.
          AssetInfoTaskListener listener;

          gettingTrackInfoItem = item;
          listener = new AssetInfoTaskListener(item);
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              // Asset paths are relative to the playlist's folder when one is set. For
              // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
              String path = item.uri;
              String dir = playlist != null ? playlist.folder : "Audio55326/playlist_18";
              if (dir != null && !"".equals(dir))
              {
                path = dir + "/" + path;
              }
              // openFd throws IOException when the asset can't be opened, which leads to the catch
              // below.
              AssetFileDescriptor afd = getAssets().openFd(path);
              task.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              // The catch clears the fetch and shows the dialog with only the item's title and
              // description.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      } else {
        if (mainHandler != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Handles a live stream's remote info: a null or empty result records the address in
   * lastBadHtml, and every result then opens the info dialog through showTrackInfo.
   */
  private class RemoteInfoTaskListener implements RemoteTrackInfoTask.DownloadListener {
    private AudioItem item;

    RemoteInfoTaskListener(AudioItem item) {
      this.item = item;
    }

    @Override
    public void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
      if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
        // Remember the failing address so it isn't queried again
        lastBadHtml = item.uri;
      }
      showTrackInfo(item, trackInfo);
    }

    @Override
    public void onError(String url, int code) {
    }
  }

  /**
   * Handles tag data read from an asset or a remote file: a non-empty tag title replaces the item
   * title, and the item's own description is used in both cases.
   */
  private class AssetInfoTaskListener implements TrackInfoListener {
    private AudioItem item;

    AssetInfoTaskListener(AudioItem item) {
      this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo info) {
      // A null result (nothing could be read) leaves the tags blank.
      final String title = info != null ? info.title : null;
      final String artist = info != null ? info.artist : "";
      final String album = info != null ? info.album : "";
      final String year = info != null ? info.year : "";
      // The fetch state is cleared before the dialog work is posted to the UI thread.
      trackInfoTask = null;
      gettingTrackInfoItem = null;
      if (mainHandler != null) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
            if (title != null && title.length() > 0) {
              trackInfoTitle = title;
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        });
      }
    }
  }

	/**
	 * Saves what is needed to reopen the info dialog or resume a fetch, plus the title text and
	 * menu flags; each key, including "LastBad7Html", must match the one onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
		  outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the dialog is showing; otherwise the
		// key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position
			View child;

			child = trackInfoView.findViewById(R.id.scrollview);
			if (child != null) {
        trackInfoScrollY = child.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	  outState.putString("StatusText", statusText);
	}

  @Override
  public void onBackPressed() {
		  super.onBackPressed();
  }

	/**
	 * The share item is pinned as an action with its icon when enabled and removed otherwise; the
	 * refresh item is removed unless needRefreshAction holds.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareMenuItem;

      shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      // Progress asked for before the menu existed is shown now that refreshItem is set.
      if (startProgressPending) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode leaves the off entry checked.
	 */
	@Override
  public boolean onPrepareOptionsMenu(Menu menu) {
	  MenuItem subMenuItem;

    subMenuItem = menu.findItem(R.id.shuffle_mode);
    if (subMenuItem != null) {
      SubMenu shuffleMenu = subMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode;
        int menuID;

        shuffleMode = getShuffleMode();

        menuID = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        subMenuItem = shuffleMenu.findItem(menuID);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    subMenuItem = menu.findItem(R.id.repeat_mode);
    if (subMenuItem != null) {
      SubMenu repeatMenu = subMenuItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode;
        int menuID;

        repeatMode = getRepeatMode();

        menuID = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            menuID = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            menuID = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuID = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        subMenuItem = repeatMenu.findItem(menuID);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    return(super.onPrepareOptionsMenu(menu));
  }

	/**
	 * Items that set handled are consumed here; the others also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    Playlist.RepeatMode repeatMode;
    Playlist.ShuffleMode shuffleMode;

    handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.repeat_mode_off:
        // Repeat entries do nothing without a playlist and are then left to the superclass.
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.refresh:
        // The scroll state is saved first so the expanded list reopens at the same row through
        // restoreListScroll.
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;


      case R.id.share:
        String message = "";
        // Message order: the prepared service's now-playing text plus a remote item's address;
        // else a description of this list's current row; else a generic text with the app name.
        // For example, title "Song" on a remote item gives the listening_to text, a space, then
        // its address.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = describeItem(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }
        Intent shareIntent;

        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        handled = true;
        break;

      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Reconciles each playlist item's cache entry with files on disk, the caching settings and what
   * the service is playing, and has the adapter redraw if anything changed; it reads the
   * activity's fields through the activity reference.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio55326 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean playingCurrentPlaylist;
      AudioItem currentItem;
      int count;
      String url;
      boolean changed = false;
      boolean keepDownloads;
      boolean autoStart;

      // Without a playlist or a cache service there is nothing to check and the result is false.
      if (activity.playlist != null && activity.audioCacheService != null) {
        keepDownloads = CacheSettings.isCachingEnabled();
        autoStart = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When the service holds another list, currentItem is AudioItem.empty() and the
          // playing-state marks at the end of the loop are skipped, since they also require
          // playingCurrentPlaylist.
          playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          if (playingCurrentPlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          count = activity.playlist.size();
          // Stops early once the task is cancelled, as onStop does.
          for (int x = 0; x < count && !isCancelled(); x++) {
            AudioItem item = activity.playlist.getItem(x);
            if (item != null) {
              url = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.audioCacheService.isItemPresent(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A marked entry loses its mark when caching is off or its file is gone; an
                // unmarked downloaded entry is reset to NONE in that case and marked otherwise.
                // Each of these changes sets changed.
                if (cacheItem.marked) {
                  if (!keepDownloads || !activity.hasCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setItemMarked(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Delete it if we're not keeping a cached copy
                  if (!keepDownloads || !activity.hasCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  } else {
                    activity.audioCacheService.setItemMarked(url, true);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, a queued entry is queued again if the item is cacheable
                // and not a live stream; a PLAYING or STREAMING entry that is not the service's
                // current item becomes STOPPED.
                if (autoStart && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!playingCurrentPlaylist || !isCurrentItem) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The service's current item is marked STREAMING or PLAYING while it plays, or
              // PAUSED, so its row shows the live state.
              if (playingCurrentPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the playback service only the mark and download checks run; play states are
          // left untouched.
          count = activity.playlist.size();
          for (int x = 0; x < count && !isCancelled(); x++) {
            AudioItem item = activity.playlist.getItem(x);
            if (item != null) {
              url = item.uri;
              if (activity.audioCacheService.isItemPresent(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.marked) {
                  if (!keepDownloads || !activity.hasCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setItemMarked(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Delete it if we're not keeping a cached copy
                  if (!keepDownloads || !activity.hasCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  } else {
                    activity.audioCacheService.setItemMarked(url, true);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // Boxed into a Boolean, which onPostExecute unboxes.
      return(changed);
    }


    /**
     * Runs on the UI thread; redraws the rows only when the pass changed something and was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      boolean changed;

      changed = ((Boolean)result).booleanValue();
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter;

        adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the path
   * the service gives for it.
   */
  private boolean hasCachedFile(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  /**
   * Builds the share text: title, then artist, album and year in brackets separated by commas,
   * then a remote item's address. For example, title "Song", artist "Band", year "1999" give "Song
   * (Band, 1999)" inside the listening_to format. Without a title the address alone is used; with
   * no item the format gets an empty string.
   */
  private String describeItem(final AudioItem item) {
	  String result;

	  result = "";
    if (item != null) {
      String description = item.title;
      if (description != null && description.length() > 0) {
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        artist = item.artist;
        album = item.album;
        year = item.year;

        hasArtist = (artist != null && artist.length() > 0);
        hasAlbum = (album != null && album.length() > 0);
        hasYear = (year != null && year.length() > 0);

        if (hasArtist || hasAlbum || hasYear)
        {
          description += " (";
          if (hasArtist) {
            description += artist;
            if (hasAlbum) {
              description += ", " + album;
            }
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasAlbum) {
            description += album;
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasYear) {
            description += year;
          }
          description += ")";
        }
        if (item.isRemote()) {
          if (description.length() > 0) {
            description += " ";
          }
          description += item.uri;
        }
        result = description;
      } else {
        String trackName = item.uri;
        if (trackName != null && trackName.length() > 0)
        {
          result = item.uri;
        }
      }
    }
    result = getString(R.string.listening_to, result);
	  return(result);
  }

  /**
   * Binds the playback service when neither bound nor pending, binds the cache service, registers
   * whichever receivers are missing, and refreshes the controls from whatever service is already
   * known.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE extra
      // travel with the bind intent.
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
    }
    // The cache service's connection sets the cache files and merges this screen's cache.
    if (!cacheBound) {
      // A false return leaves cacheBound false, so the next onStart tries again.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only after onStop has removed the previous one,
    // which keeps every registration paired with an unregistration.
    if (audioServiceReceiver == null) {
      IntentFilter filter;

      filter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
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

    if (setRingtoneReceiver == null) {
      IntentFilter filter;

      filter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter;

      filter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Updates the controls from the last known service; the connection callback refreshes again
    // once bound.
    refreshPlayerState();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache pass, unbinds both services, unregisters the receivers and drops cached views so the
   * next start looks them up again.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio55326_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      // Clearing bindRequested together with serviceBound lets the next onStart bind again.
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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
    trackTitleView = null;
    // With seekBar null the progress updater does nothing at its next run, so it stops
    // rescheduling itself.
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * The playlist reaches the manager through its static setCurrentPlaylist before the service starts; the
   * intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent;

    intent = new Intent("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.action.SAVE", null, this,
        Audio55326_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55326_playlist.json");
    Audio55326_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Collapses the refresh action view and cancels any progress still waiting for the menu.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressPending = false;
  }

  private void showRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressPending = false;
    } else {
      // The menu isn't ready yet; we'll show the progress action
      // when it's created
      startProgressPending = true;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  /**
   * Applies playback broadcasts to the controls, but only while the service holds this list, so
   * playback of another list leaves this screen's seek bar alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        // Only care about intents from the current playlist
        return;
      }
      if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
        intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
        // A missing or unknown state string makes valueOf throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state) {
          // Preparing: new title, pause button, no blink, and seek bar and time reset to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            {
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
            }
            break;
          // Paused: the play button returns and the time label starts blinking.
          case Paused:
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;
          // Stopped: zero the seek bar and time, show play, stop blinking, and blank the title
          // unless it already reads no_track.
          case Stopped:
            {
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
            }
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing: a full refresh picks up the duration and restarts the one-second updater.
            refreshPlayerState();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          default:
            break;
        }
        // Each state change redraws the rows so the playing marker follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
        // The broadcast carries the position itself; it moves the bar and label only once seekBar
        // has been looked up.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String status;

        status = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; other text is blanked while the service is stopped and the
        // title isn't already no_track, so a stopped player shows no title.
        if (status == null || status.length() == 0) {
          status = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            status = "";
          }
        }
        setTrackTitle(status);
      } else if ("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
        String errorMessage;

        errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }


  }

  /**
   * Records the text in statusText even when the view can't be found yet.
   */
  private void setTrackTitle(String status) {
    statusText = status;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(status);
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action;

      action = intent.getAction();
      if (!"com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev378700.app435370.SetRingtoneService.ERROR".equals(action);
      }
    }


  }

  /**
   * Handles the manager's results: a loaded or expanded list replaces the local one and is synced
   * with the service, a missing list triggers an expand, and an expand error ends the refresh
   * progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action;
      boolean adjustAud;

      action = intent.getAction();
      if ("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        // adjustAud is decided before playlist is replaced, so it compares the service's list with
        // the old local one: true when the service has no list or one with the same items.
        if (audioService == null)
        {
          adjustAud = false;
        }
        else
        {
          adjustAud = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        Playlist temp= Audio55326_PlaylistManager.getCurrentPlaylist();
        if (temp != null) {
          playlist = temp;
          // Modes come from the stored preferences and override whatever the loaded file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Hands the new list to the service, carrying over its cursor when the items match.
          syncWithServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // A freshly loaded list is saved back at once.
          savePlaylist();
          if (adjustAud) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlayerState();
          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                  progressBlinker.start();
                }
              }
            }
          }
        }
      } else if ("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list, so the manager is asked to build it from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        if (audioService == null)
        {
          adjustAud = false;
        }
        else
        {
          adjustAud = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        Playlist temp= Audio55326_PlaylistManager.getCurrentPlaylist();
        if (temp != null) {
          playlist = temp;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (adjustAud) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The refresh progress ends whether or not a playlist came back.
        hideRefreshAction();
      } else if ("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr;

        statusStr = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status;

          // An unknown status string makes valueOf throw.
          status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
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
   * If the service's list differs from the local field by matches but has the same items by
   * isSameAs, the service's cursor is copied into the new list; different items return without
   * touching the service. In every other case the new list receives the service's state and is
   * handed to it.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null)
    {
      Playlist systemPlaylist = audioService.getPlaylist();
      if (systemPlaylist != null) {
        if (!systemPlaylist.matches(playlist)) {
          // Keep the service's position only when both playlists hold the same items
          if (!systemPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int position;

          // The service's own index is used only if it points at the service's current item;
          // otherwise that item is searched with indexOf, then with indexOfUri. For example, a
          // current item at service index 4 that sits at index 2 in the new list moves the cursor
          // to 2.
          position = systemPlaylist.getCurrentIndex();
          if (position == -1 || !AudioItem.areSame(systemPlaylist.getItem(position), audioService.getCurrentItem())) {
            AudioItem item;
            item = audioService.getCurrentItem();
            if (item != null) {
              position = newPlaylist.indexOf(item);
              if (position == -1) {
                position = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              position = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's cursor as it was.
          if (newPlaylist.isValidIndex(position)) {
            newPlaylist.setCurrentIndex(position);
          }
        }
        // The service's playback state is copied onto the list, which saveListState later stores.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
   * scroll row, and then runs any pending autoplay once a service is bound.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55326));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();
    if (playlist != null && audioService != null) {
      // Same rule as on connect: the intent's index first, then track 0; each request is cleared
      // after one try.
      if (autoPlayTrack >= 0) {
        if (canAutoPlay()) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (pendingAutoPlay) {
        if (canAutoPlay()) {
          playTrack(0);
        }
      } else {
        return;
      }
      pendingAutoPlay = false;
    }

  }

  /**
   * When an expandable list comes back, the manager's last status decides: an expanded list is
   * expanded again, a saved one is loaded if no older than one day.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio55326_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  /**
   * Remembers type and row first so later callbacks can resume. Without storage permission it
   * asks, using the type as request code, after an explanation when the system suggests one; with
   * permission it maps 1, 2 and 3 to ringtone, notification and alarm and clears the pending pair.
   */
  private void setItemAsRingtone(final int type, final int position) {
    pendingRequestCode = type;
    pendingPermissionCode = position;
    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE")
        != 0) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    // The type in pendingRequestCode is the request code, so
                    // onRequestPermissionsResult knows which sound to set.
                    ActivityCompat.requestPermissions(Audio55326.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingRequestCode);
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            type);
      }
    } else {
      switch (type) {
        case 1:
          setItemAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setItemAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setItemAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingPermissionCode = -1;
    }
  }

  /**
   * Explains, then opens the system write-settings screen for this package with request code 50;
   * the negative button, any other answer or a cancel forgets the pending request.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingRequestCode = type;
    pendingPermissionCode = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
                startActivityForResult(intent, 50);
                break;
              default:
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
          }
        });
  }

  /**
   * One listener serves both buttons; callers tell them apart by the which value.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Request codes 1 to 3 are the sound types passed by setItemAsRingtone, and the row comes from
   * pendingPermissionCode. Only a first result equal to 0 proceeds, and the pending pair is
   * cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setItemAsRingtoneType(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setItemAsRingtoneType(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setItemAsRingtoneType(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingPermissionCode = -1;
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
   * phone radio for ringtones. The playlist's folder is passed along with the item.
   */
  private void setItemAsRingtoneType(int position, int ringtoneType)
  {
    // Live streams can't become sounds, and without a phone radio only the ringtone type is
    // refused; notification and alarm still go ahead.
    if (isExternalStorageMounted()) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else {
            boolean showMessage = false;

            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              showMessage = true;
            }

            if (showMessage) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {

              // The service receives the item, the playlist's folder and the RingtoneManager type.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The row position arrives as the item id and the action as the group id; id -1 is left to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }
    int type = item.getGroupId();
    switch (type) {
      case 1:
        // Each sound type needs its feature flag; without the write-settings grant the request
        // first goes through requestWriteSettingsPermission.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setItemAsRingtone(1, id);
          } else {
            requestWriteSettingsPermission(1, id);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setItemAsRingtone(2, id);
          } else {
            requestWriteSettingsPermission(2, id);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setItemAsRingtone(3, id);
          } else {
            requestWriteSettingsPermission(3, id);
          }
        }
        break;
      case 4:
        // Shares the row's description as plain text, with the app-name text used if the
        // description is empty.
        if (shareEnabled) {
          String message;
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {

              message = describeItem(audioItem);
              if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
              }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            // The item is stored before showDialog(3) because onPrepareDialog reads it to start
            // the fetch.
            gettingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;

      case 11:
        // Download then play: builds a pending PLAY intent for this row and list, carrying a
        // pending intent that loads Audio55326_playlist.json, and hands it to the cache download
        // either directly or through a DOWNLOAD intent.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
          {
            int requestCode;
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;

            // Each PendingIntent gets its own request code from RequestCodeGenerator, so two
            // downloads don't replace each other's pending intent.
            requestCode = RequestCodeGenerator.next();
            Intent playIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", id);
            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX",
                Audio55326_PlaylistManager.getIntentPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", title);
            }
            Intent loadPlaylistIntent = Audio55326_PlaylistManager.buildLoadIntent(this, "Audio55326_playlist.json");
            playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
            PendingIntent pendingIntent =
                PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingIntent != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
              }
              else
              {
                Intent cacheIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(cacheIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Queue only: cacheable non-stream items are queued in the bound cache service, or through a
      // DOWNLOAD intent with autoplay off when it isn't bound.
      case 12:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.queueDownload(audioItem.uri);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; nothing happens otherwise.
      case 13:
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Deletes the cached copy directly, or through a DELETE intent when the service isn't bound.
      case 19:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(audioItem.uri);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      // Both play the row the same way a tap does.
      case 14:
      case 15:
        playTrack(id);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the row is the current track of the list the service holds.
      case 16:
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(i);
          }
        }
        break;

      case 17:
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(i);
          }
        }
        break;

      // Restart: resets the stored progress to 0, also seeking to 0 when the row is the service's
      // current track; the rows redraw when anything was reset.
      case 18:
        if (audioService != null && playlist != null) {
          boolean refresh = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(id), 0);
            }
            refresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(id), 0);
            refresh = true;
          }

          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Builds a row's menu with the row position as item id and the action as group id; the info
   * entry needs an item, and the ringtone entry also needs telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu,
      int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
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
  public void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Moves the cursor, then starts playback only when the adapter has an item at the index and the
   * service is bound; the service gets the list first so the index refers to it.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoStart(false);

      Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      i.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", index);
      startService(i);
      // The title view is looked up again on the next update.
      trackTitleView = null;
      // If the connection dropped, binding with the same intent lets onServiceConnected refresh
      // the controls; otherwise they refresh now.
      if (!serviceBound) {
        bindRequested = true;
        bindService(i, playbackConnection, BIND_AUTO_CREATE);
      } else {
        refreshPlayerState();
      }
    }
  }

  // get current playback position and total playback
  // duration
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      String time;
      int currentPosition;

      // Reads the service position and reposts itself every 1000 ms while playing; a position of
      // -1 shows 0:00, and it stops once playback stops or seekBar is cleared.
      if (audioService != null) {
        if (seekBar != null) {
          currentPosition = audioService.getPosition();
          // Update SeekBar
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            time = TimeFormatter.format(currentPosition);
            setCurrentTime(time);
          } else {
            seekBar.setProgress(currentPosition);
            time = "0:00";
            setCurrentTime(time);
          }

          // Repeat every second
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Needs the time view; the label is made visible so a stopped blink can't leave it hidden.
   */
  private void stopBlinking() {
    if (progressBlinker != null && currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Scrolls to the first fully visible row saved by saveListState, or to 0 when nothing was saved.
   */
  private void restoreListScroll() {
    int listIndex;
    SharedPreferences prefs;

    prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, with -1 (none fully visible) turned into 0, plus the
   * playlist's player state and cursor, in this activity's own preferences; commit writes
   * synchronously.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int listIndex;

      listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs;

      prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Named preferences file holding the shuffle and repeat modes, separate from the
   * activity-private preferences that hold the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev378700.app435370.AudioActivity", MODE_PRIVATE);
  }

  // Persistence
  private Playlist.RepeatMode loadRepeatPref() {
    SharedPreferences prefs;
    Playlist.RepeatMode result;

    result = null;
    prefs = getPrefs();
    if (prefs != null) {
      String buf;

      // OFF is the default when nothing is stored; a stored name that isn't a RepeatMode makes
      // valueOf throw IllegalArgumentException.
      buf = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(buf);
    }
    return result;
  }

  private Playlist.ShuffleMode loadShufflePref() {
    SharedPreferences prefs;
    Playlist.ShuffleMode result;

    result = null;
    prefs = getPrefs();
    if (prefs != null) {
      String buf;

      // SEQUENTIAL is the default when nothing is stored; an unknown stored name makes valueOf
      // throw.
      buf = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      result = Playlist.ShuffleMode.valueOf(buf);
    }
    return result;
  }

  /**
   * The stored preference normally decides; the playlist, the service and SEQUENTIAL are consulted
   * in that order only when no preferences object is available.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result;

    result= loadShufflePref();
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result;

    result= loadRepeatPref();
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * The service's playlist is shuffled again unless hasSameOrder reports that it already matches
   * the local one.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      // The local list is shuffled again each time shuffle is chosen.
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Updates the service, the local list, the indicator and the REPEAT_MODE preference; the toast
   * appears only for button taps, since menu choices pass null.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Reuses one Toast so quick taps replace its text instead of stacking toasts.
   */
  private void showToast(String message) {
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

  /**
   * When the service holds this list, enables and fills the seek bar, labels and buttons from it
   * and installs the seek listener; otherwise resets every control to the stopped look and redraws
   * the rows.
   */
  private void refreshPlayerState() {
    int currentPosition;
    String time;

    // Looked up on each call because onStop clears the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          // Set the total track duration
          seekBar.setMax(audioService.getDuration());
          // The service's now-playing text replaces the title only when there is no title view or
          // text yet, or the title reads no_track.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          currentPosition = audioService.getPosition();
           // Update SeekBar
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            time = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          currentPosition = audioService.getDuration();
          if (currentPosition != -1) {
            time = TimeFormatter.format(currentPosition);
          } else {
            time = "0:00";
          }
          setTotalTime(time);

           // Repeat every second
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // User drags seek the service only while it still holds this list; the time label follows
        // the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            String time;

            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }

              time = TimeFormatter.format(progress);
              setCurrentTime(time);
            }
          }
        });
        // No null check is needed here, because this branch already required audioService.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        time = "0:00";
        setCurrentTime(time);
        setTotalTime(time);
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * True only for the fully mounted state.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment
        .getExternalStorageState());
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
   * radio.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

  /**
   * Reloads the content ad into the same layout when the base class reports a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any info fetch and drops the service reference before the base teardown.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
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
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
}
