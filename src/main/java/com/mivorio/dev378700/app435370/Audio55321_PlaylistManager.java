/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records its progress as a PlaylistStatus in shared preferences, and each result is
 * announced to in-process receivers through LocalBroadcastManager. A load stores its result in the
 * static currentPlaylist. Expand and save both read that playlist, so they need an earlier
 * successful load or a call to setCurrentPlaylist. A cancel request is caught on the main thread
 * in onStartCommand. It flags the active loader or expander while the worker thread is still busy.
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
 * An IntentService delivers intents to onHandleIntent in order on a single worker thread, so load,
 * expand and save never overlap within one instance.
 */
public class Audio55321_PlaylistManager extends IntentService 
{
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.action.LOAD";
	public static String getActionPrefix() {
		return "com.mivorio.dev378700.app435370.Audio55321.PlaylistManager.";
	}
	/**
	 * Built from the prefix, these actions differ from ACTION_LOAD only in their last segment.
	 * Callers must match the exact string.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Receivers register for these actions, and each carries the filename and/or playlist id
	 * extras set in onHandleIntent.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
	/**
	 * A value of zero or less turns the age check in loadPlaylist off. When the extra is absent, a
	 * load falls back to ONE_DAY_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The preferences file where setStatus writes the key "STATUS", so readStatus and the is*
	 * helpers can query progress without a reference to the service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55321.PlaylistManager";
	
	/**
	 * This comes to 86,400,000, which fits in an int, so the int multiplication does not overflow
	 * before it is widened to long.
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. It is only ever set
	 * to true, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * These three fields are volatile because the worker thread assigns them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any single service instance in the process and is shared with the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;

    public Audio55321_PlaylistManager() 
    {
        super("Audio55321_PlaylistManager");
    }

	/**
	 * The max age is set to 0L, so any saved file is accepted whatever its timestamp. Without this
	 * extra, onHandleIntent would apply the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55321_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, or the loader ends cancelled or
	 * failed. In that last case no exception occurs; the status stays LOADING when cancelled and
	 * becomes ERROR_LOADING when failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		// Load from file
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// The time is captured before loading, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long loadedTimestamp = loader.timestamp;
					long loadedAge = now - loadedTimestamp;
					// Example: with a max age of 86,400,000 and a timestamp 7,200,000 ms before
					// now, the age is within range and the file is FRESH. A timestamp later than
					// now gives a negative age and is treated as STALE.
					if ((maxAgeMillisecs <= 0) || ((loadedAge >= 0) && (loadedAge <= maxAgeMillisecs)))
					{
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation. A cancelled load can therefore still have
						// reached AudioService.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}			
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been saved. A stored string is turned back into a
	 * constant with valueOf, so it must equal a constant name exactly.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Every path except a successful save falls through to ERROR_SAVING. That covers a null
	 * playlist, a null or empty filename and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			// Marking SAVING before the write keeps onDestroy from forcing this loader into
			// CANCELLED.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast message to caller
					broadcastSaved(filename);
					return;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}			
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError reads the status field, so setStatus must run first for the broadcast to
		// carry ERROR_SAVING.
		broadcastError(filename, null);
	}

	/**
	 * The in-memory field feeds broadcasts and onDestroy. The persisted copy serves readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading too, so callers treat an expansion as work still in progress.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = Audio55321_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio55321_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio55321_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy()
    {
    	// If loader or expander busy, put in cancel state
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(
    		Intent intent, 
    		int flags, 
    		int startId)
    {
    	if (intent != null)
    	{
        	String action = intent.getAction();
        	
        	// Handle cancel immediately because IntentService will queue
        	if (ACTION_CANCEL.equals(action))
        	{
        		cancelled = true;
        		
        		// Force cancellation of loader and expander
        		if (loader != null)
        		{
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        	    if (expander != null)
        	    {
        	    	expander.cancel();
        	    }
        		
        		// Suicide
        		stopSelf();
        	}
    	}

    	// The cancel intent is still passed on and queued. onHandleIntent later ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private void saveStatus(String name, PlaylistStatus status)
    {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	        	editor.putString(name, status.name());     	
	        	// commit writes before returning, so a readStatus call made right after setStatus
	        	// sees the new value.
	        	editor.commit();
			}
		}
    }

    
    private void broadcastSaved(String filename)
    {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio55321_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(Audio55321_PlaylistManager.EXTRA_FILENAME, filename);
		// Sent through LocalBroadcastManager, these intents reach only receivers inside this
		// process.
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio55321_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Includes the current status, such as CANCELLED_LOADING or ERROR_EXPANDING, so one error
		// action can report every kind of failure.
		broadcastIntent.putExtra(Audio55321_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(Audio55321_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(Audio55321_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null)
    	{
        	String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) 
        	{
        		// Set before reading extras so that isLoading returns true for the whole
        		// operation.
        		setStatus(PlaylistStatus.LOADING);

	            Playlist playlist;
		            
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
            
		        // Load playlist
	            if ((filename != null) && (!"".equals(filename)))
	            {
		        	playlist = loadPlaylist(filename, maxAgeMillis);

		        	// If cancelled, report it; otherwise broadcast result of loading operation
		        	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
		        	else if (playlist != null)
		        	{
		        		if (playlist != null)
		            	{
		            		Intent loadedIntent = new Intent();
		                    loadedIntent.setAction(Audio55321_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		
		                    // Store loaded playlist as current
		                    Audio55321_PlaylistManager.currentPlaylist = playlist;
		                    
		            		loadedIntent.putExtra(Audio55321_PlaylistManager.EXTRA_FILENAME, filename);
		            		loadedIntent.putExtra(Audio55321_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		            		broadcastManager.sendBroadcast(loadedIntent);
		            	}
		        	}
		        	else
		        	{
		        		// Broadcast that playlist not loaded
		            	Intent notLoadedIntent = new Intent();
		            	notLoadedIntent.setAction(Audio55321_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		            	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	
		            	// Carries the reason, e.g. NOT_FOUND, STALE or ERROR_LOADING.
		            	notLoadedIntent.putExtra(Audio55321_PlaylistManager.EXTRA_STATUS, status.name());
		            	notLoadedIntent.putExtra(Audio55321_PlaylistManager.EXTRA_FILENAME, filename);
		        		broadcastManager.sendBroadcast(notLoadedIntent);
		        	}
		        	
		        
	            }
	            else
	            {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	            }
        		
	            // Bail as nothing more to do
	            return;
        	} 
        	else if (ACTION_EXPAND.equals(action))
        	{
        		// The status is EXPANDING even when there is no source, until the error branch
        		// below replaces it.
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		Playlist source = Audio55321_PlaylistManager.currentPlaylist;
        		Playlist expanded = null;

        		if (source != null)
        		{
	        		String playlistId = source.id;
	        		
		        	// Get resource IDs for arrays required for expanding
	        		int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	        		// Get flags specifying what to do afterwards
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A missing filename is null rather than "", so saveAfter can still be true.
	        		// savePlaylist then rejects the null name and ends in ERROR_SAVING.
	        		boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        		
			       	// Expand using current playlist
		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, source.id);
		        		return;
		        	}
		        	else if (source != null)
		        	{
		        		Resources resources = getResources();
		        		if (resources != null)
		        		{
		        			expander = new Playlist.PlaylistExpander(source.id, source.title);
		        			if (expander != null)
		        			{
		        				// Get data from resources
		                        String[] files = resources.getStringArray(filesResourceId);
		                        String[] titles = resources.getStringArray(titlesResourceId);
		                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
		                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
		
		                        // Copy existing metadata into expander
		        				expander.title = source.title;
		        				expander.author = source.author;
		        				expander.description = source.description;
		        				expander.imageUrl = source.imageUrl;
		        				
		        				expanded = expander
		                        	.addTracks(files, titles, descriptions, trackTypes)
		                        	.build();
		        			}
		        		}
		        	}
		        	
		        	// If cancelled, report it; otherwise broadcast result of expanding operation
		        	if ((expander != null) && expander.isCancelled())
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
		        	else if (expanded != null)
		        	{
		        		setStatus(PlaylistStatus.EXPANDED);
		        		// AudioService receives the expanded playlist, before currentPlaylist is
		        		// replaced with it.
		        		AudioService.onPlaylistExpanded(expanded);
		        		
		            	if (expanded != null)
		            	{
		            		Intent expandedIntent = new Intent();
		            		expandedIntent.setAction(Audio55321_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		            		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		            		// Store expanded playlist as current
		                    Audio55321_PlaylistManager.currentPlaylist = expanded;

		            		expandedIntent.putExtra(Audio55321_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
		            		broadcastManager.sendBroadcast(expandedIntent);
		            	}

		            	// The expanded playlist is passed in directly, and savePlaylist moves the
		            	// status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
		            	if (saveAfter)
		            		savePlaylist(expanded, filename);

			            // Bail as nothing more to do
		            	return;
		        	}
		        	else
		        	{
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		
		            	// Bail as nothing more to do
		            	return;
		        	}
        		}
        		else
        		{
        			// Reached when no playlist is current, so the error broadcast carries neither
        			// a filename nor a playlist id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	}
        	else if (ACTION_SAVE.equals(action))
        	{
        		// Saves whatever playlist is current, which is the last one loaded, expanded or
        		// set. With none, savePlaylist reports ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		
        		Playlist source = Audio55321_PlaylistManager.currentPlaylist;
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		savePlaylist(source, filename);
	            // Bail as nothing more to do
        		return;
        	} 
        	else if (ACTION_CANCEL.equals(action))
        	{
        		// Cancel is handled in onStartCommand
        	}
        }
    }
}
