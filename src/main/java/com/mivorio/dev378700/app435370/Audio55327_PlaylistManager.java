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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach an operation that is already running. Each
 * status change is also written to SharedPreferences, so other components can read it through
 * getStatus without binding.
 */
public class Audio55327_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55327.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55327.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55327.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55327.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55327.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55327.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55327.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR = "com.mivorio.dev378700.app435370.Audio55327.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
	private static final String prefsName = "com.mivorio.dev378700.app435370.Audio55327.PlaylistManager"; 
	private static final String statusName = "STATUS";
	
	/**
	 * Static so the rest of the app sees the playlist across service instances. It is replaced
	 * only after a load or expansion succeeds.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Replaced on the worker thread and cancelled from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Nothing here ever clears this flag. After a CANCEL, every LOAD or EXPAND later handled by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    
	// Create the intent that can be used to start the playlist loading operation
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio55327_PlaylistManager.ACTION_LOAD, null, context, Audio55327_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
		// onHandleIntent falls back to 86400000 ms (24 × 60 × 60 × 1000, one day).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    public Audio55327_PlaylistManager() {
        super("Audio55327_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Unless the playlist is being saved, cancel the playlist loader if it is still pending or running
    	if (this.status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the loading operation 
    	}
    	// Cancel the playlist expander if it is still pending or running
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel(); // cancel the expanding operation 
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	// Load a new Playlist from the specified storage file
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	} else {
		            // Load the specified playlist
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		            // If the playlist hasn't been cancelled, broadcast an intent to inform the current activity that the playlist has been loaded
            		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
            		} else if (playlist != null) {
	            		if (playlist != null) {
			                Intent loadBroadcast = new Intent();
			                loadBroadcast.setAction(PLAYLIST_LOADED);
			                loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                currentPlaylist = playlist;
			                loadBroadcast.putExtra(EXTRA_FILENAME, filename);
			                loadBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcastManager.sendBroadcast(loadBroadcast);
	            		}
	            	} else {
	                    // Broadcast an intent to inform the current activity that the playlist has not been loaded
	                    Intent loadBroadcast = new Intent();
	                    loadBroadcast.setAction(PLAYLIST_NOT_LOADED);
	                    loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The status is STALE, NOT_FOUND or ERROR_LOADING.
	                    loadBroadcast.putExtra(EXTRA_STATUS, status.name());
	                    loadBroadcast.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(loadBroadcast);
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The current playlist is the one that will be expanded
            	Playlist currentPlaylist = getCurrentPlaylist();
            	// If the current playlist is not found, then expanding it is pointless
            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            		return;
            	}
            	// Captured before expansion so error broadcasts carry the original playlist's id.
            	String currentPlaylistId = currentPlaylist.id;
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	// All four ids must be supplied. Resources.getStringArray throws NotFoundException
            	// for the default id 0.
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing (null) filename still gives true when the flag is set. savePlaylist
            	// then rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
            	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	Resources res;
            	Playlist expandedPlaylist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, currentPlaylist.id);
                	return;
            	} else if (currentPlaylist == null || (res = getResources()) == null || (playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title)) == null ) { 
            		expandedPlaylist = null;
            	} else {
	            	String[] files = res.getStringArray(filesResId);
	            	String[] titles = res.getStringArray(titlesResId);
	            	String[] descriptions = res.getStringArray(descriptionsResId);
	            	String[] trackTypes = res.getStringArray(trackTypesResId);
	                // The expander is built from id and name only, so the remaining metadata is
	                // copied across here.
	                playlistExpander.author = currentPlaylist.author;
	                playlistExpander.imageUrl = currentPlaylist.imageUrl;
	                playlistExpander.description = currentPlaylist.description;
	                playlistExpander.link = currentPlaylist.link;
	            	expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            	}
	            // If the playlist hasn't been cancelled, broadcast an intent to inform the current activity that the playlist has been expanded
        		if (playlistExpander != null && playlistExpander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, currentPlaylistId);
        		} else if (expandedPlaylist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		if (expandedPlaylist != null) {
		                Intent expandBroadcast = new Intent();
		                expandBroadcast.setAction(PLAYLIST_EXPANDED);
		                expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                Audio55327_PlaylistManager.currentPlaylist = expandedPlaylist;
		                expandBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            broadcastManager.sendBroadcast(expandBroadcast);
            		}
            		if (saveAfterExpanding) {
            			savePlaylist(expandedPlaylist, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, currentPlaylistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Save current Playlist to the specified storage file
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the intent requests that the operation be cancelled, then set the cancelled flag and cancel the loader if it is running
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
            }
		}
		// The intent is still passed to super, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId); 
	}

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	// Load the playlist from the specified filename
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
	    	try {
	    		// Create an instance of the playlist and read the contents of the playlist into memory
	    		long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		// A cancelled read leaves the status unchanged and returns null; a failed one sets
	    		// ERROR_LOADING.
	    		if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
		    		long age = now - playlistLoader.timestamp;
		        	// A negative age (timestamp ahead of now) is rejected unless the limit is 0 or
		        	// less. Example: limit 86400000 and a file written 25 hours ago gives age
		        	// 90000000, so the status is STALE and the result is null.
		        	if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
		        		playlist = playlistLoader.createPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(playlist);
		        	} else {
		        		setStatus(PlaylistStatus.STALE);
		        	}
	    		} else if (playlistLoader.isFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} catch (FileNotFoundException e) {
		        // Set the exception status
		    	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		        // Set the error status
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
    }
    
    /**
     * The only success path returns early. A null playlist, a null or empty filename, or a write
     * failure all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Save the playlist to the specified filename
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if (playlistLoader != null) {
		    	try {
		    		// Write the contents of the playlist to the specified file
		    		playlistLoader.save(this, filename);
		            // Set the saved status
			    	setStatus(PlaylistStatus.SAVED);
		    		// Broadcast an intent to inform the current activity that the playlist has been saved
		    		broadcastPlaylistSaved(filename);
		            return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        // Something went wrong, so set the error status
    	setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast an intent to inform the current activity that the playlist has not been saved
    	broadcastError(filename, null);
    }
    
    /**
     * The field and the stored preference are always updated together.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The stored value is what getStatus and the is* helpers read.
		writeStatus(statusName, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        // Broadcast an intent to inform the current activity that the playlist has been saved
        Intent extractBroadcast = new Intent();
        extractBroadcast.setAction(PLAYLIST_SAVED);
        extractBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        extractBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(extractBroadcast);
    }
    
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an intent to inform the current activity that the operation failed or was cancelled
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers set it before calling this.
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }
    
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
    	    	editor.putString(key, value.name());
    	    	// commit is synchronous, so getStatus in another component sees the new value once
    	    	// setStatus returns.
    	    	editor.commit();
            }
        }
    }
     
    /**
     * This reads the persisted value, which outlives the service. If the process dies
     * mid-operation, the last status, such as LOADING, stays stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status;
    	SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(statusName)) {
	    	// valueOf throws IllegalArgumentException for an unknown name. Renaming a
	    	// PlaylistStatus constant breaks values already stored.
	    	status = PlaylistStatus.valueOf(prefs.getString(statusName, PlaylistStatus.UNKNOWN.name()));
    	} else {
    		status = PlaylistStatus.UNKNOWN;
    	}
    	return status;
    }
    
    public static String getPrefsName() {
		// The name is returned with a trailing dot appended.
		return prefsName + ".";
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio55327_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
