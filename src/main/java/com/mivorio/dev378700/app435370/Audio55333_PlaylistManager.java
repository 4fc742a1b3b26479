/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the
 * action of each incoming intent, and reports results through local broadcasts. Each job records a
 * PlaylistStatus in the status field and in a private SharedPreferences file, so the static
 * helpers isExpanding, isLoading and isBusy can read progress from any context without a service
 * instance. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * EXPAND and SAVE intents read, so a LOAD or setCurrentPlaylist must come first. CANCEL intents
 * are handled in onStartCommand on the main thread, which flags the running loader or expander so
 * the worker can see it.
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

// This class encapsulates all the load/save/expand operations that need to
// be done on a separate thread.
//
public class Audio55333_PlaylistManager extends IntentService {
	// Pseudo-singleton
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by a CANCEL intent and read by the worker, hence volatile; the
	 * worker checks it after a load and before an expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Obtained in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the loader of the current load or save, so onDestroy and a CANCEL intent can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Holds the most recent expander so a CANCEL intent or onDestroy can cancel it mid-work.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last status written to preferences; error and not-loaded broadcasts copy it, and
	 * onDestroy reads it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio55333_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audio55333_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent aimed at this service; because it always puts a max age of 0, the
	 * 86400000 default in onHandleIntent never applies to intents made here.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(
				"com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.action.LOAD", null,
				context, Audio55333_PlaylistManager.class);
		i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 means the saved playlist is never treated as stale
		i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	// Load the playlist file and, if it's valid, return a Playlist instance
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Returns null on a stale, missing, failed or cancelled load; onHandleIntent tells these
		// apart through the status and loader.isCancelled().
		Playlist playlist = null;
		// Stored in the field before loading starts so a CANCEL arriving mid-load can reach it.
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// Age is measured from the start of this call. Example: maxAgeMillis 86400000 and
				// a timestamp 90000000 ms before now gives STALE. A negative age, with the timestamp after
				// now, also counts as STALE.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled but not failed loader changes no status here; onHandleIntent then
				// sets CANCELLED_LOADING.
				if ( !loader.isCancelled() && !loader.isFailed() ) {
					long age = now - loader.timestamp;
					// A max age of 0 or less turns the age check off entirely.
					if ( maxAgeMillis > 0L && (age < 0 ||
							age > maxAgeMillis) ) {
						// Indicate the saved playlist is too old to use
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// as currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if ( loader.isFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch ( FileNotFoundException fnfe ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Reads the same preferences file putStatusPref writes, returning UNKNOWN when no status
		// has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.mivorio.dev378700.app435370.Audio55333.PlaylistManager",
				Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getKeyPrefix() {
		// The returned prefix is the preferences file name followed by a dot.
		return "com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that later EXPAND and SAVE intents act on.
		currentPlaylist = playlist;
	}

	// Write a playlist to a file
	private void savePlaylist(Playlist playlist, String outFile) {
		// A null playlist or a null or empty file name fails at once with ERROR_SAVING and an
		// error broadcast carrying whatever name was given.
		if ( playlist == null || outFile == null || "".equals(outFile) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFile, null);
		} else {
			boolean saved = false;
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved; onDestroy skips cancelling it
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader != null ) {
				try {
					loader.save(this, outFile);
					// saved is set only when save returns without throwing, so an IOException
					// leaves it false and the branch below replaces SAVING with ERROR_SAVING.
					saved = true;
					setStatus(PlaylistStatus.SAVED);
				} catch ( IOException ioe ) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
			// Status is updated before each broadcast, so a receiver calling readStatus sees the
			// final value.
			if ( saved ) {
				broadcastPlaylistSaved(outFile);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outFile, null);
			}
		}
	}

