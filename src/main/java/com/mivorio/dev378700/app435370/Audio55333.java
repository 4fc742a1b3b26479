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
 * The activity is its own click, row-click and row-context-menu listener: refreshPlaylistView
 * passes this three times when it creates the PlaylistAdapter. The context menu it builds is
 * decoded by onContextItemSelected, which reads the group id as the action and the item id as the
 * track position.
 */
public class Audio55333 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	// ----------------------------------------------------------------------
	// ANALYTICS
	// ----------------------------------------------------------------------
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio55333_activity_title);
	}

	/**
	 * Builds the name by lowercasing the literal and appending a suffix: "Audio" becomes "audio",
	 * giving "audio_event".
	 */
	private static String getEventName() {

		// Generate a name for this event based on the type of activity
		return "Audio".toLowerCase() + "_event";
	}

	// ======================================================================
	//                         MEMBER VARIABLES
	// ======================================================================

	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
	private static boolean enabled = true;

	private boolean playlistExpandable;		// Whether the playlist can be expanded at this time
	private boolean autoPlay;			// Whether to start playing once the playlist and service are ready
	/**
	 * Set true when a non-configuration instance is retained and set back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Track waiting for a permission step before it can become a system sound; -1 means none. Each
	 * exit from the permission flow resets it together with permissionRequestCode.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1 means
	 * none. It takes priority over plain autoPlay and is cleared after the first attempt, whether
	 * or not canAutoPlay allowed playback.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so the reference
	 * can outlive a binding; serviceBound tells whether the connection is currently held.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects. The background CacheSyncTask reads it, and the
	 * context-menu download actions fall back to explicit service intents while it is null.
	 */
	private AudioCacheService cacheService;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * rather than queueing another.
	 */
	private Toast toast = null;

	private MenuItem refreshItem;
	/**
	 * Color for active controls and indicators; applyThemeColors recomputes it from the theme or
	 * from the toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Starts equal to activeColor; applyThemeColors derives it from the theme's secondary text
	 * color when the toolbar theme attribute resolves.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	private boolean cacheServiceBound;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or the unbind in
	 * onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is asked for, so onStart does not issue a second bindService while the
	 * first is still pending; onStop clears it after unbinding.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Set when the refresh animation is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the animation once the refresh item is found. It is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;
	/**
	 * Last text given to setTitleText, kept even when no title view exists so onSaveInstanceState
	 * can persist it and other code can compare it with the no_track string.
	 */
	private String statusText;

	// Job tracking
	private CacheSyncTask refreshTask;

	// Blinking of the current time while paused
	private boolean blinkHidden = false;
	/**
	 * Handler created with the activity; the dialog changes triggered by the info lookups are
	 * posted through it.
	 */
	private final Handler handler = new Handler();

	// Metadata support
	private View trackInfoView;
	/**
	 * Set to null when the cache service disconnects.
	 */
	private TrackInfoLoader metadataLoader;
	/**
	 * True while the track info dialog (id 2) is meant to be shown. Both of that dialog's close
	 * paths reset it, and onCreate uses it to choose the maximum age of the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
	 * re-applied in onPrepareDialog; newly shown dialogs start at 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up while the progress dialog (id 3) is up. onPrepareDialog
	 * reads it to start the lookup, and it is parcelled into saved state so a recreated activity
	 * knows a lookup was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose info request reported an error; hasNewBadHtml compares
	 * against it so that stream is not queried again until another one fails. Being volatile, a
	 * write from any thread is visible to the others.
	 */
	volatile String lastBadHtml;

	// ----------------------------------------------------------------------
	// Playlist Manager support
	// ----------------------------------------------------------------------
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The three receivers are created and registered with broadcastManager in onStart and
	 * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share item is pinned to the toolbar; when false it is removed from the options
	 * menu.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Sound type waiting on a permission step, or -1 for none. It doubles as the request code
	 * passed to requestPermissions, so onRequestPermissionsResult can tell the types apart.
	 */
	private int permissionRequestCode = -1;

	/**
	 * Accent color passed when the app name is fetched for share text; -1 until onCreate fills it.
	 */
	int accentColor = -1;

	private boolean hasPhoneService() {

		// Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
		// manager counts as having phone service, so the ringtone entry stays offered in that
		// case.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// Phone's turned off or WiFi-only?
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// ======================================================================
	//                         HELPER METHODS
	// ======================================================================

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
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding the shuffle and repeat modes; the list position goes to
		// the activity's own getPreferences file instead.
		return getSharedPreferences("com.mivorio.dev378700.app435370.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Looks the mode up in three places in order: preferences, the local playlist, then the
	 * service. loadRepeatMode supplies OFF when nothing is stored, so the later fallbacks are
	 * reached only when no preferences object is returned. getShuffleMode below follows the same
	 * chain.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key yields OFF; a stored name that matches no RepeatMode constant makes
			// valueOf throw IllegalArgumentException.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Written by setShuffleMode under the key PLAYLIST_MODE; a missing key yields
			// SEQUENTIAL.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return mode;
	}

	private void restoreListPosition() {
		int firstVisibleIndex;

		// Restore the list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Reads the first visible row stored by saveListPosition, or 0 when none was stored;
			// refreshPlaylistView calls this after each adapter change.
			firstVisibleIndex = prefs.getInt("listIndex", 0);

			// Scroll back to the previously visible track
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}
	}

	private void saveListPosition() {

		// Get the position in the list
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1, RecyclerView.NO_POSITION, when no
			// row is fully on screen, for example with an empty list, so 0 is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}

			// Save the list position for later
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Remember the playlist state too
					if (playlist != null) {
						// The player state is stored by enum name and the current index as an int,
						// which is -1 when nothing is selected.
						editor.putString("playerState", playlist.playerState.name());

						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}

					// commit writes synchronously, so the position is on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void setTitleText(String text) {
		// statusText is updated even when the view cannot be found. The view is looked up lazily
		// and cached; playTrack and onStop null the cache so the next call finds it again.
		statusText = text;

		if ( titleView == null ) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if ( titleView != null ) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// Looked up once and cached; the blinker and stopBlinking use the same cached field, so
		// they do nothing until this has run.
		if ( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if ( totalTimeView != null ) {
			totalTimeView.setText(text);
		}
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if ( text != null && text.length() > 0 ) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		int activeColor;

		// SEQUENTIAL and any unlisted mode restore the plain shuffle icon in the inactive color;
		// SHUFFLE keeps the current icon and uses the active color.
		ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( indicatorButton != null ) {
			switch ( mode ) {

				case SEQUENTIAL:

					// Make it inactive
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					activeColor = this.inactiveColor;
					break;

				case SHUFFLE:

					// Make it active
					activeColor = this.activeColor;
					break;

				default:

					// Make it inactive
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView indicatorButton = (ImageView)findViewById(R.id.indicator_repeat);
		if ( indicatorButton != null) {

			int activeColor;

			// OFF shows the plain repeat icon inactive, ONE_TRACK swaps in the repeat-one icon,
			// and ALL_TRACKS shows the plain icon; both repeating modes end in the active color.
			switch ( mode ) {

				case OFF:
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					activeColor = this.inactiveColor;
					break;

				case ONE_TRACK:
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					activeColor = this.activeColor;
					break;

				case ALL_TRACKS:
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					activeColor = this.activeColor;
					break;

				default:
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			// Each case that breaks out of the switch ends here, so the last filter applied is
			// activeColor or inactiveColor in SRC_IN mode.
			indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		int nameResId;

		// Maps the three RingtoneManager types to display names and throws for any other value;
		// every caller in this class passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
		switch ( ringtoneType ) {

			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(nameResId);
	}

	// ======================================================================
	//                        ONCLICK HANDLER
	// ======================================================================

	@Override
	public void onClick(View view) {

		// Make sure I have a view
		if ( view == null ) return;

		// Which view was clicked?
		int viewId = view.getId();

		// Each button builds an intent whose action string comes from the service object and sends
		// it with startService, so the service gets it as a start command rather than a call on
		// the binding. The play, pause and stop buttons do nothing while audioService is null.
		Intent intent;

		if ( viewId == R.id.play ) {

			// Play or continue
			if (audioService != null) {

				// The service is handed this screen's playlist and startPosition is reset to 0
				// before the play command goes out, as in the other play paths of this class.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Choose the track to use as the starting point
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

				// The track index extra is the playlist's selected track, or 0 when there is no
				// playlist.
				intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if ( viewId == R.id.pause ) {

			// Pause
			if (audioService != null) {

				// Pause and stop act on whatever the service is playing, whether or not it is this
				// screen's playlist.
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if ( viewId == R.id.stop ) {

			// Stop
			if (audioService != null) {

				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if ( viewId == R.id.prev ) {

			// Prev
			if ( isCurrentPlaying() ) {

				// isCurrentPlaying is true only when audioService is set and holds this playlist,
				// so the service is never null here. Otherwise only the local selection moves and
				// the rows redraw.
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {

				// Move the playlist back
				playlist.previous();

				// Update all visible rows
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if ( viewId == R.id.next ) {

			// Next
			if ( isCurrentPlaying() ) {

				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {

				// Advance the playlist
				playlist.next(Playlist.AdvanceReason.MANUAL);

				// Update all visible rows
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if ( viewId == R.id.indicator_shuffle ) {

			// Toggle shuffle mode
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Any mode other than SEQUENTIAL counts as on, so the toggle switches it to
			// SEQUENTIAL.
			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if ( viewId == R.id.indicator_repeat ) {

			// Cycle through the repeat modes
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
			switch ( repeatMode ) {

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

	// ======================================================================
	//                      ONITEMCLICK HANDLER
	// ======================================================================

	@Override
	public void onItemClick(int position) {

		// Was a track tapped?
		int trackIndex = position;
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if ( trackIndex < 0 ) return;

		// Start playing it
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Each entry carries the row position as its item id and the action as its group id: 6
		// track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. The track info
		// entry needs an existing item, and the ringtone entry also needs hasPhoneService.
		if ( playlist != null && playlist.isValidIndex(position) ) {

			AudioItem audioItem = playlist.getItem(position);
			if ( audioItem != null ) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ( ringtoneMenuEnabled && hasPhoneService() ) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationMenuEnabled ) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( alarmMenuEnabled ) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareMenuEnabled ) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// ======================================================================
	//                  ON_CONTEXT_ITEM_SELECTED
	// ======================================================================

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// If this event was handled, set this to true
		boolean propagateEvent = true;

		// Get the selected track
		int trackIndex = item.getItemId();

		// The item id is the track position and the group id the action. An id of -1 is not a
		// track position, so the event goes to the superclass, and unknown groups return the
		// superclass result directly.
		if (trackIndex != -1 ) {

			Intent intent;

			switch ( item.getGroupId() ) {

				// ----------------------------------------------------------------------
				// Set as ringtone
				// ----------------------------------------------------------------------
				case 1:

					// Was the item enabled?
					if (ringtoneMenuEnabled) {

						// On Android 6.0 and later, changing a system sound needs the
						// WRITE_SETTINGS grant first. Without it, requestWriteSettingsPermission
						// sends the user to the system settings screen and onActivityResult
						// resumes with setAsSoundWithPermission, which then checks the storage
						// permission.
						if (canWriteSettings()) {

							setAsSoundWithPermission(1, trackIndex);
						} else {

							// Ask for the settings permission first
							requestWriteSettingsPermission(1, trackIndex);
						}
					}

					break;

				// ----------------------------------------------------------------------
				// Set as notification sound
				// ----------------------------------------------------------------------
				case 2:

					// Was the item enabled?
					if (notificationMenuEnabled) {

						if (canWriteSettings()) {

							setAsSoundWithPermission(2, trackIndex);
						} else {

							// Ask for the settings permission first
							requestWriteSettingsPermission(2, trackIndex);
						}
					}

					break;

				// ----------------------------------------------------------------------
				// Set as alarm sound
				// ----------------------------------------------------------------------
				case 3:

					// Was the item enabled?
					if (alarmMenuEnabled) {

						if (canWriteSettings()) {

							setAsSoundWithPermission(3, trackIndex);
						} else {

							// Ask for the settings permission first
							requestWriteSettingsPermission(3, trackIndex);
						}
					}

					break;

				// ----------------------------------------------------------------------
				// Share track
				// ----------------------------------------------------------------------
				case 4:

					// Was the item enabled?
					if (shareMenuEnabled) {

						// What are we listening to?
						String text;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// buildNowPlayingText supplies the title, the available album,
								// artist and year details and, for a remote item, its URI.
								text = buildNowPlayingText(audioItem);

								// If no text is provided, use the app name as a fallback
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}

								// Create an intent
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								intent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Was the intent created?
						if (intent != null) {

							// Yes. Launch it.
							startActivity(intent);
						}
					}

					break;

				// ----------------------------------------------------------------------
				// Track info
				// ----------------------------------------------------------------------
				case 6:
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null ) {
							// pendingItem must be set before showDialog(3), because
							// onPrepareDialog for the progress dialog reads it to choose and start
							// the lookup.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// ----------------------------------------------------------------------
				// Pause Group
				// ----------------------------------------------------------------------
				case 16:

					// Only pause the track if it's the one being played
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

						// Reached only when this playlist is the service's and the row is its
						// current track; for any other row the pause entry does nothing.
						// startPosition and autostart are reset before the command, as in the
						// other service commands here.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;

				// ----------------------------------------------------------------------
				// Stop Group
				// ----------------------------------------------------------------------
				case 17:

					// Only stop the track if it's the one being played
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

						// Same guard as pause: only the service's current track on this same
						// playlist is stopped.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;

				// ----------------------------------------------------------------------
				// Start Over Group
				// ----------------------------------------------------------------------
				case 18:

					// If the track is being played, seek back to its beginning.
					// Either way, reset the saved progress in the cache.
					if (audioService != null && playlist != null) {

						// When the cache service is bound, the row's saved progress is reset to 0
						// in both branches; the live seek to 0 happens only for the service's
						// current track. changed decides whether the rows redraw.
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							// Update the cache entry, too
							if ( cacheService != null ) {
								cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}

							changed = true;

						} else if (cacheService != null) {

							// Update the cache entry
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							changed = true;
						}

						if (changed) {

							// Update all visible rows
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				// ----------------------------------------------------------------------
				// Download Group
				// ----------------------------------------------------------------------
				case 11:

					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

							// Only cacheable, non-live items qualify. A pending play intent is
							// built first; the download then starts through the bound cache
							// service or, while it is unbound, through a DOWNLOAD intent carrying
							// the same pending intent.
							int requestCode = RequestCodeGenerator.next();

							// Create an intent to play the specified track
							Playlist currentPlaylist = playlist;
							String playTitle = audioItem.title;
							// The play intent names AudioService directly and carries the track
							// index, the playlist id, the manager key prefix, an optional title
							// and a pending LOAD intent for the playlist manager that uses the
							// same file name as loadPlaylist.
							Intent playIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);

							if ( currentPlaylist != null ) {
								playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX", Audio55333_PlaylistManager.getKeyPrefix());

							if ( playTitle != null && !playTitle.isEmpty() ) {
								playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", playTitle);
							}

							Intent loadIntent = Audio55333_PlaylistManager.createLoadIntent(this, "Audio55333_playlist.json");
							// Each PendingIntent.getService call gets its own request code from
							// RequestCodeGenerator, so it is not matched to an earlier pending
							// intent that used the same code.
							playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

							PendingIntent launchAction = PendingIntent.getService(this, requestCode, playIntent, 0);
							if ( launchAction != null ) {

								if ( cacheService != null ) {

									// Start the download.
									cacheService.startDownload(audioItem.uri, false, true, launchAction);
								} else {

									// Create an intent
									intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", launchAction);

									// Start the download. The track is played when it's done.
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;

				// ----------------------------------------------------------------------
				// Queue Group
				// ----------------------------------------------------------------------
				case 12:
					// Was a track selected?
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

							// Queued downloads go through the bound service when there is one;
							// otherwise a DOWNLOAD intent with AUTOPLAY false starts the download
							// with no play intent attached.
							if ( cacheService != null ) {

								// Add it to the queue
								cacheService.queueDownload(audioItem.uri);
							} else {

								// Create an intent
								intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);

								// Start the download.
								startService(intent);
							}
						}
					}

					break;

				// ----------------------------------------------------------------------
				// Cancel Group
				// ----------------------------------------------------------------------
				case 13:

					// Cancelling needs a bound cache service. Without one, nothing happens.
					if ( playlist != null && cacheService != null ) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {

							// Cancel it
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;

				// ----------------------------------------------------------------------
				// Delete Group
				// ----------------------------------------------------------------------
				case 19:

					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null ) {

							if ( cacheService != null ) {

								// Delete it
								cacheService.deleteItem(audioItem.uri);
							} else {

								// Create an intent
								intent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								// Without a bound cache service, the delete is sent as the cache
								// service's DELETE action.
								intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);

								startService(intent);
							}
						}
					}

					break;

				// ----------------------------------------------------------------------
				// Play Group
				// ----------------------------------------------------------------------
				case 14:
				case 15:

					// Groups 14 and 15 both play the row's track, the same as tapping it.
					playTrack(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				default:
					return super.onContextItemSelected(item);
			}
		} else  {

			// Let somebody else handle it
			propagateEvent = super.onContextItemSelected(item);
		}

		return propagateEvent;
	}

	private void playTrack(int trackIndex) {

		// The index is set on the local playlist before the other checks, so the selection changes
		// even when no service is available to play it.
		if ( playlist != null ) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter rather than directly from the playlist; with no adapter
		// or no service reference, nothing is played.
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if ( audioItem != null && audioService != null ) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Clear the title text reference
			titleView = null;

			// The cached title view was just nulled so the next setTitleText finds it again.
			// audioService can still be set while unbound, because onStop unbinds and
			// onServiceDisconnected clears only serviceBound; in that case the play intent is also
			// used to bind, and onServiceConnected refreshes the player UI instead of the call
			// below.
			if ( !serviceBound ) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerUi();
		}
	}

	// ======================================================================
	//                          UPDATE_PLAYER_UI
	// ======================================================================

	private void updatePlayerUi() {

		// Looks the seek bar up on each call, because onStop nulls the field; without a seek bar
		// nothing else in the player area is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar == null ) {

			// No seek bar??
			return;
		}

		// Two cases: the service holds this playlist, or it doesn't (including no service at all).
		// The first fills the seek bar, times and title from the service; the second resets
		// everything to the idle no_track display and stops blinking.
		if ( audioService != null && isCurrentPlaying() ) {

			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {

				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only when no title view is
				// cached, no text has been set, or no_track is showing, so a message set by the
				// ERROR broadcast stays while the view is cached.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTitleText(audioService.getNowPlayingText());
				}

				// Set the seekbar position
				int seekPosition = audioService.getPosition();
				String timeText;

				// A position of -1 means the service has none to report yet, shown as 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					timeText = TimeFormatter.format(seekPosition);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				// Set the total time text
				int totalTime = audioService.getDuration();
				if (totalTime != -1) {
					timeText = TimeFormatter.format(totalTime);
				} else {
					timeText = "0:00";
				}
				setTotalTimeText(timeText);

				// Start the progress updater
				if (audioService.isPlaying()) {
					// progressUpdater reposts itself every 1000 ms while the service is playing;
					// this call starts that chain.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// The listener is replaced on each call. It reacts only to user drags, seeks the
			// service only while this playlist is current, and updates the time text in either
			// case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					if (fromUser && audioService != null) {

						// Update the service only if it's current
						if (isCurrentPlaying()) {

							// Update the audio service
							audioService.seekTo(progress);
						}

						// Change the time text whether or not it's current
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

			updatePlayPauseButtons(audioService.isPlaying());

		} else {

			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {

		// The pause button shows only when the caller says playing and this playlist is the
		// service's; otherwise the play button shows, so exactly one of the two is visible
		// whenever both views exist.
		boolean isVisible = playing && isCurrentPlaying();

		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if(isVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if(isVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// ======================================================================
	//                         BLINKER
	// ======================================================================

	// Toggles the current time on and off while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current time between VISIBLE and INVISIBLE; INVISIBLE keeps the
			// view's space, so neighbouring labels do not move. Nothing happens until the time
			// view has been looked up.
			if ( currentTimeView != null ) {
				if ( blinkHidden ) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkHidden = !blinkHidden;
			}
		}
	});

	private void stopBlinking() {
		// Acts only once the time view is cached: it stops the ticks and forces the text visible,
		// so a pause that ended on a hidden tick does not leave the time hidden.
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// ======================================================================
	//                         PROGRESS_UPDATER
	// ======================================================================

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			// Did I get the service?
			if ( audioService != null ) {

				// Each run reads the position and reposts itself 1000 ms later only while the
				// service is playing. onStop nulls seekBar, so a run that fires after that ends
				// the chain.
				if ( seekBar != null ) {
					// Position the slider
					int seekPosition = audioService.getPosition();
					String timeText;
					// A -1 position is still passed to setProgress, which clamps it to the bar's
					// minimum, while the text shows 0:00.
					if (seekPosition != -1) {

						// Move the slider and update the text
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);

					} else {

						// Not yet started?
						seekBar.setProgress(seekPosition);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);

					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void startRefreshAnimation() {

		// Expands the refresh item's action view as the running indicator. When the options menu
		// has not created the item yet, the flag lets onCreateOptionsMenu start it later.
		if ( refreshItem != null ) {

			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {

			// Remember to start it when it's ready
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {

		if ( refreshItem != null ) {

			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// Cleared even without a menu item, so a later onCreateOptionsMenu does not restart the
		// animation.
		startProgressWhenReady = false;
	}

	// ======================================================================
	//                          SERVICE_CONNECTION
	// ======================================================================

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// The binder keeps the service in serviceReference. A null result leaves audioService null
			// and skips the playlist setup below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// The order matters: the player UI and blinker are refreshed first, then the playlist
			// is matched with the service's, then pending autoplay runs, and the mode indicators
			// are updated last.
			serviceBound = true;

			updatePlayerUi();

			// Start the blinker if it's paused
			if ( audioService != null && isCurrentPlaying() && audioService.getState() == AudioService.PlaybackState.Paused ) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Hook up the playlist.
			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty list keeps playing it: the screen adopts that same
				// object when isSameAs matches and leaves both lists alone when it doesn't. An
				// empty or missing service list is replaced with this screen's playlist.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {

					// The service has a list. Use it if it's the same as mine.
					if ( playlist.isSameAs(servicePlaylist) ) {

						// Adopting the service's object means that later changes to its selection
						// or modes are seen through both references.
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {

					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// Auto-play the track at the specified index
				if (autoPlayTrack >= 0) {

					// autoPlayTrack wins over autoPlay. Both flags are cleared after one attempt
					// even when canAutoPlay refused, so autoplay is tried at most once;
					// refreshPlaylistView spends the same flags if it runs first with both a
					// playlist and a service.
					if (canAutoPlay()) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				} else if (autoPlay) {

					if (canAutoPlay()) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}

			// Update the shuffle indicator
			updateShuffleIndicator(getShuffleMode());

			// Update the repeat indicator
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// Point the cache service at the cache file
			cacheService.setCurrentFile("audio_cache.dat");

			// Merge and delete the old cache file.
			cacheService.mergeAndDeleteCache("Audio55333_cache.dat");
			// The service is pointed at the shared cache file and the older per-screen file is
			// merged into it before the sync task starts; a later reconnection replaces
			// refreshTask with a new task, and onStop cancels it.
			refreshTask = new CacheSyncTask();
			refreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			metadataLoader = null;
		}
	};

	// ======================================================================
	//                          ON_CREATE
	// ======================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcast manager used by onStart and onStop to register and unregister the three
		// receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio55333_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			// The stub is inflated with the music_controls layout; NO_ID as the inflated id lets
			// the inflated root keep the id from its own layout instead of taking one from the
			// stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId( View.NO_ID);
			View inflated = stub.inflate();
			if ( inflated == null ) {

				// Hide the whole thing if it wasn't inflated
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached and wired here, and every player control routes to onClick.
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if ( prevButton != null ) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter changes do not change the RecyclerView's own size, so item updates
		// need no layout pass of its parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( accentColor == -1 ) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// Restore state
		boolean restoreState = savedInstanceState != null;
		boolean gettingTrackInfo;
		if ( restoreState ) {
			
			// The keys read here mirror those written in onSaveInstanceState.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was interrupted, which also counts as getting
			// track info.
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			gettingTrackInfo = false;
		}

		boolean fromNotification = false;

		// Get the intent that started this activity
		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay index is ignored on recreation, so a rotation does not restart playback
			// of that track.
			autoPlayTrack = restoreState ? -1 : intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play on the first launch, unless opened from the notification
		if ( !restoreState && !fromNotification ) {

			autoPlay = true;
		} else {

			autoPlay = false;
		}

		// While the manager is already loading, no new load is started and the result arrives
		// through PlaylistManagerReceiver. A restored activity keeps its saved expandable flag,
		// and the refresh animation runs only if the manager is expanding.
		if (Audio55333_PlaylistManager.isLoading(this)) {

			if ( !restoreState ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio55333_track_types, R.array.Audio55333_track_files);
				needRefreshAction = playlistExpandable;
			}

			if ( Audio55333_PlaylistManager.isExpanding(this) ) {
				startRefreshAnimation();
			}
		} else {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio55333_track_types, R.array.Audio55333_track_files);

			if ( playlistExpandable ) {
				needRefreshAction = true;
				// An expandable playlist is loaded through the manager with a maximum age of
				// 24*60*60*1000 = 86,400,000 ms, one day; while track info is shown or being
				// fetched, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// Create an expander
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				playlistExpander.folder = "Audio55333/playlist_25";
				playlistExpander = playlistExpander.addTracks(this,
						R.array.Audio55333_track_files,
						R.array.Audio55333_track_titles,
						R.array.Audio55333_track_descriptions,
						R.array.Audio55333_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;

				// The new playlist takes the stored modes, so the list and the indicators agree on
				// first display.
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();

				// What am I?
				playlistExpander.ownerClassName = getClass().getName();

				// Create the playlist
				playlist = playlistExpander.build();

				refreshPlaylistView();
			}
		}

		// Set this activity to target the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Capture the initial display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply colors
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private void applyThemeColors(int selectedColor) {

		// -1 selects the toolbar theme's primary color and any other value is used as given.
		// Opaque white, 0xFFFFFFFF, is -1 as an int, so it also takes the theme path. When the
		// theme attribute resolves to 0, activeColor keeps its previous value, initially
		// 0xDFFFFFFF.
		if ( selectedColor == -1 ) {

			int themeResId;

			// Get the active color from the theme
			themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if ( themeResId != 0 ) {
				Context themedContext = ThemeUtils.createThemedContext(this, themeResId);
				activeColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		} else {

			activeColor = selectedColor;
		}

		// inactiveColor falls back to activeColor and is replaced by the theme's secondary text
		// color, derived from activeColor, when the toolbar theme attribute resolves.
		inactiveColor = activeColor;

		// Derive the inactive color from the toolbar theme
		int themeResId;
		themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context themedContext = ThemeUtils.createThemedContext(this, themeResId);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
		}

		ImageView imageView;   TextView textView;

		// Paint the play button
		imageView = (ImageView)findViewById(R.id.play);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Paint the pause button
		imageView = (ImageView)findViewById(R.id.pause);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Paint the title text
		textView = (TextView)findViewById(R.id.track_title);
		if ( textView != null ) {
			textView.setTextColor(activeColor);
		}

		// Paint the time text
		textView = (TextView)findViewById(R.id.time_current);
		if ( textView != null ) {
			textView.setTextColor(activeColor);
		}

		// Paint the prev button
		imageView = (ImageView)findViewById(R.id.prev);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Paint the next button
		imageView = (ImageView)findViewById(R.id.next);
		if ( imageView != null ) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Paint the shuffle indicator
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		// The indicators start in the inactive color; updateShuffleIndicator and
		// updateRepeatIndicator repaint them once the service connects or a playlist arrives.
		if ( imageView != null ) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Paint the repeat indicator
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if ( imageView != null ) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Paint the total time
		textView = (TextView)findViewById(R.id.time_total);
		if ( textView != null ) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {

		// Record the colors
		if ( colorPrimary != -1 ) {
			// A colorPrimary of -1 means no primary color and leaves the background alone;
			// colorAccent is passed on, so -1 there takes the theme path in applyThemeColors.
			toolbarColor = colorPrimary;

			// Paint the background
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if ( layout != null ) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(colorAccent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// ----------------------------------------------------------------------
	// AudioCacheServiceReceiver
	// ----------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}  // AudioCacheServiceReceiver

	// ----------------------------------------------------------------------
	// PlaylistManagerReceiver
	// ----------------------------------------------------------------------
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// Which action?
			String action = intent.getAction();
			// LOADED and EXPANDED share the same steps; LOADED also saves the list back and
			// refreshes the player and blinker, while EXPANDED stops the refresh animation whether
			// or not a playlist arrived.
			if ("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// resume is decided before playlist is replaced: true when the service has no list
				// or its list isSameAs the old playlist, so a service playing some other list is
				// not handed this one here.
				boolean resume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Get the Repeat mode and Shuffle mode
				Playlist.RepeatMode repeatMode = Audio55333.this.getRepeatMode();
				// The modes are read before the swap, so the new playlist takes the stored or
				// current modes rather than those the manager built it with.
				Playlist.ShuffleMode shuffleMode = Audio55333.this.getShuffleMode();

				// Did I get a new playlist? If not, just return.
				Playlist newPlaylist = Audio55333_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					playlist = newPlaylist;
					
					// Set the filter modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// playlist already holds newPlaylist here, which syncServicePlaylist relies on
					// when it compares the service list with playlist.
					syncServicePlaylist(playlist);

					// Refresh the view and indicators
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Trigger a save so the manager has a local file it
					// can load the next time around.
					savePlaylist();

					if ( resume ) {

						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update the player and the blinker
					updatePlayerUi();
					// A service paused on this list starts the blinker, as in onServiceConnected.
					if ( audioService != null && isCurrentPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused ) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Start the playlist from scratch.
				expandPlaylist();
				
			} else if ("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean resume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Get the Repeat mode and Shuffle mode
				Playlist.RepeatMode repeatMode = Audio55333.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio55333.this.getShuffleMode();

				// Did I get a new playlist?
				Playlist newPlaylist = Audio55333_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {

					playlist = newPlaylist;
					
					// Set the filter modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the view and indicators
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if ( resume ) {

						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Turn off the refresh
				stopRefreshAnimation();
				
			} else if ("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Ignored
			} else if ("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Get the error status
				String status = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
				if ( status != null ) {
					// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING acts,
					// stopping the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					// What happened?
					switch (playlistStatus) {

						case ERROR_EXPANDING:

							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	} // PlaylistManagerReceiver

	// Hands a newly loaded playlist to the audio service, keeping the playing track selected
	private void syncServicePlaylist(Playlist newPlaylist) {

		// Does nothing without a service or a new list. Callers assign the new list to playlist
		// first, so the matches check below compares the service list with the new list.
		if ( audioService != null && newPlaylist != null ) {
			Playlist serviceList = audioService.getPlaylist();
			if ( serviceList != null ) {

				// Do the playlists match?
				if ( !serviceList.matches(playlist) ) {

					// A service list that neither matches nor isSameAs the new list belongs to
					// another playlist, so the service is left untouched.
					if ( !serviceList.isSameAs(newPlaylist) ) {
						return;
					}

					// Find the track that the service is playing
					int trackIndex = serviceList.getCurrentIndex();
					// The service list's current index is kept when it still holds the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// with indexOf and then by URI, giving -1 when there is no current item or no
					// match. For example, an index of -1 with a current item whose URI sits at
					// position 2 of the new list selects 2.
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {

						// Is there a currently playing track?
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {

							// Is the current track in the new list?
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {

								// Does the list contain a track with the same URI?
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// Select the playing track in the new list
					if (newPlaylist.isValidIndex(trackIndex)) {
						// Invalid indexes, including -1, leave the new list's selection as it was.
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Remember the player's state
				newPlaylist.playerState = audioService.getState();
			}

			// Set the service playlist
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// ----------------------------------------------------------------------
	// SetRingtoneReceiver
	// ----------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// Which action?
			String action = intent.getAction();
			if ( "com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET".equals(action) ) {

				// Do nothing
			} else if ( "com.mivorio.dev378700.app435370.SetRingtoneService.ERROR".equals(action) ) {

				// Do nothing
			}
		}
	} // SetRingtoneReceiver

	// ----------------------------------------------------------------------
	// AudioServiceReceiver
	// ----------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// Which action?
			String action = intent.getAction();

			// Are we dealing with the current playlist?
			if ( !Audio55333.this.isCurrentPlaying() ) {
				// Broadcasts arriving while the service holds another playlist, or while there is
				// no service, are dropped here and leave this screen's controls alone.
				return;
			}

			if ( "com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action) ) {

				String stateText = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
				intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name; valueOf throws on anything else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch ( state ) {

					// Preparing counts as playing for the buttons: the pause button shows,
					// blinking stops and the position resets to 0.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;

					// Stopped resets the bar and time and blanks the title, except when no_track
					// is showing, which stays.
					case Stopped:

						if ( seekBar == null ) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						
						// Show the play button and stop blinking
						updatePlayPauseButtons(false);
						stopBlinking();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

							// Nothing playing now
							setTitleText("");
						}

						break;

					case Playing:

						// Playing does a full refresh, which also starts the one-second progress
						// updater.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:

						// Show the play button and start blinking
						updatePlayPauseButtons(false);

						// Paused starts the blinker; the next Preparing, Stopped or Playing state
						// stops it.
						if (blinker != null) {
							blinker.start();
						}

						break;

					default:

						// Do nothing
						break;
				}

				// Update all visible rows
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows redraw after each state change so they can show the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action) ) {

				// Update the seekbar
				if ( seekBar != null ) {

					// Acts only while the seek bar is cached; the default 0 applies when the extra
					// is missing.
					int position = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				}
			} else if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped and a real title is
				// showing, the text is blanked instead, as in the Stopped case; if no_track is
				// showing, the new text replaces it.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {

					// Clear the title while stopped
					text = "";
				}

				setTitleText(text);

			} else if ("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {

				// Does it have an error message?
				String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Show the error message in the control view
					setTitleText(errorMessage);
				}
			}
		}
	} // AudioServiceReceiver

	// ======================================================================
	//                          EXPAND_PLAYLIST
	// ======================================================================

	private void expandPlaylist() {

		Intent serviceIntent;

		// Sends EXPAND to the playlist manager. Unlike the local build in onCreate, the expander
		// gets no tracks here: it becomes the manager's current playlist, and the four resource
		// array ids travel as extras with the file name and SAVE_AFTER_EXPANDING.
		// PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR answer and stops the
		// animation started below.
		serviceIntent = new Intent("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55333_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.folder = "Audio55333/playlist_25";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();

		// What am I?
		playlistExpander.ownerClassName = getClass().getName();

		Audio55333_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		serviceIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55333_track_files);

		serviceIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55333_track_titles);

		serviceIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55333_track_descriptions);

		serviceIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55333_track_types);

		serviceIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55333_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		// Start the refresh animation
		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAgeMillis) {

		// Asks the manager to load the saved playlist file no older than maxAgeMillis;
		// PlaylistManagerReceiver handles PLAYLIST_LOADED and, on PLAYLIST_NOT_LOADED, expands
		// from scratch.
		Intent serviceIntent = new Intent("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.action.LOAD", null, this, Audio55333_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55333_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	private void savePlaylist() {

		Intent serviceIntent = new Intent("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.action.SAVE", null, this, Audio55333_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55333_playlist.json");
		// The playlist becomes the manager's current one before SAVE is sent, since the intent
		// carries only the file name.
		Audio55333_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	// ======================================================================
	//                  REFRESH_PLAYLIST_VIEW
	// ======================================================================

	private void refreshPlaylistView() {

		// Creates the adapter once, with this activity in all three listener roles, and afterwards
		// only swaps its playlist; the list position and any pending autoplay are handled after
		// that.
		if ( recyclerView == null ) return;

		if ( recyclerView.getAdapter() == null ) {

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55333));
		} else {
			// Update the existing adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		restoreListPosition();

		// Handle a pending autoplay
		if ( playlist != null && audioService != null ) {

			// Same autoplay rules as onServiceConnected: the explicit index first, then the first
			// track, each flag spent once even when canAutoPlay refuses. Without both a playlist
			// and a service nothing is spent, so the other path can still do it.
			if ( autoPlayTrack >= 0 ) {


				// Start it if nothing else is playing
				if ( canAutoPlay() ) {

					playTrack(autoPlayTrack);
				}

				// Clear the autoplay marker
				autoPlayTrack = -1;
			} else {

				if ( !autoPlay ) {
					return;
				}

				// Start it if nothing else is playing
				if ( canAutoPlay() ) {

					// Start the first track
					playTrack(0);
				}
			}

			// Clear the autoplay marker
			autoPlay = false;
		}
	}

	private boolean isCurrentPlaying() {

		boolean isPlaying;

		if ( audioService != null && playlist != null ) {
			// Current means this playlist isSameAs the service's list, not that audio is playing;
			// a paused or stopped service on this list still counts.
			isPlaying = playlist.isSameAs(audioService.getPlaylist());
		} else {
			isPlaying = false;
		}

		return isPlaying;
	}

	/** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
	private boolean canAutoPlay() {
		// audioService is used here without a null check, so every caller checks it first.
		return audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaying());
	}

	// ======================================================================
	//                      SHOW_DIALOG
	// ======================================================================

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;

		// Dialog ids: 2 is the track info dialog and 3 the indeterminate progress dialog shown
		// during a lookup; other ids go to the superclass.
		switch (id) {

			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			case 2:

				// Create the track info view
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Create and return the dialog
				builder = (new android.support.v7.app.AlertDialog.Builder(this))
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Both OK and cancel clear showingTrackInfo, which onPrepareDialog
							// checks before filling the fields.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;

			// Progress Dialog
			case 3:

				// The message is fixed and the progress indeterminate; the lookup itself starts in
				// onPrepareDialog.
				dialog = new ProgressDialog(this);
				ProgressDialog pd = ((ProgressDialog) dialog);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {

						// Stop the task
						if (infoTask != null) {
							// Cancelling the progress dialog cancels the lookup and clears the
							// pending item, then removes the cached dialog so the next
							// showDialog(3) builds a new one.
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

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

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch ( dialogId ) {

			case 2:

				// Fills the fields only while showingTrackInfo is set. Each optional section
				// (artist, album, year, server stats, description) shows its heading, line and
				// text when the text is non-empty and is hidden with GONE otherwise.
				if ( showingTrackInfo && trackInfoView != null ) {

					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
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

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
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

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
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

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {

							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// Scrolling is posted so it runs after the description has been
								// laid out and the scroll view has content height to move within.
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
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

			case 3:

				// The progress dialog starts a lookup each time it is prepared, chosen by item
				// kind: live streams query the stream server, while bundled assets and other files
				// are read for their tags.
				final AudioItem item = pendingItem;
				if ( item != null ) {

					// Live streams get their info from the stream server
					if ( item.type.isLiveStream() ) {

						// A stream whose URI last failed skips the query and shows empty info at
						// once; otherwise a RemoteTrackInfoTask queries it and hands the result to
						// showTrackInfo.
						if ( hasNewBadHtml(item.uri) ) {
							pendingItem = item;

							RemoteTrackInfoTask streamInfoTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.DownloadListener() {
								@Override
								public void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
									showTrackInfo(item, trackInfo);
								}

								@Override
								public void onError(String url, int code) {
									// The failure also arrives above as a null result.
									lastBadHtml = item.uri;
								}
							});
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
							return;
						}

						showTrackInfo(item, TrackInfo2.empty());
						return;
					}

					pendingItem = item;

					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfoLoaded(TrackInfo trackInfo) {
							// The tags go to the dialog's tag fields; the stream renderer would
							// blank them.
							showTrackTags(item, trackInfo);
						}
					};

					// Is it bundled with the app?
					if ( item.isAsset() ) {

						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;

						try {
							String filename = item.uri;
							String pathPrefix = playlist != null ? playlist.folder : "Audio55333/playlist_25";
							// The asset path joins the playlist folder and the item URI, so folder
							// Audio55333/playlist_25 and URI a.mp3 give
							// Audio55333/playlist_25/a.mp3; a null or empty folder uses the URI
							// alone.
							String path = pathPrefix != null && !"".equals(pathPrefix) ? pathPrefix + "/" + filename : filename;

							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and
							// empty info is shown in place of the progress dialog.
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
							return;
						}
					}

					// Get the metadata from the file
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
					// Any other item is read through its URI with the same tag listener.
					infoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[]{item.uri});
					return;
				}

				// Nothing to get; remove the progress dialog
				if ( handler != null ) {
					// With no pending item the progress dialog is removed on a later pass of the
					// main loop, after the current showDialog call has finished.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	private boolean hasNewBadHtml(String url) {
		boolean canShow;

		// True when the URL is non-null and differs from the last failed stream: after a failure
		// on stream X, X gives false and any other URL true.
		if (url != null && !url.equals(lastBadHtml)) {
			canShow = true;
		} else {
			canShow = false;
		}

		return canShow;
	}

	/**
	 * Shows an asset or remote file's tags. A track that could not be read (null) shows the item's
	 * title and description only.
	 */
	private void showTrackTags(AudioItem item, TrackInfo trackInfo) {

		clearTrackInfo();
		removeDialog(3);

		trackInfoTitle = item.title;
		// A null result keeps the item's title and description and leaves artist, album and year
		// empty; stream stats are blank for every file lookup.
		trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
		trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
		trackInfoYear = trackInfo != null ? trackInfo.year : "";
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;

		prepareTrackInfoDialog();
		showingTrackInfo = true;
		showDialog(2);
	}

	/**
	 * Drops the finished lookup and its item (also used by the helper files).
	 */
	void clearTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * A newly shown info dialog starts at the top (also used by the helper files).
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

		// Lookup state is cleared at once, and the dialog swap is posted to the handler so it runs
		// on the main thread, whichever thread the task callback comes from.
		infoTask = null;
		pendingItem = null;

		// Post a Runnable to the activity's handler.
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(3);

					// Is there stream server info for the track?
					if ( info != null && info != TrackInfo2.empty()) {

						// Only the shared empty instance, compared by reference, counts as no
						// stream info. A song title is added after a blank line, so item title
						// Radio and song title Song give Radio, a blank line, then Song.
						String newline = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;

						trackInfoShoutcast = "";
						// A non-zero status reads as online and zero as offline; the listener
						// counts and the bitrate follow on separate lines.
						int statusResId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						trackInfoShoutcast += getString(statusResId);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {

						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream info has no tags, so artist, album and year are cleared in both
					// branches.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = ( item.description );

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	// ======================================================================
	//                       ON_CREATE_OPTIONS_MENU
	// ======================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflates the menu and trims it: the share item is pinned to the toolbar or removed, and
		// the refresh item is kept and remembered only while needRefreshAction is set.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Is the share action enabled?
		if (shareActionEnabled) {

			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {

				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {

					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {

			menu.removeItem(R.id.share);
		}

		if ( needRefreshAction ) {

			// refreshItem lets the refresh animation methods reach the item, and a pending
			// animation request is honoured now that it exists.
			refreshItem = menu.findItem(R.id.refresh);

			// Start it if it was running before
			if ( startProgressWhenReady ) {
				startRefreshAnimation();
			}
		} else {

			// With refreshItem null, startRefreshAnimation only records the request.
			refreshItem = null;

			// Hide the item
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// ======================================================================
	//                       ON_PREPARE_OPTIONS_MENU
	// ======================================================================

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem modeItem;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		// Checks the submenu entries matching the current modes each time the menu opens: any
		// shuffle mode other than SEQUENTIAL checks the on entry, and repeat defaults to the off
		// entry.
		modeItem = menu.findItem(R.id.shuffle_mode);
		if ( modeItem != null ) {
			SubMenu subMenu = modeItem.getSubMenu();
			if ( subMenu != null ) {

				shuffleMode = getShuffleMode();
				int checkItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(checkItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if ( modeItem != null ) {
			SubMenu subMenu = modeItem.getSubMenu();
			if ( subMenu != null ) {

				int checkItemId = R.id.repeat_mode_off;
				repeatMode = getRepeatMode();
				switch ( repeatMode ) {

					case ALL_TRACKS:
						checkItemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						checkItemId = R.id.repeat_mode_single;
						break;

					default:
						break;
				}

				MenuItem item = subMenu.findItem(checkItemId);
				if ( item != null ) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// ======================================================================
	//                       ON_OPTIONS_ITEM_SELECTED
	// ======================================================================

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		boolean handled = true;

		// handled false lets the superclass see the item as well, because the result is handled ||
		// super.onOptionsItemSelected.
		int itemId = item.getItemId();
		switch (itemId) {

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:

				// The list position is saved before expanding, so restoreListPosition in
				// refreshPlaylistView returns to the same rows once the new list arrives.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_on:

				// Mode changes from the menu show no toast and still pass the item on to the
				// superclass.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:

				// Repeat changes from the menu need a local playlist; without one the item goes to
				// the superclass instead.
				if ( playlist != null ) {

					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}

				break;

			case R.id.repeat_mode_single:

				if ( playlist != null ) {

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}

				break;

			case R.id.repeat_mode_all:

				if ( playlist != null ) {

					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}

				break;

			// --------------------------------------------------------------------------
			// Share
			// Shares what's playing, or else the selected track.
			// --------------------------------------------------------------------------
			case R.id.share:

				String text = "";

				// A prepared service supplies its now-playing text, unless empty or no_track, plus
				// a remote item's URI. Otherwise the selected track is described, and an empty
				// result falls back to the app name.
				boolean playing = audioService != null && audioService.isPrepared();
				if ( playing ) {

					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();	// Get the currently playing item

					// Append the link of a remote track
					if (audioItem != null && audioItem.isRemote()) {
						if ( text.length() > 0 ) {
							text = text + " ";
						}
						text = text + audioItem.uri;
					}

				} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {

					// Use the currently selected track
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				// If no text is provided, use the app name as a fallback
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				// Create an intent
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				// Launch the activity
				startActivity(intent);

				break;

			default:
				handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private String buildNowPlayingText(AudioItem item) {

		// Formats title (album, artist, year) with only the parts present, comma-separated: title
		// T, album A, no artist and year 1999 give T (A, 1999). A remote item adds its URI after a
		// space, an item without a title uses its URI alone, and the result is always wrapped in
		// the listening_to string, even when empty.
		String text = "";
		if ( item != null ) {

			String title = item.title;
			if ( title != null && title.length() > 0 ) {

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append the details in brackets
				if ( hasAlbum || hasArtist || hasYear ) {
					String details = title + " (";

					if ( hasAlbum ) {
						details += album;
						if ( hasArtist ) {
							details += ", " + artist;
						}
						if ( hasYear ) {
							details += ", " + year;
						}
					} else if ( hasArtist ) {

						details += artist;
						if ( hasYear ) {
							details += ", " + year;
						}
					} else if ( hasYear ) {

						details += year;
					}

					title = details + ")";
				}

				if ( item.isRemote() ) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}

			} else if ( item.uri != null && item.uri.length() > 0 ) {

				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		// Set this in both playlists
		if ( playlist != null ) {
			// The local list is reshuffled each time SHUFFLE is set, even when shuffle was already
			// on.
			playlist.shuffleMode = shuffleMode;

			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if ( serviceList != null ) {
			serviceList.shuffleMode = shuffleMode;

			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {

				// The service list is reshuffled only when hasSameOrder reports it differs from
				// the local list, so a list already in the local order is not shuffled again.
				boolean sameList = playlist != null && serviceList.hasSameOrder(playlist);
				if ( !sameList ) {

					// Trigger a refill
					serviceList.shuffle();
				}
			}
		}

		// Update the UI
		updateShuffleIndicator(shuffleMode);

		// Stored under PLAYLIST_MODE in the named preferences, where getShuffleMode looks first.
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {

				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show feedback?
		if ( message != null && message.length() > 0 ) {

			// Pop up a toast message
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// Set this in the service too
		if (audioService != null) {
			// The service gets the mode through its setter and the local list through its field;
			// the mode is then stored under REPEAT_MODE for getRepeatMode.
			audioService.setRepeatMode(repeatMode);
		}

		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}

		// Update the UI
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {

				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show feedback?
		if ( message != null && message.length() > 0 ) {

			// Pop up a toast message
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

		// One click listener serves both buttons and tells them apart by its which argument; back
		// presses and outside taps go to the cancel listener.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

		// Remember the request
		permissionRequestCode = requestCode;
		// The sound type and track are stored before the dialog so onActivityResult can resume
		// after the settings screen; every path except the positive button clears them.
		pendingTrackIndex = trackIndex;

		// Show a dialog to the user
		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				switch (id) {

					// Positive button: Yes
					case DialogInterface.BUTTON_POSITIVE:

						// Opens the system screen where the user grants WRITE_SETTINGS to this
						// package; request code 50 routes the return to onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
						startActivityForResult(intent, 50);
						break;

					// Negative button: No
					case DialogInterface.BUTTON_NEGATIVE:

						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					default:

						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {

		boolean canWrite;

		// Settings.System.canWrite exists from API 23, Android 6.0; on older versions writing is
		// treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// Check if we already have permission
			canWrite = Settings.System.canWrite(this);
		} else {

			// No need to ask for permission in older versions
			canWrite = true;
		}

		return canWrite;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

			case 50:
				// The permission is re-checked here instead of reading resultCode. With it, the
				// stored request continues to the storage permission step; without it, the request
				// is dropped.
				if (canWriteSettings()) {

					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				} else {

					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			// Codes 1, 2 and 3 map to ringtone, notification and alarm sounds for the stored
			// pendingTrackIndex; only a grant continues, and both stored values are reset
			// afterwards whatever the outcome.
			case 1:

				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:

				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:

				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void setAsSoundWithPermission(int requestCode, int trackIndex) {

		// Remember the request
		permissionRequestCode = requestCode;
		// Storing both first lets the asynchronous dialog and permission result know which sound
		// and track were asked for.
		pendingTrackIndex = trackIndex;

		// Does the app have permission to write the sound file?
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// When a rationale is due, the explanation dialog comes first and its positive
				// button requests the permission with the stored code; the answer arrives in
				// onRequestPermissionsResult.
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {

							// Positive button: Yes
							case DialogInterface.BUTTON_POSITIVE:

								ActivityCompat.requestPermissions(Audio55333.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							// Negative button: No
							case DialogInterface.BUTTON_NEGATIVE:

								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							default:

								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// Request permission
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// The permission is already held, so the sound is set at once and the stored request is
		// cleared.
		switch ( requestCode ) {

			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private static boolean isStorageMounted() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setTrackAsSound(int trackIndex, int ringtoneType) {

		// Is there external storage?
		if ( !isStorageMounted() ) {

			// Failure
			String soundTypeName = getSoundTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// The checks run in order: external storage mounted, a playlist, a valid item, not a live
		// stream, and phone service when the type is a ringtone. Each failure shows its own toast,
		// and success hands item, folder and type to SetRingtoneService, whose broadcasts reach
		// SetRingtoneReceiver.
		if ( playlist != null ) {

			// Is there a selection?
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null ) {

				if ( audioItem.type.isLiveStream() ) {

					// Failure
					String soundTypeName = getSoundTypeName(ringtoneType);
					String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if ( !hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {

					// Failure
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {

					// Launch a ringtone service to get it done
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				}
			} else {

				// Failure
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isCachedFileAvailable(String path) {
		// Needs a bound cache service and a non-empty name; the service resolves the name to a
		// full path, which is checked with File.exists. CacheSyncTask calls this from its
		// background thread.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys written here are read back in onCreate; the pending item is stored only while a
		// lookup is running.
		if ( pendingItem != null ) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the last stored value is kept.
		if ( showingTrackInfo && trackInfoView != null ) {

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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save the list position
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh on restart: an EXPANDED status re-expands, SAVED
		// reloads when the file is no older than 86,400,000 ms (one day), and other statuses leave
		// the list as is.
		if ( playlistExpandable ) {

			AdManager.refresh();

			// Expand or load the playlist from the PlaylistManager?
			PlaylistStatus status = Audio55333_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {

				// Expand it!
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {

				// Load it if it's no older than a day
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// ======================================================================
	//                           ON_START
	// ======================================================================

	@Override
	public void onStart() {
		super.onStart();

		// Get the current source
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio bind carries the START action and a player-type extra of 0;
		// serviceBindRequested keeps a later onStart from binding again before the first
		// connection arrives.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service's connection sets the cache files and merges this screen's cache.
		if (!cacheServiceBound) {
			// cacheServiceBound takes bindService's return value, so a failed bind leaves it false
			// and the next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a receiver for the audio service if it hasn't been created yet
		if (audioServiceReceiver == null) {

			// Receivers go through LocalBroadcastManager, so only broadcasts sent through the same
			// manager in this process reach them.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {

				// Register the receiver with the broadcast manager
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register a receiver for the SetRingtoneService
		if (ringtoneReceiver == null) {

			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			// Register it with the broadcast manager
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		// Register a receiver for the Playlist Manager
		if (playlistReceiver == null) {

			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			// Register it with the broadcast manager
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// On a first start no service has connected yet, so the controls begin in the idle
		// no_track state until onServiceConnected refreshes them.
		updatePlayerUi();
	}

	// ======================================================================
	//                           ON_STOP
	// ======================================================================

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the manager is busy with it
		if ( playlistExpandable && !Audio55333_PlaylistManager.isBusy(this) ) {
			savePlaylist();
		}

		// Kill the refresh job, if it's still running
		if (refreshTask != null) {
			// Cancelling stops the sync loop at its next isCancelled check and keeps onPostExecute
			// from redrawing the rows.
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbind the activity from the service?
		if (serviceBound) {
			// Unbinding resets both flags so onStart binds again; audioService itself is kept
			// until onDestroy.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister the audio service receiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the ringtone service receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the playlist service receiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next use look them up again and ends a running
		// progress updater chain.
		titleView = null;
		seekBar = null;

		// Also clears a pending animation request.
		stopRefreshAnimation();
	}

	// ======================================================================
	//                           ON_DESTROY
	// ======================================================================

	@Override
	public void onDestroy() {

		// Stop a running track info task
		if ( infoTask != null ) {

			infoTask.cancel(true);
			infoTask = null;
		}

		// The service reference is dropped here rather than on unbind.
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// ======================================================================
	//                         CACHE_SYNC_TASK
	// ======================================================================

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			// Works on the playlist and services read from the activity at run time and reports
			// whether any cache entry changed. With an audio service, each track's cache entry is
			// reconciled and the current track's state is set from the player; without one, only
			// the marked and downloaded flags are reconciled.
			Playlist playlist = Audio55333.this.playlist;
			boolean changed = false;

			if (playlist != null && cacheService != null) {
				boolean storageAvailable = CacheSettings.isCachingEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
					// For another list the current item is AudioItem.empty(); isCurrentTrack only
					// takes effect together with isCurrentList.
					AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);

							if (cacheService.isItemPresent(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A marked entry loses its mark when caching is disabled or its
								// file is gone; an unmarked downloaded entry is marked when its
								// file exists and reset to NONE otherwise.
								if (cacheItem.marked) {
									if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
										cacheService.setItemMarked(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setItemMarked(uri, true);
									} else {
										cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are queued again only with auto-download on and a
								// cacheable, non-live track; a PLAYING or STREAMING entry that is
								// not the service's current track becomes STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										cacheService.queueDownload(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentList || !isCurrentTrack)) {
									cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track becomes STREAMING or PLAYING while
							// playing and PAUSED while paused; in any other player state it is
							// left as is and not counted as a change.
							if (isCurrentList && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (cacheService.isItemPresent(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// Without a service the same mark and downloaded rules apply, and
								// only entries actually changed set the flag.
								if (cacheItem.marked) {
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									cacheService.setItemMarked(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setItemMarked(uri, true);
									} else {
										cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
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
			// Rows redraw only when the task finished uncancelled and reported a change.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
