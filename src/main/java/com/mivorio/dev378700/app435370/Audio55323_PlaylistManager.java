/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, reporting each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through readStatus and the is-helpers. The loaded
 * or expanded playlist is kept in a static slot that later expand and save requests read. Cancel
 * requests are caught in onStartCommand on the main thread and flip volatile flags that the
 * running worker checks once its loader or expander returns.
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

public class Audio55323_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; it is written only through setCurrentPlaylist
	 * (called by the loaded and expanded broadcasts) and read by the expand and save branches.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread write these fields while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and broadcastPlaylistNotLoaded put its
	 * name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio55323_PlaylistManager() {
		super("Audio55323_PlaylistManager");
	}

	private static final String ACTIONS_PREFIX = "com.mivorio.dev378700.app435370.Audio55323.PlaylistManager.";
	private static final String EXTRAS_PREFIX = "com.mivorio.dev378700.app435370.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55323.PlaylistManager";
	
	static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";
	
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}
	
	static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int before it widens to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // default to 24 hours
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may
	 * finish with a save.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted value rather than the field, so callers outside the service see it;
	 * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		
		return result;
	}
	
	/**
	 * The field is set first so a broadcast sent right after carries the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		saveStatusPref("STATUS", newStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not marked cancelled;
		// only a pending or running load is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a playlist that did load is
					// still reported as CANCELLED_LOADING if a cancel arrived meanwhile.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = getCurrentPlaylist();
				if (current != null) {
					String currentId = current.id;
					// Resource ids default to 0 when the extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off; a null filename with the flag set
					// still gives true, and savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					// A cancel that arrived before this request started ends it before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Assigned to the field so onStartCommand or onDestroy can cancel it
							// while addTracks runs.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.link = current.link;
								expander.author = current.author;
								expander.imageUrl = current.imageUrl;
								expander.description = current.description;
								
								// The new playlist keeps the current one's id, title, link,
								// author, image and description and gets the tracks from the four
								// parallel resource arrays.
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander wins over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (expanded != null) {
						// The order is status, then AudioService, then the broadcast (which also
						// replaces the current playlist), then the optional save, whose status
						// overwrites EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						broadcastPlaylistExpanded(expanded);
						
						if (shouldSave) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist reaches savePlaylist, which reports ERROR_SAVING.
				final Playlist current = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(current, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread even while onHandleIntent is busy, so this
			// reaches a load or expand that is already running; the intent is still handed to
			// super and later arrives at onHandleIntent as a no-op.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; every other case returns
	 * null and leaves NOT_FOUND, STALE or ERROR_LOADING in status for the caller's not-loaded
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the load, so a slow load does not age the file.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: maxAge 86,400,000 and a timestamp one hour old give age 3,600,000,
					// so the playlist is FRESH; a timestamp later than now gives a negative age
					// and falls to STALE.
					long age = now - loader.timestamp;
					// maxAge of zero or less turns the age check off.
					if (maxAge <= 0 || (age >= 0L && age <= maxAge)) {
						// If too old, just return a null playlist
						// Otherwise build a playlist
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// The not found status will get broadcast by 
				// the parent code for any case where no playlist was returned
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later onDestroy sees this saving loader rather than
			// an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The current playlist is replaced even when the argument is null, but the broadcast goes out
	 * only for a non-null playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		
		if (playlist != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		if (playlist != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * filename and playlistId are added only when non-null, so receivers must check which extras
	 * are present.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatusPref(String name, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(name, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				spe.commit();
			}
		}
	}
	
	static Intent buildLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio55323_PlaylistManager.class);
		result.putExtra(Audio55323_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so a file of any age loads as
		// FRESH.
		result.putExtra(Audio55323_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}
}
