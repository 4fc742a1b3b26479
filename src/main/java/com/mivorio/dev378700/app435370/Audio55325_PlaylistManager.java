/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A load reads a file with
 * PlaylistLoader, rejects it if it is older than an allowed age, then publishes it to AudioService
 * and the shared static currentPlaylist. An expand builds a new playlist from currentPlaylist plus
 * four string-array resources through PlaylistExpander, and can save the result afterwards.
 * Progress is written both to a volatile field and to private SharedPreferences, so the static isX
 * helpers can poll it from anywhere. A cancel intent is acted on in onStartCommand, so it reaches
 * whatever loader or expander is currently running.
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

public class Audio55325_PlaylistManager extends IntentService {
	// --------------------------------------------------------------------------------------------
	// Constants/Enumerations
	// --------------------------------------------------------------------------------------------

	private static final String PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55325.PlaylistManager";
    /**
     * Key for the stored status name; readStatus parses it with valueOf, so only PlaylistStatus
     * constant names may be written here.
     */
    private static final String PREF_STATUS = "STATUS";

	/**
	 * ACTION_CANCEL is also intercepted in onStartCommand, before the intent is queued behind
	 * running work.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55325.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55325.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55325.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55325.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only
	 * receivers registered in this process see them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55325.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55325.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55325.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app435370.Audio55325.PlaylistManager.broadcast.ERROR";

	/**
	 * These extra keys lack the Audio55325 segment, so they do not start with the prefix returned
	 * by getActionPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	// --------------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------------

	private volatile PlaylistLoader loader;
	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the value saved in preferences; broadcastError and the not-loaded broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced after each successful load or expand; expand and save read it as their input.
	 */
	private static Playlist currentPlaylist; // static to share across all instances

