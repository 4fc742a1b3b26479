/*
 * Shows a fixed audio playlist with play, pause, skip, seek, shuffle and repeat controls, a
 * track-info dialog and per-track context actions. Playback runs in AudioService, reached through
 * a binding made in onStart and through action intents; its state comes back as local broadcasts
 * that AudioServiceReceiver mirrors into the controls. The playlist is either built from resource
 * arrays or loaded and expanded by Audio55336_PlaylistManager, whose results arrive through
 * PlaylistManagerReceiver and reach the service through syncServicePlaylist. A one-shot autoplay
 * is used by whichever of onServiceConnected and refreshPlaylistView first has both a playlist and
 * a service.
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
 * Screen listing one audio playlist with playback controls. It drives AudioService through a
 * binding and start intents, follows its state through local broadcasts, and asks the playlist
 * manager to load, expand and save the playlist.
 */
public class Audio55336 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Gives the base class its layout. onCreate then looks up the recycler and the music_controls
	 * stub in the resulting view tree.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;   //no custom color
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	/**
	 * Parent class names come from a string array resource, so navigation parents change with
	 * resources alone.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Reachability is decided by the shared static helper, always with the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio55336_activity_title);
	}
	/**
	 * Matches the literal that getEventName lowercases into "audio_event".
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	/**
	 * Static, so shared by every instance of this activity.
	 */
	private static boolean enabled = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable goes through it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Keys in the activity's own preferences file from getPreferences, separate from
	 * SETTINGS_FILE.
	 */
	private static final String SAVED_LIST_POSITION = "listIndex";
	private static final String SAVED_CURRENT_TRACK = "currentTrack";
	private static final String SAVED_PLAYER_STATE = "playerState";

	/**
	 * Intent extra naming a track index to play on start; -1 means none.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Set on a launch from the playback notification; such a launch never arms autoplay.
	 */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Instance-state keys, written in onSaveInstanceState and read back in onCreate; both sides
	 * must use the same key.
	 */
	private static final String ARG_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String ARG_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String ARG_STATUS_TEXT = "StatusText";
	private static final String ARG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String ARG_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String ARG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Last swatch color from onToolbarSwatchReady, applied as the music controls background.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the title line text. It is saved across recreation and compared with the "no track"
	 * string to decide whether a new title may replace what is shown.
	 */
	private String statusText;
	/**
	 * Filled from the binder on connect and set to null only in onDestroy, so it stays set after
	 * onStop unbinds. Most methods null-check it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set from bindService's return value in onStart and again on connect. onStop unbinds only
	 * while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task starts on every cache-service connect, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Null until dialog 2 is first created. Both readers skip their work while it is null.
	 */
	private View trackInfoView;

	/**
	 * Vertical offset of the description scroll view. onPrepareDialog applies it after layout, and
	 * showTrackInfo and releaseTrackInfoTask set it back to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These fields are what dialog 2 displays. They are set before showDialog and survive
	 * recreation through the instance-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means a fetch was requested; it is saved, so a
	 * recreated activity treats the info as still showing.
	 */
	AudioItem trackInfoItem;
	/**
	 * Null whenever no fetch is running. showTrackInfo and resetTrackInfo clear it as soon as a
	 * result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live-stream uri equal to this value is not fetched again by onPrepareDialog. volatile
	 * makes a write from another thread visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist the manager must expand. It gates loading
	 * in onCreate, saving in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Set only on a fresh launch that is not from the notification, and cleared as soon as
	 * autoplay is tried.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, and kept null when no refresh is needed.
	 * startRefreshProgress and stopRefreshProgress test it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True only while a spinner was requested before any refresh item existed.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is meant to be visible. It is saved so a recreated activity restores the
	 * info, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list's playlist. It can be replaced by the service's or the manager's instance, so
	 * equality is checked with isSameAs rather than by reference.
	 */
	private Playlist playlist;
	private TrackInfoLoader cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Dialog ids for showDialog. 2 displays the info; preparing 3, the progress dialog, is what
	 * starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Keys in SETTINGS_FILE; each value is stored as an enum constant name.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * -1 means not resolved yet; onCreate fills it once.
	 */
	int defaultTint = -1;

	/**
	 * Values 1 to 3 serve as sound request types, runtime permission request codes and context
	 * menu group ids alike. 50 is kept apart for the write-settings activity result.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTING = 50;
	/**
	 * -1 means no request pending; set before any permission prompt and cleared on every outcome.
	 */
	private int permissionRequestType = -1;
	/**
	 * Playlist index paired with permissionRequestType; every path resets both together.
	 */
	private int permissionRequestTrack = -1;

	/**
	 * Read again from preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Preferences file holding the shuffle and repeat modes; these saved values take priority over
	 * the playlist's own fields.
	 */
	private static final String SETTINGS_FILE = "com.mivorio.dev378700.app435370.AudioActivity";

	/**
	 * Created on first use by showToast and then reused.
	 */
	private Toast toast = null;

	/**
	 * Tint for most controls; applyThemeColors replaces it whenever a theme or swatch color is
	 * found.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat icons in their off state. applyThemeColors derives it from
	 * primaryColor.
	 */
	private int secondaryColor = -536870913;

	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Prevents onStart from binding a second time while an earlier bind is still connecting;
	 * onStop resets it with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Each flag gates one context-menu entry and the action behind it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Chooses between pinning the toolbar share action and removing it from the menu.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the blinker applies on its next tick; it flips after every applied tick.
	 */
	private boolean textBlinkOn = false;

	/**
	 * Created on the main thread with the activity, so posted work runs there even when a fetch
	 * task reports completion.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * -1 means no pending track.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Runs each time the audio service binding completes. It syncs the controls, seeds or adopts
	 * the service's playlist, then tries the pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a ServiceBinder; any other binder type throws ClassCastException
			// here.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Runs before the playlist check so the controls show whatever the service is already
			// doing.
			updatePlaybackControls();
			// A paused session of this playlist restarts the blinking time text, as the Paused
			// broadcast would.
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (textBlinker != null)
				{
					textBlinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is given this one without starting
				// playback; play-on-load is turned off so binding alone never makes sound.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// The service already plays an equivalent playlist, so its instance is
					// adopted. The list then shows the service's shuffle order and current index,
					// not a separate copy that would drift from what plays.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					//Assign our new shuffled/repeated playlist to the adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track from the launch intent wins over the default first-track
				// autoplay. Both flags are cleared so autoplay runs at most once, whether it runs
				// here or in refreshPlaylistView.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay())
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay())
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			//Set shuffle/repeat view info
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag changes; audioService keeps its reference.
			serviceBound = false;
		}

	};

	/**
	 * On connect, points the cache service at the shared cache file and hands it this activity's
	 * own cache file to merge and delete.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio55336_cache.dat");
			// Each connect starts a fresh sync task that reconciles cache records for the current
			// playlist in the background.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio55336.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The cache loader is dropped along with the connection.
			cacheServiceBound = false;
			cacheTask = null;
		}

	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies playlist manager results. A load or expansion installs the manager's playlist; an
	 * unloaded playlist triggers an expansion; only an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The two flags mark the broadcasts that carry a playlist to install.
			// PLAYLIST_NOT_LOADED and PLAYLIST_SAVED carry none.
			boolean receivedBecauseLoading = false;
			boolean receivedBecauseSaving = false;
			if ("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				receivedBecauseLoading = true;
			}
			else if ("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//need to expand
				expandPlaylist();
			}
			else if ("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// An expansion result is handled like a load, except that it is not saved again
				// here and it stops the spinner.
				receivedBecauseSaving = true;
			}
			else if ("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
			if (receivedBecauseLoading || receivedBecauseSaving)
			{
				// Computed before the playlist field is replaced below, so it compares the
				// service's playlist against the playlist this activity held before the broadcast,
				// not against the incoming one.
				boolean updatePlayerService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				//Set shuffle/repeat from internal variables
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read before the playlist field changes, so their fallbacks see
				// the old playlist and the user's choice carries over to the new one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				//Set playlist into adapter
				Playlist manPlaylist = Audio55336_PlaylistManager.getCurrentPlaylist();
				if (manPlaylist != null)
				{
					playlist = manPlaylist;
					//Apply repeat/shuffle we picked up earlier
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The field already holds the new playlist here, so inside syncServicePlaylist
					// both playlist and newPlaylist name the manager's instance.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only a freshly loaded playlist is saved back here; the EXPAND intent is sent
					// with SAVE_AFTER_EXPANDING set to true, so an expanded playlist is not saved
					// a second time.
					if (receivedBecauseLoading)
					{
						savePlaylist();
					}
					// Uses the flag computed from the old playlist. When it holds, the service
					// receives the playlist and restarts from position 0.
					if (updatePlayerService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Controls and blink are refreshed only after a load; an expansion leaves them
					// as they were.
					if (receivedBecauseLoading)
					{
						updatePlaybackControls();
						if (audioService != null && isCurrentPlaylistPlaying() &&
								audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (textBlinker != null)
							{
								textBlinker.start();
							}
						}
					}
				}
				// Only an expansion was started with the spinner, so only its completion stops it.
				if (receivedBecauseSaving)
				{
					stopRefreshProgress();
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the AudioCacheService.
	 */

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors AudioService state into the controls; every broadcast is ignored unless the service
	 * plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) //if we got ending or other message while audio not showing
			{
				return;
			}
			if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateString = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
				intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name, so the service must always
				// send STATE with a PlaybackState constant name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
				switch (playbackState)
				{
					case Preparing:
						//set Prepare indicator
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						//Hide play button
						updatePlayPauseButtons(true);
						//Stop text blink
						stopTextBlink();
						//set seekbar to 0
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here.
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						//set seekbar to 0
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						//Show play button hide stop
						updatePlayPauseButtons(false);
						//Stop text blink
						stopTextBlink();
						// Clears the title on stop unless it already shows the "no track" text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						//Update seekbar min/max
						updatePlaybackControls();
						//Hide play button display stop
						updatePlayPauseButtons(true);
						//Stop text blink
						stopTextBlink();
						break;
					case Paused:
						//Show play button hide stop
						updatePlayPauseButtons(false);
						//Set text blink on
						if (textBlinker != null)
						{
							textBlinker.start();
						}
						break;
					default:
						break;
				}
				// Redrawn on every state change so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while seekBar is null, that is, from onStop until
				// the next lookup.
				if (seekBar != null)
				{
					// The value becomes the bar's progress directly, so it must use the same scale
					// as the max that updatePlaybackControls sets from getDuration; a missing
					// extra reads as 0.
					int newPosition = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					String timeString = TimeFormatter.format(newPosition);
					setCurrentTimeText(timeString);
				}
			}
			else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". While stopped, a real title already on screen is
				// blanked instead of replaced.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
						{
							//do nothing, let it set the text
						}
						else
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action))
			{
				// An error replaces the title line. A missing message leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Flashes the current-time text while paused by flipping its visibility on each tick;
	 * stopTextBlink makes it visible again.
	 */
	private Blinker textBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// A null view is skipped without flipping the flag, so the next tick starts from the
			// same state.
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
				textBlinkOn = !textBlinkOn;
			}
		}
	});

	@Override
	public final void onItemClick(int index)
	{
		// Negative positions are dropped.
		if (index < 0)
		{
			return;
		}
		// Goes through playTrackAt, which moves the playlist cursor even when no service is bound.
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * The group id carries the action and the item id the playlist position; onContextItemSelected
	 * reads both back. The ringtone entry needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An invalid position builds no menu at all, so no entry can carry a bad index.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem item = playlist.getItem(position);
		// Track info is offered only for an existing item. The sound and share entries are added
		// either way, subject to their flags.
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MenuType_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(MenuType_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(MenuType_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(MenuType_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(MenuType_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Context menu group ids; each must differ from the others and from the permission codes only
	 * where they share meaning.
	 */
	private static final int MenuType_DOWNLOAD = 12;
	private static final int MenuType_CANCEL_DOWNLOAD = 13;
	private static final int MenuType_PLAY = 14;
	private static final int MenuType_PLAY_TRACK = 15;
	private static final int MenuType_PAUSE = 16;
	private static final int MenuType_STOP = 17;
	private static final int MenuType_RESET = 18;
	private static final int MenuType_DELETE = 19;
	private static final int MenuType_TRACK_INFO = 6;
	private static final int MenuType_RINGTONE = 1;
	private static final int MenuType_NOTIFICATION_SOUND = 2;
	private static final int MenuType_ALARM_SOUND = 3;
	private static final int MenuType_SHARE = 4;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuType = item.getGroupId();
		int index = item.getItemId();
		// An item id of -1 carries no track position and goes to the default handling.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (menuType)
		{
			// Write-settings access is checked first, then storage permission inside
			// setSoundWithPermission; each branch returns true even when the feature is off.
			case MenuType_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
					}
				}
				return true;
			case MenuType_NOTIFICATION_SOUND:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
					}
				}
				return true;
			case MenuType_ALARM_SOUND:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_REQUEST_ALARM, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
					}
				}
				return true;
			case MenuType_SHARE:
				if (shareEnabled)
				{
					// -1 means no error to show.
					int toastId = -1;
					// sendIntent stays null whenever an error toast is chosen, so at most one of
					// the toast and the share sheet appears.
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTint));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							toastId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						toastId = R.string.error_no_playlist;
					}
					if (toastId != -1)
					{
						Toast
								.makeText(this, toastId, Toast.LENGTH_LONG)
								.show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				return true;
			// For an item in the service's playlist, playback is also sought to 0. Otherwise only
			// the stored progress resets; with no cache service bound nothing changes and the list
			// is not redrawn.
			case MenuType_RESET:
				if (audioService != null && playlist != null)
				{
					boolean validTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (validTrack)
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						//If this is the currently playing track, seek 0
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
					}
					else
					{
						return true;
					}
					// The list is redrawn after a reset so the rows reflect the change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			case MenuType_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// The item is only stored here for onPrepareDialog, which starts the fetch
						// when dialog 3 is prepared.
						trackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;
			case MenuType_PLAY:
			case MenuType_PLAY_TRACK:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case MenuType_PAUSE:
				// Pause and stop act only when the service plays this playlist and the index is
				// selectable.
				if (audioService != null && playlist != null)
				{
					boolean validTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (validTrack)
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						// The pause goes to the service as an intent carrying the action name the
						// service supplies, not as a direct call.
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				return true;
			case MenuType_STOP:
				if (audioService != null && playlist != null)
				{
					boolean validTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (validTrack)
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				return true;
			// Only remote items that are not live streams can be downloaded. Without a bound cache
			// service the request is sent as an intent, which also starts the service.
			case MenuType_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(downloadItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			case MenuType_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					// Cancelling needs a bound cache service. Unlike download and delete, it has
					// no intent fallback, so the request is dropped when unbound.
					AudioItem cancelItem = playlist.getItem(index);
					if (cancelItem != null)
					{
						audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				return true;
			case MenuType_DELETE:
				if (playlist != null)
				{
					AudioItem deleteItem = playlist.getItem(index);
					if (deleteItem != null)
					{
						// Delete mirrors download: a direct call while bound, otherwise a DELETE
						// intent for the same uri.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(deleteItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", deleteItem.uri);
							startService(deleteIntent);
						}
					}

				}
				return true;
			// The play intent is wrapped in a PendingIntent and handed to the cache service with
			// autoplay on, so playback of the track starts only once the download completes.
			case MenuType_PLAY_AUTO_START:
				if (playlist != null)
				{
					final AudioItem playItem = playlist.getItem(index);
					if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream())
					{
						//Queue track for download
						int requestCode = RequestCodeGenerator.next();
						final Playlist playPlaylist = playlist;
						final String title = playItem.title;
						// Track index, player type 0, playlist id and, when non-empty, the title
						// go into the play intent handed to the cache service.
						Intent playIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
						if (playPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", playPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX", Audio55336_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent that reloads
						// PLAYLIST_FILENAME, together with the manager's action prefix.
						Intent loadIntent = Audio55336_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// Each PendingIntent takes its own request code from RequestCodes. With
						// flags 0, a request matching an existing PendingIntent, request code
						// included, would return that one with its old extras.
						playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// If no PendingIntent can be made, an error toast is shown and nothing is
						// queued.
						if (playPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(playItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", playItem.uri);
								downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Declared after its use in the switch, which Java allows for static constants.
	 */
	private static final int MenuType_PLAY_AUTO_START = 11;

	/**
	 * Order matters: the music controls stub is inflated before any control is looked up, since
	 * the buttons live in the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Obtained first because onStart registers every receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio55336_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, since the next line dereferences it without a
		// check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultTint == -1)
		{
			defaultTint = AppInfo.getAccentColor(this);
		}
		boolean showTrackInfo = false;
		// A saved track-info item means a fetch was under way, which counts as showing info when
		// choosing the playlist age below.
		if (savedInstanceState != null)
		{
			showTrackInfo = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString(ARG_LAST_BAD_7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(ARG_GETTING_TRACK_INFO);
			if (trackInfoItem != null)
			{
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(ARG_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(ARG_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(ARG_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(ARG_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(ARG_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(ARG_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(ARG_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(ARG_STATUS_TEXT);
			// The restored title is shown at once, before the service connects and possibly
			// replaces it.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// Restoring refreshSpinning lets onCreateOptionsMenu restart a spinner that was
			// requested before recreation.
			refreshSpinning = savedInstanceState.getBoolean(ARG_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(ARG_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(ARG_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The launch track is read only on a fresh launch; after recreation it was already
			// used or dropped.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		// Autoplay is wanted only on a fresh launch. A restored instance or a launch from the
		// playback notification keeps whatever the service is already doing.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		//Only need to do this if the playlist manager isn't already going to do this
		if (!Audio55336_PlaylistManager.isLoading(this))
		{
			// Expandability depends only on the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio55336_track_types, R.array.Audio55336_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Maximum playlist age is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), or 0
				// while track info is showing or being restored.
				loadPlaylist(!showingTrackInfo && !showTrackInfo? 24 * 60 * 60 * 1000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built directly from the resource arrays, with the
				// same cacheKey that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Folder and track arrays match the seed in expandPlaylist, so both paths describe
				// the same list.
				expander.folder = "Audio55336/playlist_28";
				expander = expander.addTracks(this, R.array.Audio55336_track_files, R.array.Audio55336_track_titles,
						R.array.Audio55336_track_descriptions, R.array.Audio55336_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				// The built playlist is shown directly. Nothing is loaded from PLAYLIST_FILENAME
				// on this path, and onStop does not save it because playlistExpandable is false.
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// This branch skips the expandability check above, so a fresh start computes it here;
			// a restored instance already read it from the bundle.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio55336_track_types, R.array.Audio55336_track_files);
			}
			// While the manager is already working, only a running expansion restarts the spinner.
			// A running load is left to report through PlaylistManagerReceiver.
			if (Audio55336_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}

		}

		// The volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The same ad container is filled again by onDelayedAdLoad.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (d != null)
		{
			displayRotation = d.getRotation();
		}
		//colorize
		applyThemeColors(-1);
	}
	/**
	 * -1 asks for the toolbar theme's primary color; when the theme attribute is absent,
	 * primaryColor keeps its previous value. Shuffle and repeat use the contrast color, all other
	 * controls the primary.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			//try toolbar theme
			int appTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (appTheme != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, appTheme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		// Without a toolbar theme the secondary color equals the primary.
		secondaryColor = primaryColor;
		// The theme attribute is read a second time so the secondary color is derived even when a
		// swatch color was passed in.
		int appTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (appTheme != 0)
		{
			// The secondary color is computed against primaryColor, so it follows every change of
			// the primary.
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, appTheme), primaryColor);
		}
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null)
		{
			playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null)
		{
			pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentIndicator = (TextView) findViewById(R.id.track_title);
		if (currentIndicator != null)
		{
			currentIndicator.setTextColor(primaryColor);
		}
		TextView currentTimeIndicator = (TextView) findViewById(R.id.time_current);
		if (currentTimeIndicator != null)
		{
			currentTimeIndicator.setTextColor(primaryColor);
		}
		ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
		if (prevIndicator != null)
		{
			prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIndicator = (ImageView) findViewById(R.id.next);
		if (nextIndicator != null)
		{
			nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeIndicator = (TextView) findViewById(R.id.time_total);
		if (totalTimeIndicator != null)
		{
			totalTimeIndicator.setTextColor(primaryColor);
		}
	}
	@Override
	protected void onToolbarSwatchReady(int argb, int primaryColor)
	{
		// -1 means no swatch; the controls background stays, but the colors are still applied.
		if (argb != -1)
		{
			this.toolbarColor = argb;
			// The stub itself is gone after inflation, so this finds a view only if the inflated
			// layout's root carries the music_controls id. That view must be a LinearLayout, or
			// the cast fails.
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME, accepting a saved copy no older than
	 * allowPlaylistAge ms. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which starts an expansion.
	 */
	private void loadPlaylist(long allowPlaylistAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.action.LOAD", null, this, Audio55336_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", allowPlaylistAge);
		startService(loadIntent);

	}

	/**
	 * Shared by the load, save and expand requests, which all address the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio55336_playlist.json";

	/**
	 * Every instance uses the same file, so the modes persist across launches.
	 */
	private SharedPreferences getSettingsPreferences()
	{
		return getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
	}

	/**
	 * The saved preference comes first; the playlist, then the service, then OFF are fallbacks.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: saved value, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The refresh item exists only for expandable playlists; refreshMenuItem stays null otherwise,
	 * which startRefreshProgress relies on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		//add share menu if enabled
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts a spinner requested before the menu existed, for example by an expansion
			// begun in onCreate.
			if (refreshSpinning)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs before each menu display, so the checked entries follow modes changed by the
		// shuffle and repeat buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			Menu shuffleModeSubmenu = item.getSubMenu();
			if (shuffleModeSubmenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" entry.
				item = shuffleModeSubmenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			Menu repeatModeSubmenu = item.getSubMenu();
			if (repeatModeSubmenu != null)
			{
				// Starts at OFF, so any mode without its own entry checks the off item.
				int repeatId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = repeatModeSubmenu.findItem(repeatId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first so the expanded list reopens at the same place.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat entries need a playlist; without one they fall through to the default
			// handling.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
			{
				String shareText = "";
				// The service's current track is preferred, with its uri appended for link items;
				// otherwise the playlist's current item is used.
				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTint));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// Without a bound service, stop does nothing but still counts as handled.
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Unhandled items, including repeat entries without a playlist, go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		SharedPreferences prefs = getSettingsPreferences();
		// The stored name goes through valueOf, so a saved string that no longer names a
		// ShuffleMode constant throws instead of falling back to SEQUENTIAL.
		return prefs != null ? Playlist.ShuffleMode.valueOf(
				prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode readSavedRepeatMode()
	{
		SharedPreferences prefs = getSettingsPreferences();
		// The same rule applies to repeat mode: an absent key gives OFF, an unknown stored name
		// throws.
		return prefs != null ? Playlist.RepeatMode.valueOf(
				prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
	}

	private void restoreListPosition()
	{
		// Default position 0 when nothing is saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listPosition = prefs.getInt(SAVED_LIST_POSITION, 0);
			if (layoutManager != null)
			{
				// scrollToPosition only brings the row into view; it need not end up at the top.
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The position is saved on every pause, so refreshPlaylistView can restore it when the
		// list is rebuilt.
		saveListPosition();
		retainingInstance = false;
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 when no row is fully visible is stored as 0.
			int listCurrentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listCurrentPosition == -1)
			{
				listCurrentPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// getPreferences gives a file for this activity alone, so the position is not
					// shared with other screens.
					editor.putInt(SAVED_LIST_POSITION, listCurrentPosition);
					if (playlist != null)
					{
						editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously before onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The adapter is created on the first call and later calls only swap in the playlist. A null
	 * recyclerView means there is no view left to update.
	 */
	private void refreshPlaylistView()
	{
		//Exit if we do not have a valid view (app unloading?)
		if (recyclerView == null)
		{
			return;
		}
		//Update list adapter
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			// The adapter receives this activity as both item-click and context-menu listener,
			// along with this screen's row layout.
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55336);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// The saved position is applied after the adapter has its data, so the scroll has rows to
		// reach.
		restoreListPosition();
		//Optionally auto play track if started with it
		if (playlist != null && audioService != null)
		{
			// The same autoplay is attempted here; whichever of this method and onServiceConnected
			// first sees both a playlist and a service consumes it. The flags are cleared even
			// when the condition below fails, so a skipped autoplay is not retried.
			if (autoPlayTrack >= 0)
			{
				if (canAutoPlay())
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				if (canAutoPlay())
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// Each section hides its heading, line and text together when its value is null or
			// empty.
			case DIALOG_TRACK_INFO:
				// Nothing is filled unless dialog 2 is flagged as showing and its view exists;
				// otherwise the dialog keeps its last contents.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// A null or empty title shows a placeholder instead of hiding, so the
						// title line is always present.
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{

						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{

						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{

						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{

						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll offset is applied after layout through post;
								// scrolling before the description text is laid out has no content
								// height to scroll into.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{

						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// The fetch task depends on the item type: live streams, assets and other uris each
			// use their own task. pendingTask is kept so cancelling the progress dialog or
			// destroying the activity can stop it.
			case DIALOG_TRACK_INFO_PROGRESS: //waiting for track info
				if (trackInfoItem != null)
				{
					final AudioItem item = trackInfoItem;
					if (item.type.isLiveStream())
					{
						// A live uri equal to lastBadHtml shows empty info without starting a
						// task, so another request is needed to fetch again.
						if (!isNewBadHtml(item.uri))
						{
							showTrackInfo(item, TrackInfo2.empty());
							//do not set pending task, so user will have to
							//re-attempt
							return;
						}
						trackInfoItem = item;
						// The listener is built with this activity and the item, so the result can
						// be tied to the track it was requested for.
						RemoteTrackInfoTask.DownloadListener completed = new Audio55336DownloadListener(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(completed);
						pendingTask = task;
						// The uri is the task's only parameter; its result reaches this activity
						// through the listener.
						task.execute(new String[]{item.uri});
						return;
					}
					trackInfoItem = item;
					TrackInfoListener fileCompleted = new Audio55336TrackInfoListener(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(fileCompleted);
						pendingTask = assetTask;
						try
						{
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : "Audio55336/playlist_28";
							// The asset path is relative to the playlist folder when one is set:
							// folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
							// folder uses the uri as is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							// openFd throws for an asset stored compressed in the package; the
							// catch below then shows the dialog with empty info instead of leaving
							// the progress dialog up.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio55336TrackInfoFallback(this, item));
							}
							return;
						}
					}
					// Any item that is neither a live stream nor an asset has its info read from
					// its uri by RemoteInfoTask.
					RemoteInfoTask urlTask = new RemoteInfoTask(fileCompleted);
					pendingTask = urlTask;
					urlTask.execute(new String[]{item.uri});
					return;
				}
				else //no track info, dismiss dialog
				{
					if (handler != null)
					{
						// Removal is posted so the progress dialog is not removed while
						// onPrepareDialog is still preparing it.
						handler.post(new Audio55336InfoErrorRunnable(this));
					}

				}
				break;
			default:
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field for onPrepareDialog and onSaveInstanceState.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				// The dialog is only built here; onPrepareDialog fills its fields before each
				// showing.
				dlg = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Every way of closing the dialog clears the flag, so it is not
								// shown again after a restore.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progDlg = new ProgressDialog(this);
				dlg = progDlg;
				progDlg.setMessage(getString(R.string.getting_track_info));
				progDlg.setIndeterminate(true);
				progDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// removeDialog makes the next showDialog build a fresh progress dialog
						// through onCreateDialog.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	private boolean isNewBadHtml(String uri)
	{
		// A null uri is never new; any other uri is new unless it equals lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists follow the manager: EXPANDED status expands again, SAVED
		// reloads with a one-day (86,400,000 ms) limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			// The manager's stored status decides what happens. EXPANDED and SAVED trigger work;
			// any other status leaves the playlist as it is.
			PlaylistStatus status = Audio55336_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * Writes the current playlist to PLAYLIST_FILENAME through the manager. It runs after a fresh
	 * load, and on every onStop of an expandable playlist that the manager is not already saving.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.action.SAVE", null, this, Audio55336_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager takes the playlist through a static field rather than the intent, so it must
		// be set before startService.
		Audio55336_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTING)
		{
			if (canWriteSettings())
			{
				// Reached after the system write-settings screen. Access is re-checked with
				// canWriteSettings rather than from resultCode, and the stored request is replayed
				// only if both type and track survived.
				if (permissionRequestType != -1 && permissionRequestTrack != -1)
				{
					setSoundWithPermission(permissionRequestType, permissionRequestTrack);
				}
			}
			else
			{
				// Without access, the stored request is dropped so a later grant cannot replay it.
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}
		// super still receives every result, the write-settings one included.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int viewId = view.getId();
		// Play, pause and stop need a bound service. Without one, the click falls through the
		// remaining id checks and does nothing.
		if (viewId == R.id.play && audioService != null)
		{
			// Play hands this playlist to the service and starts at the playlist's current index,
			// or 0 with no playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
			startService(playIntent);
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (viewId == R.id.pause && audioService != null)
		{
			//pause
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		}
		else if (viewId == R.id.stop && audioService != null)
		{
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
		else if (viewId == R.id.prev)
		{
			//If we are already in this playlist use audio service
			if (isCurrentPlaylistPlaying())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				// With no service playing this playlist, prev only moves the local cursor and
				// redraws the list; nothing is played.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			//If we are already in this playlist use audio service
			if (isCurrentPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				// Next moves the local cursor with AdvanceReason.MANUAL and redraws the list;
				// nothing is played.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			//Toggle shuffle mode
			Playlist.ShuffleMode currentMode = getShuffleMode();
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				//set to shuffle
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				//set to sequential
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			//cycle through repeat modes
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			switch (mode)
			{
				case OFF:
					//switch to repeat once
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					//switch to repeat all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					//switch to repeat none
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The track-info fetch is cancelled and its item dropped so no dialog is requested for a
		// finished activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		// The service reference is dropped only here; the unbind already happened in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Binding uses the START action; the receivers are registered only when null, matching
		// onStop, which unregisters and nulls them.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested)
		{
			Intent playIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
			serviceBindRequested = true;
			// The bind uses a START intent with player type 0. BIND_AUTO_CREATE creates the
			// service if it is not already running.
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service's connection sets the cache files and merges this screen's cache.
		if (!cacheServiceBound)
		{
			// The return value of bindService is stored at once, so a failed bind leaves the flag
			// false and the next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
			// Each filter gets CATEGORY_DEFAULT; a broadcast that names a category missing from
			// the filter would not match it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Before the service connects this shows the idle state; onServiceConnected refreshes it
		// again.
		updatePlaybackControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		//Check if static playlist builder is still in process of saving or expanding
		if (playlistExpandable && !Audio55336_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			// The sync task is cancelled before the unbinds, since its loop reads
			// audioCacheService and audioService through the activity.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		//disconnect service
		if (serviceBound)
		{
			// serviceBindRequested is reset only here, so onStart may bind again after this.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		// unregister our receiver so that we aren't notified of anything anymore.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so later calls look them up again.
		trackTitleText = null;
		seekBar = null;
		// A running spinner is collapsed and refreshSpinning is cleared, so a rebuilt menu does
		// not restart it.
		stopRefreshProgress();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A fetch in progress is saved as its item, so a recreated activity counts the info as
		// showing.
		if (trackInfoItem != null)
		{
			outState.putParcelable(ARG_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(ARG_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is shown; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(ARG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(ARG_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(ARG_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(ARG_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(ARG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(ARG_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * statusText is updated even without a view, since it is saved and compared against the "no
	 * track" text elsewhere.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleText == null)
		{
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null)
		{
			trackTitleText.setText(title);
		}
	}

	/**
	 * The view is found on first use and cached. Unlike trackTitleText, this field is never reset.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}

	/**
	 * Brings the seek bar, time texts, title and buttons in line with the service. It runs on
	 * start, on connect, after a load and on every Playing broadcast.
	 */
	private void updatePlaybackControls()
	{
		// Looked up again on every call because onStop nulls it.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With no service, or a service busy with other content, the controls are reset to an
			// idle "no track" state and the list is redrawn.
			if (audioService == null || !isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTextBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared())
			{
				// A position or duration of -1 is shown as "0:00". While playing, a one-second
				// refresh loop starts.
				seekBar.setMax(audioService.getDuration());
				// The service's title is applied only when no title view is cached yet or the
				// shown text is missing or reads "no track". So an error message set earlier stays
				// in place.
				if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{

					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				String currentPositionString;
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					currentPositionString = TimeFormatter.format(currentPosition);
				}
				else
				{
					seekBar.setProgress(0);
					currentPositionString = "0:00";
				}
				setCurrentTimeText(currentPositionString);
				String totalDurationString;
				int totalDuration = audioService.getDuration();
				if (totalDuration != -1)
				{
					totalDurationString = TimeFormatter.format(totalDuration);
				}
				else
				{
					totalDurationString = "0:00";
				}
				setTotalTimeText(totalDurationString);
				if (audioService.isPlaying())
				{
					// The first tick is posted on the seek bar, so it runs on the main thread;
					// progressUpdater then reschedules itself.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// The listener is replaced on every call. A drag changes the playing position only
			// when the service plays this playlist; the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						if (audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{

				}

			});
			// The service's playing flag sets the buttons last, after the branches above.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while playing and while the service plays this playlist; in every other
		// case play is shown.
		boolean samePlaylist = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (samePlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (samePlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds a playlist the same as this one, whatever its playback
		// state; most controls use this to decide whether a broadcast or command concerns this
		// screen.
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
	private boolean canAutoPlay()
	{
		// audioService must be non-null here; both callers check it before calling.
		return audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying());
	}

	/**
	 * Refreshes position every 1000 ms and reschedules only while playing; it also stops once
	 * audioService or seekBar is null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					String positionString = TimeFormatter.format(currentPosition);
					setCurrentTimeText(positionString);
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Visibility is restored so the time is not left hidden in mid-blink.
	 */
	private void stopTextBlink()
	{
		// Has an effect only once currentTimeText has been looked up, which setCurrentTimeText
		// does.
		if (textBlinker != null && currentTimeText != null)
		{
			textBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queueing a new
	 * toast for each tap.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}

	}

	/**
	 * The local and service playlists both take the mode, and it is saved with commit;
	 * getShuffleMode reads the saved value back first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
	{
		if (playlist != null)
		{
			// The order is shuffled only when switching to SHUFFLE. Turning shuffle off keeps the
			// current order and changes only the mode.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled only when it does not match the local one.
				// After onServiceConnected the two can be the same object, which was already
				// shuffled above.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSettingsPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		// The toast is optional: menu entries pass null, the toolbar buttons pass a message.
		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
	{
		// The service, the local playlist and the preference are all updated; the preference wins
		// on the next getRepeatMode.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSettingsPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		int color;
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator == null)
		{
			return;
		}
		switch (shuffleMode)
		{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			// SHUFFLE keeps the current drawable and only changes its tint to the primary color.
			case SHUFFLE:
				color = primaryColor;
				break;
			// Any other mode restores the off look and returns before the shared tint below.
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		int color;
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator == null)
		{
			return;
		}
		// OFF shows the plain icon with the secondary tint, ONE_TRACK the single-repeat icon with
		// the primary tint, and ALL_TRACKS the plain icon with the primary tint.
		switch (mode)
		{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Drops the finished fetch and its item (used by the helper files).
	 */
	void resetTrackInfo()
	{
		pendingTask = null;
		trackInfoItem = null;
	}

	/**
	 * A newly opened info dialog starts at the top (used by the helper files).
	 */
	void releaseTrackInfoTask()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Called directly by onPrepareDialog and by download listeners. The dialog swap is posted to
	 * handler, so it runs on the main thread after the caller returns.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 response)
	{
		// Pending fetch state is cleared right away so a cancel arriving later finds no task.
		pendingTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// An empty result is compared by reference with TrackInfo2.empty(), so only
					// that exact object shows the station alone.
					if (response == null || response == TrackInfo2.empty())
					{
						//just show station
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// On Android this is normally "\n"; a stream name sits two separators
						// below the item title.
						final String lineSeparator = System.getProperty("line.separator");
						// Example: item "Radio" and song "Tune" give "Radio", two line breaks,
						// then "Tune"; an empty song title leaves just "Radio".
						trackInfoTitle = response.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator +
								response.getSongTitle() : item.title;
						StringBuilder sb = new StringBuilder();
						// A non-zero status counts as online.
						sb.append(getString(response.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline));
						sb.append(lineSeparator);
						// Current and unique listener counts share one line; peak, max and bitrate
						// get a line each, giving five lines in all.
						sb.append(getString(R.string.metadata_current_listeners, response.currentListeners,
								response.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, response.peakListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, response.maxListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, response.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					// Artist, album and year are blanked, so their sections are hidden in the
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					//Display basic info
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);

				}
			});
		}
	}

	/**
	 * Examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; album "B" only gives
	 * "Song (B)"; no title falls back to the uri. Link items get their uri appended. The result is
	 * always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// For a remote item the uri follows the title after a space: "Song" with uri u
				// gives "Song u".
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				// Without a title, the uri alone is used; with no uri either, the text stays
				// empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Makes the service use newPlaylist without losing its place: it keeps the service's current
	 * track selected in the new list, copies the playback state across, then installs the list. A
	 * null service or a null playlist makes it do nothing.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			//check if service playlist is still current
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// A service playlist that is neither equal to the current playlist nor the same as
				// the new one belongs to other content; the method returns early and leaves the
				// service alone.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The new playlist's cursor is moved onto the item the service is playing. The
					// service's index is tried first, then the item itself, then its uri; -1
					// leaves the cursor unchanged.
					int currentIndex = servicePlaylist.getCurrentIndex();
					//If current index invalid attempt to find item in new playlist
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							// The item lookup comes first, then the uri lookup. For example, if
							// indexOf misses but the service item's uri sits at index 4 of the new
							// list, index 4 is selected.
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					//Set cursor position of new playlist to playing item
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's playback state so row indicators match what
				// is actually playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean isCachedFilePresent(String path)
	{
		// False for a null or empty path, or with no cache service bound.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			// The cursor moves before any check, so it changes even when nothing ends up playing.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is looked up through the adapter, not the playlist, so adapter positions must
		// match playlist indexes.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleText = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				// With no binding yet, the same play intent is reused to bind. The connection
				// callback then refreshes the controls, so updatePlaybackControls is only called
				// directly when already bound.
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackControls();
			}
		}
	}

	/**
	 * The request is stored first so a grant coming back later can replay it. Once permission is
	 * held, the sound is set at once and the pending state cleared.
	 */
	private void setSoundWithPermission(int requestType, int index)
	{
		this.permissionRequestType = requestType;
		this.permissionRequestTrack = index;
		//get permission to write to external storage
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The explanation dialog only asks; the system prompt appears after the positive
				// button.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// permissionRequestType doubles as the request code, so
								// onRequestPermissionsResult can tell which sound type to set from
								// the code alone.
								ActivityCompat.requestPermissions(Audio55336.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								break;
							default:
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						clickListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
				return;
			}
		}
		else
		{
			// With permission already held, the stored type picks the RingtoneManager sound type:
			// 1 ringtone, 2 notification, 3 alarm.
			switch (permissionRequestType)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestType = -1;
			permissionRequestTrack = -1;
			return;
		}

	}

	/**
	 * The positive button opens the system write-settings screen for this package; its result
	 * returns through onActivityResult with REQUEST_CODE_WRITE_SETTING.
	 */
	private void requestWriteSettingsPermission(int requestType, int index)
	{
		this.permissionRequestType = requestType;
		this.permissionRequestTrack = index;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestType = -1;
						permissionRequestTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The uri names this package, so the system screen opens the
						// write-settings switch for this app.
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
						startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTING);
						break;
					default:
						permissionRequestType = -1;
						permissionRequestTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so this is always true
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// A device without a phone radio reports PHONE_TYPE_NONE
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// Request codes equal the permissionRequestType values passed to requestPermissions, so
		// each case replays the stored track with the matching sound type.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every request code, including codes forwarded to super, so
		// a stale track is never applied by a later grant.
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show()
		;
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony for type 1, before SetRingtoneService gets the item, folder and type.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				else
				{
					audioItem = null;
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast
								.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast
								.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}
					// The service receives the item, the playlist folder and the sound type.
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				}
				else
				{
					Toast
							.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast
						.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else
		{
			Toast
					.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();

		}

	}

	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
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
				// Only types 1, 2 and 4 have names; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts, so storage mounted read-only fails this test.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it to
	 * PLAYLIST_FILENAME. The result comes back as PLAYLIST_EXPANDED, or as an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio55336_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio55336/playlist_28";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The manager receives a seed playlist through this static setter before the service is
		// started, so the EXPAND action finds it. cacheKey must equal the one used in onCreate so
		// both paths share a cache entry.
		Audio55336_PlaylistManager.setCurrentPlaylist(builder.build());
		// Resource ids are sent rather than array contents; the manager resolves the arrays
		// itself.
		expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55336_track_files);
		expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55336_track_titles);
		expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55336_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55336_track_types);
		expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner starts, or is deferred until the menu exists; a PLAYLIST_EXPANDED or
		// ERROR_EXPANDING broadcast stops it.
		startRefreshProgress();
	}

	private void startRefreshProgress()
	{
		boolean shouldStartLater;

		if (refreshMenuItem != null)
		{
			// Expanding the refresh item's action view shows the spinner; collapsing it in
			// stopRefreshProgress hides it again.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			shouldStartLater = false;
		}
		else
		{
			//assume refresh item hasn't been created yet and
			//flag to start when button is added
			shouldStartLater = true;
		}

		// refreshSpinning is true only when the spinner could not start yet; onCreateOptionsMenu
		// checks it and starts the spinner once the refresh item exists.
		refreshSpinning = shouldStartLater;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Reconciles cache entries with files on disk and with playback. Entries whose file is gone
	 * become unavailable; DOWNLOADED entries are re-marked available or reset to NONE; QUEUED ones
	 * are re-queued when downloads are allowed. Returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache connection callback before execute, because doInBackground reads the
		 * activity's fields from its worker thread.
		 */
		Audio55336 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Both settings are read once per run and used for every item.
				boolean storageReady = CacheSettings.isCachingEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, the comparison uses
					// AudioItem.empty(), so no row counts as the playing item.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled before each item, so onStop's cancel ends it
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isItemPresent(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.marked)
								{
									// A marked entry is unmarked when caching is off or its file
									// is gone.
									if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemMarked(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemMarked(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isPlayingItem))
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing row is set to STREAMING, PLAYING or PAUSED from the live
							// service state, whether or not it had a cache entry.
							if (isCurrent && isPlayingItem)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// A stopped current item keeps its state and does not count as
									// a change.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the file checks run and no row is treated as
					// playing.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isItemPresent(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.marked)
								{
									if (storageReady && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemMarked(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageReady && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemMarked(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this cast and unboxing hold.
			Boolean changed = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
