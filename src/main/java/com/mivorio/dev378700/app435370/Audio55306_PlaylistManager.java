/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Every status change is written to private SharedPreferences, so the
 * static helpers can answer "is it loading/expanding/saving" from other components. The working
 * playlist sits in a static field that outlives service instances: LOAD and EXPAND replace it
 * through broadcastPlaylist, and EXPAND and SAVE read it. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can reach a loader or expander that the worker is still
 * running.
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

public class Audio55306_PlaylistManager extends IntentService {

	/**
	 * Request actions this service accepts; a CANCEL request is handled in onStartCommand rather
	 * than onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55306.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55306.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55306.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55306.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions are sent only through LocalBroadcastManager, each with CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55306.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55306.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55306.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev378700.app435370.Audio55306.PlaylistManager.broadcast.ERROR";

	// Preferences file and key holding the last status
	private static final String PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55306.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only the CANCEL action sets this; once true it stays true for this instance, so a later LOAD
	 * or EXPAND in the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public static String getPrefsName() {
		return "com.mivorio.dev378700.app435370.Audio55306.PlaylistManager.";
	}

	public Audio55306_PlaylistManager() {
		super("Audio55306_PlaylistManager");
	}

	/**
	 * Creates an intent asking this service to load the given playlist file,
	 * regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any timestamp is
		// accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio55306_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0l);
		return intent;
	}

	/**
	 * The playlist is returned only when the read neither failed nor was cancelled and the file is
	 * fresh enough; every other path returns null after setting a status. For example, a max age
	 * of 86400000 ms and a file two days old gives STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before reading, so reading time does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read leaves the status unchanged, a failed one sets ERROR_LOADING;
				// both return null. The caller decides what to report.
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or failed, no playlist
					if (loader.isFailed()) {
						errorStatus = PlaylistStatus.ERROR_LOADING;
					}
				} else {
					// A negative age means the stored timestamp lies in the future, and such a
					// file is treated as stale too.
					long ageMillis = now - loader.timestamp;
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must precede the IOException catch, because FileNotFoundException is
				// a subclass of IOException and this order keeps NOT_FOUND distinct.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// UNKNOWN here means no error; the success and stale paths have already set their own
			// status.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}

		return loadedPlaylist;
	}
	
	/**
	 * A missing playlist or filename ends in ERROR_SAVING with an error broadcast and writes
	 * nothing; otherwise a loader wrapping the playlist writes the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Intents reach this method on the main thread before they are queued, so a CANCEL takes
	 * effect even while onHandleIntent is busy with another intent. The CANCEL intent is still
	 * queued via super, but onHandleIntent has no branch for it.
	 */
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is 86400000 ms (24 hours); createLoadIntent always
				// passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
						86400000l);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The broadcast carries the status name so receivers can tell STALE,
						// NOT_FOUND and ERROR_LOADING apart.
						Intent notLoadedInetnt = new Intent();
						notLoadedInetnt.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedInetnt.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedInetnt.putExtra(EXTRA_STATUS, status.name());
						notLoadedInetnt.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedInetnt);
					} else {
						broadcastPlaylist(filename, playlist, ACTION_PLAYLIST_LOADED);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static field keeps the playlist fixed for the whole
				// expansion, even if setCurrentPlaylist is called meanwhile.
				final Playlist currentPlaylist = Audio55306_PlaylistManager.currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// The four resource ids name parallel string arrays, one entry per track; a
					// missing extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after expansion is considered only when the filename is not empty.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and title and
							// copies its metadata before the tracks are added.
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander wins over any built playlist, as on the load path.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified first; broadcastPlaylist then makes the
						// expanded playlist the current one, and only after that is it saved if
						// asked.
						AudioService.onPlaylistExpanded(playlist);
	
						broadcastPlaylist(null, playlist, ACTION_PLAYLIST_EXPANDED);
						
						if (saveAfterExpanding && !"".equals(filename)) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// Without a current playlist there is no id, so the error broadcast carries no
					// playlist id extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the static current playlist, whatever the last LOAD or EXPAND
				// left there.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus from another component right after sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus newValue) {
		SharedPreferences savedValues = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (savedValues != null) {
			SharedPreferences.Editor editor = savedValues.edit();
			if (editor != null) {
				editor.putString(key, newValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * The in-memory copy supplies EXTRA_STATUS for broadcasts, and the stored copy supplies the
	 * static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * With no stored value the result is UNKNOWN; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences savedValues = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savedValues != null && savedValues.contains(STATUS)) {
			status = PlaylistStatus.valueOf(savedValues.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Apart from broadcasting, this sets the static current playlist; a null playlist changes
	 * nothing and sends nothing.
	 */
	private void broadcastPlaylist(String filename, Playlist playlist, String action) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(action);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			if (filename != null) {
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * The status extra is the current status, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio55306_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is doing the write, so it is left alone and the
		// save is not interrupted.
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
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this instance, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
}
