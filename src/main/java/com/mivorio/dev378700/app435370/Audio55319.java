/*
 * Shows a list of audio tracks with player controls, and drives playback through a bound
 * AudioService and download state through a bound AudioCacheService. The playlist comes from one
 * of two places. An expandable one is requested from Audio55319_PlaylistManager by intent, and it
 * arrives through PlaylistManagerReceiver, which reconciles it with the service in
 * applyLoadedPlaylist and redraws the RecyclerView. A fixed one is built from the resource arrays
 * in onCreate. onStart binds both services and registers the local broadcast receivers; onStop
 * saves, unbinds and unregisters them, so service callbacks and broadcasts are only handled
 * between those two calls. Track details go through a progress dialog whose onPrepareDialog starts
 * a background task, and the result fills the trackInfo fields that the info dialog reads when it
 * is prepared. Shuffle and repeat modes are stored in a private preferences file and pushed to
 * both the displayed playlist and the service's playlist.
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
 * The activity itself is the click listener for the control buttons and the item and context-menu
 * listener for the list, which is why refreshPlaylistView passes this three times when it builds
 * the PlaylistAdapter.
 */
public class Audio55319 extends MivorioActivity
    implements View.OnClickListener, 
    PlaylistAdapter.ItemClickListener, 
    PlaylistAdapter.ContextMenuListener
{
	
    //
    // Overridden methods from MivorioActivity.
    //    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Called before anything else, so the base activity is set up before any view lookups or
		// toolbar calls below.
		super.onCreate(savedInstanceState);
	    
		// Kept in a field because onStart registers, and onStop unregisters, all three receivers
		// through this same manager; onStart always runs after onCreate, so it is set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	    
		setToolbarTitle(R.string.Audio55319_activity_title);

		//
		// Add the appropriate set of media controls.
		//
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
		if (stub != null) {
        	
			// The stub is filled with the music_controls layout at runtime, so the play, pause,
			// prev, next and time views looked up below exist only after inflate returns.
			stub.setLayoutResource(R.layout.music_controls);
        	
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// replacement id from the stub.
			stub.setInflatedId(View.NO_ID);
        	
			View inflated = stub.inflate();
			// A failed inflation leaves no controls, so the stub is hidden rather than left taking
			// up layout space.
			if (inflated == null) {
        		
				stub.setVisibility(View.GONE);
        		
			}
        	
		}
        
		//
		// Get various UI widgets and assign event handlers.
		//
        
		if (playButton == null) {
			
			// The play and pause buttons are cached in fields because updatePlayPauseButtons
			// switches their visibility later; that method repeats this lookup whenever a field is
			// still null.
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
		// Prev and next are not kept in fields; applyThemeColors finds them again by id when it
		// tints them.
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		
		//
		// Shuffle & repeat indicators.
		//
		
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		
		//
		// Set up the recycler view for the playlist.
		//
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    
		// Tells RecyclerView that its own size does not depend on the adapter's contents, so item
		// changes do not force a full relayout of the list view.
		recyclerView.setHasFixedSize(true);
	    
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);
	    
		// Get current theme number.
	    
		if (themeIndex == -1) {
			
			// themeIndex starts at -1, so the accent colour index is read only once and is then
			// reused by the share text fallbacks in AppInfo.getAppName.
			themeIndex = AppInfo.getAccentColor(this);
			
		}
	    
		//
		// Load state.
		//
		
		boolean trackInfoRequested;
	    
		// Restores the state written by onSaveInstanceState; each key read here must match the key
		// written there, including the odd "LastBad7Html" spelling.
		if (savedInstanceState != null) {
		    
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			// showingTrackInfo records only an open info dialog, while the local
			// trackInfoRequested also becomes true for a lookup that was still running, and both
			// are used when picking the load age below.
			showingTrackInfo = trackInfoRequested;
		    
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
		   
			// A saved pendingItem means the progress dialog was up when the state was saved, so
			// the request counts as active even though no info dialog was showing.
			if (pendingItem != null) {
				
				trackInfoRequested = true;
				
			}
		    
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    
			// Defaults to 0 because the scroll offset is saved only while the info dialog is open
			// and its view exists.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    
			statusText = savedInstanceState.getString("StatusText");
		    
			if (statusText != null) {
		    	
				// Puts the saved title back into the controls; setTrackTitle also writes it back
				// into statusText.
				setTrackTitle(statusText);
		    	
			}
		    
			// True when the refresh spinner was requested before the options menu existed;
			// onCreateOptionsMenu reads it and shows the spinner once the refresh item is found.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
		    
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		    
		} else {
			
			trackInfoRequested = false;
			
		}
		
		//
		// Auto play track?
		//
		
		Intent launchIntent = getIntent();
		
		boolean fromNotification = false;
		
		if (launchIntent != null) {
			
			// The track to play automatically is taken only on a fresh launch that did not come
			// from the notification; in every other case autoPlayTrack keeps its -1 default.
			if (savedInstanceState == null && !launchIntent.getBooleanExtra("fromNotification", false)) {
				autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			}
    	  
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
			
		}
		
		// Asks for the first track to play by default on a fresh launch that is not from the
		// notification. For example, a plain launch with no AutoPlayTrack extra leaves
		// autoPlayTrack at -1 and this flag true, so the first of onServiceConnected or
		// refreshPlaylistView to have both a playlist and a service calls playTrack(0), provided
		// canAutoPlay allows it.
		autoPlayPending = (savedInstanceState == null && fromNotification == false);
		
		//
		// Create auto-expanding playlist.
		//
		
		if (!Audio55319_PlaylistManager.isLoading(this)) {
			
			// Decided from the track type and file arrays; an expandable playlist is loaded or
			// built by the playlist manager service, and a fixed one is built here at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio55319_track_types, R.array.Audio55319_track_files);
		    
			if (playlistExpandable) {
		    	
				// needRefresh keeps the Refresh item in the options menu only for expandable
				// playlists.
				needRefresh = true;
		    	
				// The age limit is 86400000 ms, which is 24 × 60 × 60 × 1000, or one day. It drops
				// to 0 while track info is showing or being fetched, so in that case the saved
				// file is asked for with no age allowance.
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
		    	
			} else {
		    	
				// Non-expandable explicit playlist...
		    	
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				
				// Asset track URIs are resolved against this folder; expandPlaylist and the asset
				// path fallback in onPrepareDialog use the same string, so the three must stay
				// equal.
				builder.folder = "Audio55319/playlist_11";
				
				// Builds the playlist straight from the file, title, description and type arrays.
				// The four arrays are read by index, so they are expected to line up entry for
				// entry.
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio55319_track_files, R.array.Audio55319_track_titles, R.array.Audio55319_track_descriptions, R.array.Audio55319_track_types);
				
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				
				// The modes come from preferences first (see getShuffleMode and getRepeatMode), so
				// the fixed playlist starts with the user's last choice.
				tracksBuilder.shuffleMode = getShuffleMode();
				
				tracksBuilder.repeatMode = getRepeatMode();
				
				// Records which activity owns the playlist, taken from the runtime class name.
				tracksBuilder.ownerClassName = getClass().getName();
				
				playlist = tracksBuilder.build();
			    
				// A fixed playlist is ready at once and is shown here; an expandable one is shown
				// only when PlaylistManagerReceiver receives PLAYLIST_LOADED or PLAYLIST_EXPANDED.
				refreshPlaylistView();
			    
			}
			
		} else {
		
			// The manager is already loading, so no second request is sent. Expandability is
			// worked out again only on a fresh creation, because after a restore the value came
			// from the bundle above.
			if (savedInstanceState == null) {
				
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio55319_track_types, R.array.Audio55319_track_files);
			    
				needRefresh = playlistExpandable;
			    
			}
			
			if (Audio55319_PlaylistManager.isExpanding(this)) {
				
				// If expansion is running, the spinner is requested now; showRefreshItem only sets
				// refreshInProgress when the menu item does not exist yet.
				showRefreshItem();
				
			}
		
		}
		    
		//
		// Set volume control stream.
		//
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		//
		// Add adverts.
		//
        
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		//
		// Grab initial screen rotation.
		//
		
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		
		Display display = wm.getDefaultDisplay();
		
		if (display != null) {
        	
			// Stores the display rotation seen at creation; lastRotation keeps -1 if no display is
			// returned.
			lastRotation = display.getRotation();
        	
		}
        
		// -1 makes applyThemeColors take the toolbar theme's primary colour, which is used until
		// onToolbarSwatchReady supplies a colour of its own.
		applyThemeColors(-1);
		
	}
	
	@Override
	protected void setContentView() {
		
		// onCreate uses R.id.recycler without a null check, so this layout must contain it as well
		// as the music_controls stub.
		setContentView(R.layout.audio_main);
    	
	}
	
	@Override
	protected void onToolbarSwatchReady(int mainColor, int darkColor) {
		
		// -1 means no main colour was found; in that case the controls keep their background and
		// only the dark colour is passed on for tinting.
		if (mainColor != -1) {
		
			toolbarColor = mainColor;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
	        	
				musicControls.setBackgroundColor(toolbarColor);
	        	
			}
	        
		}
	        
		// The dark colour becomes the tint for the buttons and text, while the main colour is only
		// the background of the controls.
		applyThemeColors(darkColor);
        
	}
	
	/**
	 * Computes normalColor and activeColor, then tints the controls. A rawColor of -1 means derive
	 * the colour from the toolbar theme, and if that theme attribute is missing, normalColor keeps
	 * its previous value. Play, pause, prev, next and the time and title texts get normalColor;
	 * the shuffle and repeat indicators start with activeColor and are recoloured by mode in
	 * updateShuffleIndicator and updateRepeatIndicator.
	 */
	private void applyThemeColors(int rawColor) {
		
		if (rawColor == -1) {
			
			int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarThemeAttr != 0) {
			
				normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
				
			}
			
		} else {
			
			normalColor = rawColor;
			
		}
				
		// Falls back to normalColor when the toolbar theme attribute is missing and the secondary
		// colour below cannot be computed.
		activeColor = normalColor;
		
		int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
		
			// The indicators get the theme's secondary text colour, derived from normalColor, so
			// an inactive mode looks dimmer than the main buttons.
			activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr), normalColor);
			
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(normalColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(normalColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(normalColor);
		}
		
	}
	
	@Override
	public void onBackPressed() {
	    
		super.onBackPressed();
	    
	}
	
	@Override
	public void onDestroy() {
    	
		// Stops a track info lookup that has not finished; passing true lets AsyncTask interrupt
		// its worker thread.
		if (pendingTask != null) {
    		
			pendingTask.cancel(true);
    		
			pendingTask = null;
    		
		}
    	
		pendingItem = null;
    	
		// Only the reference is dropped here; the actual unbinding from the player service happens
		// in onStop.
		audioService = null;
    	
		super.onDestroy();
        
	}

	@Override
	public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();
    	
		// The content advert is loaded again into the same layout once the base class reports its
		// delayed ad load.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
	}

	@Override
	public void onStart() {
		
		super.onStart();
	    
		streamType = PodcastPreferences.getPlayerType(this);
	    
		//
		// Begin binding to audio service.
		//
	    
		if (!serviceBound && !bindingPending) {
			
			bindingPending = true;
			
			// Binds with the START action and a player type of 0. BIND_AUTO_CREATE creates the
			// service if it is not running, and playerConnection sets serviceBound once the binder
			// arrives.
			Intent startIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.START", null, this, AudioService.class);
			
			startIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
			
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			
		} 
	    
		// The cache service's connection sets the cache files and merges this screen's cache.
		if (!cacheBound) {
			
			// cacheBound takes bindService's return value, which is true when the bind request was
			// accepted; cacheConnection sets it again when the binder arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			
		}

		//
		// Register broadcast receivers.
		//

		if (audioServiceReceiver == null) {

			// Each receiver is created and registered only while its field is null. onStop
			// unregisters it and nulls the field, so every onStart registers exactly one fresh
			// instance.
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev378700.app435370.broadcast.ERROR");

			// An intent's categories must all appear in the filter for it to match, and broadcasts
			// that carry no categories match as well.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {

				broadcastManager.registerReceiver(
						audioServiceReceiver,
						filter);

			}

		}
	    
		// Add a receiver for events from the SetRingtoneService while we're in the foreground...

		if (ringtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev378700.app435370.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {

				broadcastManager.registerReceiver(
						ringtoneReceiver,
						filter);

			}

		}
	    
		if (playlistReceiver == null) {

			// These broadcasts are the answers to the LOAD, SAVE and EXPAND intents sent by
			// loadPlaylist, savePlaylist and expandPlaylist.
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {

				broadcastManager.registerReceiver(
						playlistReceiver,
						filter);

			}

		}
	    
		// Get seek bar and put the service's progress on it...

		updateSeekBar();

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The user is back from the system write-settings screen opened by
		// requestWriteSettingsPermission.
		if (requestCode == RESULT_WRITE_SETTINGS_PERMISSION) {
	    	
			if (canWriteSettings()) {

				// If the user granted the setting, the saved request resumes with the
				// storage-permission step. The request code and track index were stored before the
				// settings screen was opened.
				if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
	            
					requestRingtonePermission(pendingRequestCode, pendingPermissionCode);
		        
				}
	        	
			} else {
	        	
				// Write settings were refused, so the pending ringtone request is dropped.
				pendingRequestCode = -1;
        		
				pendingPermissionCode = -1;
	        	
			}
	        
		}
	    
		super.onActivityResult(requestCode, resultCode, data);
	    
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
    	
		// pendingPermissionCode holds the track index chosen in the context menu, not a
		// permission. For example, choosing the notification sound on row 4 stores request code 2
		// and index 4, so a grant here calls setAsRingtone(4, TYPE_NOTIFICATION).
		switch (requestCode) {
            
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
            	
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                
				}
                
			} break;

			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
            	
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                
				}
                
			} break;

			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
            	
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                
				}
                
			} break;
              
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
            
		}
        
		// The pending pair is cleared after any result, including codes passed to the base class,
		// so a later grant cannot reuse an old track index.
		pendingRequestCode = -1;
		
		pendingPermissionCode = -1;
        
	}

	@Override
	public void onResume() {
		
		super.onResume();

	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		//
		// Save our place in the list.
		//
		
		saveListPosition();
	    
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it back to true.
		retainingInstance = false;
	    
	}
	
	@Override
	protected void onUserLeaveHint() {

	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart, and the manager's status picks what
		// happens. EXPANDED starts a new expansion and returns; SAVED reloads the file with the
		// one-day age limit; any other status does nothing.
		if (playlistExpandable) {
			
			AdManager.refresh();
			
			PlaylistStatus status = Audio55319_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				
				expandPlaylist();
				
				return;
				
			}
			
			if (status == PlaylistStatus.SAVED) {
				
				loadPlaylist(86400000L);
				
			}
			
		}
		
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
    	
		//
		// If the current playlist was still expandable when activity
		// stopped, make sure it is saved.
		//
	    
		if (playlistExpandable && !Audio55319_PlaylistManager.isSavingOrExpanding(this)) {
	    	
			savePlaylist();
	    	
		}
	    
		if (cacheSyncTask != null) {
	    	
			// Cancelling makes the sync loops stop at their next isCancelled check, and
			// onPostExecute then skips the list refresh.
			cacheSyncTask.cancel(true);

			cacheSyncTask = null;
	    	
		}
	    
		// Don't process messages any more.
    	
		if (serviceBound == true) {

			unbindService(playerConnection);

			serviceBound = false;
	    	
			bindingPending = false;
	    	
		}
	    
		if (cacheBound) {
			
			unbindService(cacheConnection);
			
			cacheBound = false;
			
		}
	    
		// Unregister broadcast receivers.
	    
		if (audioServiceReceiver != null) {
            
			broadcastManager.unregisterReceiver(audioServiceReceiver);
		    	
			audioServiceReceiver = null;
		    	
		}
	    
		if (ringtoneReceiver != null) {
            
			broadcastManager.unregisterReceiver(ringtoneReceiver);
		    	
			ringtoneReceiver = null;
		    	
		}
	    
		if (playlistReceiver != null) {
            
			broadcastManager.unregisterReceiver(playlistReceiver);
		    	
			playlistReceiver = null;
		    	
		}
	    
		// The cached views are dropped so setTrackTitle and updateSeekBar look them up again;
		// hideRefreshItem collapses the spinner and clears refreshInProgress.
		titleView = null;
	    
		seekBar = null;
	    
		hideRefreshItem();
	    
	}
	
	//
	// Playlist adapter callbacks.
	//

	@Override
	public final void onItemClick(int position) {
		
		// A negative position, such as RecyclerView's -1 for a row no longer in the adapter, is
		// ignored.
		if (position < 0) {
			
			return;
			
		}
		
		playTrack(position);
		
		analyticsEventName();
			
		getActivityTitleForAnalytics();
	
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		
		// Each entry uses its action category as the group id and the row position as the item id,
		// which is how onContextItemSelected later tells the action and the track apart. For
		// example, Share on row 3 is group 4 with item id 3.
		if (playlist != null) {
			
			if (playlist.isValidIndex(position)) {
				
				AudioItem item = playlist.getItem(position);
			    
				if (item != null) {
			    	
					menu.setHeaderTitle(item.title);
			        
					menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			        
				} else {
			    	
					// Even without an item, the header is set and the ringtone, sound and share
					// entries are still added, so the handlers for those entries check the item
					// again.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
			    	
				}
			    
				// The ringtone entry appears only when hasTelephony reports a phone radio, or when
				// no telephony manager is returned.
				if (ringtoneMenuEnabled && hasTelephony()) {
					
					menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				    
				}
				
				if (notificationMenuEnabled) {
				
					menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				    
				}
				
				if (alarmMenuEnabled) {
				
					menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				    
				}
				
				if (shareMenuEnabled) {
				
					menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			    
				}
				
			}
			
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		
		// Row positions are never negative, so an item id of -1 cannot belong to this menu and is
		// passed to the base class.
		if (itemId == -1) {
			
			return super.onContextItemSelected(item);
			
		}
		
		int groupId = item.getGroupId();
		
		// Track info is handled outside the switch: the item is stored and the progress dialog is
		// shown, and onPrepareDialog for that dialog starts the lookup.
		if (groupId == CONTEXT_MENU_TRACK_INFO) {
			
			if (playlist != null) {
				
				AudioItem audioItem = playlist.getItem(itemId);
				
				if (audioItem != null) {
					
					pendingItem = audioItem;
					
					showDialog(DIALOG_GETTING_TRACK_INFO);
					
				}
				
			}
			
			// Returns true even when there is no playlist or item, so the selection is always
			// consumed.
			return true;
			
		}
		
		switch (groupId) {
		
			case CONTEXT_MENU_RINGTONE: {
				
				if (ringtoneMenuEnabled) {
					
					// Two permissions are needed in order: write settings, then external storage.
					// If write settings are not yet allowed, the user is first sent to the
					// settings screen, and onActivityResult continues with
					// requestRingtonePermission.
					if (canWriteSettings()) {
						
						requestRingtonePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
						
					} else {
						
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
						
					}
					
				}
				
			} break;
			
			case CONTEXT_MENU_NOTIFICATION_SOUND: {
				
				if (notificationMenuEnabled) {
					
					if (canWriteSettings()) {
						
						requestRingtonePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
						
					} else {
						
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
						
					}
					
				}
				
			} break;
			
			case CONTEXT_MENU_ALARM_SOUND: {
				
				if (alarmMenuEnabled) {
					
					if (canWriteSettings()) {
						
						requestRingtonePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemId);
						
					} else {
						
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemId);
						
					}
					
				}
				
			} break;
			
			case CONTEXT_MENU_SHARE: {
				
				if (shareMenuEnabled) {
					
					Intent share = null;
					
					if (playlist != null) {
						
						AudioItem audioItem = playlist.getItem(itemId);
						
						if (audioItem != null) {
							
							// buildNowPlayingText already wraps the text in listening_to; the
							// app-name text is used only if that result comes back empty.
							String messageText = buildNowPlayingText(audioItem);
							
							if (messageText.length() == 0) {
								
								messageText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
								
							}
							
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, messageText);
							
						} else {
							
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							
						}
						
					} else {
						
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						
					}
					
					if (share != null) {
						
						startActivity(share);
						
					}
					
				}
				
			} break;
			
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				
				if (playlist != null) {
					
					AudioItem audioItem = playlist.getItem(itemId);
					
					// Only cacheable tracks that are not live streams can be downloaded, because a
					// stream has no end to save.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						
						// Each PendingIntent gets a fresh request code from RequestCodeGenerator.
						// PendingIntents with equal intents and the same code are treated as one
						// and extras are not compared, so reusing a code could hand back an
						// earlier track's intent.
						int requestCode = RequestCodeGenerator.next();
						
						Playlist currentPlaylist = playlist;
						
						String title = audioItem.title;
						
						// The PLAY intent is not sent now. It is wrapped below in a PendingIntent
						// that the cache service is given as AUTOPLAY_INTENT.
						Intent playIntent = new Intent("com.mivorio.dev378700.app435370.audio.action.PLAY", null, this, AudioService.class);
						
						playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", itemId);
						
						playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
						
						if (currentPlaylist != null) {
							
							playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_ID", currentPlaylist.id);
							
						}
						
						playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_MANAGER_PREFIX", Audio55319_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty()) {
							
							playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TITLE", title);
							
						}
						
						Intent loadIntent = Audio55319_PlaylistManager.createLoadIntent(this, "Audio55319_playlist.json");
						
						// A PendingIntent for the playlist manager's load of the same json file is
						// attached to the play intent under PLAYLIST_LOAD_INTENT.
						playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						
						if (playPendingIntent != null) {
							
							// The bound cache service is called directly when available; otherwise
							// the same request goes to it as a DOWNLOAD intent with the uri, the
							// autoplay flag and the play PendingIntent.
							if (audioCacheService != null) {
								
								audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								
							} else {
								
								Intent downloadIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
								
								downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", true);
								
								downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT", playPendingIntent);
								
								startService(downloadIntent);
								
							}
							
							analyticsEventName();
							
							getActivityTitleForAnalytics();
							
						} else {
							
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							
						}
						
					}
					
				}
				
			} break;
			
			case CONTEXT_MENU_DOWNLOAD: {
				
				if (playlist != null) {
					
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						
						// Without a bound cache service the download is sent as an intent with
						// AUTOPLAY false; with one, the item is queued directly.
						if (audioCacheService == null) {
							
							Intent downloadIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							
							downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
							
							downloadIntent.putExtra("com.mivorio.dev378700.app435370.extra.AUTOPLAY", false);
							
							startService(downloadIntent);
							
						} else {
							
							audioCacheService.queueDownload(audioItem.uri);
							
						}
						
					}
					
				}
				
			} break;
			
			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
				
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				if (playlist != null && audioCacheService != null) {
					
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null) {
						
						audioCacheService.cancelDownload(audioItem.uri);
						
					}
					
				}
				
			} break;
			
			// Play and resume both start the chosen track through playTrack; any resume position
			// is left to the service.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_RESUME: {
				
				playTrack(itemId);
				
				analyticsEventName();
				
				getActivityTitleForAnalytics();
				
			} break;
			
			case CONTEXT_MENU_PAUSE: {
				
				// Pause and stop apply only when the service holds this same playlist and the
				// chosen row is its current track. startPosition is reset and auto start turned
				// off before the action intent is sent.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					
					audioService.startPosition = 0;
					
					audioService.setAutoStart(false);
					
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					
				}
				
			} break;
			
			case CONTEXT_MENU_STOP: {
				
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					
					audioService.startPosition = 0;
					
					audioService.setAutoStart(false);
					
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					
				}
				
			} break;
			
			// Restart seeks the service to 0 when the row is the track now playing, and in either
			// case resets the cached progress for that uri if the cache service is bound. For a
			// row that is not current and no cache service, nothing changes and the list is not
			// redrawn.
			case CONTEXT_MENU_RESTART: {
				
				if (audioService != null && playlist != null) {
					
					boolean changed = false;
					
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						
						audioService.startPosition = 0;
						
						audioService.setAutoStart(false);
						
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							
						}
						
						changed = true;
						
					} else if (audioCacheService != null) {
						
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						
						changed = true;
						
					}
					
					if (changed) {
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							
							adapter.notifyDataSetChanged();
							
						}
						
					}
					
				}
				
			} break;
			
			case CONTEXT_MENU_DELETE: {
				
				if (playlist != null) {
					
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null) {
						
						// As with downloads, the bound cache service is called directly if
						// possible; otherwise a DELETE intent carrying the uri is started.
						if (audioCacheService == null) {
							
							Intent deleteIntent = new Intent("com.mivorio.dev378700.app435370.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							
							deleteIntent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", audioItem.uri);
							
							startService(deleteIntent);
							
						} else {
							
							audioCacheService.deleteItem(audioItem.uri);
							
						}
						
					}
					
				}
				
			} break;
			
			default: {
				
				return super.onContextItemSelected(item);
				
			}
		
		}
		
		return true;
		
	}
	
	//
	// Overridden methods of OnClickListener.
	//

	@Override
	public void onClick(View button) {
		
		if (button == null) {
			
			return;
			
		}
		
		switch (button.getId()) {
		    
			case R.id.play: {
				
				if (audioService != null) {
					
					// Pressing play always replaces the service's playlist with the displayed one
					// before the play intent is sent.
					audioService.setPlaylist(playlist);
					
					audioService.startPosition = 0;
						
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						
					// Without a playlist, track 0 is requested; otherwise the playlist's current
					// index is used, so a list positioned at row 2 sends TRACK_INDEX 2.
					int currentTrack = 0;
					
					if (playlist != null) {
						
						currentTrack = playlist.getCurrentIndex();
						
					}
					
					playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", currentTrack);
					
					playIntent.putExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
					
					startService(playIntent);
					
					analyticsEventName();
						
					getActivityTitleForAnalytics();
						
				}
				
			} break;
			
			case R.id.pause: {

				if (audioService != null) {
					
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					
					startService(pauseIntent);
					
				}
				
			} break;
			
			case R.id.stop: {

				if (audioService != null) {
					
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(stopIntent);
					
				}
				
			} break;
			
			case R.id.prev: {

				// When the service is playing this list, it moves to the previous track itself;
				// otherwise only the displayed list's current index moves, and the rows are
				// redrawn to show it.
				if (isPlayingThisPlaylist()) {
				
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					
					startService(prevIntent);
					
				} else if (playlist != null) {
					
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
		            	
						adapter.notifyDataSetChanged();
		            	
					}
					
				} else {
					
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
				}
				
			} break;
			
			case R.id.next: {
				
				if (isPlayingThisPlaylist()) {
				
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					
					startService(nextIntent);
					
				} else if (playlist != null) {
					
					// The local move is marked MANUAL, as with the previous button above.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
		            	
						adapter.notifyDataSetChanged();
		            	
					}
					
				} else {
					
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
				}
				
			} break;
			
			case R.id.indicator_shuffle: {
				
				// Toggles between the two modes: SEQUENTIAL goes to SHUFFLE, and any other mode
				// goes to SEQUENTIAL. A toast confirms the new mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					
				} else {
					
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					
				}
				
			} break;
			
			case R.id.indicator_repeat: {
				
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
				// step.
				switch (repeatMode) {
				
					case OFF: {
						
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						
					} break;
					
					case ONE_TRACK: {
						
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						
					} break;
					
					case ALL_TRACKS: {
						
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						
					} break;
				
				}
				
			} break;
			
		}
		
	}
	
	//
	// Overridden methods from Activity.
	//
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// With sharing enabled the Share item is always shown in the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareOptionEnabled) {
			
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
		
		// The Refresh item exists only for expandable playlists. If a refresh was requested before
		// the menu existed, the spinner is shown now that the item can be found.
		if (needRefresh) {
			
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
			
				showRefreshItem();
			
			}
			
		} else {
			
			// Clearing refreshItem makes showRefreshItem fall back to setting refreshInProgress,
			// since there is nothing left to expand.
			refreshItem = null;
			
			menu.removeItem(R.id.refresh);
			
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				
				// Runs each time the menu is shown, so the check marks follow mode changes made
				// with the indicator buttons or on another screen.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					
					checkedItem.setChecked(true);
					
				}
				
			}
			
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// OFF and any other value fall through to repeat_mode_off. For example, ONE_TRACK
				// checks repeat_mode_single.
				int checkedId = R.id.repeat_mode_off;
				
				switch (repeatMode) {
				
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
						
					default:
						break;
						
				}
				
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					
					checkedItem.setChecked(true);
					
				}
				
			}
			
		}
		
		return super.onPrepareOptionsMenu(menu);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Starts as handled; cases set it to false when the base class should see the item as
		// well.
		boolean handled = true;
		
		switch (item.getItemId()) {

			case R.id.goto_current_track: {
				
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
			} break;
			
			case R.id.refresh: {
				
				// The scroll position is saved before the playlist is expanded, so
				// refreshPlaylistView can restore it when the expanded list arrives.
				saveListPosition();
				
				expandPlaylist();
				
				analyticsEventName();
				
				getActivityTitleForAnalytics();
				
			} break;
			
			case R.id.repeat_mode_off: {
				
				// The repeat options apply only when a playlist exists; otherwise they go to the
				// base class.
				if (playlist != null) {
					
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					
				} else {
					
					handled = false;
					
				}
				
			} break;
			
			case R.id.repeat_mode_single: {
				
				if (playlist != null) {
					
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					
				} else {
					
					handled = false;
					
				}
				
			} break;
			
			case R.id.repeat_mode_all: {
				
				if (playlist != null) {
					
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					
				} else {
					
					handled = false;
					
				}
				
			} break;
			
			case R.id.shuffle_mode_off: {
				
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				
				// The shuffle mode is applied, and the item is still passed on to the base class
				// through super.onOptionsItemSelected.
				handled = false;

			} break;
			
			case R.id.shuffle_mode_on: {
				
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				
				handled = false;

			} break;
			
			case R.id.share: {

				String messageText = "";
		    	
				// A prepared service supplies the text: its now playing text, unless empty or the
				// no_track placeholder, followed by the uri for remote items. Without one, the
				// displayed playlist's current item is used.
				if (audioService != null && audioService.isPrepared()) {
		    		
					String currentNowPlayingText = audioService.getNowPlayingText();
			        
					if (currentNowPlayingText != null && currentNowPlayingText.length() > 0 
							&& !currentNowPlayingText.equals(getString(R.string.no_track))) {
			        	
						messageText = getString(R.string.listening_to, currentNowPlayingText);
			        	
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
			        	
						if (messageText.length() > 0) {
			        		
							messageText += " ";
			        		
						}
			        	
						// For example, a now playing text of "Song" for a remote item gives the
						// listening_to text for "Song", then a space, then the item's uri.
						messageText += audioItem.uri;
			        	
					}
			        
				} else {
		    		
					// getCurrentIndex returns -1 when no track is current.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
		    			
						messageText = buildNowPlayingText(playlist.getCurrentItem());
		    			
					}
		    		
				}
		    	
				if (messageText.length() == 0) {
		    		
					// Falls back to the listening_to text with the app name when neither source
					// gave any text.
					messageText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
		    		
				}
		    	
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, messageText);
		 
				startActivity(share);

			} break;
		    
			case R.id.stop: {

				if (audioService != null) {

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);

				}

			} break;
		    
			default:
				handled = false;
			
		}
		
		if (!handled) {
			
			handled = super.onOptionsItemSelected(item);
	        
		}
		
		return handled;
		
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		
		// Used as the screen title in analytics, taken from the same string as the toolbar title.
		return getString(R.string.Audio55319_activity_title);
		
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
		
		// The parent screens are listed in a resource array and not coded here.
		return getResources().getStringArray(R.array.activity_000_classes);
		
	}
	
	@Override
	protected boolean isDetailActivity() {
		
		return false;
		
	}
	
	@Override
	protected boolean isParentReachable() {
		
		// navigationHelper is static, so every instance of this activity shares one helper.
		return navigationHelper.isReachable(this, "material");
		
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		
		return true;
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
    	
		// These are managed dialogs: onCreateDialog runs once per id, onPrepareDialog runs before
		// every show, and removeDialog discards the instance so the next showDialog creates it
		// again.
		Dialog dialog = null;
		
		switch (id) {
		
			case DIALOG_TRACK_INFO: {
				
				// trackInfoView is kept so that onPrepareDialog can fill its fields and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        
				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int buttonId) {
							
							// Clearing the flag on OK or cancel stops a saved state from reopening
							// the dialog.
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
				
			} break;
			
			case DIALOG_GETTING_TRACK_INFO: {
				
				ProgressDialog progress = new ProgressDialog(this);
				
				progress.setMessage(getString(R.string.getting_track_info));
				
				progress.setIndeterminate(true);
				
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						
						// Cancel has an effect only while a task is stored. The task is stopped,
						// the pending item dropped, and the dialog removed, so the next lookup
						// gets a new progress dialog.
						if (pendingTask != null) {
							
							pendingTask.cancel(true);

							pendingTask = null;
							
							pendingItem = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							
						}
						
					}
					
				});
				
				dialog = progress;
				
			} break;
			
			default: {
		    	
				dialog = super.onCreateDialog(id);
		    	
			}
		
		}
		
		return dialog;
		
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);

		switch (id) {
		
			case DIALOG_TRACK_INFO: {
				
				// Update dynamic content...
		        
				if (showingTrackInfo && trackInfoView != null) {
		        	
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
		            	
						// The track_has_no_title placeholder stands in for a null or empty title.
						String titleText = getString(R.string.track_has_no_title);
		            	
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		            		
							titleText = trackInfoTitle;
		            		
						}
		            	
						titleView.setText(titleText);
		            	
					}
		            
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, stream stats, description) has a heading,
					// a divider and a text view, and all three are shown only when the section's
					// text is non-empty. fillTrackInfo always sets artist, album and year to
					// empty, so for live streams only the stream stats and description can appear.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		            
						// Show all views.
		            	
						if (artistHeadingView != null) {
		            		
							artistHeadingView.setVisibility(View.VISIBLE);
		            		
						}
						if (artistLineView != null) {
		            		
							artistLineView.setVisibility(View.VISIBLE);
		            		
						}
						if (artistView != null) {
		            	
							artistView.setText(trackInfoArtist);
		            		
							artistView.setVisibility(View.VISIBLE);
		            		
						}
		            	
					} else {
		            	
						// Hide all views.
		            	
						if (artistHeadingView != null) {
		            		
							artistHeadingView.setVisibility(View.GONE);
		            		
						}
						if (artistLineView != null) {
		            		
							artistLineView.setVisibility(View.GONE);
		            		
						}
						if (artistView != null) {
		            		
							artistView.setVisibility(View.GONE);
		            		
						}
		            	
					}
		            
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		            
						// Show all views.
		            	
						if (albumHeadingView != null) {
		            		
							albumHeadingView.setVisibility(View.VISIBLE);
		            		
						}
						if (albumLineView != null) {
		            		
							albumLineView.setVisibility(View.VISIBLE);
		            		
						}
						if (albumView != null) {
		            	
							albumView.setText(trackInfoAlbum);
		            		
							albumView.setVisibility(View.VISIBLE);
		            		
						}
		            	
					} else {
		            	
						// Hide all views.
		            	
						if (albumHeadingView != null) {
		            		
							albumHeadingView.setVisibility(View.GONE);
		            		
						}
						if (albumLineView != null) {
		            		
							albumLineView.setVisibility(View.GONE);
		            		
						}
						if (albumView != null) {
		            		
							albumView.setVisibility(View.GONE);
		            		
						}
		            	
					}
		            
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
		            
						// Show all views.
		            	
						if (yearHeadingView != null) {
		            		
							yearHeadingView.setVisibility(View.VISIBLE);
		            		
						}
						if (yearLineView != null) {
		            		
							yearLineView.setVisibility(View.VISIBLE);
		            		
						}
						if (yearView != null) {
		            	
							yearView.setText(trackInfoYear);
		            		
							yearView.setVisibility(View.VISIBLE);
		            		
						}
		            	
					} else {
		            	
						// Hide all views.
		            	
						if (yearHeadingView != null) {
		            		
							yearHeadingView.setVisibility(View.GONE);
		            		
						}
						if (yearLineView != null) {
		            		
							yearLineView.setVisibility(View.GONE);
		            		
						}
						if (yearView != null) {
		            		
							yearView.setVisibility(View.GONE);
		            		
						}
		            	
					}
		            
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		            
						// Show all views.
		            	
						if (shoutcastHeadingView != null) {
		            		
							shoutcastHeadingView.setVisibility(View.VISIBLE);
		            		
						}
						if (shoutcastLineView != null) {
		            		
							shoutcastLineView.setVisibility(View.VISIBLE);
		            		
						}
						if (shoutcastView != null) {
		            	
							shoutcastView.setText(trackInfoShoutcast);
		            		
							shoutcastView.setVisibility(View.VISIBLE);
		            		
						}
		            	
					} else {
		            	
						// Hide all views.
		            	
						if (shoutcastHeadingView != null) {
		            		
							shoutcastHeadingView.setVisibility(View.GONE);
		            		
						}
						if (shoutcastLineView != null) {
		            		
							shoutcastLineView.setVisibility(View.GONE);
		            		
						}
						if (shoutcastView != null) {
		            		
							shoutcastView.setVisibility(View.GONE);
		            		
						}
		            	
					}
		            
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		            	
						// Show all views.
		            	
						if (descriptionHeadingView != null) {
		            		
							descriptionHeadingView.setVisibility(View.VISIBLE);
		            		
						}
						if (descriptionLineView != null) {
		            		
							descriptionLineView.setVisibility(View.VISIBLE);
		            		
						}
						if (descriptionView != null) {
		            	
							descriptionView.setText(trackInfoDescription);
		            		
							descriptionView.setVisibility(View.VISIBLE);
		            		
							// The saved scroll offset is applied in a posted runnable, after the
							// dialog has laid out the new text; scrolling before layout could be
							// limited to the old content height.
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
		            	
					} else {
		            	
						// Hide all views.
		            	
						if (descriptionHeadingView != null) {
		            		
							descriptionHeadingView.setVisibility(View.GONE);
		            		
						}
						if (descriptionLineView != null) {
		            		
							descriptionLineView.setVisibility(View.GONE);
		            		
						}
						if (descriptionView != null) {
		            		
							descriptionView.setVisibility(View.GONE);
		            		
						}
		            	
					}
					
				}
				
			} break;
			
			// Three routes fetch track info. Live streams go to RemoteTrackInfoTask and return
			// through showTrackInfo. Assets are read from an AssetFileDescriptor by AssetInfoTask,
			// and any other item is read by RemoteInfoTask; both of those return through
			// showTrackTags.
			case DIALOG_GETTING_TRACK_INFO: {
				
				// Get track info.
				
				final AudioItem item = pendingItem;
				
				if (item != null) {
					
					// A live stream whose uri equals lastBadHtml is not fetched again; the empty
					// info is shown at once.
					if (item.type.isLiveStream()) {
						
						// Live streams are only queried if the URL hasn't failed before.
						
						if (isNewBadHtml(item.uri)) {
							
							pendingItem = item;
							
							RemoteTrackInfoTask.DownloadListener listener = new RemoteTrackInfoTask.DownloadListener() {

								@Override
								public void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
									
									// A null or empty result records the uri as failed. For
									// example, if stream X fails, lastBadHtml becomes X, and the
									// next request for X skips the network and shows only the item
									// title and description.
									if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
										
										lastBadHtml = item.uri;
										
									}
									
									showTrackInfo(item, trackInfo);
									
								}
								
								@Override
								public void onError(String url, int code) {
									
									// The failure also arrives above as a null result.
									
								}
								
							};
							
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							
							// Storing the task lets the progress dialog's cancel listener and
							// onDestroy stop it.
							pendingTask = task;
							
							task.execute(new String[] { item.uri });
							
							// Returns with the progress dialog still showing; showTrackInfo
							// removes it when the result arrives.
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
					
					if (item.isAsset()) {
						
						AssetInfoTask task = new AssetInfoTask(listener);
						
						pendingTask = task;
						
						try {
		
							String url = item.uri;
							
							// Uses the displayed playlist's folder when a playlist exists.
							String folder = playlist != null ? playlist.folder : "Audio55319/playlist_11";
							
							// Asset uris are relative to the playlist folder. For example, folder
							// "audio" and uri "a.mp3" give "audio/a.mp3", while a null or empty
							// folder uses the uri as is. Before a playlist is loaded, the folder
							// given to the playlist builders is used.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							
							// openFd throws IOException when the asset path does not exist, and
							// the catch below handles that case.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							
							return;
							
						} catch (IOException e) {
							
							e.printStackTrace();
							
							// On failure the pending state is cleared and an empty result is
							// posted to the handler, so the info dialog opens only after this
							// onPrepareDialog call has returned.
							pendingTask = null;
							
							pendingItem = null;
							
							if (handler != null) {
								
								handler.post(new Runnable() {
	
									@Override
									public void run() {
										
										showTrackInfo(item, TrackInfo2.empty());
										
									}
									
								});
								
							}
							
							return;
							
						}
						
					}
					
					// Items that are neither live streams nor assets have their tags read from the
					// uri by RemoteInfoTask.
					RemoteInfoTask task = new RemoteInfoTask(listener);
					
					pendingTask = task;
					
					task.execute(new String[] { item.uri });
					
					return;
						
				}
				
				// No item means there is nothing to look up, for example when the dialog is shown
				// again after a restore without a pending item. The progress dialog is removed in
				// a posted runnable so the removal happens after this prepare call returns.
				if (handler != null) {
					
					handler.post(new Runnable() {

						@Override
						public void run() {
							
							Audio55319.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							
						}
						
					});
					
				}
				
			} break;
			
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
	    	
			// A saved pendingItem makes onCreate treat the lookup as requested, and the progress
			// dialog's prepare then starts it again.
			outState.putParcelable("GettingTrackInfo", pendingItem);
	    	
		} 
	    
		outState.putString("LastBad7Html", lastBadHtml);
	    
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    
		if (showingTrackInfo && trackInfoView != null) {
	    	
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    	
			if (scrollView != null) {
	    		
				// The offset is read from the live view only while the info dialog is open;
				// otherwise no key is written and onCreate falls back to 0.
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
	    
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
	    
		outState.putBoolean("NeedRefreshAction", needRefresh);
	    
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    
		outState.putString("StatusText", statusText);
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
		
	}
	
	// Constants ------------------------------------------------------------

	// Context menu categories
    
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Used as MenuItem group ids in onCreateItemContextMenu and onContextItemSelected, so each
	 * category must be distinct.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	
	// Permission requests
	
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	/**
	 * Runtime permission request codes; they come back in onRequestPermissionsResult and are kept
	 * in pendingRequestCode while a request is waiting.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    
	/**
	 * Activity request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int RESULT_WRITE_SETTINGS_PERMISSION = 50;
    
	// Dialogs
    
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog; any other id
	 * goes to the base class.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

	// Instance fields ------------------------------------------------------
	
	private int toolbarColor;
	
	// Track title currently shown in the player controls.
	
	private String statusText;
	
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
	 * set after onStop has unbound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while the cache service binding is held; onStop unbinds only when it is set.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated info dialog content, kept so onPrepareDialog and onSaveInstanceState can reach
	 * its child views.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
    
	/**
	 * Filled by fillTrackInfo or showTrackTags, read by onPrepareDialog, and saved and restored
	 * through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    
	/**
	 * The item whose info is being fetched; while it is set, the progress dialog belongs to that
	 * lookup.
	 */
	AudioItem pendingItem;
    
	/**
	 * The running track info task, cleared by showTrackInfo, clearTrackInfo and the cancel paths.
	 */
	TrackInfoTask pendingTask;
    
	// Failed to obtain track info from this URL
    
	volatile String lastBadHtml;
	
	/**
	 * True when the playlist is loaded or expanded by the playlist manager; such a playlist is
	 * saved in onStop and refreshed in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The Refresh menu item, or null before the menu exists or after the item has been removed.
	 */
	private MenuItem refreshItem;
	private boolean refreshInProgress;
	private boolean needRefresh;
	/**
	 * True while the info dialog is meant to be visible; it is saved so that a recreated activity
	 * can reopen the dialog.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader pendingCache;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 until onCreate reads the accent colour index.
	 */
	int themeIndex = -1;
	
	/**
	 * -1 means no permission request is waiting; both values are set together and cleared
	 * together.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionCode = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
    
	/**
	 * Starting colours, kept whenever applyThemeColors finds no toolbar theme attribute.
	 */
	private int normalColor = -536870913;
	private int activeColor = -536870913;
    
	// serviceBound - true if successfully bound to the service
	// bindingPending - true if binding to the service is pending
    
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	
	// Context menu options
	
	private boolean ringtoneMenuEnabled = true;
	/**
	 * All context menu entries and the Share option start enabled, and nothing in this class
	 * changes them.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * The visibility the next blink will set on the current time view.
	 */
	private boolean blinkVisible = false;
    
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
    
	private int lastRotation = -1;
    
	/**
	 * Track index from the launch intent, or -1. The first autoplay check resets it to -1, so it
	 * is used at most once.
	 */
	private int autoPlayTrack = -1;
	
	// Listener for player connection messages.
	
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			
			// The binder exposes the service through serviceReference; get() can return null,
			// which is why audioService is null-checked below.
			ServiceBinder binder = (ServiceBinder)service;
			
			audioService = (AudioService)binder.serviceReference.get();
			
			serviceBound = true;
			
			updateSeekBar();
			
			// A service paused on this playlist starts the current time blinking, as the Paused
			// broadcast does.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				
				startBlinking();
				
			}
			
			// If not playing this playlist, provide the service with the currently
			// displayed playlist.
			
			if (playlist != null && audioService != null) {
				
				Playlist oldPlaylist = audioService.getPlaylist();
				
				// A service that already has a non-empty playlist keeps it. If it is the same
				// playlist as the one displayed, the service's instance is adopted so the current
				// index and state match the player; if it differs, neither side changes. An empty
				// or missing service playlist is replaced with the displayed one.
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					
					if (playlist.isSameAs(oldPlaylist)) {
						
						// Update view from player's playlist.
						
						playlist = oldPlaylist;
						
						audioService.startPosition = 0;
						
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							
							adapter.setPlaylist(oldPlaylist);
							
						}
						
					}
					
				} else {
					
					// init service with current playlist
					
					audioService.setPlaylist(playlist);
					
					audioService.startPosition = 0;
					
					audioService.setAutoStart(false);
					
				}
				
				// Autoplay is also handled here, because the playlist can be ready before the
				// service connects; refreshPlaylistView covers the opposite order. For example,
				// AutoPlayTrack 3 plays row 3 if canAutoPlay allows it, and both autoplay requests
				// are then cleared.
				if (autoPlayTrack >= 0) {
					
					if (canAutoPlay()) {
						
						playTrack(autoPlayTrack);
						
					}
					
					autoPlayTrack = -1;
					
					autoPlayPending = false;
					
				} else if (autoPlayPending) {
					
					// play first by default
					
					if (canAutoPlay()) {
						
						playTrack(0);
						
					}
					
					autoPlayPending = false;
					
				}
				
			}
			
			// The indicators are updated after the service is known, since getShuffleMode and
			// getRepeatMode can fall back to its modes.
			updateModeIndicators();
			
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {

			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
			
		}
		
	};

	// Listener for cache connection messages.
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			
			ServiceBinder binder = (ServiceBinder)service;
			
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			
			cacheBound = true;
			
			// The merge and the sync run in this order, so the sync task sees the entries merged
			// from this screen's own cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			
			audioCacheService.mergeAndDeleteCache("Audio55319_cache.dat");
			
			cacheSyncTask = new CacheSyncTask();
			
			// The task reads the activity's fields from its background thread, so this must be set
			// before execute.
			cacheSyncTask.activity = Audio55319.this;
			
			cacheSyncTask.execute();
			
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			
			cacheBound = false;
			
			// pendingCache is dropped when the cache service goes away.
			pendingCache = null;
			
		}
		
	};

	/**
	 * Each run toggles the current time view, so repeated runs make it blink. For example, with
	 * blinkVisible false the view becomes INVISIBLE and the flag flips to true, so the next run
	 * shows it again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public final void run() {

			if (currentTimeView != null) {
        		
				// Toggle from last state.
        		
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        		
				blinkVisible = !blinkVisible;
        		
			}
            
		}
	});
	
	// Updates the seek bar and current time once a second while playing.
	
	private Runnable progressUpdater = new Runnable() {

		// Reposts itself every 1000 ms only while the service is playing, so pausing stops the
		// updates; updateSeekBar starts them again.
		@Override
		public final void run() {
			
			if (audioService != null) {
				
				if (seekBar != null) {
					
					int position = audioService.getPosition();
					
					if (position != -1) {
						
						seekBar.setProgress(position);
						
						setCurrentTime(TimeFormatter.format(position));
						
					} else {
						
						// A position of -1 is passed to the SeekBar, which clamps progress to its
						// range, and the time label shows "0:00".
						seekBar.setProgress(position);
						
						setCurrentTime("0:00");
						
					}
					
					if (audioService.isPlaying()) {
						
						seekBar.postDelayed(progressUpdater, 1000L);
						
					}
					
				}
				
			}
			
		}
		
	};
	
	private static String analyticsEventName() {
		
		// Always returns "audio_event": "Audio" lowercased is "audio", and "_event" is appended.
		return "Audio".toLowerCase() + "_event";
		
	}
    
	/**
	 * Builds the listening_to text. For example, title "Song" with album "A" and year "1999"
	 * gives "Song (A, 1999)". A web url adds a space and the uri. With no title, the uri alone is
	 * used.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
    	
		String statusText = "";
    	
		if (audioItem != null) {

			String titleString = audioItem.title;
    		
			if (titleString != null && titleString.length() > 0) {

				String albumString = audioItem.album;
				String artistString = audioItem.artist;
				String genreString = audioItem.year;
	        	
				boolean haveAlbum = albumString != null && albumString.length() > 0;
				boolean haveArtist = artistString != null && artistString.length() > 0;
				boolean haveGenre = genreString != null && genreString.length() > 0;

				// Items are joined with ", " inside the brackets, in the order album, artist,
				// year. For example, artist "B" alone gives "Song (B)", and all three give "Song
				// (A, B, 1999)".
				if (haveAlbum || haveArtist || haveGenre) {
	        		
					statusText = titleString + " (";
					if (haveAlbum) {
						statusText += albumString;
						if (haveArtist) {
							statusText += ", " + artistString;
						}
						if (haveGenre) {
							statusText += ", " + genreString;
						}
					} else if (haveArtist) {
						statusText += artistString;
						if (haveGenre) {
							statusText += ", " + genreString;
						}
					} else if (haveGenre) {
						statusText += genreString;
					}
					statusText += ")";
	        		
				} else {
	        		
					statusText = titleString; 
	        		
				}
	        	
				// For remote items the uri is appended after a space, even when there is already
				// text.
				if (audioItem.isRemote()) {
		    		
					if (statusText.length() > 0) {
		    			
						statusText += " ";
		    			
					}
		    		
					statusText += audioItem.uri;
		    		
				}

			} else {
	        	
				String audioItemPath = audioItem.uri;
		    	
				if (audioItemPath != null && audioItemPath.length() > 0) {
			    	   
					statusText = audioItem.uri;
			    	   
				}
			    
			}
		    
		}
    	
		// Every result, even an empty one, goes through the listening_to format.
		return getString(R.string.listening_to, statusText);
    	
	}
	
	/**
	 * Fills the fields read by onPrepareDialog. When the stream reports a song title, it goes
	 * below the item title after two line separators. A nonzero status counts as online.
	 * Artist, album and year are always set empty here, so those sections are hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		
		String shoutcastText;
		
		// The empty value is recognised by reference to TrackInfo2.empty(), so only that shared
		// instance counts as no data.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			
			String lineSeparator = System.getProperty("line.separator");
			
			// For example, item title "Radio" and song "Tune" give "Radio", two line separators,
			// then "Tune"; an empty song title leaves just "Radio".
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
					: item.title;
			
			// Builds five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, each from its own format string.
			shoutcastText = new StringBuilder()
					.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(trackInfo.bitrate))).toString();
			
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
	
	/**
	 * Shows an asset or remote file's tags. A track that could not be read (null) shows the item's
	 * title and description only.
	 */
	private void showTrackTags(AudioItem item, TrackInfo trackInfo) {
		
		// The pending lookup is cleared and the progress dialog removed before the info dialog is
		// shown.
		clearTrackInfo();
		
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		
		trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year empty, so onPrepareDialog hides those
		// sections.
		trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
		
		trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
		
		trackInfoYear = trackInfo != null ? trackInfo.year : "";
		
		trackInfoShoutcast = "";
		
		trackInfoDescription = item.description;
		
		// Scrolling is reset here, so the tag dialog for a new track opens at the top.
		prepareTrackInfoDialog();
		
		showingTrackInfo = true;
		
		showDialog(DIALOG_TRACK_INFO);
		
	}
	
	/**
	 * Drops the finished lookup and its item (also used by the helper files).
	 */
	void clearTrackInfo() {
		
		pendingTask = null;
		
		pendingItem = null;
		
	}
	
	/**
	 * A new track opens at the top (also used by the helper files).
	 */
	void prepareTrackInfoDialog() {
		
		trackInfoScrollY = 0;
		
	}
	
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		
		// The pending state is cleared at once; the dialog work is posted to the handler so it
		// runs on the UI thread, whichever thread the listener called from.
		pendingTask = null;
		
		pendingItem = null;
		
		if (handler != null) {
			
			handler.post(new Runnable() {
				
				@Override
				public final void run() {
					
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					fillTrackInfo(item, trackInfo);
					
					// Starts the new info at the top instead of at an offset left from an earlier
					// track.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(DIALOG_TRACK_INFO);
					
					isNewBadHtml(item.uri);
					
				}
				
			});
			
		}
		
	}
    
	private boolean canWriteSettings() {
    	
		// Before Android 6.0 (API 23), write settings are granted at install, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	
			return Settings.System.canWrite(this);
            
		} else {
        	
			return true;
            
		}
        
	}
    
	private boolean hasTelephony() {
    	
		// Is this only a WIFI device?

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
		// with no phone radio, counts as not having it.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	    
	}
    
	private static boolean isExternalStorageMounted() {

		// Only MEDIA_MOUNTED counts; read-only or removed storage counts as not mounted.
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {

			return true;
            
		} else {
        	
			return false;
    		
		}
        
	}
	
	private boolean isCachedFileAvailable(String fileName) {
		
		// Null or empty names return false before any file check. Otherwise the cache service maps
		// the name to a path, which is then checked on storage; CacheSyncTask calls this from its
		// background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
		
	}
    
	private void requestRingtonePermission(int requestCode, int contextMenuItemId) {
    	
		// The request is stored before any dialog or system prompt, because the answer arrives
		// later in a callback that reads these fields.
		pendingRequestCode = requestCode;
    	
		pendingPermissionCode = contextMenuItemId;
    	
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        	
			// When Android says a rationale should be shown, the app's explanation is shown first,
			// and the system prompt is requested only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
                        
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE: {

								ActivityCompat.requestPermissions(Audio55319.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingRequestCode);
                            	
							} break;
                            
							case DialogInterface.BUTTON_NEGATIVE: {

								pendingRequestCode = -1;
                        		
								pendingPermissionCode = -1;

							} break;

							default: {

								pendingRequestCode = -1;
                        		
								pendingPermissionCode = -1;

							} break;
                            
						}

					}
                    
				}, 
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {

						pendingRequestCode = -1;
                		
						pendingPermissionCode = -1;

					}
                    
				});
                
				return;
                
			}
            	
			// The system prompt answers in onRequestPermissionsResult, which sets the ringtone and
			// clears the pending pair.
			ActivityCompat.requestPermissions(this,
					new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					requestCode);
			
			return;
            
		}
        	
		// Storage permission is already granted, so the sound is set at once and the pending pair
		// is cleared below.
		switch (requestCode) {
            
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
            		
				setAsRingtone(contextMenuItemId, RingtoneManager.TYPE_RINGTONE);
            		
			} break;
            	
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
            		
				setAsRingtone(contextMenuItemId, RingtoneManager.TYPE_NOTIFICATION);
            		
			} break;
            	
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
            		
				setAsRingtone(contextMenuItemId, RingtoneManager.TYPE_ALARM);
            		
			} break;
            	
		}
            
		pendingRequestCode = -1;
    		
		pendingPermissionCode = -1;
        
	}
    
	private boolean isNewBadHtml(String url) {
        
		boolean isNew = false;

		// A null url is never new. For example, with lastBadHtml "X", "X" gives false and "Y"
		// gives true.
		if (url != null && !url.equals(lastBadHtml)) {
            
			isNew = true;
            
		}

		return isNew;
        
	}
    
	private void requestWriteSettingsPermission(int requestCode, int contextMenuItemId) {
    	
		pendingRequestCode = requestCode;
    	
		pendingPermissionCode = contextMenuItemId;
    	
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
        	
			@Override
			public final void onClick(DialogInterface dialog,
					int which) {

				switch (which) {
                
					case DialogInterface.BUTTON_POSITIVE: {

						// Opens the system page where the user can allow this package to write
						// settings; the answer returns to onActivityResult under request code 50.
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev378700.app435370"));
						startActivityForResult(permissionIntent, RESULT_WRITE_SETTINGS_PERMISSION);
                        
					} break;
                    
					case DialogInterface.BUTTON_NEGATIVE: {

						pendingRequestCode = -1;
                		
						pendingPermissionCode = -1;

					} break;
                    
					default: {

						pendingRequestCode = -1;
                		
						pendingPermissionCode = -1;

					} break;
                
				}

			}
        
		}, 
		new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {

				pendingRequestCode = -1;
        		
				pendingPermissionCode = -1;

			}
            
		});
        
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		
		// The same listener is attached to both buttons, so callers tell OK and Cancel apart by
		// the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
		
	}
	
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// then telephony, which is checked only for the ringtone type. The first failure shows a
		// toast and stops.
		if (!isExternalStorageMounted()) {
			
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			
			return;
			
		}
		
		if (playlist == null) {
			
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			
			return;
			
		}
		
		AudioItem item = null;
		
		if (playlist.isValidIndex(trackIndex)) {
			
			item = playlist.getItem(trackIndex);
			
		}
		
		if (item == null) {
			
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			
			return;
			
		}
		
		if (item.type.isLiveStream()) {
			
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			
			return;
			
		}
		
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			
			return;
			
		}
		
		// The work is done by SetRingtoneService, given the item, the playlist folder for
		// resolving asset paths, and the sound type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		
		intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_ITEM", item);
		
		intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		
		intent.putExtra("com.mivorio.dev378700.app435370.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		
		startService(intent);
		
	}
	
	private String ringtoneTypeName(int ringtoneType) {
		
		int nameId;
		
		// Alarm is handled before the switch; ringtone and notification have their own names, and
		// any other type throws. For example, type 5 gives "Invalid type: 5".
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			
			switch (ringtoneType) {
			
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
					
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
					
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
					
			}
			
		} else {
			
			nameId = R.string.alarm_sound;
			
		}
		
		return getString(nameId);
		
	}
	
	private void showToast(String message) {
		
		if (message != null && message.length() > 0) {
			
			// One Toast is created and reused, so quick repeated taps replace its text instead of
			// queueing new toasts; a null or empty message shows nothing.
			if (toast == null) {
				
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				
			}
			
			if (toast != null) {
				
				toast.setText(message);
				
				toast.show();
				
			}
			
		}
		
	}
    
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    	
		// The mode goes to the service, the displayed playlist, the indicator and preferences. The
		// REPEAT_MODE value is the enum name that getRepeatMode reads back first.
		if (audioService != null) {
			    	
			audioService.setRepeatMode(repeatMode);
	    	
		}
		
		if (playlist != null) {
    		
			playlist.repeatMode = repeatMode;
    		
		}
    	
		updateRepeatIndicator(repeatMode);
		
		// Also save to preferences.
		
		SharedPreferences settings = getPreferences2();
		
		if (settings != null) {
			
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
			
				editor.putString("REPEAT_MODE", repeatMode.name());

				// commit writes synchronously, so the new mode is stored before any later read.
				editor.commit();
				
			}
			
		}
    	
		if (toastMessage != null && toastMessage.length() > 0) {
    		
			showToast(toastMessage);
    		
		}
    	
	}
    
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    	
		if (playlist != null) {
    		
			playlist.shuffleMode = shuffleMode;
    		
			// Switching to SHUFFLE reshuffles the displayed list; switching to SEQUENTIAL only
			// changes the mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			
				playlist.shuffle();
    			
			}
    		
		}
    	
		Playlist playerPlaylist = null;
		
		if (audioService != null) {
			
			playerPlaylist = audioService.getPlaylist();
			
		}
		
		if (playerPlaylist != null) {
			
			playerPlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				
				boolean isDifferentPlaylist = true;
				
				if (playlist != null) {
					
					// The service's list is reshuffled only when its order differs from the
					// displayed one. If the service holds the same instance that was just shuffled
					// above, the orders match and that order is kept instead of being shuffled
					// twice.
					isDifferentPlaylist = !playerPlaylist.hasSameOrder(playlist);
					
				}
				
				if (isDifferentPlaylist) {
				
					playerPlaylist.shuffle();
					
				}
				
			}
			
		}
		
		updateShuffleIndicator(shuffleMode);
    	
		// Also save to preferences.
		
		SharedPreferences settings = getPreferences2();
		
		if (settings != null) {
			
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
			
				editor.putString("PLAYLIST_MODE", shuffleMode.name());

				editor.commit();
				
			}
			
		}
    	
		if (toastMessage != null && toastMessage.length() > 0) {
    		
			showToast(toastMessage);
    		
		}
    	
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (button != null) {
			
			int color;
			
			// SEQUENTIAL shows the shuffle icon in activeColor, SHUFFLE uses normalColor and keeps
			// the icon, and any other value falls back to the SEQUENTIAL look.
			switch (shuffleMode) {
			
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeColor;
					break;
					
				case SHUFFLE:
					color = normalColor;
					break;
					
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
					
			}
			
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			
		}
		
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (view != null) {
			
			int color;
			
			switch (repeatMode) {
			
				// OFF shows the repeat icon in activeColor, ONE_TRACK shows the repeat-one icon in
				// normalColor, and ALL_TRACKS shows the repeat icon in normalColor.
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeColor;
					break;
					
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = normalColor;
					break;
					
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = normalColor;
					break;
					
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
					
			}
			
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			
		}
		
	}
	
	private void updateModeIndicators() {
		
		updateShuffleIndicator(getShuffleMode());
		
		updateRepeatIndicator(getRepeatMode());
		
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		
		// The pause button shows only while the service is playing this playlist; exactly one of
		// the two buttons is visible.
		boolean showPause = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			
			playButton = (ImageButton)findViewById(R.id.play);
			
		}
		
		if (playButton != null) {
			
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
			
		}
		
		if (pauseButton == null) {
			
			pauseButton = (ImageButton)findViewById(R.id.pause);
			
		}
		
		if (pauseButton != null) {
			
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
			
		}
		
	}
	
	private void setTotalTime(String text) {
		
		// The time views are looked up lazily and cached; setCurrentTime follows the same pattern.
		if (totalTimeView == null) {
			
			totalTimeView = (TextView)findViewById(R.id.time_total);
			
		}
		
		if (totalTimeView != null) {
			
			totalTimeView.setText(text);
			
		}
		
	}
	
	private void setCurrentTime(String text) {
		
		if (currentTimeView == null) {
			
			currentTimeView = (TextView)findViewById(R.id.time_current);
			
		}
		
		if (currentTimeView != null) {
			
			currentTimeView.setText(text);
			
		}
		
	}
	
	private void setTrackTitle(String text) {
		
		// statusText is updated even when the title view cannot be found, so the saved state still
		// holds the latest title.
		statusText = text;
		
		if (titleView == null) {
			
			titleView = (TextView)findViewById(R.id.track_title);
			
		}
		
		if (titleView != null) {
			
			titleView.setText(text);
			
		}
		
	}
	
	private void resetSeekBar() {
		
		if (seekBar == null) {
			
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			
		}
		
		if (seekBar != null) {
			
			seekBar.setProgress(0);
			
		}
		
		setCurrentTime("0:00");
		
	}
	
	private void startBlinking() {
		
		if (blinker != null) {
			
			blinker.start();
			
		}
		
	}
	
	private void stopBlinking() {
		
		// Needs the current time view; once blinking stops, the view is forced visible so it is
		// not left hidden halfway through a blink.
		if (blinker != null && currentTimeView != null) {
			
			blinker.stop();
			
			currentTimeView.setVisibility(View.VISIBLE);
			
		}
		
	}
	
	private void updateSeekBar() {
		
		// The seek bar is looked up on every call, because onStop nulls the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			
			// The bar is enabled only when the service is playing this playlist; otherwise the
			// branch at the end resets every control.
			if (audioService != null && isPlayingThisPlaylist()) {
				
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					
					// The seek bar max is the service duration, in the same units as
					// getPosition, so progress and time labels line up.
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced with the service's text only when no title view is
					// cached, no text is set, or the text is the no_track placeholder.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						
						setTrackTitle(audioService.getNowPlayingText());
						
					}
					
					int position = audioService.getPosition();
					
					String positionText;
					
					if (position != -1) {
						
						seekBar.setProgress(position);
						
						positionText = TimeFormatter.format(position);
						
					} else {
						
						seekBar.setProgress(0);
						
						positionText = "0:00";
						
					}
					
					setCurrentTime(positionText);
					
					int duration = audioService.getDuration();
					
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					// Starts the once-a-second updates, which keep going for as long as the
					// service is playing.
					if (audioService.isPlaying()) {
						
						seekBar.postDelayed(progressUpdater, 1000L);
						
					}
					
				} else {
					
					seekBar.setProgress(0);
					
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						
						// Only drags by the user seek. The service seeks only when it is playing
						// this playlist, but the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							
							if (isPlayingThisPlaylist()) {
								
								audioService.seekTo(progress);
								
							}
							
							setCurrentTime(TimeFormatter.format(progress));
							
						}
						
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
					
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
				
				return;
				
			}
			
			// Without a service playing this list, the controls reset: bar disabled, times "0:00",
			// title no_track, blinking stopped and rows redrawn.
			seekBar.setEnabled(false);
			
			seekBar.setProgress(0);
			
			updatePlayPauseButtons(false);
			
			setCurrentTime("0:00");
			
			setTotalTime("0:00");
			
			setTrackTitle(getString(R.string.no_track));
			
			stopBlinking();
			
			// recyclerView is used without a null check; onCreate assigns it before any caller can
			// reach this.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				
				adapter.notifyDataSetChanged();
				
			}
			
		}
		
	}
	
	private SharedPreferences getPreferences2() {
		
		// A named file shared by the mode settings; the list position uses the separate
		// per-activity file from getPreferences.
		return getSharedPreferences("com.mivorio.dev378700.app435370.AudioActivity", Context.MODE_PRIVATE);
		
	}
    
	private Playlist.RepeatMode getRepeatMode() {
        
		// The saved preference wins. Since the loader supplies OFF when the key is missing, the
		// playlist, the service and the default are consulted only when no preferences object is
		// returned.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    	
		if (repeatMode == null) {
    		
			// Preferences may be unavailable.
    		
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
    	
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    	
		if (shuffleMode == null) {
    		
			// Preferences may be unavailable.
    		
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
    
	private Playlist.RepeatMode loadSavedRepeatMode() {
    	
		Playlist.RepeatMode repeatMode = null;
    	
		SharedPreferences settings = getPreferences2();
		
		if (settings != null) {
		
			// valueOf throws IllegalArgumentException if the stored string does not name a
			// RepeatMode constant; the shuffle loader below has the same rule.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			
		}
		
		return repeatMode;
		
	}
    
	private Playlist.ShuffleMode loadSavedShuffleMode() {
    	
		Playlist.ShuffleMode shuffleMode = null;
    	
		SharedPreferences settings = getPreferences2();
		
		if (settings != null) {
		
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
			
		}
		
		return shuffleMode;
		
	}
	
	private void restoreListPosition() {
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null) {
			
			// Defaults to row 0 and scrolls so that the row saved by saveListPosition is shown
			// again.
			int listIndex = preferences.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				
				layoutManager.scrollToPosition(listIndex);
				
			}
			
		}
		
	}
	
	private void saveListPosition() {
		
		if (layoutManager != null) {
			
			// -1 is returned when no row is fully visible, for example in an empty list, and is
			// stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (firstVisible == -1) {
				
				firstVisible = 0;
				
			}
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			
			if (preferences != null) {
				
				SharedPreferences.Editor editor = preferences.edit();
				
				if (editor != null) {
					
					editor.putInt("listIndex", firstVisible);
					
					if (playlist != null) {
						
						// The player state name and current index are saved alongside the scroll
						// position.
						editor.putString("playerState", playlist.playerState.name());
						
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						
					}
					
					editor.commit();
					
				}
				
			}
			
		}
		
	}
    
	/**
	 * Reconciles a freshly loaded or expanded playlist with whatever the service already holds,
	 * then hands it to the service. matches checks against the field playlist, which both receiver callers have
	 * already set to the argument. If the service's list differs from it and is not the same
	 * playlist, the service is left untouched.
	 */
	private void applyLoadedPlaylist(Playlist playlist) {
    	
		if (audioService != null && playlist != null) {
    		
			Playlist oldPlaylist = audioService.getPlaylist();
    		
			if (oldPlaylist != null) {

				if (!oldPlaylist.matches(this.playlist)) {
    				
					if (!oldPlaylist.isSameAs(playlist)) {
	    				
						return;
		    				
					}

					// If the service's current item is still at the old list's current index, that
					// index is reused. Otherwise the service item is searched for in the new list,
					// first as an item and then by uri. For example, if the service is playing a
					// track at old index 5 and the new list has it at index 7, the index-7 match
					// becomes current.
					int oldTrack = oldPlaylist.getCurrentIndex();
	    			
					boolean preserveCurrentTrack = false;
	    			
					if (oldTrack != -1 && AudioItem.areSame(oldPlaylist.getItem(oldTrack), audioService.getCurrentItem())) {
	    				
						preserveCurrentTrack = true;
			    			
					}
		    		    			
					if (!preserveCurrentTrack) {
	    				
						oldTrack = -1;
	        			
						AudioItem serviceItem = audioService.getCurrentItem();
	        			
						if (serviceItem != null) {
	        				
							oldTrack = playlist.indexOf(serviceItem);
							if (oldTrack == -1) {
	        					
								oldTrack = playlist.indexOfUri(serviceItem.uri);
	        	        		
							}
	        				
						}
	        			
					}
	        			
					// An index that is not valid, such as -1 when the item is not found, leaves
					// the new list's current index as it was.
					if (playlist.isValidIndex(oldTrack)) {
	    			
						playlist.setCurrentIndex(oldTrack);
	    				
					}
    			
				}
    			
				// The playback state is copied whenever the service already holds a playlist,
				// whether or not the two lists match.
				playlist.playerState = audioService.getState();
    			
			}
    		
			// Update player's playlist.
    		
			audioService.setPlaylist(playlist);
			
			audioService.startPosition = 0;
			
		}
    	
	}
	
	/**
	 * Creates the adapter once and later only swaps its playlist. Auto play starts only when the
	 * service is stopped, or paused on a different playlist. canAutoPlay reads stopped ||
	 * (paused && !isPlayingThisPlaylist()).
	 */
	private void refreshPlaylistView() {
		
		if (recyclerView == null) {
			
			return;
			
		}
		
		if (recyclerView.getAdapter() == null) {
			
			// The adapter is created only once and later receives each new playlist through
			// setPlaylist, so the view keeps its adapter across loads.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55319));
			
		} else {
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null) {
				
				adapter.setPlaylist(playlist);
				
			}
			
		}
		
		// The scroll position is restored after the new rows are in place, so it applies to the
		// new list.
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			
			// This mirrors the autoplay step in onServiceConnected, because either the playlist or
			// the service can become ready first. Whichever path runs with both present consumes
			// the request.
			if (autoPlayTrack >= 0) {
				
				if (canAutoPlay()) {
					
					playTrack(autoPlayTrack);
					
				}
				
				autoPlayTrack = -1;
				
			} else {
				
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
    
	private void showRefreshItem() {
    	
		// With the menu item present, the spinner opens now and the request flag is cleared;
		// otherwise the flag is kept so onCreateOptionsMenu can show the spinner later.
		if (refreshItem != null) {
    		
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    		
			refreshInProgress = false;
    		
		} else {
    		
			refreshInProgress = true;
    		
		}
    	
	}
    
	private void hideRefreshItem() {
    	
		if (refreshItem != null) {
    		
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    		
		}
    	
		refreshInProgress = false;
		
	}
    
	private void savePlaylist() {
    	
		Intent saveIntent = new Intent(
				"com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.action.SAVE", null, this, Audio55319_PlaylistManager.class);
		
		saveIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55319_playlist.json");
		
		// The playlist reaches the manager through the static current playlist, not through the
		// intent, so it must be set before startService.
		Audio55319_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(saveIntent);
		
	}
    
	private void loadPlaylist(long maxAgeMillisecs) {
    	
		Intent loadIntent = new Intent(
				"com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.action.LOAD", null, this, Audio55319_PlaylistManager.class);
		
		loadIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55319_playlist.json");

		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
		// PlaylistManagerReceiver turns into a call to expandPlaylist.
		loadIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		
		startService(loadIntent);
		
	}
	
	private void expandPlaylist() {
		
		Intent expandIntent = new Intent(
				"com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55319_PlaylistManager.class);
		
		// An empty playlist carrying folder, source, modes and owner is handed to the manager,
		// which is given the resource array ids to fill it from.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		
		builder.folder = "Audio55319/playlist_11";
		
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		
		builder.shuffleMode = getShuffleMode();
		
		builder.repeatMode = getRepeatMode();
		
		builder.ownerClassName = getClass().getName();
		
		Audio55319_PlaylistManager.setCurrentPlaylist(builder.build());
		
		expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55319_track_files);
		
		expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55319_track_titles);
		
		expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55319_track_descriptions);
		
		expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55319_track_types);
		
		expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", "Audio55319_playlist.json");
		
		// The manager is asked to save after expanding, and the spinner stays until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		expandIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		
		showRefreshItem();
		
	}
    
	private void playTrack(int trackIndex) {
        
		if (playlist != null) {
    		
			// The displayed playlist's current index moves even when no service is available to
			// play.
			playlist.setCurrentIndex(trackIndex);
    		
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		AudioItem item = null;
		
		if (adapter != null) {
			
			// The item is taken from the adapter, so an index the adapter does not hold leaves
			// item null and nothing is played.
			item = adapter.getItem(trackIndex);
			
		}
		
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			
			audioService.startPosition = 0;
				
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playIntent.putExtra("com.mivorio.dev378700.app435370.extra.TRACK_INDEX", trackIndex);

			startService(playIntent);
	    	
			// Dropping the cached title view makes updateSeekBar look it up again, so the new
			// track's title replaces the old one.
			titleView = null;
	    	
			// If the service is not bound yet, it is bound with the same intent; the seek bar
			// update then happens in onServiceConnected instead of here.
			if (!serviceBound) {
				
				bindingPending = true;
				
				bindService(
						playIntent,
						playerConnection, Context.BIND_AUTO_CREATE);
				
				return;
				
			}
			
			updateSeekBar();
			
		}
		
	}
    
	private boolean isPlayingThisPlaylist() {
    	
		boolean isPlaying = false;
    	
		if (audioService == null) {

			return false;
			
		} else {
			
			if (playlist != null) {
				
				Playlist svcPlaylist = audioService.getPlaylist();
				
				// Compares with isSameAs, not by reference, so a reloaded copy of the same
				// playlist still counts as playing.
				isPlaying = playlist.isSameAs(svcPlaylist);
				
			}
			
		}
    	
		return isPlaying;
    	
	}
	
	/** Autoplay interrupts nothing: it plays only when the service is stopped, or paused on another list. */
	private boolean canAutoPlay() {
		
		// Calls audioService without a null check; both callers check that a service exists first.
		return audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
		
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
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Decided before the playlist field is replaced. The service gets the loaded list
				// only if it has no playlist or holds the same one as the list displayed before
				// the load.
				boolean updateService = true;
				
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					
					updateService = false;
					
				}
				
				// The modes are read before the loaded list replaces the field, so the stored
				// preferences override whatever modes the saved file had.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio55319_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					
					playlist.shuffleMode = shuffleMode;
					
					applyLoadedPlaylist(playlist);
					
					refreshPlaylistView();
					
					updateModeIndicators();
					
					// The loaded playlist is saved again right after it is shown.
					savePlaylist();
					
					if (updateService) {
						
						audioService.setPlaylist(playlist);
						
						audioService.startPosition = 0;
						
					}
					
					updateSeekBar();
					
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						
						startBlinking();
						
					}
					
				}
				
				return;
				
			}
			
			if ("com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// No usable saved file was found, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
				
				return;
				
			}
			
			if ("com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				boolean updateService = true;
				
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					
					updateService = false;
					
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expandedPlaylist = Audio55319_PlaylistManager.getCurrentPlaylist();
				
				if (expandedPlaylist != null) {
					
					playlist = expandedPlaylist;
					
					playlist.repeatMode = repeatMode;
					
					playlist.shuffleMode = shuffleMode;
					
					applyLoadedPlaylist(playlist);
					
					refreshPlaylistView();
					
					updateModeIndicators();
					
					if (updateService) {
						
						audioService.setPlaylist(playlist);
						
						audioService.startPosition = 0;
						
					}
					
				}
				
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshItem();
				
				return;
				
			}
			
			// Only ERROR is acted on. The STATUS extra must name a PlaylistStatus constant
			// or valueOf throws.
			if (!"com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String statusExtra = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS");
				
				if (statusExtra != null) {
					
					// valueOf throws IllegalArgumentException for a string that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					
					switch (status) {
					
						case ERROR_EXPANDING:
							hideRefreshItem();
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
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// Service broadcasts are ignored unless the service is playing this playlist, so
			// another screen's playback does not change these controls.
			if (!isPlayingThisPlaylist()) {
				
				return;
				
			}
			
			if ("com.mivorio.dev378700.app435370.broadcast.STATE_CHANGED".equals(action)) {
				
				String state = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.STATE");
				
				intent.getIntExtra("com.mivorio.dev378700.app435370.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlaybackState constant; a null extra makes valueOf
				// throw NullPointerException.
				switch (AudioService.PlaybackState.valueOf(state)) {
				
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
						
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, a real title is cleared to an empty string, while the no_track
						// placeholder is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					case Playing:
						updateSeekBar();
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
				
				// The rows are redrawn after every state change so each row can show the current
				// track's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					
					adapter.notifyDataSetChanged();
					
				}
				
				return;
				
			}
			
			if ("com.mivorio.dev378700.app435370.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (seekBar != null) {
					
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.mivorio.dev378700.app435370.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					
					setCurrentTime(TimeFormatter.format(position));
					
				}
				
				return;
				
			}
			
			if ("com.mivorio.dev378700.app435370.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.NOW_PLAYING_TEXT");
				
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					
					// While stopped with a real title showing, new text is blanked instead of
					// shown; a missing or empty text shows the no_track placeholder.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						
						nowPlayingText = "";
						
					}
					
				} else {
					
					nowPlayingText = getString(R.string.no_track);
					
				}
				
				setTrackTitle(nowPlayingText);
				
				return;
				
			}
			
			// TRACK_CHANGED is not handled; ERROR replaces the title with its message when the
			// message is present.
			if (!"com.mivorio.dev378700.app435370.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev378700.app435370.broadcast.ERROR".equals(action)) {
				
				String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					
					setTrackTitle(errorMessage);
					
				}
				
			}
			
		}
		
	}
	
	// Brings the cache states of the playlist's items in line with the files
	// on storage and with the player's current state.
	
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
		 * services through it from the worker thread.
		 */
		Audio55319 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			
			Playlist currentPlaylist = activity.playlist;
			
			boolean changed = false;
			
			if (currentPlaylist != null && activity.audioCacheService != null) {
				
				// Both cache settings are read once per pass and used for every item.
				boolean storageAvailable = CacheSettings.isCachingEnabled();
				
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					
					// Whether the service is on this playlist decides which item counts as current
					// in the loop.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					// When the service is on another playlist, AudioItem.empty() is used as the
					// current item for the isSameAs checks below.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						
						AudioItem audioItem = activity.playlist.getItem(i);
						
						if (audioItem != null) {
							
							String uri = audioItem.uri;
							
							boolean isCurrent = audioItem.isSameAs(currentItem);
							
							if (activity.audioCacheService.isItemPresent(uri)) {
								
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								
								// A marked item is unmarked when caching is off or its file is
								// gone. A downloaded but unmarked item is marked if the file
								// exists and otherwise reset to NONE.
								if (cacheItem.marked) {
									
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										
										activity.audioCacheService.setItemMarked(uri, false);
										
										changed = true;
										
									}
									
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										
										activity.audioCacheService.setItemMarked(uri, true);
										
									} else {
										
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
										
									}
									
									changed = true;
									
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								// With automatic download allowed, queued items that can be cached
								// are queued again in the cache service.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										
										activity.audioCacheService.queueDownload(audioItem.uri);
										
									}
									
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									
									changed = true;
									
								}
								
							}
							
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state the item is
							// skipped.
							if (playingThisPlaylist && isCurrent) {
								
								CacheItem.CacheState playbackState;
								
								if (activity.audioService.isPlaying()) {
									
									playbackState = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									
								} else {
									
									if (!activity.audioService.isPaused()) {
										
										continue;
										
									}
									
									playbackState = CacheItem.CacheState.PAUSED;
									
								}
								
								activity.audioCacheService.setItemState(uri, playbackState);
								
								changed = true;
								
							}
							
						}
						
					}
					
				} else {
					
					// Without a player service, only the marked and downloaded states are checked
					// against the files on storage.
					int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						
						AudioItem audioItem = activity.playlist.getItem(i);
						
						if (audioItem != null) {
							
							String uri = audioItem.uri;
							
							if (activity.audioCacheService.isItemPresent(uri)) {
								
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								
								if (cacheItem.marked) {
									
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										
										continue;
										
									}
									
									activity.audioCacheService.setItemMarked(uri, false);
									
								} else {
									
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										
										continue;
										
									}
									
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										
										activity.audioCacheService.setItemMarked(uri, true);
										
									} else {
										
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
										
									}
									
								}
								
								// Reached only by items whose mark or state was just changed;
								// items already correct continue before this line.
								changed = true;
								
							}
							
						}
						
					}
					
				}
				
			}
			
			// The flag is autoboxed to a Boolean, which onPostExecute casts back.
			return changed;
			
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			
			Boolean changed = (Boolean)result;
			
			// Runs on the UI thread; the rows are redrawn only when something changed and the task
			// was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null) {
					
					adapter.notifyDataSetChanged();
					
				}
				
			}
			
		}
		
	}

}
