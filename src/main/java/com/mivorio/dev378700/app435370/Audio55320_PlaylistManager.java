/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome as a local broadcast. Each step records a status both in a field and in
 * SharedPreferences, so other components can check progress through readStatus. The playlist that
 * was loaded or expanded lives in a static field: expand and save act on it, so a load, or a call
 * to setLoadedPlaylist, must come first. Cancel requests are caught in onStartCommand on the main
 * thread and flag the running loader or expander.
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

public class Audio55320_PlaylistManager extends IntentService {
	
	/**
	 * Request actions queued for onHandleIntent; ACTION_CANCEL is acted on before queueing.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55320.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55320.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55320.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55320.PlaylistManager.action.CANCEL";

	public static final String FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Result actions, sent through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	public static final String ACTION_ERROR = "com.mivorio.dev378700.app435370.Audio55320.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55320.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55320.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";

	public static final String PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Private preferences file holding the last status under PREF_STATUS; readStatus reads it from
	 * outside the service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55320.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Mirror of the persisted status; broadcastError and the not-loaded broadcast put its name in
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	public Audio55320_PlaylistManager() {
		super("Audio55320_PlaylistManager");
		// Only the field is set here; the preferences keep whatever status an earlier run left.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved copy whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String loadFilename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audio55320_PlaylistManager.class);
		load.putExtra(FILENAME, loadFilename);
		load.putExtra(MAX_AGE_MILLISECS, 0L);
		return load;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any intent is handled, so the broadcast helpers can use it unchecked.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save, playlistLoader holds the loader created in savePlaylist, so it is not
		// marked cancelled while status is SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (	playlistLoader != null &&
					(	playlistLoader.isPending() || 
						playlistLoader.isRunning() )) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (	playlistExpander != null &&
				(	playlistExpander.isPending() ||
					playlistExpander.isRunning() )) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
            	// Without the extra, the limit is 86400000 ms, one day; createLoadIntent passes 0
            	// instead.
            	final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                final Playlist playlist;
                if (		filename != null &&
                			!"".equals(filename) ) {
	                	playlist = loadPlaylist(	filename,
	                								maxAge );
	        			// The expander checked here is the one left by the last expand request, if
	        			// there was one.
	        			if (!cancelled &&
	            				(	playlistLoader == null ||
	            					!playlistLoader.isCancelled()) &&
	            				(	playlistExpander == null ||
	            					!playlistExpander.isCancelled() ) ) {
	        				if (		playlist != null ) {
	            	    			if (playlist != null) {
	            	    	    		final Intent broadcast = new Intent();
	            	    	    		broadcast.setAction(ACTION_PLAYLIST_LOADED);
	            	    	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            	    	    		// Stored before sending, so a receiver that calls
	            	    	    		// getLoadedPlaylist gets this playlist.
	            	    	    		loadedPlaylist = playlist;
	            	    	    		broadcast.putExtra(FILENAME, filename);
	            	    	    		broadcast.putExtra(PLAYLIST_ID, playlist.id);
	            	    	    		broadcastManager.sendBroadcast(broadcast);
	            	    	    	}
	        				} else {
	        	    	    		// STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND
	        	    	    		// or ERROR_LOADING.
	        	    	    		final Intent broadcast = new Intent();
	        	    	    		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	        	    	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        	    	    		broadcast.putExtra(STATUS, status.name());
	        	    	    		broadcast.putExtra(FILENAME, filename);
	        	    	    		broadcastManager.sendBroadcast(broadcast);
	        				}
	        			} else {
	        				// setStatus must run before broadcastError, because broadcastError
	        				// puts the current status in the STATUS extra.
	        				setStatus(PlaylistStatus.CANCELLED_LOADING);
	        				broadcastError(filename, null);
	        			}
                } else {
        			// Reached for a null or empty filename, without touching the loader.
        			setStatus(PlaylistStatus.ERROR_LOADING);
                		broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
	            	// Local copy, so a setLoadedPlaylist call during expansion does not change the
	            	// playlist being expanded.
	            	final Playlist p = loadedPlaylist;
	            	if (p != null) {
	            		final String playlistId = p.id;
		                Playlist playlist = null;
		                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
		                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
		                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
		                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
		            	final String filename = intent.getStringExtra(FILENAME);
		            	// With a null filename, "".equals is false, so doSave follows the flag
		            	// alone; savePlaylist then sets ERROR_SAVING for the null name.
		            	final boolean doSave = 	!"".equals(filename) &&
		            							intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
		                if (!cancelled) { 
			            	if (p != null) {
			                	final Resources res = getResources();
			                	if (res != null) {
			                		// Keeps the existing id and folder, and copies link,
			                		// description, author and image URL so the rebuilt playlist
			                		// carries the same details.
			                		playlistExpander = new Playlist.PlaylistExpander(p.id, p.folder);
			                		if (playlistExpander != null) {
			    	                // Each of the four ids must name a string-array resource.
			    	                final String[] files = res.getStringArray(filesResId);
			    	                final String[] titles = res.getStringArray(titlesResId);
			    	                final String[] descriptions = res.getStringArray(descriptionsResId);
			    	                final String[] trackTypes = res.getStringArray(trackTypesResId);
			    	                playlistExpander.link = p.link;
			    	                playlistExpander.description = p.description;
			    	                playlistExpander.author = p.author;
			    	                playlistExpander.imageUrl = p.imageUrl;
			                			playlist = playlistExpander.addTracks(	files,
			                											titles,
			                											descriptions,
			                											trackTypes)
			                											.build();
			                		}
			                	}
			            	}
		            	} else {
			            	// Cancelled before expansion began: the error is reported with the old
			            	// id and nothing further runs.
			            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            	broadcastError(null, playlistId);
			                playlist = null;
			                return;
		            	}
		                // A playlist still null here means expansion produced nothing, which is
		                // reported as ERROR_EXPANDING.
		                if (	playlistExpander == null ||
			            	(!playlistExpander.isCancelled()) ) {
			            	if (playlist != null) {
			            		setStatus(PlaylistStatus.EXPANDED);
                                // AudioService gets the playlist before the broadcast goes out and
                                // before any save.
                                AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
	        	                final Intent broadcast = new Intent();
	        	                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
	        	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        	                loadedPlaylist = playlist;
	        	                broadcast.putExtra(PLAYLIST_ID, playlist.id);
	        	                broadcastManager.sendBroadcast(broadcast);
			            	}
	                        // The save writes the expanded playlist and sends its own saved or
	                        // error broadcast.
	                        if (doSave) {
	    		                savePlaylist(playlist, filename);
	                        }
			            	} else {
			            		setStatus(PlaylistStatus.ERROR_EXPANDING);
			            		broadcastError(null, playlistId);
			                }
		                } else {
			            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, playlistId);
		                }
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, null);
	            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                // A null loadedPlaylist makes savePlaylist report ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only if it was read, not cancelled or failed, and is young enough. Sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled read returns null and leaves the
     * status unchanged, a failed one returns null with ERROR_LOADING.
     */
    private Playlist loadPlaylist(	final String filename,
							    	final long maxAge ) {
        Playlist loadedPlaylist = null;
        // Each load replaces the field, so a cancel request targets the read now in progress.
        playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			// Taken before reading, so time spent reading does not count toward the age.
    			final long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		if (	playlistLoader.isCancelled() ||
	    				playlistLoader.isFailed() ) {
	    			// nothing to load
	    			if (playlistLoader.isFailed()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
	    		} else {
			    	// With maxAge 86400000 and a timestamp 1000 ms before now, pLAge is 1000 and
			    	// the playlist is FRESH; a timestamp after now makes pLAge negative and gives
			    	// STALE.
			    	final long pLAge = now - playlistLoader.timestamp;
			    	if ((maxAge <= 0) ||
			    		(pLAge >= 0 && pLAge <= maxAge)) {
			    		loadedPlaylist = playlistLoader.createPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
                        // Called only for a fresh playlist.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
			    	} else {
				    	setStatus(PlaylistStatus.STALE);
			    	}
	    		}
    		} catch (FileNotFoundException fe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return loadedPlaylist;
    }

	@Override
	public int onStartCommand(	final Intent intent,
								final int flags,
								final int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker is busy with an earlier intent.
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
            	// The intent still goes to super below and is queued, where onHandleIntent does
            	// nothing with it.
            	stopSelf();
            }
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(	final Playlist p,
								final String filename ) {
	    // A null playlist or a null or empty filename fails at once, with no loader created.
	    if (		p == null ||
	    			filename == null ||
	    			"".equals(filename) ) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
	    } else {
	setStatus(PlaylistStatus.SAVING);
	// Replaces playlistLoader with one wrapping the playlist; onDestroy looks at the SAVING status
	// to leave it alone.
	playlistLoader = new Playlist.PlaylistLoader(p);
	if (playlistLoader != null) {
		try {
		    playlistLoader.save(this, filename);
		    // SAVED is set only when save returns without an exception.
		    setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		} catch (IOException ioe) {
			ioe.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		}
	}
	    }
	}

