/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. It reports each outcome with a LocalBroadcastManager broadcast and keeps a PlaylistStatus
 * both in a field and in shared preferences, so other components can query it through the static
 * helpers. A load reads a stored playlist through Playlist.PlaylistLoader, rejects it if it is too
 * old, and publishes it as the static currentPlaylist. Expanding rebuilds currentPlaylist from
 * four string-array resources and can then save the result. A cancel intent is acted on in
 * onStartCommand, outside the queue, so it can flag work that is already running.
 */
package com.mivorio.dev378700.app435370;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55331_PlaylistManager extends IntentService {
	private static final String APP_KEY = "com.mivorio.dev378700.app435370.";
	private static final String APP_ACTIVITY_KEY = APP_KEY + "Audio55331.";
        
	// *************
	// * Constants *
	// *************

	private static final String 
		PLAYLISTMANAGER_BROADCAST_KEY = APP_ACTIVITY_KEY + "PlaylistManager.broadcast.",
		PLAYLISTMANAGER_ACTION_KEY = APP_ACTIVITY_KEY + "PlaylistManager.action.",
		PLAYLISTMANAGER_EXTRA_KEY = APP_KEY + "PlaylistManager.extra.";

	/**
	 * Intent actions accepted by onHandleIntent and onStartCommand.
	 */
	static final String 
		ACTION_LOAD = PLAYLISTMANAGER_ACTION_KEY + "LOAD",
		ACTION_EXPAND = PLAYLISTMANAGER_ACTION_KEY + "EXPAND",
		ACTION_SAVE = PLAYLISTMANAGER_ACTION_KEY + "SAVE",
		ACTION_CANCEL = PLAYLISTMANAGER_ACTION_KEY + "CANCEL";

	/**
	 * Actions of the local broadcasts this service sends.
	 */
	static final String 
		BROADCAST_PLAYLIST_LOADED = PLAYLISTMANAGER_BROADCAST_KEY + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_SAVED = PLAYLISTMANAGER_BROADCAST_KEY + "PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = PLAYLISTMANAGER_BROADCAST_KEY + "PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_NOT_LOADED = PLAYLISTMANAGER_BROADCAST_KEY + "PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR = PLAYLISTMANAGER_BROADCAST_KEY + "ERROR";	
	
	/**
	 * Intent extras read from requests and written to broadcasts.
	 */
	static final String 
		EXTRA_MAX_AGE_MILLISECS = PLAYLISTMANAGER_EXTRA_KEY + "MAX_AGE_MILLISECS",
		EXTRA_FILENAME = PLAYLISTMANAGER_EXTRA_KEY + "FILENAME",	
		EXTRA_PLAYLIST_ID = PLAYLISTMANAGER_EXTRA_KEY + "PLAYLIST_ID",
		EXTRA_FILES_RES_ID = PLAYLISTMANAGER_EXTRA_KEY + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = PLAYLISTMANAGER_EXTRA_KEY + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = PLAYLISTMANAGER_EXTRA_KEY + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = PLAYLISTMANAGER_EXTRA_KEY + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = PLAYLISTMANAGER_EXTRA_KEY + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Carries the PlaylistStatus name in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = PLAYLISTMANAGER_EXTRA_KEY + "STATUS";
	
	
	// ***********
	// * Members *
	// ***********
	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Volatile because onStartCommand and onDestroy set its state on the main thread while the
	 * worker thread may be using it. It is replaced by each load and each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance. Load and expand results are stored here, and
	 * expand and save read from it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set only by a cancel intent and never reset here, so it affects every intent this instance
	 * handles afterwards.
	 */
	private volatile boolean cancelled;
	
	// **************
	// * Statics *
	// **************
	 
	static Playlist getCurrentPlaylist()  {
		return currentPlaylist;
	}		
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A load intent without the
	 * extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context, Audio55331_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Reads the same preferences file that saveStatusPref writes. It returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(APP_ACTIVITY_KEY + "PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null ) {
			if( prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}	
	
	public static String getActionPrefix() {
		return APP_ACTIVITY_KEY + "PlaylistManager.";		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	
	
	// ******************
	// * Other properties 
	// ******************
		
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// *****************
	// * Constructor
	// ******************

	public Audio55331_PlaylistManager() {
		super("Audio55331_PlaylistManager");
	}
	
	@Override	
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Marks a pending or running loader as cancelled unless a save is in progress. The expander is
	 * cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {		
		// A running save is left to finish
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
			
		if( expander!=null && (expander.isPending() || expander.isRunning() ) )					
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			
			if( ACTION_LOAD.equals(action) )	{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename,null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked only after loadPlaylist returns, so a cancelled load
				// reports CANCELLED_LOADING even if a playlist was produced.
				if( cancelled || 
					(loader!=null && loader.isCancelled()) ||
					(expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename,null);
				} else {					
					if( playlist!=null ) {
						if(playlist!=null) {
							sendLoadedBroadcast(filename, playlist);
						}
					} else {
						// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
					
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean saveAfterExpanding = false;
				
				Playlist playlist = currentPlaylist;
				if(playlist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				
				// Each id defaults to 0 if absent. All four are passed to getStringArray below, so
				// callers are expected to supply them.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
								
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still reads the save flag. savePlaylist then rejects the null
				// name with ERROR_SAVING. An empty filename skips saving.
				if(!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}	
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else {				
					if(playlist!=null) {
						final Resources resources = getResources();					
						
						if(resources!=null) {
							// The expander starts from the current playlist's id and title, then
							// copies its remaining metadata before the resource tracks are added.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if(expander!=null) {	
								final String[] playlistStrings = resources.getStringArray(filesResId);
								final String[] playlistTitles = resources.getStringArray(titlesResId);
								final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
								final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;								
								
								expandedPlaylist = expander.addTracks(playlistStrings, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}					
					}
				}
				
				// Checked after building, because a cancel intent may call expander.cancel() from
				// the main thread while addTracks runs.
				if(expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else {
					if(expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService, the broadcast and currentPlaylist all get the expanded
						// playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist!=null) {
							sendExpandedBroadcast(expandedPlaylist);
						}
						
						// savePlaylist moves the status from EXPANDED to SAVING, then SAVED or
						// ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist has been loaded or expanded yet, currentPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);		
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null) {
			final String action = intent.getAction();
			
			// This runs on the main thread before the intent is queued. Flagging the loader and
			// expander lets an in-progress load or expand see the cancel. The cancel intent is
			// still queued by super and is ignored in onHandleIntent.
			if( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				
				if(loader!=null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if(expander!=null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null in several cases: stale, not found, failed, I/O error or cancelled. Each sets
	 * its own status, except a cancelled load, which leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus finalStatus;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// The time is taken before load, so the time spent reading does not count toward
				// the playlist's age.
				final long nowMillis = System.currentTimeMillis(); 
				
				loader.load(Audio55331_PlaylistManager.this, filename);
				
				if(!loader.isCancelled() && !loader.isFailed()) {
					// Example: with the one-day maximum, a playlist saved 2 days ago gives an age
					// of 172800000 ms. That exceeds 86400000, so the result is STALE.
					long ageMillis = nowMillis - loader.timestamp;
					
					// a stored playlist older than the allowed age is not used
					if(maxAgeMillisecs>0 && (ageMillis<0 || ageMillis>maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.createPlaylist(Audio55331_PlaylistManager.this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is notified before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				return playlist;
			} catch(FileNotFoundException fnf) {					
				finalStatus = PlaylistStatus.NOT_FOUND;
			} catch(IOException io) {
				io.printStackTrace();
				
				finalStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(finalStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Replaces the shared loader with a saving one, so a cancel intent or onDestroy acts on the
	 * save instead. onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if( playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename,null);
		} else {			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null) {
				try {
					loader.save(Audio55331_PlaylistManager.this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch(IOException io) {
					io.printStackTrace();
				
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename,null);
				}
			}
		}
	}
	
	/**
	 * The field feeds the status extra in broadcasts. The preference serves getStatus callers in
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	
	private void saveStatusPref(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				APP_ACTIVITY_KEY + "PlaylistManager", Context.MODE_PRIVATE );
	
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString(pref, status.name());		
			
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}		
	}

	private void sendLoadedBroadcast(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
		
		// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get the
		// loaded playlist.
		currentPlaylist = playlist; 
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
			
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendExpandedBroadcast(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
		
		// Same ordering as the loaded broadcast: receivers see the expanded playlist through
		// getCurrentPlaylist.
		currentPlaylist = playlist; 
		
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
		
		// Reports the status that was already set, such as ERROR_SAVING or CANCELLED_EXPANDING, so
		// receivers can tell why it failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename!=null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId!=null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}	
}
