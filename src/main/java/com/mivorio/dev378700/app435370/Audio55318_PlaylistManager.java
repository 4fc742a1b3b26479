/*
 * Runs playlist jobs (load, expand, save, cancel) one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current playlist sits in a static field, so a
 * load, a later expand and a later save all work on the same object. Each step also writes a
 * PlaylistStatus into private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks can read progress without a service instance. A CANCEL intent is acted on in
 * onStartCommand on the main thread, and the running job notices it by checking volatile flags.
 */
package com.mivorio.dev378700.app435370;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev378700.app435370.Playlist.PlaylistExpander;
import com.mivorio.dev378700.app435370.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55318_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers through the static getter and setter. A successful
	 * load or expand replaces it, and ACTION_SAVE writes whatever it holds at that moment.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55318.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55318.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55318.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55318.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55318.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55318.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55318.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app435370.Audio55318.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The part that every ACTION_ and BROADCAST_ name above begins with; the EXTRA_ names use a
	 * different prefix. getActionPrefix exposes it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev378700.app435370.Audio55318.PlaylistManager.";
    private static final String STATUS_PREFS = "com.mivorio.dev378700.app435370.Audio55318.PlaylistManager";
    private static final String STATUS_KEY_STATUS = "STATUS";
    
	/**
	 * These are volatile because the worker thread assigns them in onHandleIntent, while
	 * onStartCommand and onDestroy read them on the main thread to cancel the job.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so any later LOAD or EXPAND
	 * handled by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Copy of the last value passed to setStatus; broadcasts take their EXTRA_STATUS from it, so
	 * it has to be set before each broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio55318_PlaylistManager() {
		super("Audio55318_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55318_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
        // this intent is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper applicationContext) {
		PlaylistStatus currentStatus = readStatus(applicationContext);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving, so one check covers an
	 * expand that may be followed by a save.
	 */
	static boolean isLoading(ContextWrapper applicationContext) {
		PlaylistStatus currentStatus = readStatus(applicationContext);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSaving(ContextWrapper applicationContext) {
	    PlaylistStatus currentStatus = readStatus(applicationContext);
	    return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Returns UNKNOWN if nothing has been stored yet. The stored text must be a PlaylistStatus
	 * name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper applicationContext) {
		PlaylistStatus statusObj;
		SharedPreferences preferences;
		statusObj = PlaylistStatus.UNKNOWN;
		preferences = applicationContext.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY_STATUS)) {
			statusObj = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusObj;
	}	

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}  

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Only a loader that is not saving is marked cancelled, so a loader created by savePlaylist is
	 * left alone while status is SAVING. An expander is always asked to cancel if it is pending or
	 * running.
	 */
	@Override
	public void onDestroy() {
	    // Cancel work that is still unfinished when the service goes away
	    if (status != PlaylistStatus.SAVING && loader != null) {
	        if (loader.isPending() || loader.isRunning()) {
	            loader.state = PlaylistLoader.LoaderState.CANCELLED;
	        }
	    }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
	    super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                
                // This local shadows the static field of the same name; the static field only
                // changes through setLoadedPlaylist.
                Playlist loadedPlaylist = null;
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // Some other file is specified. Let's try to load it.
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrives during the load is checked here, before any result is
                    // published. A cancelled loader returns null from loadPlaylist without
                    // changing status, and this branch then replaces LOADING with
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
                        // Operation was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                
                // On null, loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING. If open
                // failed, status is ERROR_LOADING. The broadcast carries
                // that value.
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Notify listeners that no playlist was loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding requires a playlist that an earlier LOAD has stored; without one it
                // falls through to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    boolean savePlaylistAfterExpanding = false;
                    // The four resource ids default to 0. Callers must supply real string-array
                    // ids, because getStringArray throws Resources.NotFoundException for an id
                    // that does not exist.
                    int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save. A missing (null) filename
                    // still reads the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources appResources = getResources();
                        if (appResources != null) {
                            // The new expander goes into the field before it runs, so a CANCEL
                            // arriving in onStartCommand during addTracks or build can reach it.
                            // Title, author, description and image URL are copied from the loaded
                            // playlist.
                            expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                String[] files = appResources.getStringArray(fileRes);
                                String[] titles = appResources.getStringArray(titleRes);
                                String[] descriptions = appResources.getStringArray(descriptionRes);
                                String[] trackTypes = appResources.getStringArray(trackTypeRes);
                                expander.title = loadedPlaylist.title;
                                expander.author = loadedPlaylist.author;
                                expander.description = loadedPlaylist.description;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result is published, so a cancelled
                    // expansion never replaces the stored playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Operation was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } 
                    
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces the old one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                   
                    // Runs only after EXPANDED has been broadcast, so listeners receive
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist as it stands now, whether it came from a load or an
                // expand. If it is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }		

    /**
     * onStartCommand runs on the main thread, while onHandleIntent may still be busy on the worker
     * thread; setting the flags here is what lets a running job notice the cancel. stopSelf leads
     * to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED; 
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, so it reaches onHandleIntent later, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading the file does not
				// count toward the data's age.
				long now = System.currentTimeMillis();
			    loader.load(this, filename);
			    // A failed load sets ERROR_LOADING. A cancelled load leaves status unchanged so
			    // that onHandleIntent can record CANCELLED_LOADING.
			    if (loader.isCancelled() || loader.isFailed()) {
			        if (!loader.isCancelled()) {
			            setStatus(PlaylistStatus.ERROR_LOADING);
			        }
	                    return loadedPlaylist;
			    }					    
	            long dataAge = now - loader.timestamp; 
	            // Example: with maxAgeMillis 86400000 (one day) and a timestamp 25 hours old,
	            // dataAge is 90000000, so the result is STALE and null is returned. A timestamp in
	            // the future makes dataAge negative, which also counts as STALE. A maxAgeMillis of
	            // 0 skips the check.
	            if (maxAgeMillis > 0L && (dataAge < 0L || dataAge > maxAgeMillis)) {
	                setStatus(PlaylistStatus.STALE);
	            } else {
	                loadedPlaylist = loader.createPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
	                // AudioService is told about the new playlist here, before onHandleIntent
	                // stores it in the static field and broadcasts it.
	                AudioService.onPlaylistLoaded(loadedPlaylist);
	            }
			} catch (FileNotFoundException e) {
				// This is OK.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
    /**
     * Replaces the loader field with a loader wrapping the target playlist, so onDestroy checks
     * SAVING status before cancelling it.
     */
    private void savePlaylist(Playlist targetPlaylist, String newFilename) {
        boolean saveFailed = false;
        // A null playlist or a null or empty filename skips writing and is reported as
        // ERROR_SAVING with an error broadcast.
        if (targetPlaylist != null && newFilename != null && !"".equals(newFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(targetPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, newFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(newFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveFailed = true;
                }
            } else {
                return;
            }
        } else {
            saveFailed = true;
        }
        // Both the invalid-argument case and an IOException from save end here; a successful save
        // has already broadcast PLAYLIST_SAVED.
        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(newFilename, null);
        }
    }
    
    /**
     * Updates the field used by broadcasts and the stored copy read by the static status checks,
     * so the two stay the same.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY_STATUS, newStatus);
    }
    
    private void broadcastPlaylistSaved(String newFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, newFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS is always included; filename and playlist id are added only when they are
     * non-null, so receivers must allow for either one being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so by the time setStatus returns, readStatus on any
				// thread sees the new value.
				editor.commit();
			}
		}
	}	
}
