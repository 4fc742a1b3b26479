/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome through local broadcasts whose actions are getActionPrefix()
 * plus a BROADCAST_ suffix. Every status change goes through setStatus, which keeps it in a
 * volatile field and also writes the enum name to SharedPreferences, so static helpers such as
 * readStatus and isLoading can check progress from any context. The last loaded or expanded
 * playlist lives in a static field shared across service instances: expanding reads it, rebuilds
 * it from four string-array resources and replaces it, and saving writes it out. Cancel requests
 * are caught in onStartCommand on the main thread, which sets a flag and cancels the active loader
 * or expander that the queued work later checks.
 */
package com.mivorio.dev378700.app435370;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55312_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; if the extra is absent,
	 * onHandleIntent uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Appended to getActionPrefix()
	static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "broadcast.ERROR";

	static final String PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55312.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander are volatile because onStartCommand and onDestroy cancel them on the
	 * main thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand; the load path checks it after loading and the expand path checks
	 * it before building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives the service instance; load and expand replace it on success, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Audio55312_PlaylistManager() {
		super("Audio55312_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55312_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 skips the staleness test, so a file built this way is accepted however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the file loads cleanly and is fresh enough, leaving the reason in status
	 * (STALE, NOT_FOUND or ERROR_LOADING; a cancelled loader leaves it at LOADING).
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from the moment
				// the request started.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = currentTime - loader.timestamp;
					// For example, with maxAgeMillis of 86,400,000 (one day) and a file stamped
					// two days earlier, fileAge is 172,800,000, which is over the limit, so the
					// result is STALE; a timestamp in the future gives a negative age and is also
					// treated as stale.
					if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {

		// A null playlist or a null or empty file name skips the save and falls through to the
		// ERROR_SAVING path below.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here keeps a successful save from reaching the error status and
				// broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status is written to preferences as well, so other components can read it through
		// readStatus.
		saveStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call made straight afterwards
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Puts the current status name in the broadcast, so receivers can tell a cancel from a
	 * failure; the file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; stored values are enum names written by
	 * saveStatus, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String statusValue = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusValue);
			}
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio55312_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when the status is not SAVING, so the loader used by a
		// save is left alone.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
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
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0L, so the one-day default applies only to
				// intents built without that extra.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel from the flag, the loader or the expander overrides the result: the
					// status becomes CANCELLED_LOADING and an error is broadcast, even if a
					// playlist was built.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Sent for a stale, missing or failed file; the status extra says
							// which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (current != null) {
					final String playlistId = current.id;
					// The four ids default to 0 when missing, so callers are expected to supply
					// all of them for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off; a null name lets the flag through, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrives before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						if (current != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new expander copies the id, title and metadata of the
								// current playlist, so only the track list differs in the rebuilt
								// playlist.
								expander = new Playlist.PlaylistExpander(current.id, current.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = current.author;
									expander.imageUrl = current.imageUrl;
									expander.description = current.description;
									expander.link = current.link;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The expander may have been cancelled from the main thread while build ran;
					// that outcome wins over any built playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist.
							// currentPlaylist is replaced only afterwards.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving moves the status on from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Expanding needs a loaded playlist; without one, the error broadcast carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here marks the request as
				// started even before the arguments are checked.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} 
		}
	}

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
				// Stops the service once the queue is handled; onDestroy then cancels any loader
				// or expander that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Prefix for every broadcast action sent here; receivers build their filters from it plus a
	 * BROADCAST_ suffix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev378700.app435370.Audio55312.PlaylistManager.";
	}


}
