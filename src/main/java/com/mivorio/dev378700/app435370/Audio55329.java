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
import android.content.res.AssetManager;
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
 * The activity is the click listener for its own transport buttons and also the item-click and
 * context-menu listener that PlaylistAdapter calls back. All list taps, long presses and button
 * presses therefore end up in methods of this class.
 */
public class Audio55329 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debugLogging = true;
	/**
	 * Static, so a single helper is shared by every instance of the screen; isParentReachable is
	 * its only use here.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceBinding is set when bindService is requested and is cleared only in onStop, so
	 * onStart does not send a second bind while the first connection is still pending.
	 * serviceBound changes only in the connection callbacks and in onStop.
	 */
	private boolean serviceBinding = false;
	/**
	 * On connect it takes the service out of the ServiceBinder's reference, refreshes the
	 * transport bar and reconciles the screen's playlist with the service's. It then uses up any
	 * pending autoplay and repaints the shuffle and repeat indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			// This refresh runs before the playlist reconciliation below, so it compares against
			// whatever local playlist existed when the bind finished. playTrack, if autoplay
			// fires, refreshes the bar again.
			updatePlaybackUi();

			// When the service is paused on this screen's playlist, the elapsed-time label starts
			// blinking. This matches what the Paused case of AudioServiceReceiver does, so a
			// screen that reconnects to a paused track shows the same cue.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is not the same as the local one is left alone
				// here. Only playTrack or the play button hand the local list over in that case.
				if (activePlaylist != null && activePlaylist.size() != 0) {
					// An equivalent list already in the service replaces the local instance, so
					// screen and service share one object and one current index. startPosition is
					// reset to 0 and autoStart is turned off before any playTrack call below.
					if (playlist.isSameAs(activePlaylist)) {
						playlist = activePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// A track index from the launch intent takes priority over the plain start of
				// track 0. Both flags are cleared so a later rebind does not start playback again.
				// Like refreshPlaylistView, this path plays only when the service is stopped, or
				// paused on another playlist.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay()) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay()) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// The indicators are refreshed last because getShuffleMode and getRepeatMode consult
			// playlist and audioService as fallbacks, and both may have changed above.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * After the bind, the cache service is pointed at the shared cache file and given this
	 * screen's own cache file name for mergeAndDeleteCache. Then a CacheSyncTask is started to
	 * reconcile cache records against the playlist off the main thread.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio55329_cache.dat");
			// A new task is made on each connect. onStop cancels the task held in this field and
			// clears it.
			cacheTask = new CacheSyncTask();
			// activity must be set before execute, because doInBackground reads the activity's
			// playlist and services straight away.
			cacheTask.activity = Audio55329.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};
	private TrackInfoLoader pendingCacheRequest;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * These are set once in onCreate from the launch intent. They are used up by whichever of the
	 * service connection or refreshPlaylistView first finds both a playlist and a service. An
	 * index of -1 means no explicit track was asked for.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;
	/**
	 * True when the resource arrays describe a playlist the manager has to load or expand. In that
	 * case the playlist arrives by broadcast instead of being built in onCreate, onRestart reloads
	 * or re-expands it, and onStop saves it.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private boolean configChanging;

	/**
	 * The ringtone kind (1, 2 or 3, as in checkExternalPermission) and track index are kept across
	 * the confirm dialog, the runtime permission prompt and the round trip to the settings screen.
	 * -1 in either field means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Each run toggles the elapsed-time label between visible and invisible. The blinker is
	 * started when playback pauses and stopped by stopBlink, which also forces the label visible
	 * again.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The flag is flipped after it is applied. With blinkVisible starting false, the
				// first tick hides the label and the second shows it.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Created during field initialisation on the thread that builds the activity. Runnables posted
	 * from showTrackInfo and from the track-info failure paths therefore run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second by posting itself on the seek bar, and only keeps
	 * going while the service reports playing. Polling therefore stops on its own after pause or
	 * stop; updatePlaybackUi starts the first run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					String time;
					// A position of -1 is treated as unknown and the elapsed label then reads
					// 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(pos);
						time = "0:00";
					}
					setCurrentTimeText(time);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Holds the track whose info is being fetched for the progress dialog. It is cleared when the
	 * fetch ends, is cancelled or the activity is destroyed, and it is saved across recreation
	 * under GettingTrackInfo.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a live-stream URI by isNewBadHtml: a match skips the remote fetch and the
	 * dialog opens with empty stream info. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh progress that came before the refresh menu item
	 * existed. onCreateOptionsMenu replays it, and it survives recreation through the saved state.
	 */
	private boolean startProgressOnReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is set whenever the resource
	 * arrays describe an expandable playlist.
	 */
	private boolean needRefreshAction;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view is found. Several places
	 * compare it with the no_track string to decide whether the title may be overwritten or
	 * blanked.
	 */
	private String statusText;

	/**
	 * State of the track-info dialog (id 2): the inflated view, whether it is meant to be showing,
	 * its scroll offset and the strings onPrepareDialog puts into it. All but the view are saved
	 * in onSaveInstanceState, so the dialog can be rebuilt after recreation.
	 */
	View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private CacheSyncTask cacheTask;
	/**
	 * One Toast is reused, so quick shuffle or repeat toggles replace the text shown instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * These flags gate the context-menu entries and the share action. All start true and nothing
	 * in this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Taken from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppInfo, and the share paths pass it to
	 * AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * The vibrant swatch colour last applied to the controls background by onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * activeColor tints play, pause, prev, next, the title and the time labels. inactiveColor is
	 * the off tint of the shuffle and repeat indicators. Both start at the same value until
	 * applyToolbarColors derives them from the toolbar theme or a swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Builds the share text for one item. It takes the title, adds a bracketed list of whichever
	 * of album, artist and year are non-empty, joined by a comma and a space, and for remote items
	 * appends the URI, then wraps the whole in listening_to. Example: title Song, album A, no
	 * artist, year 1999, a local item gives Song (A, 1999). With no title the URI alone is used.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// needComma is set once any part is written, so separators go only between present
				// parts. Example: artist only gives Song (B), with no leading comma.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					boolean needComma = false;
					if (hasAlbum) {
						needComma = true;
						title += album;
					}
					if (hasArtist) {
						if (needComma) {
							title += ", ";
						}
						needComma = true;
						title += artist;
					}
					if (hasYear) {
						if (needComma) {
							title += ", ";
						}
						title += year;
					}
					title += ")";
				}
				// The URI is added only on the titled path. The title is non-empty here and only
				// grows, so the separating space is added in every case.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				desc = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					desc = item.uri;
				}
			}
		}
		// A null item, or an item with neither title nor URI, formats listening_to with an empty
		// string.
		return getString(R.string.listening_to, desc);
	}

	// requestType: 1 = ringtone, 2 = notification sound, 3 = alarm sound (also used as the permission request code)
	private void checkExternalPermission(int requestType, int trackIndex) {
		pendingRingtoneType = requestType;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(Audio55329.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// This reads the field rather than the parameter. The pair is still
							// set at this point, because only the negative-button and cancel paths
							// clear it.
							ActivityCompat.requestPermissions(Audio55329.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio55329.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		} else {
			// An unknown requestType falls to default and sets nothing, but the pending pair is
			// still cleared below.
			int ringtoneType;
			switch (requestType) {
			case 1:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				setRingtone(trackIndex, ringtoneType);
				break;
			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				setRingtone(trackIndex, ringtoneType);
				break;
			case 3:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				setRingtone(trackIndex, ringtoneType);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * -1 means no swatch colour. activeColor then comes from the toolbar theme's primary colour,
	 * and keeps its previous value if the theme attribute resolves to 0. inactiveColor is the
	 * theme's secondary text colour derived from activeColor, or activeColor itself when there is
	 * no theme. Views that cannot be found are skipped one by one.
	 */
	private void applyToolbarColors(int tintColor) {
		if (tintColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
			}
		} else {
			activeColor = tintColor;
		}

		// inactiveColor starts equal to activeColor, so without a toolbar theme the off indicators
		// get the same tint as the active controls.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeColor);
		}
	}

	/**
	 * Scrolls to the first fully visible row that saveListState stored in this activity's private
	 * preferences, or to row 0 when nothing was stored. A null layoutManager means no scroll.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state name and current index
	 * when a playlist exists. commit writes synchronously, so the values are on disk before
	 * onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// example with an empty list; this is stored as 0, so restoreListScroll never gets a
			// negative index.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
	 * the saved scroll and uses up autoplay the same way the service connection does. Whichever of
	 * the two first sees both playlist and service starts playback, and the other finds the flags
	 * already cleared.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55329));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				if (canAutoPlay()) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				if (canAutoPlay()) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Asks the PlaylistManager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the MAX_AGE_MILLISECS extra; the callers pass 86400000 ms, which is one day, or 0. The
	 * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.action.LOAD", null, this, Audio55329_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55329_playlist.json");
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The seek bar is looked up on every call because onStop nulls the field. When the service is
	 * on this screen's playlist, it enables seeking, sets the maximum to the duration, updates
	 * both times and starts the poller if playing. Otherwise it puts the bar into a disabled zero
	 * state showing no_track and stops the blinking.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not yet known, nothing has been
					// set, or it still reads no_track. This keeps an error or stream title set by
					// a broadcast.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					// A duration of -1 is shown as 0:00, like an unknown position.
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					} else {
						time = "0:00";
					}
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on every refresh. Only user drags act: they
				// seek the service when it is on this playlist and update the elapsed label at
				// once instead of waiting for the poller.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seek, int pos, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(pos);
							}
							String time = TimeFormatter.format(pos);
							setCurrentTimeText(time);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seek) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seek) {
					}

				});
				// The buttons follow the service's playing flag, filtered again by
				// isPlayingCurrentPlaylist inside updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// After the reset the rows are rebound so the adapter redraws them against the
				// idle state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on this screen's playlist. Example: the service plays another screen's list, so
	 * play stays visible here even though audio is playing. Buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean visibility = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visibility) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visibility) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The SAVE intent carries only the file name. The playlist itself goes through the manager's
	 * static setter, which must be called before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.action.SAVE", null, this, Audio55329_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55329_playlist.json");
		Audio55329_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * SHUFFLE gets the activeColor tint. SEQUENTIAL, and any other value, resets the shuffle icon
	 * and keeps inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int indicatorColor = inactiveColor;
			switch (mode) {
				case SHUFFLE:
					indicatorColor = activeColor;
					break;
				case SEQUENTIAL:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
			}
			indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode preferences live in a file with a fixed name that is not derived from this class's
	 * name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev378700.app435370.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the local playlist and then to the service's playlist, stores it under
	 * PLAYLIST_MODE and shows a toast only when msg is non-empty. Turning shuffle on reshuffles
	 * the local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist activePlaylist = null;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when its order differs from the local
				// list, or when there is no local list. When both are the same object, as after
				// the connection adopts the service's list, it is therefore not shuffled twice.
				boolean regenerate = playlist != null ? !activePlaylist.hasSameOrder(playlist) : true;
				if (regenerate) {
					activePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeString = mode.name();
				editor.putString("PLAYLIST_MODE", modeString);
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use activeColor with the repeat or repeat-one icon. OFF and any
	 * other value show the repeat icon in inactiveColor. The last setColorFilter call decides the
	 * tint for every branch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int indicatorColor = inactiveColor;
			switch (mode) {
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicatorColor = activeColor;
					break;
				case ONE_TRACK:
					indicatorColor = activeColor;
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
			}
			indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the service takes the mode through its own setter, while the local
	 * playlist's field is set directly. The mode is then stored under REPEAT_MODE and a toast is
	 * shown only for a non-empty msg.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeString = mode.name();
				editor.putString("REPEAT_MODE", modeString);
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * holds an item, that the item is not a live stream and, for TYPE_RINGTONE only, that the
	 * device has a phone radio. The first failed check shows a long toast and stops. On success
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// The phone check applies only to ringtones. Notification and alarm sounds go ahead on
		// devices without a phone radio.
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException. Callers pass the types mapped in checkExternalPermission or
	 * onRequestPermissionsResult.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	}

	/**
	 * Null or empty messages are ignored. The toast is created on first use with empty text, and
	 * its text is replaced before each show.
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

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True only when the service is bound and holds a playlist that isSameAs this screen's,
	 * whatever its play state. It gates transport UI updates, service broadcasts and the routing
	 * of prev and next.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
	private boolean canAutoPlay() {
		// Callers reach this only after checking that audioService is non-null.
		return audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
	}

	/**
	 * Before Android M (API 23) writing system settings needs no runtime grant, so the check
	 * passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns true when there is no telephony service and when the reported phone type is anything
	 * but NONE. Only a present TelephonyManager that reports PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio55329_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A vibrant colour of -1 leaves the controls background as it was. The muted colour goes
	 * straight to applyToolbarColors, where -1 falls back to the theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(mutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The list position is saved on every pause, so restoreListScroll can put the list back after
	 * recreation or after the playlist reloads. configChanging is reset here after
	 * onRetainCustomNonConfigurationInstance set it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * This applies only to a manager-backed playlist. The status the manager stored decides
	 * whether expansion runs again (EXPANDED) or the saved JSON is reloaded with a one-day limit
	 * (SAVED); any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio55329_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change. onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog's strings, the pending info item, the refresh-progress flags,
	 * expandability and the title text; onCreate reads them back. The scroll offset is taken from
	 * the live scroll view, and stored, only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the transport bar and wires its buttons, sets up the list, restores saved
		// dialog and refresh state, decides autoplay from the launch intent, and then either asks
		// the manager to load the playlist or builds it directly from resource arrays.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio55329_activity_title);

		// The controls come from a ViewStub. With setInflatedId(NO_ID) the inflated root keeps
		// whatever id the music_controls layout gives it instead of taking the stub's id.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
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

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// This local copy also becomes true when a track-info fetch was pending, without changing
		// the field. It feeds the max-age choice below.
		boolean showingTrackInfo = false;
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// All restoration happens here and not in onRestoreInstanceState, which only calls the
		// base class.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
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
				setTrackTitle(statusText);
			}

			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// An explicit track is taken only on a fresh launch, so a recreated activity never
			// autoplays again. A launch from the notification turns off the default track-0
			// autoplay, but not an explicit AutoPlayTrack index.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading, no new request is sent; its broadcast will bring
		// the playlist.
		boolean isPlaylistLoading = Audio55329_PlaylistManager.isLoading(this);
		if (!isPlaylistLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio55329_track_types, R.array.Audio55329_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAgeMillis is 0 when either the field or the local flag shows a track-info
				// dialog was showing or pending, and 86400000, one day, otherwise.
				long maxAgeMillis = this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L;
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays with
				// the stored modes. refreshPlaylistView then shows it and uses up autoplay if the
				// service is already bound.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio55329/playlist_21";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio55329_track_files, R.array.Audio55329_track_titles, R.array.Audio55329_track_descriptions, R.array.Audio55329_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshPlaylistView();
			}
		} else {
			// While loading, expandability is worked out again only on a fresh launch; a recreated
			// activity keeps the values restored above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio55329_track_types, R.array.Audio55329_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The options menu does not exist yet at this point in onCreate, so showRefreshAction
			// will usually only record the request in startProgressOnReady.
			if (Audio55329_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the theme-derived colours until a swatch arrives through
		// onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs. Id 2 is the track-info viewer, built once around an inflated layout that
	 * onPrepareDialog fills. Id 3 is an indeterminate progress dialog whose preparation starts the
	 * info fetch. Dismissing dialog 2 either way clears showingTrackInfo, so it is not brought
	 * back after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setView(trackInfoView);
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					showingTrackInfo = false;
				}
			};
			builder.setPositiveButton(android.R.string.ok, okListener);
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			};
			builder.setOnCancelListener(cancelListener);
			dialog = builder.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and removes the dialog, so
			// the next showDialog(3) builds a fresh one and prepares it again. Without a running
			// task the cancel only closes it.
			DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			};
			progressDialog.setOnCancelListener(listener);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set, and a progress request queued before the menu
	 * existed is replayed through showRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareItem;
		if (shareOptionEnabled) {
			shareItem = menu.findItem(R.id.share);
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

		boolean createdOptionsMenu = false;

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, createdOptionsMenu);
	}

	/**
	 * Cancels any running info fetch and drops the service reference. The service was already
	 * unbound in onStop.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle cases leave handled false, so the base class also sees those items after the
	 * mode is set. The repeat cases do the same when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(Audio55329.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// Stop is sent as an intent with the service's own stop action rather than as a direct
			// call on the bound instance.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio55329.this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
			{
				// The list position is saved first. refreshPlaylistView, which runs when
				// PLAYLIST_EXPANDED arrives, restores it from the preferences.
				saveListState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share:
			{
				// Prefers the service's now-playing text, unless it is no_track, followed by the
				// URI of a remote current item. Without a prepared service it describes the
				// playlist's current item. If both give nothing, the app name is shared. Example:
				// a prepared service whose text is no_track on a local item leaves the message
				// empty, so the app name is used.
				String shareMessage = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							shareMessage = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMessage = describeItem(playlist.getCurrentItem());
				}
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(share);
				handled = true;
				break;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Runs each time a managed dialog is shown. For id 2 it sets the title, or track_has_no_title,
	 * and for artist, album, year, stream details and description it shows or hides the heading,
	 * divider and text trio depending on whether the string is non-empty. For id 3 it starts the
	 * fetch that fills those strings.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				String text = trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
				title.setText(text);
			}
			View line = null;
			View label = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			label = null;
			line = null;
			label = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			label = null;
			line = null;
			label = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			label = null;
			line = null;
			label = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			label = null;
			line = null;
			label = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text has been laid out. It
					// restores the offset saved in onSaveInstanceState, or 0 for a newly opened
					// dialog. The offset is applied only when a description is present.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						Runnable scroller = new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						};
						scrollView.post(scroller);
					}
				}
			} else {
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams fetch remote stream metadata, unless the URI matches lastBadHtml, in
			// which case the dialog opens with empty info. Asset tracks open their file and read
			// its tags; other tracks go through RemoteInfoTask. When no item is pending, the error
			// runnable is posted instead.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;

						Audio55329DownloadListener tracker = new Audio55329DownloadListener(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(tracker);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					Audio55329TrackInfoListener tracker = new Audio55329TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(tracker);
						pendingTask = task;
						try {
							AssetManager assets = getAssets();
							String name = item.uri;
							// Example: folder Audio55329/playlist_21 and uri a.mp3 open
							// Audio55329/playlist_21/a.mp3. A null or empty folder opens the bare
							// uri, and without a playlist the fixed folder is used.
							String folder = playlist != null ? playlist.folder : "Audio55329/playlist_21";
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor afd = assets.openFd(name);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio55329TrackInfoFallback(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(tracker);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio55329InfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Each time the menu is shown, it checks the submenu entries that match the current shuffle
	 * and repeat modes. OFF and any unknown repeat value check repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = submenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem selectedItem = submenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone kinds from checkExternalPermission, and a grant
	 * retries setRingtone with the stored track index. A denial or an empty result does nothing.
	 * The pending pair is cleared in every case, including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Seeds the manager with a playlist that carries the folder, source, modes and owner but no
	 * tracks added here. It then passes the resource array ids so the service can fill the list
	 * and save it as JSON. The intent uses the application context, and expansion ends with a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55329_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio55329/playlist_21";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio55329_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55329_track_files);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55329_track_titles);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55329_track_descriptions);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55329_track_types);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55329_playlist.json");
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The progress shows now, or once the menu exists.
		showRefreshAction();
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers, each only when
	 * not already done, then refreshes the transport bar. onStop reverses each step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service's connection sets the cache files and merges this screen's cache.
		if (!cacheBound) {
			// The return value of bindService is stored directly, so cacheBound is true from the
			// request onwards, before onServiceConnected runs. A failed bind leaves it false, and
			// the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// With audioService still null on a first start this shows the idle state; the connection
		// callback refreshes it once the service arrives.
		updatePlaybackUi();
	}

	/**
	 * Saves a manager-backed playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds both services, unregisters the receivers, drops view
	 * references that updatePlaybackUi and setTrackTitle look up again, and collapses the refresh
	 * progress.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio55329_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Expands the refresh item's action view as the progress indicator. With no menu item yet, it
	 * records the request in startProgressOnReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	/**
	 * The queued request is cleared even when there is no menu item to collapse.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressOnReady = false;
	}

	/**
	 * The stored preference wins. loadShuffleModePref returns null only when the preferences
	 * object is null, so the playlist, service and SEQUENTIAL fallbacks apply only then. A mode
	 * that was never stored reads as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleModePref();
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
	 * Same order as getShuffleMode: the stored preference first, with a missing entry reading as
	 * OFF; the playlist, service and OFF fallbacks apply only without a preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();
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

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
	 * setShuffleMode only writes names taken from mode.name().
	 */
	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode modePref = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			modePref = Playlist.ShuffleMode.valueOf(modeString);
		}
		return modePref;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode modePref = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			modePref = Playlist.RepeatMode.valueOf(modeString);
		}
		return modePref;
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected when possible
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Callers assign playlist before calling, so playlist and newPlaylist are the same
				// object here. A service list that matches it skips the index lookup. Otherwise a
				// service list that is not the same as the new one belongs to another list, and
				// nothing is handed over.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's stored index is trusted only if it still points at the item
					// the service reports as current. Otherwise the current item is looked up in
					// the new list, first by item and then by URI. Example: after re-expansion the
					// playing track sits at 5 instead of 3, so index becomes 5 once indexOf finds
					// it.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null) {
							index = newPlaylist.indexOf(newItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(newItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, which saveListState later
				// stores under playerState.
				newPlaylist.playerState = audioService.getState();
			}
			// When the service had no playlist, the new one is handed over directly, without any
			// index lookup.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded list replaces the screen's playlist with
	 * the stored modes, is synced to the service and shown. NOT_LOADED falls back to expansion,
	 * and ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isPlaylistSame;
			Playlist activePlaylist;

			String action = intent.getAction();
			if ("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isPlaylistSame is worked out against the old playlist before it is replaced, and
				// a service with no playlist counts as the same. In that case the service gets the
				// new list again below, even if syncPlaylistWithService returned early.
				if (audioService == null) {
					isPlaylistSame = false;
				} else {
					isPlaylistSame = true;
					activePlaylist = audioService.getPlaylist();
					if (activePlaylist != null) {
						isPlaylistSame = activePlaylist.isSameAs(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio55329_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					Playlist.ShuffleMode newShuffleMode = getShuffleMode();
					updateShuffleIndicator(newShuffleMode);
					Playlist.RepeatMode newRepeatMode = getRepeatMode();
					updateRepeatIndicator(newRepeatMode);

					// A loaded list is saved straight back through the manager. The expanded
					// branch relies instead on SAVE_AFTER_EXPANDING in the expand request.
					savePlaylist();
					if (isPlaylistSame) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			} else {
				if ("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// No usable saved copy was found, so the list is rebuilt from the resource
					// arrays.
					startPlaylistExpand();
				} else if ("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					if (audioService == null) {
						isPlaylistSame = false;
					} else {
						isPlaylistSame = true;
						activePlaylist = audioService.getPlaylist();
						if (activePlaylist != null) {
							isPlaylistSame = activePlaylist.isSameAs(playlist);
						}
					}
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					Playlist loaded = Audio55329_PlaylistManager.getCurrentPlaylist();
					if (loaded != null) {
						playlist = loaded;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						syncPlaylistWithService(playlist);

						refreshPlaylistView();

						Playlist.ShuffleMode newShuffleMode = getShuffleMode();
						updateShuffleIndicator(newShuffleMode);
						Playlist.RepeatMode newRepeatMode = getRepeatMode();
						updateRepeatIndicator(newRepeatMode);

						if (isPlaylistSame) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}
					// The progress is hidden whether or not the manager had a playlist to deliver.
					hideRefreshAction();
				}
				else if ("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				} else if ("com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.ERROR".equals(action)) {
					String status = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
					if (status != null) {
						// valueOf throws on a status name that is not a PlaylistStatus constant.
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
						switch (playlistStatus) {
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
	 * Ignores every broadcast while the service is not on this screen's playlist, so another
	 * screen's playback does not move this seek bar or title. STATE_CHANGED maps each playback
	 * state to button, blink, progress and title changes and then rebinds the rows.
	 * POSITION_CHANGED moves the bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
				int playerTypeOrdinal = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// Pause is shown while the track is being prepared, and the elapsed time goes back
				// to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
				{
					// updatePlaybackUi reloads the duration and starts the progress poller, which
					// stops itself once the service no longer reports playing.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				}
				case Paused:
					// The blinking elapsed time marks the paused state; stopBlink ends it when the
					// state moves to preparing, playing or stopped.
					updatePlayPauseButtons(false);

					if (blinkHandler != null) {
						blinkHandler.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();

					// A real title is blanked on stop, but a no_track title is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
				// Until the seek bar has been found, position broadcasts are dropped.
				if (seekBar == null) {
					return;
				}
				int seekToPos = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekToPos);
				setCurrentTimeText(TimeFormatter.format(seekToPos));
			} else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. With the service stopped, a new text blanks the title
				// unless it currently shows no_track, the same rule as in the Stopped case.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored; any other tap plays that
	 * track.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the track index as its item id and a group constant to name the action, and
	 * onContextItemSelected reads both back. Track info appears only for a non-null item, and the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_TRACK_INFO_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(MENU_RINGTONE_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_NOTIFICATION_SOUND_GROUP, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_ALARM_SOUND_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the track position and the group picks the action. Known groups return
	 * true after acting; unknown groups and a NO_POSITION id go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position != RecyclerView.NO_POSITION) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case MENU_RINGTONE_GROUP:
				if (ringtoneEnabled) {
					// On M and later this code requires the write-settings grant first. Without it
					// the user goes through requestWriteSettingsPermission, and onActivityResult
					// resumes with checkExternalPermission using the stored kind and index.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						boolean haveSettingsPermission = canWriteSettings();
						if (haveSettingsPermission) {
							checkExternalPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					} else {
						checkExternalPermission(1, position);
					}
				}
				break;
			case MENU_NOTIFICATION_SOUND_GROUP :
				if (notificationSoundEnabled) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						boolean haveSettingsPermission = canWriteSettings();
						if (haveSettingsPermission) {
							checkExternalPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					} else {
						checkExternalPermission(2, position);
					}
				}
				break;
			case MENU_ALARM_SOUND_GROUP:
				if (alarmSoundEnabled) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						boolean haveSettingsPermission = canWriteSettings();
						if (haveSettingsPermission) {
							checkExternalPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					} else {
						checkExternalPermission(3, position);
					}
				}
				break;
			case MENU_SHARE_GROUP:
				if (shareEnabled) {
					Intent intent = null;
					String message = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							message = describeItem(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Audio55329.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio55329.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Stores the item and shows the progress dialog. onPrepareDialog(3) starts the fetch,
			// and showTrackInfo later swaps in dialog 2.
			case MENU_TRACK_INFO_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingItem = audioItem;
						Audio55329.this.showDialog(3);
					}
				}
				break;
			// Builds a PLAY intent for the tapped index and playlist id, wraps it in a
			// PendingIntent with a new request code, and adds a second PendingIntent that reloads
			// the saved playlist. The download request carries this so playback can start once the
			// file is cached. Without a bound cache service the same request goes out as a
			// DOWNLOAD intent.
			case MENU_CACHE_AND_PLAY_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent autoplayIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, Audio55329.this, AudioService.class);
						autoplayIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", position);
						autoplayIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							autoplayIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						String keyPrefix = Audio55329_PlaylistManager.getKeyPrefix();
						autoplayIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX", keyPrefix);
						if (title != null && !title.isEmpty()) {
							autoplayIntent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", title);
						}
						Intent loadIntent = Audio55329_PlaylistManager.buildLoadIntent(Audio55329.this, "Audio55329_playlist.json");
						autoplayIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio55329.this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(Audio55329.this, requestCode, autoplayIntent, 0);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio55329.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Cacheable, non-live items only. A bound service queues the download directly;
			// otherwise a DOWNLOAD intent with AUTOPLAY false starts the service.
			case MENU_CACHE_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one the entry does nothing.
			case MENU_CANCEL_CACHE_GROUP:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_PLAY_GROUP:
			case MENU_PLAY_STREAM_GROUP:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pauses only when the service is on this list and the tapped row is its current
			// track. Any other row does nothing.
			case MENU_PAUSE_GROUP:
				if (audioService != null) {
					if (playlist != null) {
						Playlist activePlaylist = audioService.getPlaylist();
						boolean isPlaylistSame = playlist.isSameAs(activePlaylist);
						if (isPlaylistSame) {
							boolean isCurrentTrack = playlist.isCurrentIndex(position);
							if (isCurrentTrack) {
								audioService.startPosition = 0;
								audioService.setAutoStart(false);

								Intent intent = new Intent(audioService.getPauseAction(), null, Audio55329.this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
			case MENU_STOP_GROUP:
				if (audioService != null) {
					if (playlist != null) {
						Playlist activePlaylist = audioService.getPlaylist();
						boolean isPlaylistSame = playlist.isSameAs(activePlaylist);
						if (isPlaylistSame) {
							boolean isCurrentTrack = playlist.isCurrentIndex(position);
							if (isCurrentTrack) {
								audioService.startPosition = 0;
								audioService.setAutoStart(false);

								Intent intent = new Intent(audioService.getStopAction(), null, Audio55329.this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
			// Rewinds the tapped track to 0. If it is the current track of the service's list, it
			// seeks live; whenever the cache service is bound, the stored progress is also reset.
			// The rows are rebound only if one of these happened.
			case MENU_RESTART_GROUP:
			{
				final int startAt = 0;
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						audioService.seekTo(startAt);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), startAt);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), startAt);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;
			// A bound cache service deletes the entry directly; otherwise a DELETE intent reaches
			// the service.
			case MENU_DELETE_FROM_CACHE_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Request code for the system write-settings screen, separate from the runtime permission
	 * codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_ID = 50;

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Acts only once currentTimeView has been looked up by setCurrentTimeText. The label is forced
	 * visible because the blinker may have left it hidden.
	 */
	private void stopBlink() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state and the
	 * no_track comparisons follow the title that was asked for.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Marks the index as current in the local playlist, checks through the adapter that the index
	 * holds an item, hands the local playlist to the service and sends a PLAY intent with the
	 * index. Without a bound service the same intent is also used to bind, and the connection
	 * callback then refreshes the UI.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((PlaylistAdapter) adapter).getItem(trackIndex);
		}
		boolean startPlaying = item != null;
		if (startPlaying && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the view reference makes the next setTrackTitle look the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Walks every playlist item in the background and brings the cache service's records in line
	 * with the files. Marked items whose file is missing, or all marked items when caching is off,
	 * are unmarked; unmarked DOWNLOADED items are marked if the file exists and reset to NONE
	 * otherwise. With the audio service bound it also re-queues QUEUED items, marks the current
	 * track's record and demotes other playing records. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio55329 activity;

		@Override
		final protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoCachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownloadingEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaylistSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Off this playlist the current item is AudioItem.empty(), and with
					// isPlaylistSame false the current-track branches below do not run.
					AudioItem currentAudioItem = isPlaylistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// Checked on every item, so the cancel(true) in onStop ends the walk
						// before the next item.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentAudioItem);

							if (activity.audioCacheService.isItemPresent(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								CacheItem.CacheState cacheState;
								if (cacheItem.marked) {
									cacheState = cacheItem.state;

									boolean isCached = false;
									// A file counts as cached only when caching is enabled, the
									// record has a file name and that path exists. Example: with
									// caching turned off, every marked item is unmarked.
									if (autoCachingEnabled && (activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()))) {
										isCached = true;
									}
									if (!isCached) {
										activity.audioCacheService.setItemMarked(filename, false);
										changed = true;
									}
								} else {
									cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached = false;
										if (autoCachingEnabled && (activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()))) {
											isCached = true;
										}
										if (isCached) {
											activity.audioCacheService.setItemMarked(filename, true);
										} else {
											activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								cacheState = cacheItem.state;
								if (autoDownloadingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record that is not the service's
									// current track on this list becomes STOPPED.
									if (!isPlaylistSame || !isCurrentTrack) {
										activity.audioCacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record then follows the live state: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if (isPlaylistSame && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(filename, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(filename, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(filename, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the mark and file reconciliation runs, and
					// playback-related states are left as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							if (activity.audioCacheService.isItemPresent(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								CacheItem.CacheState cacheState;
								if (cacheItem.marked) {
									cacheState = cacheItem.state;

									boolean isCached = false;
									if (autoCachingEnabled && (activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()))) {
										isCached = true;
									}
									if (!isCached) {
										activity.audioCacheService.setItemMarked(filename, false);
										changed = true;
									}
								} else {
									cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached = false;
										if (autoCachingEnabled && (activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()))) {
											isCached = true;
										}
										if (isCached) {
											activity.audioCacheService.setItemMarked(filename, true);
										} else {
											activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService serv = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		final protected void onCancelled() {
		}

		/**
		 * The rows are rebound only when doInBackground changed a record and the list still
		 * exists.
		 */
		@Override
		final protected void onPostExecute(Object result) {
			boolean dataChanged = (Boolean)result;
			if (isCancelled()) {
				return;
			}
			if (dataChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml. null never counts as new, so a live
	 * stream without a URI opens with empty info.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Fills the dialog strings for a stream. With real info the title becomes the item title, a
	 * blank line and the current song, and the stream text lists status, current and unique
	 * listeners, peak, maximum and bitrate, one per line. Otherwise only the item title is set.
	 * Artist, album and year are cleared either way, and the description comes from the item.
	 */
	private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		// This is an identity check: only the exact object that TrackInfo2.empty() returns counts
		// as no info. A status other than 0 selects the online wording.
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Drops the finished fetch and its item (used by the helper files).
	void clearTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	// A newly opened info dialog starts at the top (used by the helper files).
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending fetch at once. Posting to the main handler then runs the dialog swap on
	 * the main thread whatever thread calls this: progress out, info in at scroll 0.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Stores the pending request and asks for confirmation. On OK it opens the system screen for
	 * this package's write-settings grant, and onActivityResult picks up from there. Cancel, or
	 * the negative button, clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestType, int trackIndex) {
		pendingRingtoneType = requestType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_ID);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument. The cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(final String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * resultCode is ignored. The grant is read directly with canWriteSettings, and a granted
	 * request with a stored kind and index continues through checkExternalPermission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_PERMISSION_REQUEST_ID:
			boolean haveSettingsPermission = canWriteSettings();
			if (haveSettingsPermission) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					checkExternalPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Menu group ids that name the context-menu actions; within a group the item id is the track
	 * index. Values 1 to 3 match the ringtone kinds in checkExternalPermission only by
	 * coincidence, since onContextItemSelected maps each group to its kind explicitly.
	 */
	private final int MENU_RINGTONE_GROUP = 1;
	private final int MENU_NOTIFICATION_SOUND_GROUP = 2;
	private final int MENU_ALARM_SOUND_GROUP = 3;
	private final int MENU_SHARE_GROUP = 4;
	private final int MENU_TRACK_INFO_GROUP = 6;
	private final int MENU_CACHE_AND_PLAY_GROUP = 11;
	private final int MENU_CACHE_GROUP = 12;
	private final int MENU_CANCEL_CACHE_GROUP = 13;
	private final int MENU_PLAY_GROUP = 14;
	private final int MENU_PLAY_STREAM_GROUP = 15;
	private final int MENU_PAUSE_GROUP = 16;
	private final int MENU_STOP_GROUP = 17;
	private final int MENU_RESTART_GROUP = 18;
	private final int MENU_DELETE_FROM_CACHE_GROUP = 19;

	/**
	 * Play hands the local playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go to the service when it is on this list; otherwise they only move
	 * the local current index and rebind the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio55329.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio55329.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio55329.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio55329.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio55329.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audio55329.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio55329.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				switch (mode) {
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					default:
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
}
