/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and progress is kept as a status that is held in a
 * field and also written to private shared preferences. A LOAD intent reads a file through
 * Playlist.PlaylistLoader, may reject it by age, and makes it the static current playlist. EXPAND
 * rebuilds that current playlist with tracks from four string-array resources and may then save
 * it, while SAVE writes the current playlist to a file. A CANCEL intent is handled in
 * onStartCommand on the main thread: it sets a flag and cancels the live loader or expander, and
 * the worker checks both after loading or expanding.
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

public class Audio55335_PlaylistManager
  extends IntentService
{
  /**
   * Set in onCreate; every broadcast from this class goes through it, so results are delivered
   * only within this app process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives any one service instance and is shared through getCurrentPlaylist and
   * setCurrentPlaylist; LOAD and EXPAND replace it, while EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written by onStartCommand on the main thread and read on the worker thread, hence volatile. No
   * shown code resets it, so after a CANCEL every later LOAD or EXPAND handled by this instance
   * ends in a cancelled status.
   */
  private volatile boolean cancelled;
  /**
   * Kept in fields so onStartCommand and onDestroy can cancel the live expander or loader from
   * another thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Mirrors the value last persisted under the key STATUS; broadcastError and the not-loaded
   * broadcast send its name, so it must be set before those calls.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio55335_PlaylistManager()
  {
    super("Audio55335_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 turns off the age check in loadPlaylist; an intent that lacks this extra
   * gets the 86,400,000 ms (24 hour) default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.LOAD", null, context, Audio55335_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Gives back a playlist only when loading succeeds and the age check passes; every other path
   * returns null after setting the matching status. The loader is stored in the field first so a
   * concurrent CANCEL can reach it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist loadedPlaylist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before the file is read, so time spent loading does not add to the
        // measured age.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age is
          // 90,000,000, which exceeds the limit, so the result is STALE.
          long age = now - this.playlistLoader.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return loadedPlaylist;
          }
          // Only a playlist that passed the age check is created and handed to AudioService; a
          // stale one is never built.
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
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so this catch must come first for a
        // missing file to report NOT_FOUND rather than ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return loadedPlaylist;
  }
  
  /**
   * Lets other components check progress without a reference to the service, and the answer holds
   * even when no instance is running. It returns UNKNOWN when nothing has been stored; otherwise
   * it turns the stored name back into the enum with valueOf.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return storedStatus;
  }
  
  /**
   * Every action and broadcast name in this class starts with this prefix, but the extra keys do
   * not.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty file name skips writing and goes straight to ERROR_SAVING
   * with an error broadcast, as does an IOException from the save. Success sets SAVED and
   * announces the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Every status change goes through here, which keeps the field and the stored preference in
   * step. commit writes synchronously, so the static status readers see the new value once this
   * returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void persistStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (prefs != null)
    {
      editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Each identifier is attached only when non-null, and receivers learn which failure occurred
   * from the STATUS extra taken from the field.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * This and the two predicates below read the persisted status, not the field, so they reflect
   * whatever the last instance stored.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStoredStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStoredStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A loader is left alone while the status is SAVING, so a save in progress is not marked
   * cancelled; a running or pending expander is cancelled in every case.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * IntentService delivers intents here one at a time on its worker thread, so LOAD, EXPAND and
   * SAVE never overlap within the service.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
        // Only loadPlaylist uses this value, and a value of zero or below disables the age check
        // there.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked before the result, so a playlist that finished loading just as
        // CANCEL arrived is dropped instead of announced.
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
            // The loaded playlist becomes the source for later EXPAND and SAVE intents.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
        notLoadedIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND always starts from the static current playlist, so a LOAD or setCurrentPlaylist
        // has to come first; with none it ends in ERROR_EXPANDING with neither file name nor id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          int saveAfterExpanding = 0;
          // Each missing resource id defaults to 0, which getStringArray cannot resolve, so
          // callers have to supply all four.
          int filesResId = intent.getIntExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
          // The save flag counts only when the file name is not the empty string; savePlaylist
          // then applies its own null and empty checks.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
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
            Resources resources = getResources();
            if (resources != null)
            {
              // The rebuilt playlist keeps the source's id and title, and the lines below copy its
              // author, link, description and image URL; its tracks come from the four resource
              // arrays.
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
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
          // An expander cancelled during the build wins over its result, mirroring the check after
          // loading.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          // On success AudioService is told first, and then the current playlist is replaced and
          // PLAYLIST_EXPANDED is sent. A requested save then moves the status on to SAVING and
          // then to SAVED or ERROR_SAVING.
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding != 0)
            {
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
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
        // The playlist saved is whichever one is current when this intent is handled, which may be
        // newer than the one current when SAVE was sent.
        Playlist playlistToSave = currentPlaylist;
        savePlaylist(playlistToSave, fileName);
        return;
      }
      // cancelling is handled in onStartCommand
      if ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is caught here because onStartCommand runs on the main thread while the worker may
    // still be busy; if it went only through onHandleIntent, it would wait behind the work it is
    // meant to stop.
    if ((intent != null) && ("com.mivorio.dev378700.app435370.Audio55335.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
    // The CANCEL intent still goes to super, which queues it, and onHandleIntent then does nothing
    // with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
