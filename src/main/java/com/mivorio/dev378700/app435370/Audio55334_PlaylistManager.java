/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is kept as a status in a volatile field and also written to private SharedPreferences,
 * so static helpers such as readStatus can query it from any context. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved, error) and, for loads and expansions, also to
 * AudioService. The last loaded or expanded playlist sits in a static field, so expand and save
 * requests act on whatever a previous load, an expansion or setCurrentPlaylist left there. Cancel
 * intents are caught in onStartCommand, before they are queued, so they can flag the loader and
 * expander while another request is still running.
 */
package com.mivorio.dev378700.app435370;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev378700.app435370.Playlist.PlaylistExpander;
import com.mivorio.dev378700.app435370.Playlist.PlaylistLoader;
import com.mivorio.dev378700.app435370.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55334_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file that holds the persisted status under the key "STATUS";
	 * getPrefix appends a dot to it.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev378700.app435370.Audio55334.PlaylistManager";

	// Actions
	private static final String ACTION_LOAD =
			"com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist and without cancellation; its EXTRA_STATUS says
	 * why.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries EXTRA_STATUS, plus the filename and playlist id when the caller knows them.
	 */
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev378700.app435370.Audio55334.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Intent extras
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Zero or negative turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * This and the next three ids name string-array resources that are passed to
	 * PlaylistExpander.addTracks; each id defaults to 0 when its extra is absent.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives the service stopping between requests for as long as the process
	 * lives, and every service instance shares it.
	 */
	private static Playlist currentPlaylist;

	// Current status of the playlist manager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Handles playlist loading and saving.
	private volatile PlaylistLoader loader;

	// Handles playlist expansion.
	private volatile PlaylistExpander expander;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is only ever set to true.
	 */
	private volatile boolean cancelled;

	/**
	 * Set in onCreate; every broadcast path depends on it, so no request may be handled before
	 * onCreate.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio55334_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio55334_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns an intent that when sent to the service will load a playlist from a file.
	 * @param context The context.
	 * @param filename The playlist filename.
	 * @return An intent.
	 */
	static Intent buildLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio55334_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// For load intents we set the MAX_AGE_MILLISECS extra to zero which means "load the playlist
		// regardless of age".
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Reads filename with a fresh PlaylistLoader and accepts the data only if it is young enough.
	 * For example, with maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms before now, the age
	 * is 3,600,000 and the playlist is accepted; a timestamp in the future gives a negative age
	 * and STALE. Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a
	 * playlist only for FRESH.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
		// load from the main thread, and so onHandleIntent can check isCancelled afterwards.
		loader = new PlaylistLoader();

		if (null != loader)
		{
			try
			{
				// Captured before the read, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// On loader cancel the status is left as the caller set it (LOADING), on loader
				// error it becomes ERROR_LOADING, and null is returned.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// If the playlist was loaded, check its age in milliseconds.
					final long playlistAgeMillis = now - loader.timestamp;

					if (maxAgeMillis <= 0l
							|| (playlistAgeMillis >= 0l && playlistAgeMillis <= maxAgeMillis))
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends the LOADED
						// broadcast and updates currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be reported separately as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the playlist manager's current status from preferences.
	 * @param contextWrapper The context used to read the preferences.
	 * @return The manager's current status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// If no status was ever stored, UNKNOWN is returned.
		if (preferences != null && preferences.contains("STATUS"))
		{
			String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// constant name; setStatus only ever stores names().
			result = PlaylistStatus.valueOf(s);
		}

		return result;
	}

	public static String getPrefix()
	{
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to filename through a PlaylistLoader that wraps it. Success sets SAVED and
	 * broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all
	 * end in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (null != playlist && null != filename && !"".equals(filename))
		{
			// While the status is SAVING, isSaving reports true and onDestroy leaves the loader
			// running.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);

			if (null == loader)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory field and persists it with a synchronous commit, so readStatus callers
	 * see the change as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentBroadcast);
	}

	private void saveStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (null != editor)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set just before the call, such as ERROR_SAVING or CANCELLED_LOADING, tells
		// receivers what failed.
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());

		if (null != filename)
		{
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (null != playlistId)
		{
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intentBroadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Like isLoading and isSaving, this reads the persisted status, so it works from any context
	 * even while the service is not running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		// As far as clients are concerned the service is "loading" while it is either loading from
		// the file system or it is expanding a playlist.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		// As far as clients are concerned the service is "saving" while it is either saving to the
		// file system or it is expanding a playlist.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// We don't want to cancel saving, but the other ops are fair game.
		if (status != PlaylistStatus.SAVING && null != loader)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = LoaderState.CANCELLED;
			}
		}

		if (null != expander && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, handling one queued intent at a time, and branches on the action.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Set first so isLoading is true for the whole request, including the
				// empty-filename path.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms, which is one day; buildLoadIntent always puts 0 here,
				// which turns off the age check.
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Checked after loadPlaylist returns and takes priority over its result, so a
					// playlist that was loaded and already handed to AudioService is still
					// reported as CANCELLED_LOADING and not stored in currentPlaylist.
					if (this.cancelled || (null != loader && loader.isCancelled())
							|| (null != this.expander && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null == playlist)
					{
						// EXTRA_STATUS tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentBroadcast);
					}
					else
					{
						if (null != playlist)
						{
							// Broadcast playlist loaded.
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on this success path, so a failed or
							// stale load leaves the previous playlist in place.
							currentPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentBroadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING makes isLoading, isSaving and isExpanding all return true until a
				// later status replaces it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;

				// Without a current playlist, the else branch at the end reports ERROR_EXPANDING
				// with neither a filename nor an id.
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					boolean save = false;
					boolean isAborted = false;
					boolean isError = false;

					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag and a filename other than the empty string;
					// a null filename passes this test, and savePlaylist then ends it in
					// ERROR_SAVING.
					save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlistCopy = null;

					// A cancel that arrived before this request started aborts here, before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (null != playlist)
						{
							final Resources res = getResources();

							if (null != res)
							{
								// A new expander for each request, kept in the field so a CANCEL
								// or onDestroy can call cancel on it; it copies the playlist's id,
								// title, index, repeat mode and shuffle mode, and takes its tracks
								// from the four arrays.
								expander = new PlaylistExpander(playlist.id, playlist.title);

								if (null != expander)
								{
									String[] files;
									String[] titles;
									String[] descriptions;
									String[] trackTypes;
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypes = res.getStringArray(trackTypesResId);
									expander.currentIndex = playlist.currentIndex;
									expander.repeatMode = playlist.repeatMode;
									expander.shuffleMode = playlist.shuffleMode;

									playlistCopy =
											expander
													.addTracks(files, titles, descriptions, trackTypes)
													.build();
								}
							}
						}
					}

					// Checked after build, so a cancel during expansion throws the copy away:
					// AudioService is not told and currentPlaylist stays as it was.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						isAborted = true;
					}

					if (!isAborted)
					{
						if (playlistCopy != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded copy; currentPlaylist is
							// switched to the copy just after.
							AudioService.onPlaylistExpanded(playlistCopy);
							playlist = playlistCopy;

							if (null != playlist)
							{
								// Broadcast playlist expanded.
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intentBroadcast);
							}

							// Runs after the EXPANDED broadcast, so receivers learn of the
							// expansion before SAVED or a save error; the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (save)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							isError = true;
						}

						if (isError)
						{
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again, and a null currentPlaylist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
	 * takes effect while an earlier request is still running. It sets cancelled, marks the current
	 * loader CANCELLED, cancels the expander and calls stopSelf. The CANCEL intent is still passed
	 * to super and queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent != null ? intent.getAction() : null;

		if (null != intent && ACTION_CANCEL.equals(action))
		{
			cancelled = true;

			if (null != loader)
			{
				loader.state = LoaderState.CANCELLED;
			}

			if (null != expander)
			{
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
