/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome through local broadcasts whose action
 * names start with ACTION_PREFIX. The status field is assigned only through setStatus, which also
 * commits the value to a private preferences file, so the static isLoading, isExpanding and
 * isSaving checks can read the worker's progress from any component. The last loaded or expanded
 * playlist sits in a static field shared with other classes: EXPAND builds on it and SAVE writes
 * it, so a successful LOAD (or setLoadedPlaylist) has to come first. CANCEL is acted on in
 * onStartCommand as soon as it arrives, by flagging the running loader or expander, instead of
 * waiting its turn in the queue.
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

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audio55310_PlaylistManager extends IntentService {

	/**
	 * The preferences file name is also the root of every action name, so ACTION_PREFIX equals
	 * what getActionPrefix returns.
	 */
	static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev378700.app435370.Audio55310.PlaylistManager";
	static final String ACTION_PREFIX = PLAYLIST_MANAGER_PREFERENCES + ".";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app435370.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing in this class clears it again.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the last value committed to preferences; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance; it is the playlist that EXPAND and SAVE work
	 * on and is replaced after a successful load or expand.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These reference the job in progress so onStartCommand and onDestroy can cancel it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio55310_PlaylistManager() {
		super("Audio55310_PlaylistManager");
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a playlist of any age; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio55310_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the built playlist only when the file loads and is fresh enough, and otherwise
	 * returns null with the reason left in status (STALE, NOT_FOUND or ERROR_LOADING). A cancelled
	 * loader sets no status here, so the caller checks cancellation itself.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of this call.
				final long startTime = System.currentTimeMillis();
				loader.load(this, playlistFile);
				// it may or may not be fresh, depending on reported timestamp
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: startTime 10,000 and timestamp 4,000 give age 6,000, which is
					// stale for maxAgeMillis 5,000. A negative age is stale unless maxAgeMillis <=
					// 0.
					final long age = startTime - loader.timestamp;
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						// still fresh, so load it
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Caught ahead of IOException so a missing file reports NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFERENCES + '.';
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a loader that writes it, and the loader field points at this writer
	 * while the save runs.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
			// Status is set before broadcastError because the broadcast copies the current status
			// into its STATUS extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) try {
				loader.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFile);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFile, null);
			}
		}
	}

	/**
	 * Updates the field for this instance and commits the same value to preferences, where
	 * loadStatus reads it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio55310_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a loadStatus call made right after this one sees
				// the new value.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file write is not marked cancelled, while a
		// pending or running expand is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = com.mivorio.dev378700.app435370.Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = com.mivorio.dev378700.app435370.Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86,400,000 ms, which is one day; createLoadIntent
				// passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (playlistFile == null || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load produces
					// an error broadcast with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
							&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else if (playlist == null) {
						// notify failure to load
						Intent fintent = new Intent();
						fintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						fintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						fintent.putExtra(EXTRA_STATUS, status.name());
						fintent.putExtra(EXTRA_FILENAME, playlistFile);
						broadcaster.sendBroadcast(fintent);
					} else {
						// notify completion of load operation
						Intent fintent = new Intent();
						fintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						fintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getLoadedPlaylist see
						// the new playlist.
						loadedPlaylist = playlist;
						fintent.putExtra(EXTRA_FILENAME, playlistFile);
						fintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(fintent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the last loaded playlist; without one it fails with
				// ERROR_EXPANDING and an error broadcast that has no playlist id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing resource-id extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test. Example: filename extra
					// absent and save flag true give saveAfter true, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfter = !"".equals(playlistFile)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the id, title, link, image URL, description and
							// author from the loaded playlist, then builds a new playlist with the
							// tracks from the four resource arrays added.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.link = playlist.link;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.author = playlist.author;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Status is set and AudioService told before the broadcast, and
						// loadedPlaylist is replaced so a later SAVE writes the expanded playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// notify completion of expand operation
							Intent fintent = new Intent();
							fintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							fintent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							fintent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(fintent);
						}
						if (saveAfter) {
							savePlaylist(newPlaylist, playlistFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