	/**
	 * Set in onCreate, which runs before any onHandleIntent call that sends broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;


	// --------------------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------------------

	public Audio55325_PlaylistManager() {
		// Name given to the worker thread that runs onHandleIntent.
		super("Audio55325_PlaylistManager");
	}


	// --------------------------------------------------------------------------------------------
	// Internally-invoked static methods
	// --------------------------------------------------------------------------------------------

	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context,
				Audio55325_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, which only applies when
		// the age limit is above zero.
		long maxAgeMillisecs = 0;
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return load;
	}

	/**
	 * Lets other code seed the playlist that a later expand or save works from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio55325_PlaylistManager.currentPlaylist = playlist;
	}


	// --------------------------------------------------------------------------------------------
	// Internally-invoked methods
	// --------------------------------------------------------------------------------------------

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a reference
	 * to a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, and also when the loader reports
	 * cancelled or failed. When cancelled, no status is set here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long startTime;
		Playlist playlist = null;

		// Stored in the field so a cancel arriving in onStartCommand can mark this loader
		// CANCELLED while load runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Time against which the age of the stored playlist is measured
				startTime = System.currentTimeMillis();

				// Attempt to read playlist from file
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, with maxAgeMillisecs 86,400,000 and a file stamped 90,000,000
					// ms before startTime, age is 90,000,000, which exceeds the limit, so status
					// becomes STALE and null is returned; a negative age (stamp after startTime)
					// is stale too.
					long ageMillisecs = startTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					// A cancelled load sets no status here; onHandleIntent then records
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// If couldn't find the file, return a status
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				// If any other IO exception occurred, return a status
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Yields UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusStr;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}


	// --------------------------------------------------------------------------------------------
	// Externally-invoked static methods
	// --------------------------------------------------------------------------------------------

	public static String getActionPrefix() {
		// Matches the start of every action and broadcast name above, so receivers can filter on
		// it.
		return "com.mivorio.dev378700.app435370.Audio55325.PlaylistManager.";
	}


	// --------------------------------------------------------------------------------------------
	// Overridden methods
	// --------------------------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
		// busy with an earlier job.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super, so it is also queued and reaches
				// onHandleIntent, where it does nothing.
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
				String filename;
				String playlistId;
				long maxAgeMillisecs;
				Playlist playlist;

				// Set before the filename is checked so pollers see LOADING from the start.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Without the extra the limit is 24 hours, that is 86,400,000 ms.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Filename not provided so can't load playlist
					broadcastError(filename, null);
				} else {
					// Attempt to load the playlist
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// If load was cancelled, set status appropriately
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// The check covers cancels that reached the service flag, the loader state
						// or the expander.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Playlist loaded.
						// Load was not cancelled so broadcast whether playlist is null

						if (playlist != null) {
							// Playlist loaded, so send full loaded broadcast
							Intent playlistLoaded = new Intent(
									BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							playlistId = playlist.id;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlistId);
							broadcastManager.sendBroadcast(playlistLoaded);
						}
					} else {
						Intent playlistNotLoaded = new Intent(
								BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Resources res;
				int filesArrayResId;
				int titlesArrayResId;
				int descriptionsArrayResId;
				int trackTypesArrayResId;
				boolean save;
				String filename;
				String deletedPlaylistId = null;
				String expandedPlaylistId;

				// Reads the static once so later checks and uses all see the same playlist.
				Playlist currentPlaylistCopy = currentPlaylist; // to avoid NPEs
				if (currentPlaylistCopy != null) {
					// Kept so error broadcasts can name the playlist that was being expanded.
					deletedPlaylistId = currentPlaylistCopy.id;

					// Each resource id falls back to 0 when the extra is missing.
					filesArrayResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					titlesArrayResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					descriptionsArrayResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesArrayResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename with the flag set still
					// saves, and savePlaylist then reports ERROR_SAVING.
					save = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistCopy.id);
						return;
					} else if (currentPlaylistCopy != null) {
						res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// during addTracks.
							expander = new PlaylistExpander(currentPlaylistCopy.id,
									currentPlaylistCopy.title);
							if (expander != null) {

								// The four arrays are handed to addTracks together and read as one
								// entry per track.
								String[] files = res.getStringArray(filesArrayResId);
								String[] titles = res.getStringArray(titlesArrayResId);
								String[] descriptions = res.getStringArray(descriptionsArrayResId);
								String[] trackTypes = res.getStringArray(trackTypesArrayResId);

								// Metadata is carried over from the playlist being expanded.
								expander.description = currentPlaylistCopy.description;
								expander.link = currentPlaylistCopy.link;
								expander.author = currentPlaylistCopy.author;
								expander.imageUrl = currentPlaylistCopy.imageUrl;

								// Expand playlist
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel during addTracks is detected here and reported with the old
					// playlist's id.
					if (expander != null && expander.isCancelled()) {// If expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, deletedPlaylistId);
						// Return so broadcast that was cancelled
						return;
					} else if (playlist != null) {
						// Playlist expanded
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist before it becomes
						// current.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent playlistExpanded = new Intent(
									BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the current one only after
							// AudioService has been told.
							currentPlaylist = playlist;
							expandedPlaylistId = playlist.id;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylistId);

							broadcastManager.sendBroadcast(playlistExpanded);
						}

						// Saving happens after the expanded broadcast, so listeners hear of the
						// expansion even if the save fails.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, deletedPlaylistId);
					}
				} else {
					// Nothing to expand, so the error carries neither a filename nor a playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist then overwrites this with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is in progress, so a save is
		// allowed to finish writing its file.
		if (status != PlaylistStatus.SAVING && // Do not stop saving
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	// --------------------------------------------------------------------------------------------
	// Private methods
	// --------------------------------------------------------------------------------------------

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Receivers tell failure causes apart by the status name, and filename or id are added only
	 * when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);

		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(error);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader field is reused for writing; status SAVING keeps onDestroy from
			// cancelling it.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					saved = true;

					// SAVED is recorded only when save returned without an IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		// Covers both rejected input and a failed write.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Updates the field first, then persists it, keeping broadcasts and preference readers in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
}
