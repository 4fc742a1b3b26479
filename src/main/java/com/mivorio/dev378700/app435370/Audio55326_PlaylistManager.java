package com.mivorio.dev378700.app435370;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are handled one at a time on a worker thread, and each status change is written to
 * shared preferences so other components can query progress through the static helpers.
 */
public class Audio55326_PlaylistManager extends IntentService {
	
	public static final String PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55326.PlaylistManager";	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is used only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; 
	private static final String KEY_STATUS = "STATUS";		
	private static final String ACTION_PREFIX = prefix() + "action.";
	private static final String BROADCAST_PREFIX = prefix() + "broadcast.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Extra keys use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app435370.PlaylistManager.extra.";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * These fields are volatile because onStartCommand sets or cancels them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	// Playlist shared with other components through the static accessors
	private static Playlist currentPlaylist;

	public Audio55326_PlaylistManager() {
		super("Audio55326_PlaylistManager");
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		// Prepare the intent to load the playlist (but don't send it yet)
		Intent loadIntent = new Intent(Audio55326_PlaylistManager.ACTION_LOAD, null, context, Audio55326_PlaylistManager.class);
		loadIntent.putExtra(Audio55326_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
		// accepted.
		loadIntent.putExtra(Audio55326_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load(), so the time spent opening does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Check if the age of the file is more than the expiry period
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						// Not stale, or we didn't need to check
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the loaded playlist to the service
						AudioService.onPlaylistLoaded(playlist);
						}
					else {
						// Stale
						setStatus(PlaylistStatus.STALE);
						}
					}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					}

			} catch (FileNotFoundException ex) {
				// A null playlist is returned here, so the caller broadcasts not-loaded with this
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return playlist;
		}
	
	static PlaylistStatus readStatus (ContextWrapper context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (settings != null && settings.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			return PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}   
		else {
			return PlaylistStatus.UNKNOWN;
			}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
		}
	
	// Prefix of the intent actions and broadcasts
	private static String prefix() {
		return "com.mivorio.dev378700.app435370.Audio55326.PlaylistManager.";
	}
	
	public static String getIntentPrefix() {
		return prefix();
		}

	static boolean isExpanding (ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		// Return true if the Audio55326_PlaylistManager service is loading or expanding.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		// Return true if the Audio55326_PlaylistManager service is expanding or saving.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
		}

	/**
	 * The field supplies EXTRA_STATUS in the broadcasts, and the stored copy serves readers in
	 * other components. Both must change together.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}
	
	private void storeStatus (String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor;  
		if (settings != null) {
			editor = settings.edit();  
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
				}
			}
		}

	/**
	 * Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
	 * category too or it will not match.
	 */
	private void broadcastLoaded (String filename, String playlistId) { 
		// The intent that will do the broadcasting
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Extras
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		// Broadcast the intent
		broadcaster.sendBroadcast(intent);
		}

	private void broadcastNotLoaded (String filename) {
		// The intent that will do the broadcasting
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Extras
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Broadcast the intent
		broadcaster.sendBroadcast(intent);
		}

	private void broadcastExpanded (String playlistId) {
		// The intent that will do the broadcasting
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Extras
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// Broadcast the intent
		broadcaster.sendBroadcast(intent);
		}

	private void broadcastSaved (String filename) {
		// The intent that will do the broadcasting
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Extras
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Broadcast the intent
		broadcaster.sendBroadcast(intent);
		}

	private void broadcastError (String filename, String playlistId) {
		// The intent that will do the broadcasting
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Extras
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
			}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
		
		// Broadcast the intent
		broadcaster.sendBroadcast(intent);
		}

	private void savePlaylist (Playlist playlist, String filename) {
		// An empty filename is rejected the same way as a null one.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Report error - either nothing to save or no filename to save to
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Send broadcast to tell the main activity
			broadcastError(filename, null);
			}
		else {
			// Say we we're saving to force other classes to see an exclusive state
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for the save, which is why onDestroy checks for SAVING
			// before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Send a saved broadcast
					broadcastSaved(filename);		
				} catch (IOException e) {
					e.printStackTrace();
					// Send an error broadcast
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					}
				}
			}
		}

	@Override
	public void onCreate() {
		// Create a local broadcaster so we can send broadcast intents
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save is left to finish, but an expansion is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Cancel any load or expansion still in progress, but not a save.
		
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
		// Process the intent
		if (intent != null) {
			String action = intent.getAction();

			// Load the stored playlist
			if (Audio55326_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(Audio55326_PlaylistManager.EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent. buildLoadIntent
				// always sends 0.
				long maxAgeMillisecs = intent.getLongExtra (Audio55326_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// Guard against a missing or empty filename
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
					// Cancellation takes priority. A playlist read before the cancel is not stored
					// in currentPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						}
					else if (playlist != null) {
						currentPlaylist = playlist;
						broadcastLoaded (filename, playlist.id);
						}
					else {
						// EXTRA_STATUS carries whatever loadPlaylist left, such as STALE or
						// NOT_FOUND.
						broadcastNotLoaded (filename);
						}
					}
			}

			// Expand the stored playlist
			else if (Audio55326_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources res = null;
				Playlist newPlaylist = null;
				Playlist oldPlaylist = null;
				oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
					}
				// The id is captured before expanding so that every later error broadcast can name
				// the original playlist.
				String playlistId = oldPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables auto-save. A null filename with the flag set still
				// reaches savePlaylist, which reports ERROR_SAVING.
				boolean autoSave = !"".equals(filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
					}
				else if ((res = getResources()) != null) {
					// The new playlist keeps the old id and name, and the metadata below is copied
					// over.
					expander = new Playlist.PlaylistExpander (oldPlaylist.id, oldPlaylist.title);
					if (expander != null) {
						String[] loadedFilenames = res.getStringArray(filesResId);
						String[] loadedTitles = res.getStringArray(titlesResId);
						String[] loadedDescriptions = res.getStringArray(descrResId);
						String[] loadedTrackTypes = res.getStringArray(typesResId);
						expander.description = oldPlaylist.description;							
						expander.imageUrl = oldPlaylist.imageUrl;
						expander.author = oldPlaylist.author;
						expander.link = oldPlaylist.link;
						newPlaylist = expander.addTracks(
								loadedFilenames,
								loadedTitles,
								loadedDescriptions,
								loadedTrackTypes
								).build();
						}
				
					}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Hand the expanded playlist to the service
					AudioService.onPlaylistExpanded(newPlaylist);
					currentPlaylist = newPlaylist;
					broadcastExpanded (newPlaylist.id);
					// Listeners get EXPANDED before any SAVING, SAVED or error status from the
					// save.
					if (autoSave) {
						// Saving advances status to SAVING and broadcasts the saved or error status
						savePlaylist (newPlaylist, filename);
						}
					}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					}
			}
			
			// Cancellation is handled in onStartCommand
			else if (Audio55326_PlaylistManager.ACTION_CANCEL.equals(action)) {
				}
			
			// Save the current expanded playlist
			else if (Audio55326_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Audio55326_PlaylistManager.EXTRA_FILENAME);

				// The savePlaylist method handles null filename and null playlist 
				// and other errors.
				savePlaylist (playlist, filename);
			}
			}
		}
 
	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel can reach a job that
	 * is already running instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Special case handling for cancellation
		if (intent != null) {
			String action = intent.getAction();
			if (Audio55326_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Flag the cancellation and stop the loader and the expander
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				if (expander != null) {
					expander.cancel();
					}
				stopSelf();
				}
			}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
		}
	}
