/*
 * Runs playlist loading, expansion and saving as background work, one intent at a time on the
 * IntentService worker thread. Each step writes its progress as a status into SharedPreferences,
 * so the static helpers can read it from other components, and reports the outcome by local
 * broadcast with the filename, playlist id or status name. A loaded or expanded playlist becomes
 * the static currentPlaylist, which EXPAND and SAVE then use, so a LOAD or setCurrentPlaylist must
 * come first. A CANCEL arrives through onStartCommand on the main thread, flags the active loader
 * and expander, and the worker checks those flags once its current step returns.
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

public class Audio55329_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_PREFIX = "com.mivorio.dev378700.app435370.PlaylistManager.extra";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	/**
	 * Only handed out by getKeyPrefix; the status itself is stored under the bare KEY_STATUS key
	 * in the PREFS_NAME file.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev378700.app435370.Audio55329.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55329.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives this service instance, which the IntentService stops when
	 * its queue empties; EXPAND and SAVE read it and the static getters expose it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three are volatile because onStartCommand and onDestroy read and change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	
	public Audio55329_PlaylistManager() {
		super("Audio55329_PlaylistManager");
	}

	/**
	 * A max age of 0 means no age limit in loadPlaylist, unlike a LOAD intent without this extra,
	 * which onHandleIntent gives a one-day limit.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55329_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Attempt to load a playlist from the given file name, unless it is older than
	 * the given max age (a max age of 0 or less means no limit). Updates the status
	 * according to the result.
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMILLISECS) {

		// Kept in the field rather than a local so a CANCEL or onDestroy can mark this loader
		// cancelled while load is still running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here, a failed one sets ERROR_LOADING; both return null.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A limit of 0 or less skips the age test. With a one-day limit of 86400000
					// and a file stamped two days ago, age is 172800000, so the result is STALE; a
					// stamp in the future gives a negative age and is also STALE.
					if (maxAgeMILLISECS > 0L && (age < 0 || age > maxAgeMILLISECS)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						Playlist pl = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(pl);
						return pl;
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * @return the status saved in the preferences by the playlist manager
	 * or PlaylistStatus.UNKNOWN if this value could not be read.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// Reads back the enum constant name that saveStatus wrote.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Set the current playlist manually.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	private void savePlaylist(Playlist pl, String filename) {

		// A null playlist, a null filename or an empty filename skips the save and ends in
		// ERROR_SAVING, the same as an IOException.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a later cancel targets this save loader, but
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		// Every change is persisted at once, so readStatus in other components reflects it; the
		// last stored value stays even after the service stops.
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor edit = prefs.edit();
	        if (edit != null) {
	        	edit.putString(key, status.name());
	        	// commit writes synchronously, which is acceptable here because this runs on the
	        	// worker thread, and it makes the status visible before the next broadcast.
	        	edit.commit();
	        }
	    }
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it must exist before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running load is cancelled on destroy, but a save in progress is not; the
		// expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

        Playlist pl = null;
        
		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					pl = loadPlaylist(filename, maxAge);
	        		// The cancel checks win even when a playlist came back, so a cancelled load
	        		// reports CANCELLED_LOADING and never broadcasts LOADED.
	        		if (cancelled || (loader != null && loader.isCancelled())
	        			|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The NOT_LOADED broadcast includes the status so receivers can tell
						// STALE, NOT_FOUND and ERROR_LOADING apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load or setCurrentPlaylist;
				// without one it ends in ERROR_EXPANDING.
				Playlist incompletePlaylist = currentPlaylist;
				
				if (incompletePlaylist != null) {
					String playlistId = incompletePlaylist.id;
					// All four array ids must be supplied: a missing extra gives 0, which
					// getStringArray does not accept as a resource id.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// Saving after expansion needs the flag set and a non-empty filename; a null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Resources resources = null;
					
					// A CANCEL that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled) {
						pl = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
						return;
					} else if (incompletePlaylist == null) {
						pl = null;
					} else if ((resources = getResources()) == null) {
						pl = null;
					} else { 
						// Stored in the field so a CANCEL or onDestroy can cancel the expansion
						// while tracks are being added.
						expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
						if (expander != null) {
							
							String[] files = resources.getStringArray(filesArrayResId);
							String[] titles = resources.getStringArray(titlesArrayResId);
				            String[] descriptions = resources.getStringArray(descriptionsArrayResId);
				            String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
							
							// copy header info from incomplete playlist to expander
							expander.description = incompletePlaylist.description;
							
							expander.link = incompletePlaylist.link;
							expander.author = incompletePlaylist.author;
							expander.imageUrl = incompletePlaylist.imageUrl;
							
							pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							pl = null;
						}
					}

					// Cancellation is checked after build returns, so a cancel during expansion
					// discards the result and reports CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);				    					    
					} else if (pl != null) {
						
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, pl.
						AudioService.onPlaylistExpanded(pl);
						
						if (pl != null) {	                		    
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(broadcastIntent);

						}

						// Saving runs in the same intent, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);				    					    
					}

				} else {
					// Nothing to expand, so the error broadcast carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);				    				
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null currentPlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name always comes from the last setStatus, so callers set the failure status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so it can flag work already
		// running instead of waiting behind it in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it reports the last stored value even when no service
	 * instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expansion counts as loading here.
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

}
