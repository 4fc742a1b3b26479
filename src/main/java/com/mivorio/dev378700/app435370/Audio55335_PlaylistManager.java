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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach a job that is already running.
 */
public class Audio55335_PlaylistManager
  extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives this service instance within the process. LOAD and EXPAND replace it,
   * and SAVE reads it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written on the main thread by onStartCommand and read by the worker thread, hence volatile. It
   * is never reset, so every later job in this instance also sees it as set.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio55335_PlaylistManager()
  {
    super("Audio55335_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check. Without the extra, the LOAD handler defaults to
   * 86400000 ms (24 hours).
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.LOAD", null, paramContext, Audio55335_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist loadedPlaylist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before reading, so the read duration does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // Example: written 1000 ms ago gives an age of 1000. A negative age means the timestamp
          // lies in the future.
          long age = now - this.playlistLoader.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            // STALE yields null, and the caller then broadcasts PLAYLIST_NOT_LOADED with status
            // STALE.
            return loadedPlaylist;
          }
          loadedPlaylist = this.playlistLoader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(loadedPlaylist);
        }
        else if (this.playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // If the loader reports cancelled or failed, this returns null. Cancelled leaves the status
        // as LOADING; failed sets ERROR_LOADING.
        return loadedPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // This catch must stay ahead of IOException because FileNotFoundException is a subclass of
        // it.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return loadedPlaylist;
  }
  
  static PlaylistStatus getStoredStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws IllegalArgumentException for a name that is not an enum constant. Renaming
      // a constant breaks reading a value stored under the old name.
      storedStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return storedStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty file name skips the write. Those cases, like a failed
   * write, end as ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * The status is written to memory and to preferences. The static is* checks read only the stored
   * copy, so other components see each change.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    persistStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void persistStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager", 0);
    SharedPreferences.Editor localEditor;
    if (localSharedPreferences != null)
    {
      localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the stored status is current before the next step on the
        // worker thread.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // The broadcast reads the current status, so setStatus must come before every broadcastError
    // call.
    localIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      localIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStoredStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * This reads the persisted value. If the process dies mid-load, LOADING stays stored until the
   * next setStatus.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStoredStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStoredStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    // broadcastManager exists only after onCreate, and every broadcast depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A loader in use for saving is not marked cancelled, so an ongoing write is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = paramIntent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
        // A value of 0 or less disables the age check in loadPlaylist.
        long maxAgeMillis = paramIntent.getLongExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // A loaded playlist is discarded if any cancel flag is set. This includes an expander left
        // over from an earlier EXPAND in this instance.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (loadedPlaylist != null)
        {
          if (loadedPlaylist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
            // get the new playlist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
        localIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          int saveAfterExpanding = 0;
          // These ids default to 0, which is not a valid resource id. getStringArray would then
          // throw Resources.NotFoundException, so callers must supply all four.
          int filesResId = paramIntent.getIntExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = paramIntent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
          // A null file name still passes this test. savePlaylist then rejects it with
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = 1;
          }
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.playlistExpander != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                expander.author = sourcePlaylist.author;
                expander.link = sourcePlaylist.link;
                expander.description = sourcePlaylist.description;
                expander.imageUrl = sourcePlaylist.imageUrl;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after building, so a cancel during expansion discards the built playlist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before broadcasting, for the same reason as in LOAD.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding != 0)
            {
              // The status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // With no current playlist there is no id to report, so both extras are null.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        String fileName = paramIntent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
        // A null current playlist makes savePlaylist report ERROR_SAVING.
        Playlist playlistToSave = currentPlaylist;
        savePlaylist(playlistToSave, fileName);
        return;
      }
      // cancelling is handled in onStartCommand
      if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.CANCEL".equals(str)) {}
    }
  }
  
  /**
   * This runs on the main thread before the intent is queued, so flags set here reach a worker job
   * in progress. The queued CANCEL intent is later ignored in onHandleIntent.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
