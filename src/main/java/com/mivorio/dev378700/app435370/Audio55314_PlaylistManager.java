/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. The static currentPlaylist links the steps: a load
 * sets it, an expand reads it and replaces it with the expanded copy, and a save writes out
 * whatever it holds. Every step records a PlaylistStatus in a volatile field and in shared
 * preferences, so other components can poll it through readStatus without binding. Cancel requests
 * are handled in onStartCommand, which stops the running loader or expander while the worker
 * thread is still busy.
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

public class Audio55314_PlaylistManager extends IntentService
{
	/**
	 * Preferences file that stores the last status under PREFS_STATUS; readStatus reads the same
	 * file with the literal "STATUS", so the two keys must stay equal.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55314.PlaylistManager";
	
	/**
	 * Action and broadcast names start with the value of getActionPrefix(); the EXTRA_ names use a
	 * shorter prefix without "Audio55314", so that prefix does not match them.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. It is used only when a load
	 * intent has no max-age extra.
	 */
	public static final long DefaultExpandedPlaylistMaxAgeMillisecs = 1000 * 60 * 60 * 24; // 24 hours
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * is changed only through updateStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand and not cleared in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the load loader or the save loader, whichever was created last, so that onStartCommand
	 * and onDestroy can cancel it by setting its state.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives a service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio55314_PlaylistManager() 
	{
		super("Audio55314_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev378700.app435370.Audio55314.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Runs before any onHandleIntent call, so every broadcast helper can rely on broadcaster
		// being set.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the work starts, so isLoadingOrExpanding reports true
				// for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // If the extra is missing, the 24-hour default applies; createLoadIntent passes 0,
			    // which turns off the age check.
			    final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DefaultExpandedPlaylistMaxAgeMillisecs);

			    if (filename == null || "".equals(filename))
			    {
			    	updateStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    	return;
			    }
			    
			    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
			    
			    // The load runs synchronously, so cancellation is checked afterwards. Any cancel
			    // flag overrides the status loadPlaylist set and reports CANCELLED_LOADING. The
			    // expander test looks at the expander left over from an earlier expand.
			    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			    {
			    	updateStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(filename, null);
			    }
			    else if (playlist != null)
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast goes out, so a receiver that
					// calls getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			    else
			    {
					// No cancel and no playlist: status still holds loadPlaylist's reason, for
					// example STALE or NOT_FOUND, and it is sent as EXTRA_STATUS.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
			    }
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works only from currentPlaylist, so a load or setCurrentPlaylist must
				// come first. If it is null, the request ends in ERROR_EXPANDING with no filename
				// or id extras.
				final Playlist unexpanded = currentPlaylist;
				
				if (unexpanded != null)
				{
					final String playlistId = unexpanded.id;
					
					Playlist expanded = null;
					
				    // A missing resource id extra leaves 0, which getStringArray rejects with
				    // Resources.NotFoundException, so callers must supply all four ids.
				    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				    // A save needs the flag to be true and the name not to be empty. A null name
				    // passes this test, and savePlaylist then reports ERROR_SAVING.
				    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
				    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					}
				    else if (unexpanded != null)
				    {
						final Resources r = getResources();

						if (r != null)
						{
							// The expander is kept in the field before the build starts, so a
							// cancel arriving on the main thread can stop addTracks or build.
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
							
							if (expander != null)
							{
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								
								// The metadata is copied onto the expander before build, so the
								// expanded playlist keeps the image, link, description and author.
								expander.imageUrl = unexpanded.imageUrl;
								expander.link = unexpanded.link;
								expander.description = unexpanded.description;
								expander.author = unexpanded.author;
					
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
				    }
				    
				    // Cancellation is tested first, so a cancelled build reports
				    // CANCELLED_EXPANDING even if it returned a playlist.
				    if (expander != null && expander.isCancelled())
				    {
				    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
				    }
				    else if (expanded != null)
				    {
				    	updateStatus(PlaylistStatus.EXPANDED);
				    	AudioService.onPlaylistExpanded(expanded);

						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(broadcast);
					    
					    if (saveAfterExpanding)
					    {
						    // The save runs after the EXPANDED broadcast, so listeners receive
						    // EXPANDED first and then SAVED or ERROR.
						    savePlaylist(expanded, fileName);
					    }
				    }
				    else
				    {
				    	updateStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
				    }
				}
				else
				{
			    	updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new loader and writes it to the file. It then sets SAVED and sends
	 * the saved broadcast, or sets ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		// Replacing the field means the save loader is what gets cancelled from now on, but
		// onDestroy leaves it running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) { return; }
		
		try
		{
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so callers must call updateStatus first. The
	 * filename and id extras are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String oldPlaylistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (oldPlaylistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId); }
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * data is fresh enough; in every other case status records the reason.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// now is taken before the load, so time spent reading the file does not add to the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long ageInMillisecs = now - loader.timestamp;
					
					// Example: max age 86,400,000 and timestamp 90,000,000 ms before now gives an
					// age of 90,000,000, which is larger, so the result is STALE. A negative age,
					// meaning a timestamp in the future, is also STALE, and a max age of 0 or less
					// skips the check.
					if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs))
					{
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						playlist = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is busy. The intent still goes to super and is queued, where
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					// The loader is cancelled by writing its state directly; the expander is
					// cancelled through cancel().
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}	
	
	/**
	 * Sets the field first, then saves the status so other components can read it.
	 */
	private void updateStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus called from elsewhere sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	static Intent createLoadIntent(final Context ctx, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio55314_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test, so a saved playlist loads however old it
		// is.
		final long maxAgeMillisecs = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return intent;
	}
	
	static void setCurrentPlaylist(final Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored status, not the live field, so they work while no service
	 * instance exists; the stored value may be left over from an earlier run.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus readStatus(final ContextWrapper cw)
	{
		final String statusKey = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			if (settings.contains(statusKey))
			{
				final String statusName = settings.getString(statusKey, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}
}
