/*
 * Runs playlist loading, expanding and saving as queued background work, reports each outcome
 * through in-process broadcasts, and records the current step in shared preferences.
 * onStartCommand handles cancel requests at once on the calling thread by flagging the service and
 * the current loader or expander, while onHandleIntent takes load, expand and save intents one at
 * a time. A loaded or expanded playlist is kept in a static field before its broadcast, which
 * carries only the playlist id, so receivers read it through getCurrentPlaylist. Each status
 * change is written both to the volatile status field and, through a synchronous commit, to
 * preferences that the static status queries read.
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

public class Audio55330_PlaylistManager extends IntentService {
	/**
	 * The ACTION_ strings route incoming intents in onHandleIntent, the BROADCAST_ strings are the
	 * actions of outgoing local broadcasts, and the EXTRA_ strings are keys used in both
	 * directions.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55330.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55330.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55330.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55330.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55330.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55330.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55330.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app435370.Audio55330.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55330.PlaylistManager";
	private static final String STATUS_POS = "STATUS";

	/**
	 * Created in onCreate; every broadcast goes through it, so they stay within the app process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand; checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared within the process.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only tests positive
	 * ages, so the one-day default in onHandleIntent applies only to load intents built without
	 * this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55330_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. When the
     * loader reports cancelled, no status is set here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
            Playlist playlist = null;

            // Stored in the field before loading so that a cancel from onStartCommand or onDestroy
            // can flag this loader while load is running.
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                    try {
                            // The time is taken before loading, so the age is measured from the
                            // start of the load.
                            long timeNow = System.currentTimeMillis();
                            loader.load(this, filename);
                            if (!loader.isCancelled() && !loader.isFailed()) {
                                    // Example: with a max age of 86,400,000 ms and a timestamp
                                    // 90,000,000 ms before timeNow, the age exceeds the maximum,
                                    // the status becomes STALE and null is returned.
                                    long playlistAge = timeNow - loader.timestamp;
                                    // A positive maximum age marks older (or future-dated) playlists as stale
                                    if (maxAgeMillisecs > 0L && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                                            setStatus(PlaylistStatus.STALE);
                                    } else {
                                            playlist = loader.createPlaylist(this);
                                            setStatus(PlaylistStatus.FRESH);

                                            // AudioService is told before onHandleIntent sends the
                                            // manager's own PLAYLIST_LOADED broadcast.
                                            AudioService.onPlaylistLoaded(playlist);
                                    }
                            } else if (!loader.isCancelled()) {
                                    setStatus(PlaylistStatus.ERROR_LOADING);
                            }
                    } catch (FileNotFoundException e) {
                            // FileNotFoundException is a subclass of IOException, so it must be
                            // caught first; a missing file then reports NOT_FOUND rather than
                            // ERROR_LOADING.
                            setStatus(PlaylistStatus.NOT_FOUND);
                    } catch (IOException e) {
                            e.printStackTrace();
                            setStatus(PlaylistStatus.ERROR_LOADING);
                    }
            }
            return playlist;
    }

	public Audio55330_PlaylistManager() {
		super("Audio55330_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel a running loader, unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Cancel expander
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier intent. The cancel intent is still queued
	 * through super and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the IntentService worker thread, handling one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // The default is one day: 24*60*60*1000 = 86,400,000 ms. It is
                                // computed in int and widened to long.
                                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A missing or empty filename ends as ERROR_LOADING. When the filename is null,
				// the error broadcast carries no filename extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any one of the three cancel marks turns the result into CANCELLED_LOADING,
					// even when a playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so receivers of PLAYLIST_LOADED find
								// the playlist through getCurrentPlaylist; the intent carries only
								// its id.
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist set, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once into a local, so the whole expansion works on one
				// snapshot even if setCurrentPlaylist replaces the playlist meanwhile.
				Playlist shared = sharedPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (shared != null) {
					playlistId = shared.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both a non-empty filename and the flag. A null filename passes
					// this check and is then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the expansion starts ends here, before any
					// expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shared.id);
						return;
					} else {
						if (shared != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field so that a cancel can reach it while
								// addTracks and build run.
								expander = new Playlist.PlaylistExpander(shared.id, shared.title);
								if (expander != null) {
									String[] filenames = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Copies the shuffle, repeat and track index, so the
									// playback state carries over into the expanded playlist.
									expander.shuffleMode = shared.shuffleMode;
									expander.repeatMode = shared.repeatMode;
									expander.currentIndex = shared.currentIndex;
									playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancellation during addTracks or build is reported as CANCELLED_EXPANDING,
					// whether or not a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, which also becomes
							// sharedPlaylist.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save runs after the expanded broadcast, so receivers hear
							// EXPANDED before SAVED or a save error.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist, playlistId is still null, so the error broadcast
					// has no id extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist gives ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Validates its inputs, then writes the playlist through a new loader that wraps it. Success
	 * sets SAVED and sends PLAYLIST_SAVED; an IOException sets ERROR_SAVING and sends an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)	 {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so during the save, onDestroy and a cancel act on this
			// saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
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
	}

	/**
	 * Returns the name with a trailing dot, while storeStatus and readStatus use PREFS_NAME
	 * without it.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_POS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_POS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * A null filename or id is left out, but the status extra is always present and holds the
	 * current field value.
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
        broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Keeps the field and the persisted copy in step. The field serves broadcasts and onDestroy;
	 * the persisted copy serves the static queries from other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(STATUS_POS, newStatus);
	}

	private void storeStatus(String keyPos, PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(keyPos, value.name());
				// commit writes synchronously, so a readStatus that follows sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Holds the last loaded or expanded playlist, or one set through setCurrentPlaylist; it is
	 * null before either happens.
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

        static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

}
