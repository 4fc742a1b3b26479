/*
 * Runs an audio playlist screen: it obtains a playlist, binds to AudioService for playback and to
 * AudioCacheService for cached copies, and mirrors their state in a seek bar, play and pause
 * buttons, a title line and a RecyclerView of tracks. onCreate either builds the playlist from
 * resource arrays or asks Audio55314_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver installs what the manager delivers. onStart binds both services and
 * registers three local receivers, which onStop unbinds and unregisters; commands reach the
 * service as intents made from its action getters, and state, position, title and error broadcasts
 * come back through AudioServiceReceiver. Row context menus lead to a track-info dialog, to
 * setting a ringtone, notification or alarm sound behind write-settings and storage permissions,
 * to sharing and to cache downloads. Repeat and shuffle modes are stored in private preferences
 * and copied onto both the local and the service playlist.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshList passes this activity three times to the
 * PlaylistAdapter constructor.
 */
public class Audio55314 extends MivorioActivity implements View.OnClickListener,
                                                       PlaylistAdapter.ItemClickListener,
                                                       PlaylistAdapter.ContextMenuListener {

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable asks it
	 * about this activity with the fixed key "material".
	 */
	private static final MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Returns true for MEDIA_MOUNTED alone; a read-only mount reports its own state string and
	 * counts as unmounted here, which makes setAsSound refuse with the no-external-storage toast.
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Control and indicator tints start at a fixed ARGB value; applyColors, called from onCreate
	 * with -1 and from onToolbarSwatchReady, replaces them, and the shuffle and repeat icons read
	 * them on each update.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;
	private View trackInfoView;
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * bindPending is set when onStart or playTrack issues a bind and keeps onStart from binding a
	 * second time before onServiceConnected sets serviceBound; onStop clears both after unbinding.
	 */
	private boolean bindPending = false;
	private boolean serviceBound = false;
	/**
	 * Holds the last live-stream URI whose info fetch returned null; hasNewHtml compares against
	 * it so that URI is not fetched again, and it is saved under "LastBad7Html" across recreation.
	 * It is written inside the RemoteTrackInfoTask listener and read in onPrepareDialog, hence
	 * volatile.
	 */
	volatile String lastHtml;
	/**
	 * Contents of the track-info dialog: the fetch callbacks fill these before
	 * showDialog(DIALOG_TRACK_INFO), onPrepareDialog copies them into the views, and
	 * onSaveInstanceState and onCreate carry them across recreation so a reopened dialog shows the
	 * same data.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the waiting dialog is fetching; set by the context-menu info entry and
	 * cleared when a fetch finishes or is cancelled. onSaveInstanceState parcels it, and onCreate
	 * uses its presence to reload the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, kept so the waiting dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * -1 means not yet known; onCreate fills it from AppInfo, and it is passed to
	 * AppInfo.getAppName when the fallback share text is built.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private boolean retainingConfig;
	/**
	 * True while the track-info dialog is meant to be shown; onPrepareDialog fills the dialog only
	 * when it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
    /**
     * refreshMenuItem is the menu entry that shows the refresh spinner, null while the menu does
     * not exist or the entry was removed; needsRefresh decides whether onCreateOptionsMenu keeps
     * that entry; progressPending remembers a spinner start asked for before the entry existed.
     */
    private MenuItem refreshMenuItem;
    private boolean needsRefresh;
    private boolean progressPending;

	/**
	 * Ids for showDialog: 3 is the indeterminate progress dialog shown while info loads, 2 the
	 * info dialog itself. They share values with the request codes below, but dialog ids and
	 * request codes are separate id spaces.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_WAITING = 3;

	/**
	 * The three sound requests serve both as pendingRequestType values and as the permission
	 * request codes that onRequestPermissionsResult switches on; 50 tags the system write-settings
	 * screen launched for a result.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_MANUAL_WRITE_SETTINGS = 50;
	/**
	 * Sound request waiting on a permission step and the playlist position it applies to; -1 in
	 * both means none. They are set before a dialog or system screen opens and reset once the step
	 * is done, refused or cancelled.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Playlist shown in the list. onServiceConnected may swap in the service's own instance when
	 * it holds the same list, and PlaylistManagerReceiver replaces it with a loaded or expanded
	 * list.
	 */
	private Playlist playlist;
	private TrackInfoLoader infoLoader;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheRefreshTask cacheTask;
	/**
	 * Pending autoplay: autoPlayIndex comes from the launch intent's "AutoPlayTrack" extra and
	 * names a track, while autoPlayOnStart plays track 0. Both are set in onCreate and consumed by
	 * whichever of onServiceConnected or refreshList first runs with both a service and a
	 * playlist.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayIndex = -1;
	/**
	 * True when Playlist.isExpandable accepts the track arrays; the playlist then comes from
	 * Audio55314_playlist.json through the manager and is saved in onStop unless the manager is
	 * busy.
	 */
	private boolean playlistExpandable;
	private static boolean ready = true;
	/**
	 * Receivers are registered through this LocalBroadcastManager, so they see broadcasts sent
	 * within the app's process; onCreate creates it before onStart needs it.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from fetch
	 * callbacks run there and may open dialogs and touch views.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Reconciles this screen with the playback service when the bind completes: picks which
	 * playlist instance both sides use, restarts blinking for a paused track, runs pending
	 * autoplay and refreshes the mode icons.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; get() may yield null, which the null
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			isProgressDebugEnabled();
			// A paused track of this playlist resumes the blinking time display that a Paused
			// broadcast would have started.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty list that isSameAs ours, the activity
			// adopts the service's instance so index and state match the running playback; if the
			// service has none or an empty one, ours is handed over. A non-empty, different list
			// in the service is left untouched.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						// refreshCacheStates returns false, so auto-start is switched off in this
						// branch and in the hand-over branch below.
						audioService.setAutoStart(refreshCacheStates());
						refreshCacheStates();
						final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(refreshCacheStates());
				}
				refreshCacheStates();
				// An explicit track index wins over play-on-start. Both flags are cleared whether
				// or not canAutoPlay allowed playback, so refreshList does not try again later.
				if (autoPlayIndex >= 0) {
					if (canAutoPlay()) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay()) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is pointed at audio_cache.dat and given
	 * Audio55314_cache.dat for mergeAndDeleteCache, then a CacheRefreshTask reconciles cache
	 * entries with files and playback in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio55314_cache.dat");
			// A fresh task per connection, since an AsyncTask instance can execute once; onStop
			// cancels it and drops the reference.
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio55314.this;
			cacheTask.execute();
			refreshCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With cacheBound false, the next onStart binds the cache service again.
			cacheBound = false;
			infoLoader = null;
			refreshCacheStates();
		}
	};

	private static boolean isUiRefreshEnabled() {
		return true;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isProgressDebugEnabled() {
		return false;
	}

	// Cache states are not refreshed from this screen.
	private static boolean refreshCacheStates() {
		return false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping can leave the time text hidden mid-blink, so it is forced visible afterwards; with
	 * no time view found yet, the method returns before stopping the blinker.
	 */
	private void stopBlinking() {
		if (this.blinker == null) {
			return;
		}
		if (this.currentTimeView == null) {
			return;
		}
		this.blinker.stop();
		this.currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads both modes through the getters, so the icons follow the saved preferences first and a
	 * playlist's fields second.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * SEQUENTIAL resets the drawable and dims it with indicatorColor; SHUFFLE keeps the current
	 * drawable and tints it with controlColor; any other value takes the dimmed look and returns
	 * before the shared tint at the end.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle == null) {
			return;
		}
		int color;
		switch (mode) {
		case SEQUENTIAL:
			shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = indicatorColor;
			break;
		case SHUFFLE:
			color = controlColor;
			break;
		default:
			shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * OFF shows the plain repeat drawable dimmed with indicatorColor; ONE_TRACK swaps in the
	 * repeat-one drawable and ALL_TRACKS the plain one, and both end with controlColor from the
	 * shared tint after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat == null) {
			return;
		}
		int color;
		switch (mode) {
		case OFF:
			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = indicatorColor;
			break;
		case ONE_TRACK:
			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = controlColor;
			break;
		case ALL_TRACKS:
			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			color = controlColor;
			break;
		default:
			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Gives "audio_event"; the click handlers compute it next to the analytics title.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the text placed in R.string.listening_to. An item without a title falls back to its
	 * URI; otherwise non-empty artist, album and year follow in parentheses, comma separated, and
	 * a remote item gets its URI after a space. Example: title "Song", artist "Ann", year "1999",
	 * no album gives "Song (Ann, 1999)"; if remote with URI "u" it becomes "Song (Ann, 1999) u". A
	 * null item formats an empty title.
	 */
	private String getNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			final String itemTitle = item.title;
			if (itemTitle == null || itemTitle.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
			} else {
				title = itemTitle;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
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
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Storage-permission step for ringtone, notification or alarm sounds. The pending pair is
	 * stored first so a rationale dialog or the permission callback can resume it. Without
	 * WRITE_EXTERNAL_STORAGE it asks, after a rationale dialog when the platform suggests one,
	 * using requestType as the request code; with the permission it maps the request to a
	 * RingtoneManager type and calls setAsSound.
	 */
	private void setSoundWithPermission(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		final int writeExternalPermissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writeExternalPermissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestType equals requestType here unless another
									// request replaced it while the dialog was open.
									ActivityCompat.requestPermissions(
											Audio55314.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingItemIndex = -1;
									break;
								default:
									pendingRequestType = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}

		} else {
			switch (requestType) {
			case REQUEST_RINGTONE:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after acting so onActivityResult and later dialogs find no request left
			// over.
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Write-settings step on API 23 and up, taken when canWriteSettings is false: it explains,
	 * then opens the system write-settings page for this package. onActivityResult with
	 * REQUEST_MANUAL_WRITE_SETTINGS continues with the stored pending pair.
	 */
	private void requestWriteSettingsPermission(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							i.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
							startActivityForResult(i, REQUEST_MANUAL_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						default:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * The same click listener serves OK and Cancel, so it tells them apart by the which argument;
	 * dismissal by back or an outside touch goes to onCancel instead.
	 */
	private void showChoiceDialog(final String message,
			final DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Ignores null or empty text and reuses one Toast, so quick repeat or shuffle toggles update
	 * one toast's text.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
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

	/**
	 * Asks Audio55314_PlaylistManager to load Audio55314_playlist.json, passing maxAgeMillis
	 * through; callers use 0 or 24 x 60 x 60 x 1000 = 86,400,000 ms, one day.
	 * PlaylistManagerReceiver listens for the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        final Intent i = new Intent("com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.action.LOAD", null, this, Audio55314_PlaylistManager.class);
        i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55314_playlist.json");
        i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

	/**
	 * The intent carries just the file name, so the playlist is handed over through the manager's
	 * static setter before the service starts.
	 */
	private void savePlaylist() {
        final Intent i = new Intent("com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.action.SAVE", null, this, Audio55314_PlaylistManager.class);
        i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55314_playlist.json");
        Audio55314_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up again because onStop drops
     * it. Without a service, or with the service on another playlist, everything goes to the idle
     * look and the rows are repainted. Otherwise a prepared track sets the bar's range to its
     * duration, shows position and total, fills the title when none or no_track is shown, and
     * schedules progressUpdater while playing.
     */
    private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			final RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);

		boolean loaded = audioService.isPrepared();
		if (loaded) {
			seekBar.setMax(audioService.getDuration());

			if ((trackTitleView == null)
				|| ((statusText == null))
				|| (statusText.equals(getString(R.string.no_track)))
			) {
				final String displayText = audioService.getNowPlayingText();
				setTrackTitle(displayText);
			}

			final int position = audioService.getPosition();
			// -1 from the service means no position is known, shown as 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			final int total = audioService.getDuration();
			setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");

			if (audioService.isPlaying()) {
				// progressUpdater posts itself again each second while the service reports
				// playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// A listener is set on each refresh; it acts on user drags alone and seeks only when the
		// service holds this playlist, though the time label follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (!fromUser) {
					return;
				}
				if (audioService == null) {
					return;
				}

				if (isPlayingThisPlaylist()) {
					audioService.seekTo(progress);
				}

				setCurrentTimeText(TimeFormatter.format(progress));
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());

	}

	/**
	 * Looks the bar up again if onStop cleared the field.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * statusText records the text even when the view is missing; refreshPlaybackUi checks it
	 * against no_track before overwriting, and it is saved and restored across recreation.
	 */
	private void setTrackTitle(String displayText) {
		statusText = displayText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView == null) {
			return;
		}
		trackTitleView.setText(displayText);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView == null) {
			return;
		}
		currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView == null) {
			return;
		}
		totalTimeView.setText(text);
	}

	/**
	 * Each tick flips the time label's visibility so a paused position blinks; stopBlinking makes
	 * it visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null) {
				return;
			}
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
					: View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Reads the position once per run and reposts itself after 1000 ms while the service reports
	 * playing, so updates stop by themselves when playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				isProgressDebugEnabled();
				return;
			}

			final int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * The requested state is forced to not playing when the service plays another playlist, so
	 * this screen offers Play for its own list; one of the two buttons is shown at a time.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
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

	private boolean isPlayingThisPlaylist() {
		// Compares playlists with isSameAs; it tells whether the service holds this list, not
		// whether audio is sounding.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
	private boolean canAutoPlay() {
		// Dereferences audioService, so callers check it is non-null first, as both autoplay sites
		// do.
		return audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
	}

	/**
	 * False without a cache service or a file name; otherwise checks the disk at the path the
	 * cache service gives for the name.
	 */
	private boolean isCachedFileExisting(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getItemPath(filename)).exists();
	}

	// Keeps the service's playlist position when the same playlist has been reloaded.
	private void syncServicePlaylist(Playlist newList) {
		if (audioService == null || newList == null) {
			return;
		}
		final Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// A service list that matches ours needs no remapping. Otherwise only a list that
			// isSameAs the new one is remapped, and a different list returns here, leaving the
			// service untouched.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSameAs(newList)) {
					return;
				}
				// The service's own index is kept when it points at the item the service reports
				// as current; if not, the current item is looked up in the new list, first as an
				// item and then by URI. Example: index 3 holds another item while the current one
				// sits at 5 in the new list, so the new list's index becomes 5.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newList.indexOf(currentItem);
						if (index == -1) {
							index = newList.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newList.isValidIndex(index)) {
					newList.setCurrentIndex(index);
				}
			}
			// The new list takes over the service's playback state before it replaces the
			// service's list.
			newList.playerState = audioService.getState();
		}
		// Also reached when the service has no list, so the new list is handed over in that case
		// too.
		audioService.setPlaylist(newList);
		audioService.startPosition = 0;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			// Play hands this playlist to the service first, then starts the play action at the
			// current index, or 0 without a playlist, with player type 0.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			final int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
			playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", track);
			playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
			startService(playIntent);

			final String itemName = getEventName();
			final String itemType = getActivityTitleForAnalytics();
			return;
		}
		if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
			startService(pauseIntent);
			return;
		}
		if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
			startService(stopIntent);
			return;
		}
		// Previous and next go to the service when it plays this list; otherwise they move this
		// list's cursor without starting playback and repaint the rows.
		if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
				playlist.previous();
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			return;
		}
		if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			return;
		}
		// Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
		// back to OFF, each change shown in a toast.
		if (id == R.id.indicator_shuffle) {
			final Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String mode;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				mode = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				mode = getString(R.string.repeating_all_songs);
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				mode = getString(R.string.repeat_is_off);
				break;
			default:
				return;
			}
			setRepeatMode(repeatMode, mode);
			return;
		}
	}

	/**
	 * Below API 23 there is no runtime write-settings grant to check, so true is returned; from
	 * API 23 Settings.System.canWrite reports whether the user allowed it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; a phone type of PHONE_TYPE_NONE
	 * returns false, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
		return (telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Entries use the track position as item id and a group id as the action: 6 track info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share. Out-of-range positions add nothing, a null item
	 * gets the generic header and no info entry, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = playlist.getItem(position);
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
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position. -1 marks an entry not added by
		// onCreateItemContextMenu.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// Group ids select the action; every case except the default returns true so the menu
		// counts as handled, even when a guard stopped the action.
		switch (item.getGroupId()) {
		// The info fetch starts when the waiting dialog is prepared: onPrepareDialog reads
		// pendingItem and starts the matching task.
		case 6:
			if (playlist == null) {
				return true;
			}
			final AudioItem itemForInfo = playlist.getItem(position);
			if (itemForInfo == null) {
				return true;
			}
			pendingItem = itemForInfo;
			showDialog(DIALOG_TRACK_INFO_WAITING);
			return true;
		// Each sound type needs write-settings access and then storage permission; if the first is
		// already granted it goes straight to the second step.
		case 1:
			if (!ringtoneEnabled) {
				return true;
			}
			if (canWriteSettings()) {
				setSoundWithPermission(REQUEST_RINGTONE, position);
			} else {
				requestWriteSettingsPermission(REQUEST_RINGTONE, position);
			}
			return true;
		case 2:
			if (!notificationEnabled) {
				return true;
			}
			if (canWriteSettings()) {
				setSoundWithPermission(REQUEST_NOTIFICATION, position);
			} else {
				requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
			}
			return true;
		case 3:
			if (!alarmEnabled) {
				return true;
			}
			if (canWriteSettings()) {
				setSoundWithPermission(REQUEST_ALARM, position);
			} else {
				requestWriteSettingsPermission(REQUEST_ALARM, position);
			}
			return true;
		// Share sends the formatted item text as plain text; toasts report a missing playlist or
		// item instead.
		case 4:
			if (!shareEnabled) {
				return true;
			}
			Intent shareIntent = null;
			String shareBody = "";
			if (playlist != null) {
				final AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					shareBody = getNowPlayingText(selectedItem);
					if (shareBody == null || shareBody.length() == 0) {
						shareBody = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
					}
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			return true;
		// Group 11 downloads a cacheable, non-live item and attaches an autoplay PendingIntent
		// that plays it at this position in this playlist, along with a PendingIntent that reloads
		// Audio55314_playlist.json.
		case 11:
			if (playlist == null) {
				return true;
			}
			final AudioItem downloadItem = playlist.getItem(position);
			if (downloadItem == null) {
				return true;
			}
			if (!downloadItem.isCacheable() || downloadItem.type.isLiveStream()) {
				return true;
			}
			// Separate codes from RequestCodeGenerator keep the two PendingIntents apart from each
			// other and from earlier ones built from equal intents.
			final int nextRequestCode = RequestCodeGenerator.next();
			final Playlist downloadPlaylist = playlist;
			final String downloadTitle = downloadItem.title;

			Intent autoPlayIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, this, AudioService.class);
			autoPlayIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", position);
			autoPlayIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
			if (downloadPlaylist != null) {
				autoPlayIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", downloadPlaylist.id);
			}
            autoPlayIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX", Audio55314_PlaylistManager.getActionPrefix());
			if (downloadTitle != null && !downloadTitle.isEmpty()) {
				autoPlayIntent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", downloadTitle);
			}
			final Intent playlistLoadIntent = Audio55314_PlaylistManager.createLoadIntent(this, "Audio55314_playlist.json");
			PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0);
			autoPlayIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
			final PendingIntent pi = PendingIntent.getService(this, nextRequestCode, autoPlayIntent, 0);
			// With the cache service bound the download starts by a direct call; otherwise a
			// DOWNLOAD intent starts the service with the same URI, autoplay flag and
			// PendingIntent.
			if (pi != null) {
				if (cacheService != null) {
					cacheService.startDownload(downloadItem.uri, false, true, pi);
				} else {
					final Intent downloadIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", downloadItem.uri);
					downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", pi);
					startService(downloadIntent);
				}
				final String itemName = getEventName();
				final String itemType = getActivityTitleForAnalytics();
			} else {
				Toast.makeText(this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
			}
			return true;
		// Group 12 queues a download without autoplay, by call or by intent depending on whether
		// the cache service is bound.
		case 12:
			if (playlist == null) {
				return true;
			}
			final AudioItem queueItem = playlist.getItem(position);
			if (queueItem == null) {
				return true;
			}
			if (!queueItem.isCacheable() || queueItem.type.isLiveStream()) {
				return true;
			}
			if (cacheService == null) {
				final Intent queueIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				queueIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", queueItem.uri);
				queueIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
				startService(queueIntent);
			} else {
				cacheService.queueDownload(queueItem.uri);
			}
			return true;
		// Cancelling needs the bound cache service; without it nothing is done.
		case 13:
			if (playlist == null) {
				return true;
			}
			if (cacheService == null) {
				return true;
			}
			final AudioItem cancelItem = playlist.getItem(position);
			if (cancelItem == null) {
				return true;
			}
			cacheService.cancelDownload(cancelItem.uri);
			return true;
		// Group 18 rewinds: the current track of this playlist in the service seeks to 0 with
		// auto-start off, and the stored progress for the URI is zeroed when the cache service is
		// bound; rows are repainted if anything changed.
		case 18:
			if (audioService == null) {
				return true;
			}
			if (playlist == null) {
				return true;
			}
			boolean changed = false;
			if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				audioService.seekTo(0);
				if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(position), 0);
				}
				changed = true;
			} else if (cacheService != null) {
				cacheService.setItemProgress(playlist.getUri(position), 0);
				changed = true;
			}

			if (changed) {
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			return true;
		// Groups 14 and 15 both play the track at the position.
		case 15:
		case 14:
			playTrack(position);
			final String itemName = getEventName();
			final String itemType = getActivityTitleForAnalytics();
			return true;
		// Pause and stop act when the position is the current track of the playlist the service
		// holds, with auto-start turned off first.
		case 16:
			if (audioService == null) {
				return true;
			}
			if (playlist == null) {
				return true;
			}
			if (!playlist.isSameAs(audioService.getPlaylist())) {
				return true;
			}
			if (!playlist.isCurrentIndex(position)) {
				return true;
			}
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
			return true;
		case 17:
			if (audioService == null) {
				return true;
			}
			if (playlist == null) {
				return true;
			}
			if (!playlist.isSameAs(audioService.getPlaylist())) {
				return true;
			}
			if (!playlist.isCurrentIndex(position)) {
				return true;
			}
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
			return true;
		// Group 19 deletes the item's cached copy, by call or by DELETE intent.
		case 19:
			if (playlist == null) {
				return true;
			}
			final AudioItem deleteItem = playlist.getItem(position);
			if (deleteItem == null) {
				return true;
			}
			if (cacheService == null) {
				final Intent deleteIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", deleteItem.uri);
				startService(deleteIntent);
			} else {
				cacheService.deleteItem(deleteItem.uri);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Checks in this order, each failure ending with a toast: storage mounted, a playlist, an item
	 * at a valid index, not a live stream, and telephony for ringtones. Then SetRingtoneService
	 * gets the item, the playlist folder and the RingtoneManager type; SetRingtoneReceiver is
	 * registered for its RINGTONE_SET and ERROR actions.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item = playlist.isValidIndex(position)
						? playlist.getItem(position)
						: null;
		if (item == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Otherwise, start the service to set as ringtone
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Throws for types other than the three RingtoneManager ones; the callers here pass one of
	 * those three.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		int labelResourceIndex = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelResourceIndex = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelResourceIndex = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelResourceIndex = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelResourceIndex);
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev378700.app435370.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists from Audio55314_PlaylistManager: a loaded list is synced with the
     * service, shown and saved; a failed load falls back to expansion; an expanded list is synced
     * and shown and stops the spinner; an ERROR with status ERROR_EXPANDING also stops it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // one that isSameAs the old one, so the new list is handed to the service after
                // syncing.
                final boolean oldPlaylistWasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from the getters, which read the saved preferences first, and are
                // copied onto the loaded list over what the file held.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static getter, the counterpart of
                // the setter savePlaylist uses.
                final Playlist loadedList = Audio55314_PlaylistManager.getCurrentPlaylist();
        		if (loadedList != null) {
        			playlist = loadedList;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			syncServicePlaylist(playlist);
        			refreshList();
        			updateModeIcons();
        			// Writes the list back through savePlaylist, which hands it to the manager
        			// before starting the service.
        			savePlaylist();
        			if (oldPlaylistWasPlaying) {
        				audioService.setPlaylist(playlist);
        				audioService.startPosition = 0;
        			}
        			isUiRefreshEnabled();
        			refreshPlaybackUi();
        			isProgressDebugEnabled();
        			if (audioService != null && isPlayingThisPlaylist()
        					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
        				startBlinking();
        			}
        			refreshCacheStates();
        		}
            } else if ("com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed: rebuild through expandPlaylist, which also starts the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean oldPlaylistWasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedList = Audio55314_PlaylistManager.getCurrentPlaylist();
        		if (loadedList != null) {
        			playlist = loadedList;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			syncServicePlaylist(playlist);
        			refreshList();
        			updateModeIcons();
        			// No save here; expandPlaylist sends its request with SAVE_AFTER_EXPANDING set
        			// to true.
        			if (oldPlaylistWasPlaying) {
        				audioService.setPlaylist(playlist);
        				audioService.startPosition = 0;
        			}
        			refreshCacheStates();
    			}
    			stopRefreshSpinner();
            } else if (!"com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheStates();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored while the service holds another playlist, so another
            // screen's playback leaves these controls alone.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, shows Pause ahead of playback and resets the
                    // bar to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            final String displayText = audioService.getNowPlayingText();
                            setTrackTitle(displayText);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and blanks the title unless it reads no_track, which
                    // stays in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        isUiRefreshEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are repainted after any state change so the adapter redraws with the new
                // state.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    final int position = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isProgressDebugEnabled();
                }
            } else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String displayText;
                final String text = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, the text is blanked
                // unless no_track is currently shown, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else {
                    displayText
                            = (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))
                            ? ""
                            : text;
                }
                setTrackTitle(displayText);
            } else if (!"com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
                // The error message replaces the title; without one the title stays.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with files on disk and, when the
     * audio service is bound, with playback state. activity must be set before execute;
     * doInBackground reads its fields off the UI thread and returns whether any entry changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio55314 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // Settings are read once per run, so a change made mid-run applies on the next
                // run.
                final boolean cacheEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean foregroundPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is in the service, foregroundPlaylist is false, so current
                    // never marks a track here; the placeholder item just gives isSameAs something
                    // to compare.
                    final AudioItem currentItem = foregroundPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String url = audioItem.uri;
                        final boolean current = audioItem.isSameAs(currentItem);
                        if (activity.cacheService.isItemPresent(url)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A marked entry is left alone while caching is on and its file
                            // exists, and unmarked otherwise; an unmarked DOWNLOADED entry becomes
                            // marked under the same condition, or is reset to NONE when it fails.
                            if (cacheItem.marked) {
                                if (!(cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName))) {
                                    activity.cacheService.setItemMarked(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                    activity.cacheService.setItemMarked(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries are queued again when auto-download is on and the
                            // item is cacheable and not live; PLAYING or STREAMING on anything but
                            // the current item of the service's list becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!foregroundPlaylist || !current)) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item takes STREAMING or PLAYING while playing and PAUSED
                        // while paused; a stopped current item is skipped, leaving its state as
                        // is.
                        if (foregroundPlaylist && current) {
                            final CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemState(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service the loop does just the file checks, and entries
                    // missing from the cache are skipped.
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String url = audioItem.uri;
                        if (!activity.cacheService.isItemPresent(url)) {
                            continue;
                        }
                        final CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.marked) {
                            if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                continue;
                            }
                            activity.cacheService.setItemMarked(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                activity.cacheService.setItemMarked(url, true);
                            } else {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; no repaint after cancellation,
            // without changes, or once the list view is gone.
            final Boolean changed = (Boolean) result;
            if (isCancelled() || !changed || activity.playlistView == null) {
                return;
            }
            final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings page: if access was granted, the stored request
		// continues to the storage-permission step; if not, it is dropped.
		if (requestCode == REQUEST_MANUAL_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the REQUEST_* values passed by setSoundWithPermission, and the
		// position comes from pendingItemIndex saved before asking. An empty result array counts
		// as refused. The pending pair is cleared whatever the outcome, including codes handed to
		// super.
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
            if (audioService != null) {
            	Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
            			audioService.getClass());
            	startService(stopIntent);
            }
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
		// Share prefers the service's now-playing text when a track is prepared, skipping the
		// no_track placeholder and adding a remote item's URI; otherwise the local list's current
		// item is formatted; with nothing usable the text names the app.
		case R.id.share:
			Intent shareIntent = null;
			String shareBody = "";
			if (audioService != null && audioService.isPrepared()) {
				final String itemTitle = audioService.getNowPlayingText();
				if (itemTitle != null && itemTitle.length() > 0) {
					if (!itemTitle.equals(getString(R.string.no_track))) {
						shareBody = getString(R.string.listening_to, itemTitle);
					}
				}
	            final AudioItem currentItem = audioService.getCurrentItem();
	            if ((currentItem != null) && currentItem.isRemote()) {
	                if (shareBody.length() > 0) {
	                    shareBody += " ";
	                }
	                shareBody += currentItem.uri;
	            }
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					final AudioItem selectedItem = playlist.getCurrentItem();
					shareBody = getNowPlayingText(selectedItem);
				}
			}
			if (shareBody == null || shareBody.length() == 0) {
				shareBody = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before re-expanding so refreshList can restore it when
			// the expanded list arrives.
			saveListPosition();
			expandPlaylist();

			final String itemName = getEventName();
			final String itemType = getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private SharedPreferences getPrefs() {
		// Repeat and shuffle modes live in this named private file under REPEAT_MODE and
		// PLAYLIST_MODE; the list position uses getPreferences instead.
		return getSharedPreferences("com.mivorio.dev378700.app435370.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadSavedRepeat() {
		final SharedPreferences p = getPrefs();
		if (p != null) {
			// A missing key gives OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw.
			final String repeatModeName = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatModeName);
		} else {
			return null;
		}
	}

	private Playlist.ShuffleMode loadSavedShuffle() {
		final SharedPreferences p = getPrefs();
		if (p != null) {
			// A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant
			// makes valueOf throw.
			final String shuffleModeName = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(shuffleModeName);
		} else {
			return null;
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved mode wins; the playlist, then the service, then OFF are consulted when
		// loadSavedRepeat returns null.
		Playlist.RepeatMode mode = loadSavedRepeat();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffle();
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

	/**
	 * Applies the mode to the service, the local playlist and the icon, then commits it
	 * synchronously so getRepeatMode reads it back at once. Menu callers pass a null message and
	 * get no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences p = getPrefs();
		if (p != null) {
			final SharedPreferences.Editor editor = p.edit();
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
	 * Applies the mode to the local list and the service's list and stores it. The service's list
	 * is shuffled on its own when there is no local list or hasSameOrder reports a different
	 * order; choosing SEQUENTIAL sets the mode without reordering either list.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		final SharedPreferences p = getPrefs();
		if (p != null) {
			final SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Drops the finished fetch and its item, as the inline callbacks do (used by the helper files). */
	void clearTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/** Dialog 2 opens scrolled to the top (used by the helper files). */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	private boolean hasNewHtml(String url) {
	    // True for a non-null URI that differs from lastHtml. Example: lastHtml "u1":
	    // hasNewHtml("u1") is false, so onPrepareDialog shows empty info without fetching;
	    // hasNewHtml("u2") is true and a fetch starts.
	    return (url == null) ? false : (!url.equals(lastHtml));
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes; a repeat mode outside the three
		// maps to the off entry.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				final int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				final MenuItem modeItem = shuffleMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int id;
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
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				final MenuItem modeItem = repeatMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is pinned to the bar with its icon when enabled, or removed from the
		// menu.
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh entry stays when needsRefresh is set; a spinner asked for before the menu
        // existed is started now that the entry does.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * With no menu entry yet, the request is recorded in progressPending for onCreateOptionsMenu
	 * and survives recreation through the saved state.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(
					refreshMenuItem);
            progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * The adapter is created once and then only given the new playlist. Pending autoplay runs
	 * after the list position is restored. It plays only if the service is stopped, or paused on a
	 * different playlist, and it is cleared either way.
	 */
	private void refreshList() {
		if (playlistView == null) {
			return;
		}
		// Reusing the adapter keeps the RecyclerView's state; a new one is made on first use with
		// this screen's row layout.
		if (playlistView.getAdapter() == null) {
			final int layoutIndex = R.layout.audio_list_row_audio55314;
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, layoutIndex);
			playlistView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayIndex >= 0){
					if (canAutoPlay()) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay()) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
	}

	private void restoreListPosition() {
		// Uses this activity's getPreferences file, with position 0 as default, and scrolls the
		// layout manager there.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, stored as 0. The playlist's player state and
			// current track index are written alongside.
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs == null) {
				return;
			}
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				return;
			}
			editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
			if (playlist != null) {
				editor.putString("playerState", playlist.playerState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist the manager's stored status decides: EXPANDED
		// re-runs the expansion, SAVED reloads the file with a one-day max age of 86,400,000 ms.
		if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio55314_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The info fetch is cancelled and the service reference dropped before the activity goes
		// away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
    public void onPause() {
		super.onPause();

		// The scroll position is saved on each pause so restoreListPosition can return to it.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
    public void onResume() {
		super.onResume();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks that an instance is being retained for a configuration change; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    public void onSaveInstanceState(Bundle save) {
		// Saves the dialog contents, the fetch in progress, the spinner flags and the title under
		// the keys onCreate reads; the scroll offset is read live from the open info dialog.
		super.onSaveInstanceState(save);
		if (pendingItem != null) {
			save.putParcelable("GettingTrackInfo", pendingItem);
		}
		save.putString("LastBad7Html", lastHtml);
		save.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				save.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		save.putString("TrackInfoTitle", trackInfoTitle);
		save.putString("TrackInfoAlbum", trackInfoAlbum);
		save.putString("TrackInfoArtist", trackInfoArtist);
		save.putString("TrackInfoYear", trackInfoYear);
		save.putString("TrackInfoShoutcast", trackInfoShoutcast);
		save.putString("TrackInfoDescription", trackInfoDescription);

        save.putBoolean("StartProgressWhenActionReady", progressPending);
        save.putBoolean("NeedRefreshAction", needsRefresh);
        save.putBoolean("PlaylistIsExpandable", playlistExpandable);

		save.putString("StatusText", statusText);
    }

	@Override
    public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound with a START intent once per start cycle; bindPending covers
		// the gap until onServiceConnected sets serviceBound.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent playIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this,
					AudioService.class);
			playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a bind that fails is tried again on the
			// next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered here and unregistered in onStop, so broadcasts
		// reach the screen while it is started.
		if (audioReceiver == null) {
			final IntentFilter filter =
					new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

		// Draws from the service reference held now; onServiceConnected redraws once the bind
		// completes.
		refreshPlaybackUi();
	}

	@Override
    public void onStop() {
		super.onStop();

        // An expandable playlist is saved unless the manager is still saving or expanding.
        if (playlistExpandable) {
            if (!Audio55314_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		// The cache task is cancelled before unbinding, since it reads cacheService and
		// audioService in the background.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// Cached views are dropped and looked up again on the next refresh.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar color was found; the accent is applied either way, and applyColors
        // treats -1 as its own case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    // A color of -1 takes the control color from the toolbar theme.
    private void applyColors(int color) {
		if (color == -1) {
			final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		// Shuffle and repeat indicators use a secondary text color derived from the toolbar theme
		// and controlColor, while the other controls take controlColor. With -1 and no toolbar
		// theme, controlColor keeps its previous value.
		indicatorColor = controlColor;
		final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), controlColor);
		}
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(controlColor);
		}
		final TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(controlColor);
		}
		final ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(controlColor);
		}
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		DialogInterface.OnCancelListener onCancel;
		// The waiting dialog's cancel stops the fetch and forgets the item; the info dialog's view
		// is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
		// fields.
		switch (id) {
		case DIALOG_TRACK_INFO_WAITING:
			onCancel = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					if (infoTask == null) {
						return;
					}
					infoTask.cancel(true);
					infoTask = null;
                    pendingItem = null;
                    removeDialog(DIALOG_TRACK_INFO_WAITING);
				}
			};
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(onCancel);
			break;
		case DIALOG_TRACK_INFO:
			final LayoutInflater inf = LayoutInflater.from(this);
			trackInfoView = inf.inflate(R.layout.audio_track_info,
					null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Filled while showingTrackInfo is set. Each optional section, its heading, divider
			// and text, is hidden when its value is null or empty; a missing title reads
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleLabel;

				titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleLabel != null) {
					titleLabel.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0)
							? getString(R.string.track_has_no_title)
							: trackInfoTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistLabel != null) {
						artistLabel.setText(trackInfoArtist);
						artistLabel.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumLabel != null) {
						albumLabel.setText(trackInfoAlbum);
						albumLabel.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearLabel != null) {
						yearLabel.setText(trackInfoYear);
						yearLabel.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastLabel != null) {
						shoutcastLabel.setText(trackInfoShoutcast);
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionLabel != null) {
						descriptionLabel.setText(trackInfoDescription);
						descriptionLabel.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied in a posted runnable, after the
							// dialog has laid out its text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;
		// Preparing the waiting dialog starts the fetch. With no pendingItem it removes itself
		// through a posted call rather than during preparation.
		case DIALOG_TRACK_INFO_WAITING:
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_WAITING);
						}
					});
				}
				return;
			}
			// Live streams use RemoteTrackInfoTask on the URI unless that URI failed before; a
			// null result records the URI in lastHtml, and a URI that failed earlier shows empty
			// info at once.
			if (item.type.isLiveStream()) {
				if (hasNewHtml(item.uri)) {
					pendingItem = item;
					final RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.DownloadListener() {
						@Override
						public void onTrackInfoDownloaded(TrackInfo2 info) {
							if (info == null) {
								lastHtml = item.uri;
							}
							showTrackInfo(item, info);
						}

						@Override
						public void onError(String url, int code) {
						}
					});
					infoTask = shoutcastTask;
					shoutcastTask.execute(new String[] { item.uri });
					return;
				}
				showTrackInfo(item, TrackInfo2.empty());
				return;
			}
			pendingItem = item;
			// Shared by the asset and remote tasks: it clears the fetch state, then on the main
			// thread closes the waiting dialog and shows the tag fields, using the item's title
			// when the tag title is empty.
			final TrackInfoListener metadataListener = new TrackInfoListener() {
				@Override
				public void onTrackInfoLoaded(TrackInfo info) {
					// A track that could not be read gives null: its tags show as blank.
					final TrackInfo tags = info != null ? info : new TrackInfo();
					infoTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_WAITING);
								trackInfoTitle = (tags.title != null && tags.title.length() > 0) ? tags.title : item.title;
								trackInfoAlbum = tags.album;
								trackInfoArtist = tags.artist;
								trackInfoYear = tags.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				}
			};
			// Assets are opened under the playlist folder; an IOException shows the dialog with
			// just the item's title and description.
			if (item.isAsset()) {
				final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
				infoTask = assetTask;
				try {
					final String url = item.uri;
					final String folder = playlist != null ? playlist.folder : "Audio55314/playlist_7";
					// Example: folder "Audio55314/playlist_7" and URI "a.mp3" give
					// "Audio55314/playlist_7/a.mp3"; a null or empty folder leaves the URI as the
					// path.
					final String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
				} catch (IOException e) {
					e.printStackTrace();
					infoTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_WAITING);
								fillShoutcastInfo(item, TrackInfo2.empty());
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				}
				return;
			}
			// Other items are read from their URI by RemoteInfoTask.
			final RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
			infoTask = remoteTask;
			remoteTask.execute(new String[] { item.uri });
			break;
		}
	}

    /**
     * Fills the dialog fields for a stream. A non-null TrackInfo2 that is not the
     * TrackInfo2.empty() object adds the song title after two line separators when it has one and
     * builds five lines: online when status is non-zero else offline, current and unique
     * listeners, peak, max, bitrate. Artist, album and year are cleared.
     */
    private void fillShoutcastInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		if (info != null && info != TrackInfo2.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle =
				(info.getSongTitle().length() > 0) ?
				(item.title + lineSeparator + lineSeparator + info.getSongTitle()) :
				item.title;
			shoutcast =
				getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
				getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
				getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once and posts the dialog swap to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_WAITING);
					fillShoutcastInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
    }

    /**
     * Moves the local cursor first, then checks the position through the adapter and stops if that
     * gives null or there is no service. Otherwise the service gets this playlist with auto-start
     * off and a play intent for the position; if not bound it binds with that intent, else it
     * redraws now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Dropped so the next title update looks the view up again.
        trackTitleView = null;
        if (!serviceBound) {
            bindPending = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String itemName = getEventName();
        final String itemType = getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55314_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the broadcast manager exists before onStart registers receivers, and the
		// controls stub is inflated before the buttons are looked up.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio55314_activity_title);

        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View controlsView = musicControlsStub.inflate();
            if (controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; it is used without a null check.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean restoreDialogs = false;
		boolean pendingDownload = false;
		if (savedInstanceState != null) {
			// Restores the dialog and fetch state saved in onSaveInstanceState; restoreDialogs and
			// pendingDownload later force a load with max age 0.
			restoreDialogs =
					(showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"));
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingDownload =
					(pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Autoplay applies to a fresh launch: the track index comes from "AutoPlayTrack", and
			// play-on-start is off when restoring state or when launched with "fromNotification".
			autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent; a fresh start
        // just recomputes the flags and shows the spinner while expanding. Otherwise an expandable
        // list is loaded from the JSON file, and any other list is built here from the resource
        // arrays and shown at once.
        final boolean statusProcessing = Audio55314_PlaylistManager.isLoadingOrExpanding(this);
        if (statusProcessing) {
            if (savedInstanceState == null) {
                needsRefresh =
                        playlistExpandable =
                            Playlist.isExpandable(
                            		this,
                                R.array.Audio55314_track_types,
                                R.array.Audio55314_track_files
                            );
            }
            if (Audio55314_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable =
                Playlist.isExpandable(
                		this,
                    R.array.Audio55314_track_types,
                    R.array.Audio55314_track_files
                );
            if (playlistExpandable) {
                needsRefresh = true;
                // Max age 0 when a dialog or fetch is being restored, otherwise one day,
                // 86,400,000 ms.
                loadPlaylist((restoreDialogs || pendingDownload) ? 0L : (24L * 60L * 60L * 1000L));
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio55314/playlist_7";
                final Playlist.PlaylistExpander trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio55314_track_files,
                        R.array.Audio55314_track_titles,
                        R.array.Audio55314_track_descriptions,
                        R.array.Audio55314_track_types
                    );
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);

		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyColors(-1);
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built without tracks that carries the folder, source,
        // modes and owner class, then sends the resource array ids and file name with
        // SAVE_AFTER_EXPANDING set. The spinner starts at once; PLAYLIST_EXPANDED, or an ERROR
        // with status ERROR_EXPANDING, stops it.
        final Intent expandIntent = new Intent("com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55314_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio55314/playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio55314_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55314_track_files);
        expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55314_track_titles);
        expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55314_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55314_track_types);
        expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55314_playlist.json");
        expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }
}
