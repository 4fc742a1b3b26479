/*
 * Runs playlist work on an IntentService worker thread. A load intent reads a saved playlist
 * through a Playlist.PlaylistLoader and checks its age, an expand intent rebuilds the held
 * playlist from four string-array resources, and a save intent writes it to a file. The playlist
 * from the last successful load or expansion is kept in a static field, so expand and save act on
 * it. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * which static helpers read so other components can poll progress. Outcomes go out as local
 * broadcasts, and a cancel intent is acted on in onStartCommand so it reaches work already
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

public class Audio55308_PlaylistManager extends IntentService {
  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; nothing here sets it back to false, so it holds for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * The loader of the most recent load or save; onStartCommand and onDestroy reach into it from
   * the main thread to mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  
  // Records the state of the playlist operation so that  the UI can determine what is going on
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Static, so it outlives this service instance and is shared with getLoadedPlaylist and
   * setLoadedPlaylist; an expand or save intent finds nothing to work on until a load, expansion
   * or setLoadedPlaylist has filled it.
   */
  private static Playlist loadedPlaylist;

  private static final String PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55308.PlaylistManager";
  
  private static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.action.SAVE";
  
  private static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.action.CANCEL";

  public static final String FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
  public static final String MAX_AGE = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app435370.Audio55308.PlaylistManager.broadcast.ERROR";
  
  public static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";

  private static final String PREF_STATUS = "STATUS";

  public Audio55308_PlaylistManager() {
    super("Audio55308_PlaylistManager");
  }

  @Override
  public void onCreate ()
  {
    super.onCreate ();
    
    localBroadcastManager = LocalBroadcastManager.getInstance (this);
  }

  @Override
  public void onDestroy ()
  {
    // Only cancel the loader if saving hasn't started
    if ( status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()) )
    {
      // A save in progress is left running so the file is not left half written; any other pending
      // or running load is marked cancelled.
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ( expander != null && (expander.isRunning() || expander.isPending()) ) expander.cancel();
    
    super.onDestroy ();
  }

  @Override
  protected void onHandleIntent (Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction ();
      if (ACTION_LOAD.equals (action))
      {
    	// LOADING is persisted first so isLoadingOrExpanding reports true while the file is read.
    	setStatus (PlaylistStatus.LOADING);
        String filename = intent.getStringExtra (FILENAME);
        // Default maximum age: one day
        long maxAge = intent.getLongExtra (MAX_AGE, 86400000L);

        if ( filename != null && !"".equals (filename) )
        {
          Playlist playlist = loadPlaylist (filename, maxAge);

          // A cancel can arrive while loadPlaylist runs, so all three cancel signals are checked
          // again before anything is broadcast; a cancelled load falls through to
          // CANCELLED_LOADING and an error broadcast instead.
          if ( !cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled()) )
          {
            if ( playlist != null )
            {
              if ( playlist != null )
              {
                // Broadcast playlist loaded
                Intent broadcastIntent = new Intent ();
                broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                // The playlist is published before the broadcast goes out, so a receiver can fetch
                // it at once with getLoadedPlaylist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra (FILENAME, filename);
                broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast (broadcastIntent);
              }
            }
            else
            {
              // Broadcast playlist not loaded
              Intent broadcastIntent = new Intent ();
              broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
              // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
              broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
              broadcastIntent.putExtra (FILENAME, filename);
              localBroadcastManager.sendBroadcast (broadcastIntent);
            }
            
            return;
          }
          else
          {
            setStatus (PlaylistStatus.CANCELLED_LOADING);
          }
        }
        else
        {
          setStatus (PlaylistStatus.ERROR_LOADING);
        }

        // Reached only on cancellation or a null or empty filename; broadcastError sends the
        // status that was just set.
        broadcastError (filename, null);
      }
      else if (ACTION_EXPAND.equals (action))
      {
    	  	setStatus (PlaylistStatus.EXPANDING);

        // Works on a local copy so that replacing loadedPlaylist later cannot change the playlist
        // being expanded.
        Playlist playlist = loadedPlaylist;
        if ( playlist == null )
        {
          setStatus (PlaylistStatus.ERROR_EXPANDING);
          broadcastError (null, null);
          return;
        }

        // Captured before expansion so the error broadcast names the playlist that was asked for,
        // even if expansion fails.
        String errorPlaylistId = playlist.id;
        Playlist expandedPlaylist = null;
        
        // Resource ids of the arrays to expand the playlist from
        int filesResId = intent.getIntExtra (EXTRA_FILES, 0);
        int titlesResId = intent.getIntExtra (EXTRA_TITLES, 0);
        int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS, 0);
        int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES, 0);
        String filename = intent.getStringExtra (FILENAME);
        // Only an empty string turns saving off here; a null filename passes this test, and
        // savePlaylist then ends with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

        if ( cancelled )
        {
          setStatus (PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError (null, playlist.id);
          return;
        }
        else
        {
          if ( playlist != null )
          {
            // Run the expansion first
            Resources resources = getResources ();
            if ( resources != null )
            {
              // A fresh expander is stored in the field before it runs, so a cancel arriving now
              // can reach it through expander.cancel().
              expander = new Playlist.PlaylistExpander (playlist.id, playlist.title);
              if ( expander != null )
              {
                String[] files = resources.getStringArray (filesResId);
                String[] titles = resources.getStringArray (titlesResId);
                String[] descriptions = resources.getStringArray (descriptionsResId);
                String[] trackTypes = resources.getStringArray (trackTypesResId);
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.description = playlist.description;
                expander.link = playlist.link;
                // The new playlist keeps the id and title passed to the constructor, and author,
                // image, description and link copied from the old playlist; only the tracks come
                // from the resource arrays.
                expandedPlaylist = expander.addTracks (files, titles, descriptions, trackTypes).build ();
              }
            }
          }
        }
        // Check whether it was cancelled during processing or whether it returned null
        if ( expander != null && expander.isCancelled () )
        {
          setStatus (PlaylistStatus.CANCELLED_EXPANDING);
        }
        else if ( expandedPlaylist != null )
        {
          setStatus (PlaylistStatus.EXPANDED);
          
          // Notify the audio service
          AudioService.onPlaylistExpanded (expandedPlaylist);

          if ( expandedPlaylist != null )
          {
            // Broadcast playlist expanded
            Intent broadcastIntent = new Intent ();
            broadcastIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
            // Replacing the held playlist means a later save intent writes the expanded version.
            loadedPlaylist = expandedPlaylist;
            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast (broadcastIntent);
          }

          if ( saveAfterExpanding )
          {
            // savePlaylist sends its own saved or error broadcast, so this branch returns without
            // calling broadcastError.
            savePlaylist (expandedPlaylist, filename);
          }
          
          return;
        }
        else
        {
          setStatus (PlaylistStatus.ERROR_EXPANDING);
        }

        broadcastError (null, errorPlaylistId);
      }
      else if (ACTION_SAVE.equals (action))
      {
    	  	setStatus (PlaylistStatus.SAVING);

        Playlist playlist = loadedPlaylist;
        String filename = intent.getStringExtra (FILENAME);

        // A null loadedPlaylist or a missing filename both end in ERROR_SAVING inside
        // savePlaylist.
        savePlaylist (playlist, filename);
      }
      else if (ACTION_CANCEL.equals (action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    // IntentService runs this on the main thread and only queues the intent for the worker, so a
    // cancel acted on here reaches work that is already running instead of waiting behind it.
    if ( intent != null && ACTION_CANCEL.equals (intent.getAction()) )
    {
      cancelled = true;

      if ( playlistStore != null ) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if ( expander != null ) expander.cancel();

      // The cancel intent is still handed to super and queued; when the worker reaches it,
      // onHandleIntent does nothing for it.
      stopSelf ();
    }
    
    return super.onStartCommand (intent, flags, startId);
  }
      
  // Status management
  static PlaylistStatus readStatus (ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Get saved status preferences
    SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
    if ( sharedPrefs != null )
    {
      if ( sharedPrefs.contains (PREF_STATUS) )
      {
    		// The stored text must match a PlaylistStatus constant name, or valueOf throws
    		// IllegalArgumentException; a missing key leaves UNKNOWN.
    		status = PlaylistStatus.valueOf (sharedPrefs.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return status;
  }
  
  public static String getPreferencesName()
  {
	  // The dot makes it the prefix of the manager broadcast actions, which AudioService completes.
	  return PREFS_NAME + ".";
  }
   
  /**
   * commit writes synchronously, so the new value is on disk before the broadcast that follows and
   * any readStatus call can see it.
   */
  private void saveStatus (String prefKey, PlaylistStatus newStatus)
  {
    // Get saved preferences
    SharedPreferences sharedPrefs = getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
    if ( sharedPrefs != null )
    {
      // Save the status
      SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit ();
      if ( sharedPrefsEdit != null )
      {
        sharedPrefsEdit.putString (prefKey, newStatus.name());
        sharedPrefsEdit.commit ();
      }
    }
  }
  
  // Broadcasting methods
  private void broadcastPlaylistSaved (String filename)
  {
    // Broadcast playlist saved
    Intent broadcastIntent = new Intent ();
    broadcastIntent.setAction (BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra (FILENAME, filename);
    localBroadcastManager.sendBroadcast (broadcastIntent);
  }

  /**
   * Reports the current in-memory status, so every caller sets the status first; a null filename
   * or id is left out of the intent.
   */
  private void broadcastError (String filename, String playlistId)
  {
    // Broadcast error
    Intent broadcastIntent = new Intent ();
    broadcastIntent.setAction (BROADCAST_ERROR);
    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
    if ( filename != null ) broadcastIntent.putExtra (FILENAME, filename);
    if ( playlistId != null ) broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
    localBroadcastManager.sendBroadcast (broadcastIntent);
  }

  private Playlist loadPlaylist (String filename, long maxAge)
  {
    Playlist playlist = null;

    // Stored in the field before load starts so a cancel or onDestroy can mark it cancelled while
    // it reads.
    playlistStore = new Playlist.PlaylistLoader ();
    if ( playlistStore != null )
    {
      try
      {
        // The clock is read before loading, so the age does not include the time spent reading the
        // file.
        long now = System.currentTimeMillis ();
        playlistStore.load (this, filename);
        // Returns null; a failed load sets ERROR_LOADING, the caller decides what to broadcast.
        if ( playlistStore.isFailed() ) setStatus (PlaylistStatus.ERROR_LOADING);
        if ( playlistStore.isCancelled() || playlistStore.isFailed() ) return playlist;

        long age = now - playlistStore.timestamp;

        // With maxAge 0 or below, any timestamp is accepted. Example: maxAge 86400000 and a
        // timestamp 90000000 ms before now gives age 90000000, which is over the limit, so the
        // result is STALE and null; a timestamp in the future gives a negative age and is also
        // STALE.
        if ( maxAge > 0 )
        {
          if ( age < 0 || age > maxAge )
          {
            setStatus (PlaylistStatus.STALE);
            return playlist;
          }
        }

        playlist = playlistStore.createPlaylist (this);
        
        // FRESH is set only after createPlaylist returns; an IOException from it or from load
        // lands in the handlers below.
        setStatus (PlaylistStatus.FRESH);
        
        // Notify the audio service
        AudioService.onPlaylistLoaded (playlist);
        
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is caught before IOException so a missing file is reported as
        // NOT_FOUND instead of ERROR_LOADING.
        setStatus (PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace ();
        setStatus (PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  static Intent createLoadIntent (Context context, String filename)
  {
	// Passes no data Uri and names this class directly, so the intent goes only to this service.
	Intent loadIntent = new Intent (ACTION_LOAD, null, context, Audio55308_PlaylistManager.class);
    loadIntent.putExtra (FILENAME, filename);
    loadIntent.putExtra (MAX_AGE, 0L); // 0: no age limit

    return loadIntent;
  }
  
  static void setLoadedPlaylist (Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  private void savePlaylist (Playlist playlist, String filename)
  {
    // A null playlist, a null filename and an empty filename are all rejected and reported as
    // ERROR_SAVING.
    if ( playlist != null && filename != null && !"".equals (filename) )
    {
      setStatus (PlaylistStatus.SAVING);

      // Save the playlist
      playlistStore = new Playlist.PlaylistLoader (playlist);
      if ( playlistStore == null ) return;

      try
      {
        playlistStore.save (this, filename);
        setStatus (PlaylistStatus.SAVED);
        
        broadcastPlaylistSaved (filename);
        
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace ();
      }
    }

    setStatus (PlaylistStatus.ERROR_SAVING);
    broadcastError (filename, null);
  }
  
  static Playlist getLoadedPlaylist ()
  {
    return loadedPlaylist;
  }
  
  /**
   * Keeps the in-memory copy, which broadcasts read, and the persisted copy, which other
   * components read, in step; every status change goes through here.
   */
  private void setStatus (PlaylistStatus newStatus)
  {
    status = newStatus;
    
    // Save the status in preferences
    saveStatus (PREF_STATUS, newStatus);
  }

  /**
   * These helpers read the persisted value, so they report the last status written even when no
   * service instance is running.
   */
  static boolean isExpanding (ContextWrapper contextWrapper)
  {
    return readStatus (contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus (contextWrapper);
    return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING; 
  }
  
  static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus (contextWrapper);
    return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING; 
  }
}
