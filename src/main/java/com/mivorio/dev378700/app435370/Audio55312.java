/*
 * Screen that shows one playlist and drives its playback through a bound AudioService. onCreate
 * builds the list from resource arrays or asks Audio55312_PlaylistManager to load or expand it,
 * and the manager answers with local broadcasts that PlaylistManagerReceiver turns into the
 * playlist field. onStart binds AudioService and AudioCacheService and registers the receivers;
 * onStop saves the list, cancels the cache pass and undoes both. Commands go to the service as
 * intents through startService, and the controls follow its STATE_CHANGED and POSITION_CHANGED
 * broadcasts. A per-row context menu also fetches track info into a dialog and sets a track as
 * ringtone, notification or alarm sound.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Listens for clicks on every transport and mode button registered in onCreate, and serves as
 * item-click and context-menu listener for the PlaylistAdapter that refreshPlaylistView creates
 * with this activity.
 */
public class Audio55312
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	private static MivorioActivity.ActivityHelper reachability =
			new MivorioActivity.ActivityHelper();

	/**
	 * Starts at -1 and is filled from AppInfo.getAccentColor in onCreate; it is only passed to
	 * AppInfo.getAppName when a share falls back to the app's name.
	 */
	int appColor = -1;

	/**
	 * Contents of the track-info dialog. The fetch paths fill them before
	 * showDialog(DIALOG_TRACK_INFO), onSaveInstanceState saves them and onCreate restores them,
	 * and onPrepareDialog hides the row of any field that is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the dialog's scroll view. It is read from the view in onSaveInstanceState
	 * while the dialog shows, restored in onCreate, reset to 0 for each new stream result and
	 * reapplied in a posted runnable.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track-info dialog should be on screen. Its OK button and cancel clear it,
	 * onPrepareDialog fills nothing while it is false, and onCreate uses it to pick the playlist
	 * load age.
	 */
	boolean showingTrackInfo;

	/**
	 * Copy of the text on the title line. The Stopped and now-playing branches and updatePlayerUi
	 * compare it with the no_track string to decide whether to overwrite or blank it.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * The running tag or stream fetch. Cancelling the progress dialog and onDestroy cancel it;
	 * every path that shows a result or gives up sets it back to null.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose track info is being fetched. It is set before the progress dialog opens, read by
	 * onPrepareDialog to start the fetch, saved while the fetch runs and cleared once the result
	 * or error is handled.
	 */
	AudioItem pendingItem;
	/**
	 * A stream URL that last failed with code -3 or -1; isNewUrl refuses to fetch that URL again.
	 * volatile makes a write from the error callback visible to isNewUrl on whatever thread the
	 * callback runs.
	 */
	volatile String lastErrorHtml;

	// state flags
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is waiting, refreshPlaylistView and onServiceConnected play
	 * track 0, provided canAutoPlay allows it; both clear it afterwards.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	private boolean refreshPending;		// signal to the options menu to show the refresh action
	private boolean refreshNeeded;		// true if refresh action is needed
	/**
	 * Feature switches for the sound and share entries. Each is checked both when the context or
	 * options menu is built and again when the entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Current phase of the paused-time blink. It starts false, so the first effective Blinker tick
	 * hides the current time and the next tick shows it again.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * -1 means no auto-play track was requested.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last bar color other than -1 from onToolbarSwatchReady; the controls bar is painted with it
	 * too.
	 */
	private int toolbarColor;			// latest background color of toolbar

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// toggles the current time display while paused
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Ticks before setCurrentTime has looked up the time view do nothing, and the phase
			// does not flip.
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips on every tick. stopTimeBlink makes the time visible again.
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Null until audioConnection connects and again after onDestroy, so every command path checks
	 * it before building an intent from its action getters.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindPending = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * The list the adapter shows. A manager broadcast can replace it with the loaded or expanded
	 * list, and onServiceConnected can replace it with the service's own instance, so a reference
	 * kept elsewhere can go stale.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager localBroadcastManager;

	private Toast toast = null;

	/**
	 * inactiveColor is always reassigned in applyThemeColors, which onCreate calls. activeColor
	 * keeps this initial value when no accent is given and the toolbar_theme attribute resolves to
	 * 0.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * The literal is lower-cased before the suffix is added, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks
	 * change dialogs on that thread.
	 */
	private final Handler handler = new Handler();	// Create handler during construction
	private int lastRotation = -1;

	/**
	 * Turns AudioService broadcasts into updates of the controls. Events are dropped unless the
	 * service holds a list from the same source as this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore events for other playlists
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			// The state extra carries the name of an AudioService.PlaybackState constant.
			if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
				intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

				switch (newState) {
				case Stopped:
					// onStop drops the cached seek bar, so it is looked up here to make sure a
					// stop resets the visible bar.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// Stopping clears the title unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Preparing already shows the pause button and the service's now-playing text,
				// with progress and time reset to zero until Playing refreshes them.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// updatePlayerUi reads duration, position and title from the service and starts
				// the once-a-second progress updater.
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				// Paused is the only state that starts the blink; every other state stops it and
				// leaves the time visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}

				// The rows are redrawn after every state change so the row of the playing track
				// shows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until the seek bar has been looked up by
				// updatePlayerUi or a Stopped event.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");

				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// A now-playing text that arrives while stopped is blanked, unless the title
					// already shows the no-track text.
					if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
				// The error text replaces the title and becomes statusText. updatePlayerUi only
				// takes the service's text while the title view is uncached or the text is
				// no_track, so the message stays while the view remains cached.
				String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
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
	 * Handles replies from Audio55312_PlaylistManager. The intents carry no playlist; a loaded or
	 * expanded list is read from the manager's static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Whether the service should take over the loaded or expanded playlist.
			boolean shouldPlay = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
							(audioService.getPlaylist().isSameAs(playlist)));
			// Both modes are read before playlist is replaced and copied onto the new list, so it
			// keeps the shuffle and repeat settings in force.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			// A successful load adopts the list, reconciles it with the service, redraws rows and
			// icons, saves it back through the manager and refreshes the controls.
			if ("com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// A null result, when the manager holds no list, leaves everything unchanged.
				Playlist loaded = Audio55312_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					// shouldPlay was computed before syncServicePlaylist ran, so it reflects the
					// service's list as it stood when the broadcast arrived: none at all, or one
					// from the same source.
					if (shouldPlay) {
						audioService.setPlaylist(playlist);	// always set, even if same (could be old)
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					// updatePlayerUi does not start the blink, so a paused session on this list
					// restarts it here after the reload.
					if ((audioService != null)
							&& isCurrentPlaylistPlaying()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list exists, so it is rebuilt from the resource arrays through
				// the manager's expand action.
				expandPlaylist();
			} else if ("com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Not needed
			} else if ("com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Adopted like a loaded list, but not saved here, since expandPlaylist already
				// asked the manager to save after expanding; the controls are not refreshed
				// either.
				Playlist loaded = Audio55312_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh action is collapsed whether or not a list came back, ending the
				// indicator that expandPlaylist opened.
				hideRefreshAction();

			} else if ("com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws if the status name is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					// Only an expansion failure needs handling here: it collapses the refresh
					// action left open by expandPlaylist. Other statuses are ignored.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings cache entries in line with the files on disk and with the service. A marked entry
	 * whose file is missing is unmarked. A DOWNLOADED entry is marked if its file exists, or reset
	 * to NONE if not. With stream download off, no file is treated as existing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Set by cacheConnection before execute. doInBackground reads this activity's playlist and
		 * both service fields from the task's background thread.
		 */
		Audio55312 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;

			// Without both a playlist and the cache service nothing is checked and false is
			// returned, so no redraw follows.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Both settings are read once at the start of the pass, so a change made during
				// the pass applies from the next pass.
				boolean streamDownloadEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				// With the audio service bound, entry states are also matched to playback; without
				// it, the branch below runs only the file checks.
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this list is not the service's list, each row is compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem audioItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The row count is read once before the loop.
					int count = activity.playlist.size();
					int i;

					// Cancellation is checked before each item, so onStop can end a long pass
					// early.
					for (i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							CacheItem.CacheState cacheState;
							String uri = item.uri;
							// isActive counts only together with isCurrent, because audioItem is
							// AudioItem.empty() when this list is not the service's.
							boolean isActive = item.isSameAs(audioItem);
							CacheItem cache;

							// A row with no cache entry skips the file checks but can still get a
							// state from the playback block below.
							if (activity.audioCacheService.isItemPresent(uri)) {
								cache = activity.audioCacheService.getItem(uri);
								CacheItem.CacheState cs = cache.state;

								if (cache.marked) {
									boolean exists = false;
									String fileName = cache.fileName;
									String filePath;
									File file;

									// Files are only checked when stream download is on; a null or
									// empty file name counts as missing. The full path comes from
									// the cache service's getItemPath.
									if (streamDownloadEnabled) {
										if ((activity.audioCacheService != null) && (fileName != null)
												&& (fileName.length() > 0)) {
											filePath = activity.audioCacheService.getItemPath(fileName);
											file = new File(filePath);
											exists = file.exists();
										}
									}
									if (!exists) {
										activity.audioCacheService.setItemMarked(uri, false);
										changed = true;
									}
								} else if (cs == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									String fileName = cache.fileName;
									String filePath;
									File file;

									if (streamDownloadEnabled) {
										if ((activity.audioCacheService != null) && (fileName != null)
										&& (fileName.length() > 0)) {
											filePath = activity.audioCacheService.getItemPath(fileName);
											file = new File(filePath);
											exists = file.exists();
										}
									}
									if (exists) {
										activity.audioCacheService.setItemMarked(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									// changed is set whether the file was found and marked or
									// missing and reset to NONE.
									changed = true;
								}

								cacheState = cache.state;
								// With auto-download on, QUEUED entries are queued again unless
								// they are live streams or have no URL. PLAYING or STREAMING
								// entries that are no longer the active item become STOPPED.
								if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										   (cacheState == CacheItem.CacheState.STREAMING)) {
									// See if no longer active
									if (!(isCurrent && isActive)) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The active item's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. It is left as is when stopped.
							if (isCurrent && isActive) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// The audio service is not bound, so only the file checks run and no play
					// state is corrected.
					int count = activity.playlist.size();
					int i;

					for (i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							CacheItem cache;

							if (activity.audioCacheService.isItemPresent(uri)) {
								cache = activity.audioCacheService.getItem(uri);
								CacheItem.CacheState cs = cache.state;

								if (cache.marked) {
									boolean exists = false;
									String fileName = cache.fileName;
									String filePath;
									File file;

									if (streamDownloadEnabled) {
										if ((activity.audioCacheService != null) && (fileName != null)
												&& (fileName.length() > 0)) {
											filePath = activity.audioCacheService.getItemPath(fileName);
											file = new File(filePath);
											exists = file.exists();
										}
									}
									if (!exists) {
										activity.audioCacheService.setItemMarked(uri, false);
										changed = true;
									}
								} else if (cs == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									String fileName = cache.fileName;
									String filePath;
									File file;

									if (streamDownloadEnabled) {
										if ((activity.audioCacheService != null) && (fileName != null)
												&& (fileName.length() > 0)) {
											filePath = activity.audioCacheService.getItemPath(fileName);
											file = new File(filePath);
											exists = file.exists();
										}
									}
									if (exists) {
										activity.audioCacheService.setItemMarked(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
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
			// The result tells onPostExecute whether the list needs redrawing.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The adapter is refreshed only when the pass finished uncancelled and changed
			// something.
			if (!isCancelled() && result && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The cache pass started by cacheConnection; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Null until cacheConnection connects. Download, mark and delete then fall back to starting
	 * AudioCacheService with an intent, while unmarking and resetting a row other than the playing
	 * one need the bound service.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Holds the result of bindService, so a bind that fails is tried again on the next onStart.
	 */
	private boolean cacheBound;
	private TrackInfoLoader cacheBinding;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The settings screen's result code is not used. Permission is checked again, and the
		// sound request saved by requestWriteSettingsAndSet is replayed only when both saved
		// values are set. If permission is still missing, the saved request is dropped.
		if (requestCode == REQUEST_CONFIRM_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					// setSoundWithPermission still checks the storage permission and may ask for
					// it before the sound is set.
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// The base class sees every result, including the settings one handled above.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Builds "title (album, artist, year)" and leaves out empty parts, for example "Song
	 * (Album, Artist)". Remote items add a space and their URI. Without a title only the URI is
	 * used. The result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		// text stays empty when the item is null or has neither title nor URI.
		String text = "";
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasDetails;

		if (audioItem != null) {
			if ((audioItem.title != null) &&
					(audioItem.title.length() > 0)) {
				text = audioItem.title;
				hasAlbum = ((audioItem.album != null) && (audioItem.album.length() > 0));
				hasArtist = ((audioItem.artist != null) && (audioItem.artist.length() > 0));
				hasDetails = ((audioItem.year != null) && (audioItem.year.length() > 0));

				// hasDetails stands for the year. Present parts are joined with ", ", for example
				// album and year without an artist give "Song (Album, Year)".
				if (hasAlbum || hasArtist || hasDetails) {
					text = text + " (";
					if (hasAlbum) {
						text = text + audioItem.album;
						if (hasArtist) {
							text = text + ", " + audioItem.artist;
						}
						if (hasDetails) {
							text = text + ", " + audioItem.year;
						}
					} else if (hasArtist) {
						text = text + audioItem.artist;
						if (hasDetails) {
							text = text + ", " + audioItem.year;
						}
					} else if (hasDetails) {
						text = text + audioItem.year;
					}
					text = text + ")";
				}

				// Only a titled remote item appends its URI after a space; an untitled item
				// already shows the URI alone.
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			} else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
				text = audioItem.uri;
			}
		}
		// A null item, or one with neither title nor URI, still formats listening_to, with an
		// empty argument.
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// The play button sends the playlist's current index, or 0 when there is no
					// playlist.
					audioService.setPlaylist(playlist);	// always set, even if same
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				// Pause and stop only send the action to the service; the buttons and times change
				// when its STATE_CHANGED broadcast comes back.
				if (audioService != null) {
					// pause playback
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list, previous and next go through the service.
				// Otherwise only the local selection moves, and the list is redrawn.
				if (isCurrentPlaylistPlaying()) {
					// isCurrentPlaylistPlaying being true implies audioService is non-null, so it
					// is used here without a separate check.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// Only the list's current index moves, so a later press of the play button
						// starts from the new row.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.
								getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.
								getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
				// mode in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// each step with its own toast.
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio55312_activity_title);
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
		String[] namesArray;

		namesArray = getResources().getStringArray(R.array.activity_000_classes);
		return namesArray;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachability.isReachable(this,
				"material");

	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before anything else, because onStart registers all three receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio55312_activity_title);

		// The controls layout is inflated into the stub once; the stub is hidden if inflation
		// returns nothing.
		ViewStub titleStub = (ViewStub) findViewById(R.id.music_controls);

		if (titleStub != null) {
			titleStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			titleStub.setInflatedId(ViewStub.NO_ID);
			if (titleStub.inflate() == null) {
				titleStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only after the stub is inflated, so views from the inflated
		// controls layout can be found.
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
		ImageButton imageButton;

		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip measuring itself again when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appColor == -1) {
			appColor = AppInfo.getAccentColor(this);
		}

		boolean gettingTrackInfo;

		// Restores the track-info state and the refresh and expandable flags that
		// onSaveInstanceState wrote under the same keys.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item counts as a fetch in progress, which also drops the load age
			// to 0 below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Going through setTrackTitle puts the restored text straight onto the title line.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			// The launch intent's auto-play track is honoured only on a fresh start; a recreated
			// activity ignores it, so rotating the screen does not restart playback.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared on every create; refreshPlaylistView and onServiceConnected read it.
		autoPlayPending = false;
		// While the playlist manager is still loading from an earlier start, no second load is
		// started; its broadcast delivers the playlist. refreshNeeded is only recomputed on a
		// fresh start, because a restored bundle already holds it.
		if (!Audio55312_PlaylistManager.isLoading(this)) {
			// The track type and file arrays decide expandability, which in turn sets
			// refreshNeeded and so keeps the refresh item in the menu.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio55312_track_types, R.array.Audio55312_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Normally the saved playlist is accepted if up to a day old (24 × 60 × 60 × 1000
				// = 86,400,000 ms). When the track-info dialog is showing, or was being fetched
				// before recreation, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo
						? 86400000L
						: 0L);
			} else {
				// A list that cannot be expanded is built straight from the resource arrays and
				// shown right away, without going through the playlist manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// The same folder is used by expandPlaylist and as the asset folder fallback in
				// onPrepareDialog, so asset paths resolve alike.
				expander.folder = "Audio55312/playlist_5";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio55312_track_files, R.array.Audio55312_track_titles,
						R.array.Audio55312_track_descriptions, R.array.Audio55312_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				// A list built here never passes through the manager, and onStop saves only
				// expandable lists, so it is not saved either.
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio55312_track_types, R.array.Audio55312_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The refresh action is shown while the manager is still expanding, so an expansion
			// started before recreation stays visible.
			if (Audio55312_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the active color from the toolbar theme until
		// onToolbarSwatchReady supplies an accent color.
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int barColor, int accentColor) {
		// A bar color of -1 leaves the previous toolbar color and the controls background
		// unchanged.
		if (barColor != -1) {
			toolbarColor = barColor;

			// The controls bar takes the same color as the toolbar.
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Dialog ids for showDialog: DIALOG_TRACK_INFO shows the filled fields,
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			// Managed dialogs are built once per id and reused; onPrepareDialog refills the kept
			// view on every showDialog.
			AlertDialog.Builder infoDlgBuilder = new AlertDialog.Builder(this).
					setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.
					OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing or cancelling the dialog clears the flag, so it is neither
							// saved nor reopened on recreation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlgInterface) {
							showingTrackInfo = false;
						}
					});

			dialog = infoDlgBuilder.create();
			break;

		// The progress dialog only carries the message and the cancel handling; onPrepareDialog
		// starts the fetch each time it is shown.
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and drops pendingItem, so the fetch is not
					// restored after recreation. removeDialog discards the dialog, so the next
					// request builds a new one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item always sits in the toolbar with its icon; otherwise
		// it is removed.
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
		// The refresh item is kept only when the list is expandable. Otherwise refreshItem stays
		// null, so showRefreshAction and hideRefreshAction only update the pending flag.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Positions outside the list add no entries at all.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				// The header uses the item's title; a row with no item gets a generic header and
				// no track-info entry.
				menu.setHeaderTitle(audioItem.title);
				// The row position is passed as the item id; onContextItemSelected reads it back
				// with getItemId.
				menu.add(CONTEXT_MENU_GROUP_STREAM_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, the same test setRingtone applies before
			// sending the request.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request code for the write-settings screen; onActivityResult reacts only to this code.
	 */
	private static final int REQUEST_CONFIRM_SETTINGS_PERMISSION = 50;

	/**
	 * Group ids of the context entries; onContextItemSelected dispatches on the group and takes
	 * the row from the item id.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_STREAM_INFO = 6;

	/**
	 * Cache and playback groups handled by onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_MARK = 12;
	private static final int CONTEXT_MENU_GROUP_UNMARK = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_FROM_CACHE = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean handled = false;
		int groupId;

		// Context items use the playlist position as their item id, so -1 marks a group entry that
		// the base class handles.
		if (position == -1) {					// group menu
			return super.onContextItemSelected(item);
		}
		groupId = item.getGroupId();
		switch (groupId) {
		// Both groups start the row through playTrack in the same way.
		case CONTEXT_MENU_GROUP_PLAY:
		case CONTEXT_MENU_GROUP_FROM_CACHE:
			playTrack(position);
			handled = true;
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case CONTEXT_MENU_GROUP_STREAM_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					// Opening the progress dialog is what starts the fetch: onPrepareDialog reads
					// pendingItem and picks the loader.
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			handled = true;
			break;

		// Without write-settings permission the request is parked and replayed from
		// onActivityResult once the user grants it.
		case CONTEXT_MENU_GROUP_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_CONFIRM_RINGTONE, position);
				} else {
					requestWriteSettingsAndSet(REQUEST_CONFIRM_RINGTONE, position);
				}
			}
			handled = true;
			break;

		case CONTEXT_MENU_GROUP_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_CONFIRM_NOTIFICATION, position);
				} else {
					requestWriteSettingsAndSet(REQUEST_CONFIRM_NOTIFICATION, position);
				}
			}
			handled = true;
			break;

		case CONTEXT_MENU_GROUP_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_CONFIRM_ALARM, position);
				} else {
					requestWriteSettingsAndSet(REQUEST_CONFIRM_ALARM, position);
				}
			}
			handled = true;
			break;

		case CONTEXT_MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						String text = getNowPlayingText(audioItem);

						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			handled = true;
			break;

		case CONTEXT_MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				// only items with a URL that are not live streams can be cached
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Queue and autoplay when available
					int requestCode = RequestCodeGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent intent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, this,
							AudioService.class);
					intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", position);
					intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX",
							Audio55312_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", title);
					}

					// A PendingIntent that loads the saved playlist file is carried inside the
					// play intent.
					Intent loadIntent = Audio55312_PlaylistManager.
							createLoadIntent(this, "Audio55312_playlist.json");

					intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
					// Each PendingIntent gets its own request code from RequestCodeGenerator, so
					// it is not matched with an earlier one for the same service and action.
					PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode, intent, 0);
					if (pendingIntent != null) {
						// If the cache service is bound it is called directly. Otherwise the
						// download is requested by starting the service with a DOWNLOAD intent
						// that carries the autoplay PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY",
									true);
							cacheIntent.putExtra(
									"com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			handled = true;
			break;

		// Marking queues a download without autoplay; when unbound, the DOWNLOAD intent says so
		// with AUTOPLAY false.
		case CONTEXT_MENU_GROUP_MARK:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);

						cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI",
								audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY",
								false);
						startService(cacheIntent);
					}
				}
			}
			handled = true;
			break;

		case CONTEXT_MENU_GROUP_UNMARK:
			if (playlist != null) {
				// Unmarking needs the bound cache service; without it the selection is ignored.
				if (audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			handled = true;
			break;

		case CONTEXT_MENU_GROUP_PAUSE:
			if (audioService != null) {
				// Pause, stop and reset act on the service only when this row is the current track
				// of the list the service is playing. Other rows are ignored.
				boolean isValidPosition = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(position);

				if (isValidPosition) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			handled = true;
			break;

		case CONTEXT_MENU_GROUP_STOP:
			if (audioService != null) {
				boolean isValidPosition = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(position);

				if (isValidPosition) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			}
			handled = true;
			break;

		case CONTEXT_MENU_GROUP_RESET:
			if ((audioService != null) && (playlist != null)) {
				boolean itemServiced = false;
				boolean isValidPosition = playlist.isSameAs(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(position);

				// For the playing row the service seeks to 0 and the stored progress is cleared.
				// For any other row only the stored cache progress is reset, which needs the cache
				// service to be bound.
				if (isValidPosition) {
					itemServiced = true;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
					}
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					itemServiced = true;
				}
				if (itemServiced) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			handled = true;
			break;

		// Deleting works bound or unbound, like marking; the cache entry is addressed by the
		// item's URI.
		case CONTEXT_MENU_GROUP_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);

						cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI",
								audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			handled = true;
			break;

		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled with interruption allowed, so it does not keep running for a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		// Binding and receivers are released in onStop. This only drops the task and the service
		// reference.
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledHere = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handledHere = true;
			break;

		// The list position is saved first, so restoreScrollPosition returns to it when the
		// expanded list arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handledHere = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handledHere = true;
			break;

		// Menu shuffle entries pass no toast and leave handledHere false, so
		// super.onOptionsItemSelected also runs for them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Repeat entries count as handled only with a playlist present; setRepeatMode itself copes
		// with a null playlist.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handledHere = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handledHere = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handledHere = true;
			}
			break;

		// Share text prefers what a prepared service is playing, then the list's current item,
		// then the app's name.
		case R.id.share:
			String text = "";
			if ((audioService != null) && (audioService.isPrepared())) {
				String playerName = audioService.getNowPlayingText();
				// The no-track placeholder is not shared as a track name.
				if ((playerName != null) && (playerName.length() > 0) &&
						!playerName.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, playerName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else {
				if (playlist != null) {
					// An index of -1 means no current track, so the text falls back to the app
					// name below.
					if (playlist.getCurrentIndex() != -1) {
						text = getNowPlayingText(playlist.getCurrentItem());
					}
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handledHere = true;
			break;

		default:
			break;
		}
		return handledHere || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position, player state and current track are written whenever the activity
		// leaves the foreground.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String value;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Fields are filled only while the dialog is meant to be visible. Each empty field
			// hides its heading, divider line and text together.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					// An empty or null title shows the no-title string instead of a blank line.
					if ((trackTitle == null) || (trackTitle.length() == 0)) {
						value = getString(R.string.track_has_no_title);
					} else {
						value = trackTitle;
					}
					textView.setText(value);
				}
				// Artist, album, year, stream info and description repeat one pattern of heading,
				// divider line and text, looked up by id in the kept view.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist == null) || (trackArtist.length() == 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum == null) || (trackAlbum.length() == 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear == null) || (trackYear.length() == 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast == null) || (trackShoutcast.length() == 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription == null) || (trackDescription.length() == 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The saved scroll offset is applied in a posted runnable, after the
							// dialog content has been laid out, because scrolling before layout
							// has no effect.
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

		case DIALOG_GETTING_TRACK_INFO:
			// The item is captured as final so the callbacks below still refer to it after
			// pendingItem is cleared.
			final AudioItem item = pendingItem;

			if (item != null) {
				// Live streams query station metadata from the URL; other items have their tags
				// read from an asset or from the URI.
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						// pendingItem is set again because onSaveInstanceState saves it while the
						// fetch runs.
						pendingItem = item;
						RemoteTrackInfoTask.DownloadListener remoteListener = new RemoteTrackInfoTask.DownloadListener() {
							@Override
							public void onTrackInfoDownloaded(TrackInfo2 info) {
								showStreamTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -3 and -1 store the url in lastErrorHtml; any other
								// failure code is ignored. The failure also arrives above as a null
								// result.
								if (code == -3 || code == -1) lastErrorHtml = url;
							}
						};
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(remoteListener);

						// Stored so the progress dialog's cancel and onDestroy can stop the
						// request.
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					} else {
						showStreamTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					// The tags (or blanks for a track that could not be read) go to the dialog.
					TrackInfoListener trackListener = new TrackInfoDialogListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask;

						assetTask = new AssetInfoTask(trackListener);
						infoTask = assetTask;
						try {
							String fullName;
							// Without a playlist the resource folder used by onCreate and
							// expandPlaylist is assumed.
							String folder = playlist != null ? playlist.folder : "Audio55312/playlist_5";

							// Asset paths are relative to the playlist folder when one is set, for
							// example folder "music" and uri "a.mp3" give "music/a.mp3".
							if (folder == null || "".equals(folder)) {
								fullName = item.uri;
							} else {
								fullName = folder + "/" + item.uri;
							}

							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor; that case is handled below.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still opens, with only the
							// item's title and description.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoTask(this, item));
							}
						}
					} else {
						// Remaining items go to RemoteInfoTask with their URI and report to the
						// same listener as asset reads.
						RemoteInfoTask remoteInfoTask;

						remoteInfoTask = new RemoteInfoTask(trackListener);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, for example after a cancel, the progress dialog is
				// closed with the error toast.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Drops the finished fetch and its item (used by the helper files).
	 */
	void clearTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * A new dialog opens scrolled to the top (used by the helper files).
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Used by both stream outcomes. The fetch state is cleared at once, but the dialogs change
	 * only in a runnable posted to the main-thread handler.
	 */
	private void showStreamTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The fields are filled and showingTrackInfo set before showDialog, because
					// showDialog runs onPrepareDialog, which fills nothing while the flag is
					// false.
					fillStreamInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	private void fillStreamInfo(AudioItem item, TrackInfo2 info) {
		String infoText;

		// Only real metadata builds the stream text. The reference returned by empty(), or null,
		// leaves just the item title.
		if ((info != null) && (info != TrackInfo2.empty())) {
			String newLine = System.getProperty("line.separator");

			// A non-empty song title goes on its own line under the station title, with a blank
			// line between them, for example "Station", "", "Song".
			trackTitle = (info.getSongTitle().length() > 0)
					? item.title + newLine + newLine + info.getSongTitle()
					: item.title;
			// A non-zero status is reported as online. The lines that follow add current and
			// unique listeners, peak, maximum and bitrate, each separated by the platform line
			// separator.
			infoText = getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackTitle = item.title;
			infoText = "";
		}
		// Artist, album and year are always blanked, so their rows are hidden and the stream text
		// shows in the shoutcast row.
		trackShoutcast = infoText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Returns false for null and for the URL stored as lastErrorHtml. In that case the stream
	 * fetch is skipped and the dialog opens with empty stream info.
	 */
	private boolean isNewUrl(String url) {
		return (url != null) && !url.equals(lastErrorHtml);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		MenuItem subItem;

		// Checks the submenu entry that matches the current modes each time the menu opens, so
		// changes made with the buttons show there too.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				subItem = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {

				// A mode outside the three known ones is shown as OFF.
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Both values are -1 when no ringtone, notification or alarm request is waiting on a
	 * permission.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			// The manager's last recorded status decides; any other status leaves the current list
			// as it is.
			PlaylistStatus status = Audio55312_PlaylistManager.readStatus(this);

			// On restart an expandable list is refreshed again if the manager last expanded it, or
			// reloaded with the one-day age limit if it last saved it.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Set only when the instance is retained across a configuration change. onPause clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fetch still in progress is saved, so onCreate can treat the recreated activity as
		// still getting track info.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing. Otherwise the last value, or
		// 0 after a new fetch, is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Each key is read back in onCreate under the same name, so a rename must be made on both
		// sides.
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install time, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Parks the sound request in the pending fields and asks the user to open the write-settings
	 * screen; the answer comes back through onActivityResult.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK opens the settings screen and keeps the parked request; the other button,
				// like cancelling the dialog, drops it.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

					// This opens the write-settings screen for this app's own package.
					intent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
					startActivityForResult(intent,
							REQUEST_CONFIRM_SETTINGS_PERMISSION);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * These values are also used as runtime-permission request codes and stored in
	 * pendingRequestCode, where -1 means no request. They must stay distinct from
	 * REQUEST_CONFIRM_SETTINGS_PERMISSION.
	 */
	private static final int REQUEST_CONFIRM_RINGTONE = 1;
	private static final int REQUEST_CONFIRM_NOTIFICATION = 2;
	private static final int REQUEST_CONFIRM_ALARM = 3;

	/**
	 * The request is recorded before the permission check, so onRequestPermissionsResult and the
	 * rationale dialog can find the track. The request code doubles as the runtime-permission
	 * request code.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Setting a sound also needs WRITE_EXTERNAL_STORAGE; without it the request goes through
		// the rationale dialog or straight to the system prompt.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog asks first; OK then requests the permission with
			// pendingRequestCode as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio55312.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted

			switch (requestCode) {
			case REQUEST_CONFIRM_RINGTONE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_CONFIRM_NOTIFICATION:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_CONFIRM_ALARM:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			// The parked request is cleared once the sound was set directly.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends the item, its playlist folder and the sound type to SetRingtoneService. Each refusal
	 * shows a toast, and the storage and live-stream refusals name the sound type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// An out-of-range position yields null and shows the could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(position) ?
						playlist.getItem(position) :
						null;

				if (item != null) {
					// Live streams cannot be set as any sound type. Without telephony only the
					// ringtone type is refused; notification and alarm sounds still go through.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The AudioItem goes in as a Parcelable, together with the folder needed
						// to locate asset files.
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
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
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE rules out
		// ringtones.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE);
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		default:
			// Only the three RingtoneManager types used above have names; any other type throws.
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(nameId);
	}

	/**
	 * Both buttons report to okListener, which tells them apart by the which argument; cancelling
	 * the dialog calls cancelListener instead.
	 */
	private void showConfirmDialog(String permissionsRequest,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).
				setMessage(permissionsRequest).
				setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).
				setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// The request code tells which sound type to set, and pendingTrackIndex which row.
		switch (requestCode) {
		case REQUEST_CONFIRM_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// System permission granted
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_CONFIRM_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// System permission granted
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_CONFIRM_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// System permission granted
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			// Codes other than the three sound requests go to the base class, but the parked
			// request is still cleared below.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		// The saved request is cleared after every permission result, whether it was granted or
		// not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		// Only a read-write mount counts. A read-only or missing external storage refuses every
		// sound type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending stops a second bindService call between onStart and onServiceConnected. Both
		// flags are cleared in onStop when the bind is released.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null,
					this, AudioService.class);

			startIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service's connection sets the cache files and merges this screen's cache.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered once per start, and onStop nulls them so the next onStart
		// registers them again.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");

			audioFilter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistFilter.addAction("com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		// The controls refresh now; before the service connects they show the no-track state, and
		// onServiceConnected refreshes them again.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable list unless the manager is already saving it.
		if (playlistExpandable && !Audio55312_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The cache pass is cancelled before the cache service is unbound, since that pass reads
		// audioCacheService from its background thread.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding leaves audioService set; the next connection replaces it and onDestroy clears
		// it.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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
		// The cached views are dropped, so the next update looks them up again.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh action and clears the pending flag, so after a restart it
		// reappears only when onRestart expands again or onCreate finds an expansion running.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int accentColor) {
		// -1 means no accent color was supplied, so the active color comes from the toolbar theme.
		// The inactive color is derived from it through the theme, or equals the active color when
		// no theme is set.
		if (accentColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);

			if (themeResId != 0) {
				Context themedContext = ThemeUtils.createThemedContext(this, themeResId);

				activeColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		} else {
			activeColor = accentColor;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			Context themedContext = ThemeUtils.createThemedContext(this, themeResId);

			inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
		}

		ImageView imageView;

		// Transport buttons, title and times take the active color; shuffle and repeat start in
		// the inactive color and are retinted by their update methods.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file. List position and current track go to
		// getPreferences instead.
		return getSharedPreferences(
				"com.mivorio.dev378700.app435370.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Every switch to SHUFFLE reshuffles the list, even if shuffle was already on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (!((playlist != null) && servicePlaylist.hasSameOrder(playlist))) {
					// The service's list is shuffled only if its order differs from the activity's
					// list. When both share one order, for example the instance adopted in
					// onServiceConnected, it was already shuffled above.
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// The stored mode wins over the playlist's own mode in getShuffleMode. commit
				// writes it before returning.
				editor.commit();
			}
		}

		// Menu-driven changes pass null, so they change the mode without a toast.
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The service gets the new mode even when it is playing another list.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// The icon follows the new mode even without a service or playlist.
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under REPEAT_MODE, where getSavedRepeatMode reads it back before any
				// playlist value.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			int colorResId;

			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorResId = inactiveColor;
				break;

			case SHUFFLE:
				// Shuffle on keeps the current drawable and only tints it with the active color.
				colorResId = activeColor;
				break;

			default:
				imageButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			int colorResId;

			// ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS share the plain
			// drawable and differ only in tint, inactive against active.
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				colorResId = inactiveColor;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorResId = activeColor;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				colorResId = activeColor;
				break;

			default:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the manager to load the saved JSON file if it is no older than maxAgeMilliseconds; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.action.LOAD", null,
				this, Audio55312_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
				"Audio55312_playlist.json");
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The manager writes the list to Audio55312_playlist.json, the same file loadPlaylist and
	 * expandPlaylist name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.action.SAVE", null,
				this, Audio55312_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
				"Audio55312_playlist.json");
		// The playlist is handed to the manager through its static slot before the service starts.
		Audio55312_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Rebuilds the list from the resource arrays inside the manager service; the result comes back
	 * as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio55312_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = "Audio55312/playlist_5";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager is seeded with a playlist that has the same path, source, modes and id as
		// the one built from resources. The track arrays travel as resource ids in the intent.
		Audio55312_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio55312_track_files);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio55312_track_titles);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio55312_track_descriptions);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio55312_track_types);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
				"Audio55312_playlist.json");
		// The manager writes the expanded list to the same file, which is why the EXPANDED handler
		// does not save it again.
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// If the options menu does not exist yet, refreshPending records the request and
		// onCreateOptionsMenu applies it later.
		showRefreshAction();
	}

	/**
	 * Expands the refresh item's action view while expansion runs; refreshPending is cleared only
	 * once the item has really been expanded.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The flag is cleared even without a menu item, so a request that never reached the menu
		// is dropped.
		refreshPending = false;
	}

	/**
	 * Points the adapter at the current playlist, restores the scroll position and serves any
	 * pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The adapter is created once and later pointed at each new playlist, then the saved
			// scroll position is restored.
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_audio55312));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved scroll index from preferences is applied after every adapter update.
		restoreScrollPosition();
		if (playlist != null) {
			if (audioService != null) {
				// Auto-play only starts when the service is stopped, or paused on another
				// playlist. Playback already running on this list is never restarted.
				// autoPlayTrack is reset either way, so it is used at most once.
				if (autoPlayTrack >= 0) {
					// Only start if the service is stopped, or paused on another playlist
					if (canAutoPlay()) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					// Without a pending auto-play there is nothing to do. The early return skips
					// clearing autoPlayPending, which is already false here.
					if (!autoPlayPending) {
						return;
					}
					if (canAutoPlay()) {
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();

		// valueOf throws if the stored string is not a RepeatMode name. The default is OFF.
		return (prefs != null)
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();

		// valueOf throws if the stored string is not a ShuffleMode name. The default is
		// SEQUENTIAL.
		return (prefs != null)
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * The saved preference wins; the playlist, then the service, then OFF are used only when
	 * getSavedRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode =
				Audio55312.this.getSavedRepeatMode();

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
		Playlist.ShuffleMode shuffleMode =
				Audio55312.this.getSavedShuffleMode();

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

	private void restoreScrollPosition() {
		// Reads listIndex from the activity's own preferences, 0 if never saved, as written by
		// saveListPosition.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Writes the first fully visible row to the activity's own preferences, for example 12 when
	 * rows 12 to 20 are fully shown and row 11 is cut off.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// When no row is fully visible, position 0 is stored.
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == -1) {
				visibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleIndex);
					if (playlist != null) {
						// The player state and current track are saved along with the scroll
						// index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Hands the playlist to the service, keeping the current position when it is the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// This does nothing until the service is bound. Once connected, the service is given the
		// new list even when it had none before.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// The service's list is left alone unless it differs from the activity's list. If
				// it comes from a different source, the method returns here and the service keeps
				// playing its own list; setPlaylist is skipped.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// This carries the service's position into the new list. If the service's
					// index no longer points at the item it is playing, the item is looked up in
					// the new list, first by equality and then by URI. If neither matches, the
					// index stays -1 and the new list keeps its own current index.
					int currentIndex = servicePlaylist.getCurrentIndex();

					if ((currentIndex == -1) || !AudioItem.areSame(
							servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state, so rows drawn from it show the
				// same play, pause or stop state as the service.
				newPlaylist.playerState = audioService.getState();
			}
			// Handing the list over also resets startPosition to 0, even when the list is
			// unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Brings seek bar, times, title and buttons in line with the service, or resets them when the
	 * service is not on this list.
	 */
	private void updatePlayerUi() {
		// The seek bar is looked up on every call, since onStop drops the cached one.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Without a bound service on this list, the controls reset to no track, zero times and
			// a disabled seek bar.
			if ((audioService != null) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's maximum is the track duration, in the units getPosition and seekTo
					// use.
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when the title view is uncached
					// or no real title shows, so an error message stays.
					if ((trackTitleView == null) || (statusText == null) ||
							(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String text;

					// A position or duration of -1 is shown as "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						text = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					int total = audioService.getDuration();

					if (total != -1) {
						text = TimeFormatter.format(total);
					} else {
						text = "0:00";
					}
					setTotalTime(text);

					if (audioService.isPlaying()) {
						// The progress updater reposts itself every 1000 ms and stops once the
						// service is no longer playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is attached on each refresh; it reads audioService at event
				// time.
				SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek, and only when the service is playing this list.
						// Progress set by code does not trigger a seek.
						if (fromUser && (audioService != null)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing
					}
				};
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				// The rows are redrawn so none keeps showing a playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a list from the same source, whether playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
	private boolean canAutoPlay() {
		// audioService is dereferenced without a check, so callers test it first, as
		// refreshPlaylistView and onServiceConnected do.
		return audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is running on this activity's list. Otherwise
		// the play button shows.
		if (isPlaying && isCurrentPlaylistPlaying()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the last title even when the view is missing, so it can be saved and
		// compared with the no-track text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		// The time view is cached on first use and, unlike the title view and seek bar, is kept
		// across onStop.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void stopTimeBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			// The time is made visible again, because the blink may have stopped while it was
			// hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service position once a second while playing. Posting on the seek bar runs it on
	 * the main thread.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					// The updater stops itself by not reposting once the service stops playing;
					// updatePlayerUi starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void showToast(String message) {
		// One Toast is reused, so quick mode changes replace the message instead of queueing new
		// toasts.
		if ((message != null) && (message.length() > 0)) {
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
	 * Connection for the AudioService bind made in onStart and, when not yet bound, in playTrack.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's serviceReference; the code below allows it to be
			// null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Controls refresh first, so a paused session shows its position before the blink
			// starts below.
			updatePlayerUi();

			if (audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			// The lists are reconciled only when both a playlist and a service are present.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A missing or empty service list is replaced by this activity's list, so a later
				// play command has tracks to use.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else {
					// When the source is the same, the activity adopts the service's own instance,
					// so the position and shuffle order the service is using show in the list. The
					// adapter is pointed at that instance too.
					if (playlist.isSameAs(servicePlaylist)) {			// same list, so keep position
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An auto-play request that was still waiting for the bind is served here, then
				// cleared so it only fires once.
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
			// Icons are redrawn with the modes as resolved now that the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until the next
			// connection or onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the AudioCacheService bind made in onStart.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected before the per-activity cache file is merged into
			// it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio55312_cache.dat");
			// A new sync pass starts on every connection, checking the list's cache entries
			// against files and playback.
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio55312.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Plays the row at position through the service, binding on the way if no connection exists
	 * yet.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The playlist index is set first, so the list the service receives points at the
			// requested track.
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem;
		// The adapter is absent until the first refreshPlaylistView, so a play request before that
		// sends nothing to the service.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		// The item comes from the adapter at the same position. With no adapter, no item or no
		// bound service, nothing is sent to the service.
		audioItem = (adapter != null) ?
				adapter.getItem(position) :
				null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);	// always set, even if same
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			// Only the index is sent; the service takes the list from setPlaylist above.
			intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next updatePlayerUi replace the title with
			// the service's now-playing text.
			trackTitleView = null;
			// If no connection exists yet, the same play intent is also bound, so the UI refreshes
			// when onServiceConnected runs. Otherwise the UI is refreshed straight away.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}
}
