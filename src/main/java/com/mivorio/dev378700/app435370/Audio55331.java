/*
 * Plays a playlist defined in resource arrays through a bound AudioService, showing it in a
 * RecyclerView with play controls, a seek bar and shuffle and repeat indicators. A list that is
 * not expandable is built here. An expandable one goes through Audio55331_PlaylistManager, using
 * LOAD, EXPAND and SAVE intents whose answers come back as local broadcasts. When the activity and
 * the service hold the same list they share one Playlist object, and isCurrentPlaying gates the
 * controls and broadcast handling on that. A separately bound AudioCacheService tracks downloads
 * per item, which CacheSyncTask reconciles. Services are bound and receivers registered in
 * onStart, and all are released in onStop.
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
 * The activity is also the adapter's row-click and context-menu listener, which is why refreshList
 * passes it three times to the PlaylistAdapter constructor.
 */
public class Audio55331 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onCreate. Later methods call recyclerView.getAdapter() without a null check, so they
	 * rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Shared by all instances. isParentReachable asks it whether a parent activity is reachable,
	 * using the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy. While it is null,
	 * updatePlaybackUi shows the idle controls.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
	 * is true from the bind request until onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean configChanging;

	/**
	 * Created in onCreate. onStart and onStop use it to register and unregister the three
	 * receivers, so onCreate must run first.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;

	/**
	 * True when the resource arrays describe a list that must be expanded through the playlist
	 * manager. It is restored from saved state and decides whether onStop saves the list and
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;

	/**
	 * Set from bindService's return value in onStart and again in onServiceConnected. It is
	 * cleared on disconnect and in onStop.
	 */
	private boolean cacheBound;

	/**
	 * Last swatch colour from onToolbarSwatchReady, used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the text last passed to setTrackTitle. It is compared with the no_track string to
	 * decide whether service text may replace the title, and it is saved as StatusText.
	 */
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Display rotation captured in onCreate. It stays -1 until then or when no display is
	 * returned.
	 */
	private int rotation = -1;
	/**
	 * Created with the thread that constructs the activity, so runnables posted to it run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Switches for the row context menu. Each one is checked both when the menu is built and again
	 * when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
	 */
	private boolean shareMenuEnabled = true;

	// Toggled by the blinker to flash the current time while paused
	private boolean blinkVisible = false;

	/**
	 * Each tick flips visibility, and blinkVisible starts false so the first tick hides the time.
	 * stopTitleBlink leaves it visible.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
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
	 * Refreshes the seek bar and current-time label from the service position. It checks the
	 * seekBar field on every run, so it stops once onStop has nulled that field.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// The position uses the same unit as getDuration, which updatePlaybackUi sets
					// as the seek bar maximum, and TimeFormatter turns it into the label.
					int position = audioService.getPosition();
					// -1 means the service has no position yet, and the label falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The updater reposts itself every 1000 ms only while the service is
						// playing. Pausing or stopping ends the loop until updatePlaybackUi posts
						// it again.
						seekBar.postDelayed(Audio55331.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands the whole list to the service first, so the TRACK_INDEX extra
					// refers to that list. With no playlist the index defaults to 0.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
					intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isCurrentPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// A two-state toggle in which any mode other than SEQUENTIAL switches back to
				// SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is persisted
				// and announced with a toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * On connect, this adopts the service's list or seeds it with the local list, then runs any
	 * pending auto-play and refreshes both indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The binder holds the service through serviceReference, which can yield null. Every later
			// use below checks audioService.
			audioService = (AudioService)serviceBinder.serviceReference.get();
			// serviceBinding is left true here. Only onStop clears it together with serviceBound.
			serviceBound = true;
			updatePlaybackUi();
			// A track restored in the paused state resumes blinking, so the paused look survives a
			// rebind.
			if (audioService != null && isCurrentPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}
			// Nothing is exchanged with the service until a local playlist exists. For an
			// expandable list still loading, PLAYLIST_LOADED does this later.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// Binding alone must not begin playback; only an explicit play request starts
					// it.
					audioService.setAutoStart(false);
				} else {
					// Adopting the service's own object keeps later index and mode changes visible
					// to both sides. The adapter is pointed at it too so row highlighting follows
					// the service.
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				// An explicit track from the launching intent wins over the default of track 0.
				// Both flags are cleared only when a playlist exists. If it is still loading,
				// refreshList honours them once it arrives.
				// Auto-play never interrupts a track that is playing, nor a paused track from this
				// same list.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay()) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						if (canAutoPlay()) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound changes here. audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, this merges the activity's own cache file into the shared one. It then starts a
	 * CacheSyncTask to reconcile item states, keeping the reference so onStop can cancel it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			// The shared cache file becomes current before the per-activity file is handed to
			// mergeAndDeleteCache.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio55331_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio55331.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheItem = null;
		}
	};

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bindService while a bind is still in flight. onStop resets
		// both flags together.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action and PLAYER_TYPE 0 go with the bind intent. BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and unregistered and nulled in onStop. The
		// null checks keep the two paired.
		if (audioServiceReceiver == null) {
			// These five actions are exactly those that AudioServiceReceiver handles.
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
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
			// Answers from SetRingtoneService after setAsRingtone starts it.
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// The five answers of the playlist manager handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// On a first start this runs before the service connects, so it shows the idle state until
		// onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio55331_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}


	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// An expandable list is written out on stop unless the manager already reports it
			// saved.
			if (!Audio55331_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// The cache sync task is cancelled here so its post-execute step does not run after the
		// activity has stopped.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// These are looked up again on the next start. A null titleView also lets updatePlaybackUi
		// take the title from the service.
		titleView = null;
		seekBar = null;

		// hideRefresh also clears refreshAnimating, so a recreated menu will not restart the
		// spinner for an expansion begun earlier.
		hideRefresh();
	}

	@Override
	public void onDestroy() {
		// A pending track-info fetch is cancelled so its callback cannot show dialogs on a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress. onPause clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending item tells onCreate that a fetch was in flight, which makes it request a fresh
		// playlist load.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Each key here must match the one read back in onCreate.
		outState.putString("LastBad7Html", errorMessage);
		outState.putBoolean("ShowingTrackInfo", dialogReady);
		// The scroll offset is captured only while the info dialog is showing. Otherwise the last
		// known value is kept.
		if (dialogReady) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", itemName);
		outState.putString("TrackInfoAlbum", album);
		outState.putString("TrackInfoArtist", artist);
		outState.putString("TrackInfoGenre", genre);
		outState.putString("TrackInfoShoutcast", subtitle);
		outState.putString("TrackInfoDescription", itemDescription);
		// Saved under StartProgressWhenActionReady so a spinner that had no menu item yet still
		// starts after recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio55331_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
	 * There are three outcomes. The controls are idle when there is no service or it holds another
	 * list. Progress is zeroed when the track is not yet prepared. Otherwise position, duration
	 * and title are shown in full, and a playing service restarts progressUpdater.
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up on every call because onStop nulls it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service, or when the service plays another list, the controls show the idle
			// state and the seek bar is disabled.
			if (audioService == null) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (!isCurrentPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// Before preparation the duration is unknown, so the maximum is left as it was and
				// only progress is zeroed.
				if (!audioService.isPrepared()) {
					seekBar.setProgress(0);
				} else {
					// The maximum is set to the track duration before the position is applied.
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached or the no-track text is shown. An error message or a blank title set
					// by the receiver is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int curr = audioService.getPosition();
					if (curr != -1) {
						seekBar.setProgress(curr);
						setCurrentTime(TimeFormatter.format(curr));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// -1 again means the service has no duration yet.
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				// The listener is replaced on each call. User drags seek only when this list is
				// the service's list, but the time label always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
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
				// Runs for prepared and unprepared tracks alike, so pause is shown while preparing
				// whenever the service reports playing.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Stops the paused-state blinking and shows the time again. It does nothing until
	 * setCurrentTime has looked up currentTimeView.
	 */
	private void stopTitleBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service and a local playlist both exist and isSameAs reports that the
	 * service holds this list. Most control and broadcast handling depends on this check.
	 */
	private boolean isCurrentPlaying() {
		if (audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			return playlist.isSameAs(currentPlaylist);
		} else {
			return false;
		}
	}

	/** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
	private boolean canAutoPlay() {
		return audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaying());
	}

	/**
	 * Shows exactly one of play and pause. The flag is combined with isCurrentPlaying, so playback
	 * of another list always shows play here. Both buttons are looked up lazily and then kept.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isCurrentPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio55331_activity_title);
		// Inflate music controls ViewStub...
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID the inflated controls keep the id from their own layout rather than
			// taking the stub's id.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Not null-checked, so the audio_main layout must contain R.id.recycler.
		recyclerView = ((RecyclerView)findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the accent colour has not been resolved yet. defaultColor is later passed to
		// AppInfo.getAppName for the fallback share text.
		if (defaultColor == -1) {
			defaultColor = AppInfo.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// The saved ShowingTrackInfo flag seeds both dialogReady and the local that picks the
			// load age below.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			dialogReady = gettingTrackInfo;
			errorMessage = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a track-info fetch was in flight. That counts as
			// showing info, which forces a fresh playlist load below.
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			itemName = savedInstanceState.getString("TrackInfoTitle");
			album = savedInstanceState.getString("TrackInfoAlbum");
			artist = savedInstanceState.getString("TrackInfoArtist");
			genre = savedInstanceState.getString("TrackInfoGenre");
			subtitle = savedInstanceState.getString("TrackInfoShoutcast");
			itemDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restored title text is applied at once. A null value leaves the layout's default
			// text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// get the Intent that started us...
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The AutoPlayTrack extra counts only on a fresh create. A restore sets -1, so a
			// rotation never replays a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play only on a fresh launch. A restore after rotation, or a return from the
		// playback notification, must not restart a track.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is loading, no new request is made. Its PLAYLIST_LOADED broadcast will
		// supply the list.
		if (!Audio55331_PlaylistManager.isLoading(this)) {
			// isExpandable decides from the track type and file arrays whether the list is built
			// here or by the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio55331_track_types, R.array.Audio55331_track_files);

			if (!playlistExpandable) {
				// A non-expandable list is built synchronously from the resource arrays. Only the
				// expandable kind goes through the playlist manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Assets for this list live under this folder. expandPlaylist and the asset
				// fallback in onPrepareDialog use the same path.
				expander.folder = "Audio55331/playlist_23";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio55331_track_files,
						R.array.Audio55331_track_titles,
						R.array.Audio55331_track_descriptions,
						R.array.Audio55331_track_types);
				// The built list takes the stored shuffle and repeat modes and records this class
				// as its owner.
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				// refreshList installs the adapter and may run an auto-play that the connection
				// callback could not start yet.
				refreshList();
			} else {
				// needRefresh makes onCreateOptionsMenu keep the refresh action.
				needRefresh = true;
				// Load the saved playlist; force a reload when track info is being shown or fetched
				loadPlaylist(!dialogReady && !gettingTrackInfo ? DEFAULT_MAX_AGE_MILLISECS : 0);
			}
		} else {
			// On a restore, playlistExpandable and needRefresh already came from the saved state,
			// so they are recomputed only on a fresh create.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio55331_track_types, R.array.Audio55331_track_files);
			}
			if (Audio55331_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors resolve the control colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Tints the shuffle indicator with the active colour for SHUFFLE. Otherwise it gets the plain
	 * shuffle drawable in the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		int color = -1;
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			// Shuffle on keeps the current drawable and only changes the tint. The default branch
			// tints inactive and returns.
			case SHUFFLE:
				color = activeColor;
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the local list and the service's list, updates the icon,
	 * persists the mode and shows the toast if one is given. Turning shuffle on reshuffles the
	 * local list every time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when its order differs from the activity's
				// list. A list already in that order is not shuffled a second time.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		// commit writes synchronously, so the next getShuffleMode already reads the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum constant name, and loadShuffleMode reads it back with
				// valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and ONE_TRACK use the active colour,
	 * and OFF uses the inactive one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int color = -1;
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// This tint is replaced by the active colour below, since the final setColorFilter
				// runs after the switch.
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat reaches the service through its setRepeatMode, while the local list's field is set
	 * directly. The mode is persisted under REPEAT_MODE like shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The preference always decides when preferences are available, and a missing key reads as
		// SEQUENTIAL. The playlist and service are consulted only when the preferences object is
		// null.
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

	private Playlist.RepeatMode getRepeatMode() {
		// A missing REPEAT_MODE key reads as OFF. The playlist and service are consulted only when
		// the preferences object is null.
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

	/**
	 * Fixed file name, so the modes survive restarts. It is separate from getPreferences, which
	 * holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev378700.app435370.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns null only when the preferences object is null. Otherwise it returns the stored name,
	 * or OFF when none is stored.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		String repeatMode = Playlist.RepeatMode.OFF.name();
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored string must be a RepeatMode constant name. valueOf throws
			// IllegalArgumentException otherwise.
			repeatMode = prefs.getString("REPEAT_MODE", repeatMode);
			return Playlist.RepeatMode.valueOf(repeatMode);
		} else {
			return null;
		}
	}

	/**
	 * Same pattern as loadRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 * An unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		String shuffleMode = Playlist.ShuffleMode.SEQUENTIAL.name();
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = prefs.getString("PLAYLIST_MODE", shuffleMode);
			return Playlist.ShuffleMode.valueOf(shuffleMode);
		} else {
			return null;
		}
	}

	/**
	 * Stores the first fully visible row, the playlist's player state and its current index. It
	 * runs on every pause and before a manual refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, in which case the top row is stored.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					// listIndex is the value restoreListPosition reads back.
					editor.putInt("listIndex", index);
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
	 * Scrolls to the saved row. The default of 0 puts a list shown for the first time at its top.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Shows the current playlist in the RecyclerView and, once a list and the service both exist,
	 * runs any pending auto-play. onServiceConnected does the same auto-play steps for the case
	 * where the list was ready before the service.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once. Later loads only swap its playlist, so scroll state is
			// kept.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55331));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Auto-play never interrupts a track that is playing, nor a paused track from this
				// same list.
				if (canAutoPlay()) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no pending auto-play there is nothing to start. autoPlayPending stays false
				// from here on.
				if (!autoPlayPending) {
					return;
				}
				if (canAutoPlay()) {
					playTrack(0);
				}
			}
			// Cleared whenever the service and playlist were both present, so one launch
			// auto-plays at most once.
			autoPlayPending = false;
		}
	}

	/**
	 * Maps a RingtoneManager type to its user-visible name for the failure toasts in
	 * setAsRingtone.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Callers pass only the three RingtoneManager types. Any other type is rejected with
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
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
	 * Updates the controls from the service's local broadcasts about playback state, position,
	 * now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a list this activity does not show are ignored entirely.
			if (!isCurrentPlaying()) {
				return;
			}
			if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
				intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name. valueOf throws for null
				// or an unknown name.
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
				// Stopped resets progress and shows play. Preparing shows pause with the new title
				// and zero progress. Playing runs the full updatePlaybackUi. Paused shows play and
				// starts blinking the time.
				switch (ps) {
				case Stopped:
					resetProgressDisplay();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// On stop the title is blanked, except when it already shows the no-track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						// Preparing takes the title from the service, even over an error message.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					// Repeated after updatePlaybackUi because that method does nothing when the
					// seek bar is missing.
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;
				default:
					break;
				}
				// The rows are redrawn after every state change so the highlighted row follows the
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// While stopped, a new now-playing text is blanked unless the no-track text is
					// showing.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes.
			} else if ("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results. A loaded or expanded list replaces the local one
	 * and is passed to the service. A failed load triggers expansion, and an expansion error only
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be worked out before playlist is replaced below, because it compares
				// the service against the list that was showing. A service with no list at all
				// counts as current and receives the loaded list.
				boolean isCurrentPlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
				// Modes are read before the swap so the loaded list inherits the user's saved
				// shuffle and repeat choice, not whatever was stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the list over through a static getter. The broadcast itself
				// carries no playlist.
				Playlist loadedPlaylist = Audio55331_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateServicePlaylist runs before refreshList, so rows are drawn with the
					// new list already carrying the service's current index and state.
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the LOADED path saves again. EXPAND already asks the manager to save
					// after expanding.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// As in onServiceConnected, a paused track of this list resumes blinking after
					// the reload.
					if (audioService != null && isCurrentPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If the saved list could not be loaded, it is rebuilt by expanding from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same steps as PLAYLIST_LOADED, but without saving again, the final UI
				// refresh or the blink check. The spinner stops whether or not a list came back.
				boolean isCurrentPlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio55331_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefresh();
			} else if ("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do when the playlist has been saved.
			} else if ("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS uses the shared PlaylistManager extra name, not this activity's broadcast
				// prefix.
				String status = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
				if (status != null) {
					// STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING needs handling
					// here, which stops the refresh spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefresh();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the audio service, carrying over the current track and player state
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded list to the service while keeping the current track and the player
		// state. If the service holds a different list altogether, it is left alone and nothing is
		// handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The old index is kept only while it still points at the item the service is
					// playing. Otherwise the playing item is searched for in the new list, first
					// as an item and then by its uri. An index that stays -1 or is out of range is
					// never applied.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service holds any list, including one
				// that matched the old local list.
				newPlaylist.playerState = audioService.getState();
			}
			// A null service list skips straight here, so the new list is handed over with its own
			// index and state.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.action.SAVE", null, this, Audio55331_PlaylistManager.class);
		// Load, expand, save and the cache menu's load intent all use this one file name, so they
		// read and write the same file.
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55331_playlist.json");
		// The playlist goes to the manager through a static setter before the service starts. The
		// intent itself carries only the file name.
		Audio55331_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved file within the given age. The answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.action.LOAD", null, this, Audio55331_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55331_playlist.json");
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		// The pending playlist carries no tracks. The manager fills it from the four resource
		// arrays and saves it, and the spinner stops on EXPANDED or ERROR_EXPANDING.
		Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55331.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55331_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio55331/playlist_23";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio55331_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55331_track_files);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55331_track_titles);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55331_track_descriptions);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55331_track_types);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55331_playlist.json");
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefresh();
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, so a Stopped broadcast after a restart
	 * still zeroes it.
	 */
	private void resetProgressDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks the label up on first use and keeps it. The blinker and stopTitleBlink act only once
	 * this lookup has happened.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText changes even when the view is missing, so the saved title and the no-track checks
	 * follow every call.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Points the list at a row, hands the list to the service and sends a PLAY intent with that
	 * index. Nothing is sent when the adapter has no item at the index or the service is not
	 * connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set before the adapter lookup, so the service receives a list already
			// pointing at the chosen track.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", index);
			startService(intent);
			// A null titleView makes the next updatePlaybackUi take the new track's title from the
			// service.
			titleView = null;
			// When not yet bound, the play intent is also used to bind. onServiceConnected then
			// refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Info dialog fields. itemName is the title, genre fills the year row and subtitle fills the
	 * stream-statistics row. All of them are saved and restored with the instance state.
	 */
	String itemName;
	String album;
	String artist;
	String genre;
	String subtitle;
	String itemDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog is working on
	 * it.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * True while the info dialog should show the stored fields. It is saved as ShowingTrackInfo.
	 */
	boolean dialogReady;
	/**
	 * Compared by isNewHtml with a live-stream uri, and saved as LastBad7Html.
	 */
	volatile String errorMessage;
	/**
	 * Inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState read their views from
	 * it.
	 */
	View trackInfoView;

	/** Drops the finished fetch and its item, as the inline callbacks do (used by the helper files). */
	void clearTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/** Dialog 2 opens scrolled to the top (used by the helper files). */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	private boolean isNewHtml(String html) {
		// Null is never new. Any other value is new unless it equals errorMessage, which is
		// volatile because task callbacks may read it off the UI thread.
		return (html == null ? false : !html.equals(errorMessage));
	}


	private TrackInfoLoader pendingCacheItem;
	/**
	 * Set in onCreate for a fresh launch that did not come from the notification. The first
	 * auto-play attempt clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Row named by the AutoPlayTrack extra, where -1 means none. It takes priority over
	 * autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
	 * "Song (A, 1999)". A remote item then gets " " plus its uri. With no title, the uri alone is
	 * used and artist, album and year are ignored. The result is always wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				title = "";
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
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
			text = title;
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (dialogReady && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title shows track_has_no_title.
					textView.setText(itemName != null && itemName.length() > 0 ? itemName : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, stream stats, description) hides its heading,
				// rule and text together when its value is null or empty.
				if (artist == null || artist.length() <= 0) {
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
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (album == null || album.length() <= 0) {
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
						textView.setText(album);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				// The year row is driven by genre. showTrackInfo sets genre to empty, so this row
				// hides after a stream lookup.
				if (genre == null || genre.length() <= 0) {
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
						textView.setText(genre);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (subtitle == null || subtitle.length() <= 0) {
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
						textView.setText(subtitle);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (itemDescription == null || itemDescription.length() <= 0) {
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
						textView.setText(itemDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description text has been
							// laid out. Scrolling earlier would be clamped to the old content
							// height.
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
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Copied to a final local because the listeners and the fallback capture it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live-stream uri equal to errorMessage skips the stats request and shows the
					// dialog with empty stats.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						RemoteTrackInfoTask.DownloadListener listener = new Audio55331DownloadListener(this, item);
						RemoteTrackInfoTask icecastTask = new RemoteTrackInfoTask(listener);
						pendingTask = icecastTask;
						// The task is stored in pendingTask before it runs, so cancelling the
						// progress dialog can stop it.
						icecastTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingItem = item;
				// The tags (or blanks for a track that could not be read) go to the dialog.
				TrackInfoListener listener = new Audio55331TrackInfoListener(this, item);
				if (item.isAsset()) {
					// AssetInfoTask receives an open file descriptor rather than a path.
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : "Audio55331/playlist_23";
						// The asset path is prefixed with the playlist folder when one is set. For
						// example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						// openFd throws for a missing asset, and also for an asset stored
						// compressed in the APK.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							// The dialog still opens, with only the item's title and description.
							handler.post(new Audio55331TrackInfoFallback(this, item));
						}
					}
					return;
				}
				// Anything that is neither a live stream nor an asset is read from its uri in the
				// background.
				RemoteInfoTask urlTask = new RemoteInfoTask(listener);
				pendingTask = urlTask;
				urlTask.execute(new String[] { item.uri });
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// closed and a failure toast is shown.
				if (handler != null) {
					handler.post(new Audio55331InfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Called by the live-stream download listener with the stream statistics. It clears the
	 * pending fetch at once. Then, on the UI thread, it closes the progress dialog, fills the info
	 * fields and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String listenersText = "";
					// empty() is compared by reference. That shared instance means no stats, and
					// only the title and description are shown.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// For example, title "Radio" and song "Tune" give "Radio", two line
							// separators, then "Tune".
							itemName = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							itemName = item.title;
						}
						// A status of 0 reads as offline and any other value as online. Five
						// lines are built, separated by the platform line separator.
						listenersText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						itemName = item.title;
					}
					// Stream results carry no tags, so artist, album and the year row are always
					// blanked.
					subtitle = listenersText;
					artist = "";
					album = "";
					genre = "";
					itemDescription = item.description;
					trackInfoScrollY = 0;
					dialogReady = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the row as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is held.
	 * Without it, the method either explains first with a confirm dialog or asks directly. The
	 * answer then reaches onRequestPermissionsResult, which uses the stored pair.
	 */
	private void checkPermissionAndSet(final int requestCode, final int position) {
		// position is the row position from the context menu. It is kept as
		// pendingRequestType and later passed as setAsRingtone's position.
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// The request uses pendingRequestCode because the dialog answer
							// arrives after this method has returned.
							ActivityCompat.requestPermissions(Audio55331.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						// Negative, cancel and any other answer drop the pending request, so a
						// later result cannot act on a stale row.
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			} else {
				// The direct request passes requestCode, which equals the pendingRequestCode
				// stored above.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// requestCode picks the type: 1 is ringtone, 2 notification sound and 3 alarm sound.
			// Any other code sets nothing but still clears the pair.
			switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Once acted on directly, the pending pair is cleared just as
			// onRequestPermissionsResult would clear it.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the user to allow changes to system settings. The pair is stored first, so that
	 * onActivityResult can resume the same row and type after the settings screen.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					// Open the write settings permission window
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the write-settings screen for this package only, and its result comes
					// back to onActivityResult.
					intent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	private void setAsRingtone(int position, int type) {
		// Checks run in this order: storage is mounted, a playlist exists, the index is valid, the
		// item is not a live stream, and for ringtones the device has telephony. Each failure
		// shows its own toast.
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getRingtoneTypeName fills the type's name into the message.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (type == RingtoneManager.TYPE_RINGTONE) {
						if (!hasTelephony()) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					// SetRingtoneService receives the item, the playlist's asset folder and the
					// RingtoneManager type. Its answer comes back as a RINGTONE_SET or ERROR
					// broadcast.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) { share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); share.setIcon(R.drawable.ic_share_black_24dp); }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable playlists. When it is removed, refreshItem
		// is nulled so show and hide become flag-only.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// An expansion started before the menu was created is shown now, because showRefresh
			// had no item to animate then.
			if (refreshAnimating) {
				showRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				int shuffleModeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleModeMenu.findItem(shuffleModeItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem selectedItem = repeatModeMenu.findItem(repeatModeItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Inflated with a null parent because the AlertDialog supplies the container.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing or cancelling the info dialog clears dialogReady, so a later
					// restore does not reopen it.
					dialogReady = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialogReady = false;
				}
			})
			.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			// Indeterminate, since the fetch reports no progress.
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog also cancels the running fetch, so its
					// listener never opens the info dialog afterwards.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Accent colour passed to AppInfo.getAppName, or -1 until onCreate resolves it.
	 */
	int defaultColor = -1;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The list position is saved before expanding, so refreshList can restore it when the
			// expanded list arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			processed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			processed = true;
			break;
		case R.id.goto_current_track:
			// goto_current_track only shows a toast here.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;
		// The shuffle entries leave processed false, so the superclass still sees the selection.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
		{
			// Repeat entries take effect only once a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.share:
		{
			String nowPlaying = "";
			// Share text prefers the service's now-playing text once it is prepared. Otherwise it
			// uses the playlist's current item, and finally the app name.
			boolean serviceIsActive = (audioService != null && audioService.isPrepared());
			if (serviceIsActive) {
				String title = audioService.getNowPlayingText();
				// For example, now-playing "Song" from a remote item at uri U gives the
				// listening_to text for "Song", then a space and U.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					String streamName = "";
					// The stream uri is separated by a space only when some now-playing text came
					// before it.
					if (nowPlaying.length() > 0) {
						streamName += " ";
					}
					streamName += currentItem.uri;
					nowPlaying += streamName;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Reached only when the service is missing or not prepared. describeTrack then
				// builds the text from the playlist's current item.
				nowPlaying = describeTrack(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				// With nothing else to share, the app name fills the listening_to text.
				nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			processed = true;
			break;
		}
		default:
			break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause and restored by refreshList.
		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onItemClick(int rowIndex) {
		if (rowIndex < 0) {
			return;
		}
		playTrack(rowIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
		if (playlist != null && playlist.isValidIndex(rowIndex)) {
			AudioItem item = playlist.getItem(rowIndex);
			if (item != null) {
				// The info entry appears only when the row has an item. Otherwise the header falls
				// back to a generic title.
				menu.setHeaderTitle(item.title);
				menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on a device with telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Row menu items are added with the row index as item id and the action as group id (see
		// onCreateItemContextMenu). An item id of -1 is passed to super.
		int position = menuItem.getItemId();
		if (position != -1) {
			int type = menuItem.getGroupId();
			// Info stores the item and opens the progress dialog, and onPrepareDialog then starts
			// the fetch.
			if (type == 6) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						pendingItem = item;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			} else {
				switch (type) {
				case 1:
					if (ringtoneEnabled) {
						// The settings permission is checked here first. Storage is checked
						// afterwards, in checkPermissionAndSet.
						if (canWriteSettings()) {
							checkPermissionAndSet(PERMISSION_REQUEST_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSet(PERMISSION_REQUEST_ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String nowPlaying = describeTrack(item);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							// This request code is for the play PendingIntent. The nested load
							// PendingIntent draws its own code below.
							int requestCode = RequestCodeGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String title = item.title;

							// The PLAY action is named directly, so this intent can be built
							// without a bound service.
							final Intent intent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", position);
							intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX", Audio55331_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", title);
							}

							Intent loadIntent = Audio55331_PlaylistManager.createLoadIntent(this, "Audio55331_playlist.json");

							// Each PendingIntent gets its own request code. PendingIntents that
							// differ only in extras would otherwise be treated as the same one.
							intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
							// The play intent carries the playlist id, the manager prefix and a
							// load intent. Playback can then start after the download even if this
							// activity is gone.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									// With the cache service bound, the download starts directly.
									// Otherwise a DOWNLOAD intent starts the service, carrying the
									// same autoplay PendingIntent.
									audioCacheService.startDownload(item.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							// Queue only: the download starts later with autoplay off.
							if (audioCacheService != null) {
								audioCacheService.queueDownload(item.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancel needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				// Groups 14 and 15 both start the row's track.
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause, stop and rewind act only when the row is the current track of the
						// list the service holds.
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean changeUi = false;
						if (isCurrentTrack) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							// Rewind seeks the playing track back to 0.
							audioService.seekTo(0);
							changeUi = true;
						}
						// Cache progress is reset even when the row is not the current track.
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							changeUi = true;
						}
						if (changeUi) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// Delete goes to the bound service directly, or to a DELETE intent
							// that starts the cache service.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
				}
			}
			// Every recognised group consumes the selection, even when its conditions left nothing
			// to do.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
		// disables the ringtone entry.
		return (tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true);
	}

	/**
	 * These are placeholders until applyThemeColors runs at the end of onCreate, and they are kept
	 * when the toolbar theme attribute resolves to 0.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Controls and labels take the active colour. Only the shuffle and repeat indicators start in
	 * the inactive colour, until updateShuffleIcon and updateRepeatIcon tint them again.
	 */
	private void applyThemeColors(int toolbarColor) {
		// -1 means resolve the active colour from the toolbar theme. The inactive colour starts
		// equal to the active one and is derived from the theme only when that attribute resolves.
		if (toolbarColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resId));
			}
		} else {
			activeColor = toolbarColor;
		}
		inactiveColor = activeColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), activeColor);
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentText = (TextView)findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int statusColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// statusColor becomes the active control colour, and -1 falls back to the theme.
		applyThemeColors(statusColor);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The class names of possible parent activities come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only media fails the check.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean canWriteSettings() {
		// Below API 23 no runtime write-settings grant exists, and Settings.System.canWrite is
		// available only from API 23.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file that exists at the path
	 * the service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Set in onCreateOptionsMenu when refresh is kept, and null otherwise.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	/**
	 * True for expandable lists. It decides whether the refresh action is kept and is saved as
	 * NeedRefreshAction.
	 */
	private boolean needRefresh;

	/**
	 * refreshAnimating means "show the spinner once the menu item exists". It is cleared as soon
	 * as the spinner is applied, and onCreateOptionsMenu shows it later if it is still set.
	 */
	private void showRefresh() {
		refreshAnimating = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
	}

	/**
	 * Collapses the spinner if the menu item exists, and always clears a pending show.
	 */
	private void hideRefresh() {
		refreshAnimating = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Brings each playlist item's cache entry in line with the cache settings and with what the
	 * service is doing. It returns Boolean true when any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute. The task reads the activity's playlist and both services from its
		 * background thread.
		 */
		Audio55331 activity;

		@Override
		protected void onCancelled() {
			return;
		}

		@Override
		protected Object doInBackground(Object[] parameters) {
			boolean changesMade = false;
			// Without a playlist or a bound cache service the result is false, so nothing is
			// redrawn.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return changesMade;
			}
			// Both settings are read once per run.
			boolean cacheMarked = CacheSettings.isCachingEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			// With a connected service, the pass also sets the current row's cache state to
			// PLAYING, STREAMING or PAUSED. Without a service, only marks and finished downloads
			// are reconciled.
			if (activity.audioService != null) {
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem;
				if (isCurrentPlaylist) {
					currentItem = activity.audioService.getCurrentItem();
				} else {
					// For a list the service is not playing, an empty item stands in so that no
					// row matches as the current one.
					currentItem = AudioItem.empty();
				}
				int count = activity.playlist.size();
				for (int index = 0; index < count; ++index) {
					// Cancellation is checked for each item, so onStop stops the loop between
					// rows.
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String fileUri = item.uri;
						boolean matchesCurrentItem = item.isSameAs(currentItem);
						if (activity.audioCacheService.isItemPresent(fileUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
							// A marked item stays marked only while always-cache is on and its
							// file still exists on disk.
							if (cacheItem.marked) {
								// Verify marked file is still in cache if marked files are always cached...
								if (!(cacheMarked && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemMarked(fileUri, false);
									changesMade = true;
								}
							} else {
								// An unmarked finished download is either adopted as marked, when
								// always-cache is on and the file exists, or reset to NONE.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheMarked && activity.isCachedFileAvailable(cacheItem.fileName)) {
										// Mark the existing cached file...
										activity.audioCacheService.setItemMarked(fileUri, true);
									} else {
										activity.audioCacheService.setItemState(fileUri, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// A queued item starts downloading only with auto-download on, and
							// never for a live stream or a non-cacheable item.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else {
								// A PLAYING or STREAMING state left on any item other than the
								// service's current one is turned into STOPPED.
								if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !matchesCurrentItem)) {
									activity.audioCacheService.setItemState(fileUri, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}
						}
						if (isCurrentPlaylist && matchesCurrentItem) {
							CacheItem.CacheState state;
							// isStreaming picks STREAMING over PLAYING while playback runs.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								// A stopped service leaves the current item's cache state
								// untouched.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemState(fileUri, state);
							changesMade = true;
						}
					}
				}
			} else {
				// Without the service, no row can be current, so only the marked and DOWNLOADED
				// checks run.
				int count = activity.playlist.size();
				for (int index = 0; index < count; ++index) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String fileUri = item.uri;
						if (activity.audioCacheService.isItemPresent(fileUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
							if (cacheItem.marked) {
								// Verify marked file is still in cache if marked files are always cached...
								if (cacheMarked && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemMarked(fileUri, false);
								changesMade = true;
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheMarked && activity.isCachedFileAvailable(cacheItem.fileName)) {
									// Mark the existing cached file...
									activity.audioCacheService.setItemMarked(fileUri, true);
								} else {
									activity.audioCacheService.setItemState(fileUri, CacheItem.CacheState.NONE);
								}
								changesMade = true;
							}
						}
					}
				}
			}
			return changesMade;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast holds.
			Boolean changesMade = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled, for
			// example by onStop.
			if (!isCancelled() && changesMade && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Created in the cache connection callback, then cancelled and nulled in onStop.
	 */
	CacheSyncTask cacheTask;

	/**
	 * The list this activity shows and controls. After onServiceConnected adopts the service's
	 * list, it can be the same object the service holds. It is null until built or loaded.
	 */
	Playlist playlist;

	/**
	 * Request codes for the storage permission. checkPermissionAndSet and
	 * onRequestPermissionsResult map each to a RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
	/**
	 * Dialog ids share values with permission request codes, but the two are never compared with
	 * each other.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, so a saved playlist younger than one day counts as
	 * current. Passing 0 in its place asks the playlist manager for a fresh load.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * The pending request code and row position kept across a permission dialog. A value of -1 in
	 * either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared whatever the outcome, so a second result for the same
		// request does nothing.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Coming back from the system write-settings screen resumes the same request,
				// which now goes through the storage permission check.
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					checkPermissionAndSet(pendingRequestCode, pendingRequestType);
				}
			} else {
				// Settings are still not writable, so the pending request is dropped.
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One listener serves both buttons, so callers tell them apart by the which value.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so quick mode toggles replace the text rather than
			// queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(Audio55331.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Created on first use by showToast.
	 */
	private Toast toast = null;
}