	// Update pending playlist status
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference so broadcastError, which reads the field, matches
		// what readStatus will return.
		this.status = status;
		putStatusPref(
				"STATUS",
				status);
	}

	// Send broadcast to any listeners that the playlist has been saved
	private void broadcastPlaylistSaved(String outFile) {
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
				outFile);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		// Save status to shared preferences so it can be inspected by
		// readStatus()
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev378700.app435370.Audio55333.PlaylistManager",
				MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	// Send broadcast to any listeners that an error occurred with the
	// playlist
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so callers set the error status before calling
		// this.
		intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS",
				status.name());
		if ( fileName != null ) {
			intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if ( playlistId != null ) {
			intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		// Null until a load or expand succeeds or setCurrentPlaylist is called.
		return(currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		// True only for EXPANDING, unlike isLoading, which also counts it.
		boolean expanding = false;
		if ( readStatus(wrapper) == PlaylistStatus.EXPANDING ) {
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		boolean loading = false;
		// EXPANDING counts as loading here, so isLoading is true for both LOADING and EXPANDING.
		PlaylistStatus status = readStatus(wrapper);
		if ( status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING ) {
			loading = true;
		}
		return loading;
	}

	static boolean isBusy(ContextWrapper wrapper) {
		boolean busy = false;
		// LOADING does not count as busy here; only SAVING and EXPANDING do.
		PlaylistStatus status = readStatus(wrapper);
		if ( status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING ) {
			busy = true;
		}
		return busy;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so an in-progress save is not marked
		// cancelled when the service is destroyed.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null ) {
				if ( loader.isPending() || loader.isRunning() ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if ( expander != null ) {
			if ( expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; IntentService hands over queued intents one at a time, so
		// jobs never overlap.
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.action.LOAD".equals(action) ) {
				// LOADING is stored before any work, so isLoading is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(
						"com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms, one day, applies only when the intent has no max-age
				// extra.
				long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist playlist = null;
				// Load playlist from fileName, unless it is older than
				// maxAgeMillis
				if ( fileName == null || "".equals(fileName) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so even a completed load is
					// discarded with CANCELLED_LOADING if a cancel was seen.
					if ( cancelled ||
							loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if ( playlist != null ) {
						// Notify listeners that the new playlist has been
						// loaded
						Intent i = new Intent();
						i.setAction(
								"com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(
								Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
								fileName);
						i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(i);
					} else {
						// Notify listeners that we have not
						// successfully loaded a new playlist
						Intent i = new Intent();
						i.setAction(
								"com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(
								Intent.CATEGORY_DEFAULT);
						// STATUS carries what loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS",
								status.name());
						i.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME",
								fileName);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ( "com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.action.EXPAND".equals(action) ) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the whole expand on one playlist even if the static is
				// replaced meanwhile.
				Playlist currentPlaylist =
					Audio55333_PlaylistManager.currentPlaylist;
				String currentPlaylistId = null;
				if ( currentPlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					currentPlaylistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int resIdFiles = intent.getIntExtra(
							"com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", 0);
					int resIdTitles = intent.getIntExtra(
							"com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resIdDescriptions = intent.getIntExtra(
							"com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int resIdTrackTypes = intent.getIntExtra(
							"com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String outFile = intent.getStringExtra(
							"com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off even when the flag is true; a missing
					// name with the flag set reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(outFile) &&
						intent.getBooleanExtra(
							"com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					// Checked before resources are read; the return skips expansion and saving
					// entirely.
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if ( currentPlaylist != null ) {
						Resources resources = getResources();
						if ( resources != null ) {
							// Stored in the field before addTracks so a CANCEL can reach it while
							// tracks are added.
							expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
									currentPlaylist.folder);
							if ( expander != null ) {
								String[] filePaths = resources.getStringArray(
										resIdFiles);
								String[] titles = resources.getStringArray(
										resIdTitles);
								String[] descriptions = resources.getStringArray(
										resIdDescriptions);
								String[] trackTypes = resources.getStringArray(
										resIdTrackTypes);
								// Copying these fields carries the current playlist's metadata
								// into the expanded one.
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								playlist = expander.addTracks(
									filePaths, titles, descriptions,
									trackTypes).build();
							}
						}
					}
					// Cancellation is checked after addTracks(), and a built playlist is then
					// discarded.
					if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if ( playlist != null ) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before it replaces
							// currentPlaylist and is broadcast.
							AudioService.onPlaylistExpanded(
									playlist);
							if ( playlist != null ) {
								Intent i = new Intent();
								i.setAction(
										"com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(
										Intent.CATEGORY_DEFAULT);
								// Replacing the static means a later SAVE writes the expanded
								// playlist.
								Audio55333_PlaylistManager.currentPlaylist = playlist;
								i.putExtra(
										"com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							if ( saveAfterExpanding ) {
								// Reusing savePlaylist moves the status from EXPANDED to SAVING,
								// then SAVED or ERROR_SAVING, with its own broadcast.
								savePlaylist(playlist, outFile);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				}
			} else if ( "com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.action.SAVE".equals(action) ) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String outFile = intent.getStringExtra(
						"com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, outFile);
			}
			// The cancel action is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
		// job is still running on the worker.
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.mivorio.dev378700.app435370.Audio55333.PlaylistManager.action.CANCEL".equals(
					action) ) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancel checks on the loader and
				// expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, but onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
