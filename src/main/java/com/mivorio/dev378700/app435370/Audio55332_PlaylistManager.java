/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping progress as a
 * PlaylistStatus in a field and in private SharedPreferences, where the static getStatus,
 * isLoading and related helpers can read it from other components. onHandleIntent dispatches on
 * the intent action: LOAD reads a file through Playlist.PlaylistLoader, EXPAND builds a larger
 * playlist from the static currentPlaylist and four string-array resources with
 * Playlist.PlaylistExpander, and SAVE writes currentPlaylist to a file. Outcomes go out as
 * LocalBroadcastManager broadcasts carrying the filename, playlist id or status name. CANCEL is
 * handled in onStartCommand on the main thread, which flags the running loader or expander and
 * stops the service.
 */
package com.mivorio.dev378700.app435370;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55332_PlaylistManager extends IntentService {
	private static final String ACTIONS_PREFIX = 
			"com.mivorio.dev378700.app435370.Audio55332.PlaylistManager";
    
	private static final String ACTION_LOAD = ACTIONS_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTIONS_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTIONS_PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX + ".action.EXPAND";

    private static final String EXTRA_FILENAME =  
    		"com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
    /**
     * createLoadIntent puts 0 here, which turns off the age check in loadPlaylist; an intent
     * without this extra gets the one-day default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Resource ids of parallel string arrays used by EXPAND, read with a default of 0 when the
     * extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID =
    		"com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    		"com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status preferences file is named by the action prefix, so getStatus and saveStatus agree
	 * only because both use this constant.
	 */
	private static final String PREFS_FILE_NAME = ACTIONS_PREFIX;
	private static final String PREFS_KEY_STATUS = "STATUS";
    
    private static final String BROADCASTS_PREFIX = 
			"com.mivorio.dev378700.app435370.Audio55332.PlaylistManager.broadcast.";
    
	private static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCASTS_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCASTS_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_ERROR = BROADCASTS_PREFIX + "ERROR";
	
	/**
	 * Carries status.name() in error and not-loaded broadcasts so receivers can tell why a request
	 * ended.
	 */
	private static final String EXTRA_STATUS = 
			"com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
	
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so once set it stays true for this service instance.
     */
    private volatile boolean cancelled;    
    /**
     * Replaced for each load or save and kept in a field so onStartCommand and onDestroy can
     * cancel whatever is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so it outlives each service instance; set by a successful load or expand and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status; broadcastError reads it, so setStatus has to run before
     * each broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
    
    public Audio55332_PlaylistManager() {
        super("Audio55332_PlaylistManager");
    }
    
    /**
     * Builds an explicit intent for this service with max age 0, so a load started this way
     * accepts the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, 
        		Audio55332_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled, with the
     * status set to match. Example: with maxAgeMilliseconds 86400000 and a file timestamp 90000000
     * ms before now, age exceeds the limit, status becomes STALE and null is returned; a negative
     * age, a timestamp in the future, is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	Playlist result = null;
        loader = new Playlist.PlaylistLoader();
    	PlaylistStatus errorStatus = null;
    	if (loader != null) {
            try {
            	// Taken before loading so the time spent reading the file does not count toward
            	// the file's age.
            	long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            // A cancelled loader that has not failed matches neither branch, leaving
	            // errorStatus null and the status at LOADING; onHandleIntent then detects the
	            // cancellation itself.
	            if (!loader.isCancelled() && !loader.isFailed()) {
	            	long fileDate = loader.timestamp;
	            	long age = now - fileDate;
	            	if (maxAgeMilliseconds > 0 && 
	            			(age < 0 || age > maxAgeMilliseconds)) {
		                setStatus(PlaylistStatus.STALE);
	            		return result;
	            	}
	                result = loader.createPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);
		            // AudioService learns of the playlist here, before onHandleIntent sends the
		            // loaded broadcast.
		            AudioService.onPlaylistLoaded(result);
	            } else if (loader.isFailed()) {
	            	errorStatus = PlaylistStatus.ERROR_LOADING;
	            }
            } catch (FileNotFoundException fe) {
            	errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            	errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        	if (errorStatus != null) {
	            setStatus(errorStatus);
        	}
    	}
    	return result;
    }
    
    /**
     * Reads the persisted status, giving UNKNOWN when the key has never been written; stored
     * values come from name() in saveStatus, so valueOf maps them back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PREFS_KEY_STATUS)) {
    			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, 
    					PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }

    /**
     * Adds the trailing dot so callers can build or match action strings from the prefix.
     */
    public static String getActionPrefix() {
    	return ACTIONS_PREFIX + ".";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING plus an error broadcast; only a completed save reaches SAVED and the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	        	return;
	        }
	        try {
	            loader.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	            return;
	        } catch (IOException e) {
	            e.printStackTrace();
	    	}
    	}
    	
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Keeps the field and the preferences in step so in-process readers of the field and other
     * components reading preferences see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus; 
    	saveStatus(PREFS_KEY_STATUS, newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
    
	/**
	 * commit writes synchronously; every setStatus call comes from onHandleIntent, so the wait
	 * happens on the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				String value = status.name();
				ed.putString(key, value);
				ed.commit();
			}
		}
	}
	
    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading, so a caller waiting on isLoading also waits for an expansion.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || 
        		status == PlaylistStatus.EXPANDING);
    }    
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || 
        		status == PlaylistStatus.EXPANDING);
    }      
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so each broadcast helper can rely on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);        
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is saving is deliberately not cancelled here, letting a running save
    	// finish writing, while an expander is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}	   
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is stored before the filename is checked, so an invalid request briefly
	        	// shows LOADING before ERROR_LOADING.
	        	setStatus(PlaylistStatus.LOADING);	
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// defaults to one day
        		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
        				86400000L);
        		if (filename != null && !"".equals(filename)) {
        			Playlist result = loadPlaylist(filename, maxAgeMillis);
	                String playlistId = null;
		                // Cancellation is checked first, so a cancelled request is reported as
		                // CANCELLED_LOADING even if a playlist was built.
		                if (cancelled || (loader != null && loader.isCancelled()) || 
		                		(expander != null && expander.isCancelled())) {
		                	setStatus(PlaylistStatus.CANCELLED_LOADING);
		                	broadcastError(filename, null);
		                } else if (result == null) {
	                    	Intent i = new Intent(); 
	                    	i.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
	                    	i.addCategory(Intent.CATEGORY_DEFAULT);
	                    	i.putExtra(EXTRA_STATUS, status.name());
	                    	i.putExtra(EXTRA_FILENAME, filename);
	                    	broadcastManager.sendBroadcast(i);
	                    	
	                    } else {
	                    	if (result != null) {
		                    	playlistId = result.id;
	                    	}
		                	if (result != null) {
		                        Intent i = new Intent(); 
		                        i.setAction(BROADCAST_PLAYLIST_LOADED); 
		                        i.addCategory(Intent.CATEGORY_DEFAULT); 
		                        // currentPlaylist is replaced only on a successful, uncancelled
		                        // load, so a failed load keeps the previous playlist for later
		                        // EXPAND or SAVE requests.
		                        currentPlaylist = result;
		                        i.putExtra(EXTRA_FILENAME, filename);
		                        i.putExtra(EXTRA_PLAYLIST_ID, playlistId);                        
		                        broadcastManager.sendBroadcast(i);
		                	}
		                }
        		} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
        		}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// EXPAND needs a playlist from an earlier load or setCurrentPlaylist; without one
	        	// it ends in ERROR_EXPANDING with no id.
	        	setStatus(PlaylistStatus.EXPANDING);	
        		Playlist playlist = currentPlaylist;
        		Playlist result = null;
        		String filename = "";
        		boolean save = false;	        	
        		String basePlaylistId = "";
	        	if (playlist != null) {
	        		basePlaylistId = playlist.id;
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes this check and can still set save, but savePlaylist
	        		// then rejects it and reports ERROR_SAVING.
	        		if (!"".equals(filename)) {
	        			save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		}
	        		// A cancel that arrived before this request ran stops it before any resources
	        		// are read.
	        		if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
	        		} else if (playlist != null) {
		        		Resources res = getResources();
		        		if (res != null) {
			        		// The expander keeps the base playlist's id, title and metadata, and
			        		// receives the four arrays as parallel lists of file, title,
			        		// description and track type.
			        		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			        		if (expander != null) {
				        		String[] files = res.getStringArray(filesResId);
				        		String[] titles = res.getStringArray(titlesResId);
				        		String[] descriptions = res.getStringArray(descriptionsResId);
				        		String[] trackTypes = res.getStringArray(trackTypesResId);
				        		expander.author = playlist.author;
				        		expander.link = playlist.link;
				        		expander.description = playlist.description;
				        		expander.imageUrl = playlist.imageUrl;
				        		result = expander.addTracks(
				        				files, titles, descriptions, trackTypes).build();
			        		}
		        		}
	        		}
		            // The expander can be cancelled from onStartCommand while build runs, so
		            // cancellation is checked again after building.
		            if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, basePlaylistId);
		            } else if (result != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// The expanded playlist replaces currentPlaylist and AudioService is told
		            	// before the expanded broadcast is sent.
		            	AudioService.onPlaylistExpanded(result);
		            	if (result != null) {
		            		String playlistId = result.id;
		            		Intent i = new Intent();
				            i.setAction(BROADCAST_PLAYLIST_EXPANDED); 
				            i.addCategory(Intent.CATEGORY_DEFAULT); 
				            currentPlaylist = result;
				            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
				            broadcastManager.sendBroadcast(i);
		            	}
		            	// Saving runs after the broadcast, and its SAVED or ERROR_SAVING status
		            	// overwrites EXPANDED.
		            	if (save) {
				        	savePlaylist(result, filename);
		                }
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, basePlaylistId);
		            } 
	        	} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	        	// savePlaylist sets SAVING again itself; the earlier call only matters for the
	        	// null-playlist or empty-filename path, which goes straight to ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancelling is handled in onStartCommand
	        }
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader or expander again if it is
				// still pending or running.
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