	/**
	 * Sent only after a save that did not throw.
	 */
	private void broadcastPlaylistSaved(final String filename) {
	    final Intent broadcast = new Intent();
	    broadcast.setAction(ACTION_PLAYLIST_SAVED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set it first.
        broadcast.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Shared start of the action, broadcast and preferences names; the extra keys use a different
	 * prefix.
	 */
	public static String getPrefix() {
		return 	"com.mivorio.dev378700.app435370.Audio55320.PlaylistManager.";
	}
	
	private void saveStatus(	final String key,
			final PlaylistStatus status) {
		// Private mode keeps the file inside this app.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes before returning, so a readStatus call made after setStatus
				// returns sees the new value.
				ed.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored value stay the same.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
	saveStatus(PREF_STATUS, status);
	}

	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
			final SharedPreferences prefs = wrapper.getSharedPreferences(	PREFS_NAME,
					MODE_PRIVATE);
			if (prefs != null) {
				if (prefs.contains(PREF_STATUS)) {
					final String statusString = prefs.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name());
					// The stored string is always a name written by saveStatus from an enum
					// constant.
					final PlaylistStatus ps = PlaylistStatus.valueOf(statusString);
					if (ps != null) {
						readStatus = ps;
					}
				}
			}
		return readStatus;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper wrapper) {
		final PlaylistStatus pS = readStatus(wrapper);
	// EXPANDING counts as loading.
	return pS == PlaylistStatus.LOADING || pS == PlaylistStatus.EXPANDING;
}
	
	static boolean isSaving(final ContextWrapper wrapper) {
	final PlaylistStatus pS = readStatus(wrapper);
	// EXPANDING also counts as saving.
	return pS == PlaylistStatus.SAVING || pS == PlaylistStatus.EXPANDING;
}

	/**
	 * Returns null until a load or expand succeeds or setLoadedPlaylist is called.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code supply the playlist that a later expand or save request will use.
	 */
	static void setLoadedPlaylist(final Playlist p) {
		loadedPlaylist = p;
	}

}
