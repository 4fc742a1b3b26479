/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling
 * queued intents one at a time and reporting each outcome through local broadcasts. Every status
 * change is kept in a volatile field and also written to private SharedPreferences, so the static
 * queries such as isLoading still work after the service is destroyed. The loaded or expanded
 * playlist lives in a static field shared with callers through getCurrentPlaylist. Expand and save
 * both act on that field, so it must first be set by a successful load or by setCurrentPlaylist.
 * Cancel requests are handled in onStartCommand on the main thread, which marks the running loader
 * or expander cancelled while the worker is busy.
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

public class Audio55319_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names derive from this prefix, but extras use EXTRA_PREFIX, so changing
	 * this one does not rename any extra.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev378700.app435370.Audio55319.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	public static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	public static final String EXTRA_PREFIX = "com.mivorio.dev378700.app435370.PlaylistManager.extra.";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Resource ids of the four string arrays that the expand action reads; a missing extra is read
	 * as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Default max age of a loaded playlist: one day */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISEC = 60 * 60 * 24 * 1000L;

	/**
	 * @return a unique action name prefix for this app. Can be used by caller
	 *         to identify Intent actions intended for this service.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	//////////////////////////////////////////////
	// Preferences keys & values
	//////////////////////////////////////////////

	/** Preferences name */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55319.PlaylistManager";

	/** Preferences key prefix */
	private static final String PREFS_KEY_PREFIX = "";
	/** Preferences key for playlist status */
	private static final String PREFS_KEY_STATUS = PREFS_KEY_PREFIX + "STATUS";

	/**
	 * Obtained in onCreate, so it is available before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives each service instance and can be read by callers between
	 * intents.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true in this class, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	public Audio55319_PlaylistManager() {
		super("Audio55319_PlaylistManager");
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an intent that starts this service to load the given playlist
	 * file. If the service is already performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio55319_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
		// stored playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		// Cancel is handled here because onHandleIntent intents wait behind the running one,
    		// and a cancel queued there would arrive too late to stop it.
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			cancelled = true;
    			if (this.loader != null) {
    				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (this.expander != null) {
    				this.expander.cancel();
    			}
    			this.stopSelf();
    		}
    	}
    	// The cancel intent is still queued here, and onHandleIntent then does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onDestroy() {
		// Stop a pending load (unless saving) or expansion
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
    
	/**
	 * @param filename the file to load the playlist from
	 * @param maxAgeMillisecs the max age in milliseconds for a loaded playlist
	 * @return the loaded playlist, or null if it is stale or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// The loader is assigned before load starts so that a cancel arriving on the main thread
		// can reach it mid-load.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				// Captured before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or failed: no playlist is returned
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: timestamp 1,000 and now 90,000,000 give an age of 89,999,000, which
					// exceeds the default 86,400,000, so the result is STALE. A timestamp later
					// than now gives a negative age and is also STALE.
					long cacheAge = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (cacheAge < 0 || cacheAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this fresh path builds a playlist and notifies AudioService. Every
						// other path returns null, and the caller tells the cases apart by the
						// status.
						playlist = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return null;
	}

	/** 
	 * Static method to get the playlist's status.
	 * Can be used by the calling activity even if the service has been destroyed.
	 * @param prefsContext
	 * @return the playlist's {@link PlaylistStatus status}
	 */
	static PlaylistStatus getStatus(ContextWrapper prefsContext) {
		// Returns UNKNOWN when nothing was stored yet; a stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = prefsContext.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		String playlistActivityStatusName = PlaylistStatus.UNKNOWN.name();
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				playlistActivityStatusName = prefs.getString(PREFS_KEY_STATUS, playlistActivityStatusName);
				status = PlaylistStatus.valueOf(playlistActivityStatusName);
			}
		}
		return status;
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the preferences agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus(PREFS_KEY_STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so callers call setStatus before this; every caller in
		// this class does.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio55319_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper prefsContext) {
		PlaylistStatus status = getStatus(prefsContext);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper prefsContext) {
		PlaylistStatus status = getStatus(prefsContext);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper prefsContext) {
		PlaylistStatus status = getStatus(prefsContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so that isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISEC);

				// An empty or missing filename is rejected before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Report cancellation if the service, the loader or the expander was cancelled
					if (cancelled || this.loader != null && this.loader.isCancelled()
							|| this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist.
							Audio55319_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio55319_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of these array ids is passed to getStringArray below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename extra is null and passes this test, so savePlaylist later
					// reports ERROR_SAVING for it.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// A cancel received before expansion starts ends the intent without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is published in the field before it adds tracks, so
							// onStartCommand or onDestroy can cancel it while it works.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the title, author, description
								// and link of the current playlist.
								this.expander.title = playlist.title;
								this.expander.author = playlist.author;
								this.expander.description = playlist.description;
								this.expander.link = playlist.link;
								// The four parallel arrays are added as tracks, then build
								// produces the new playlist.
								expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during expansion wins even if build returned a playlist, and the
					// current playlist stays unchanged.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast and before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio55319_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save runs within this same intent, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, and the error
					// broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here so a failure in savePlaylist's checks still follows a SAVING status;
				// savePlaylist sets it again on its own path.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio55319_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader held in the shared field; onDestroy leaves it
			// running while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					// SAVED is set only after save returns without throwing, then the filename is
					// broadcast.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
