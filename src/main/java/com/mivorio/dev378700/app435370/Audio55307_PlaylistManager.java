/*
 * Runs playlist work one intent at a time on an IntentService worker thread: LOAD reads a playlist
 * file and accepts it only if it is recent enough, EXPAND builds a full playlist from string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in the volatile field and in shared preferences, so the static busy
 * checks can read it from any context. Results go out as local broadcasts, and a loaded or
 * expanded playlist is kept in the static currentPlaylist. A CANCEL intent acts in onStartCommand
 * on the main thread, marking the active loader or expander cancelled and stopping the service.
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

public class Audio55307_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; set after a successful load or expand and
     * by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, so it is volatile;
     * setStatus also mirrors it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel the expander the worker thread is
     * running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the loader for the current load or save so the main thread can mark it cancelled; it
     * stays set after the work ends.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set by CANCEL and never cleared in this class, so later LOAD and EXPAND intents handled by
     * the same instance also report cancellation.
     */
    private volatile boolean cancelled = false;

    public Audio55307_PlaylistManager() {
        super("Audio55307_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit;
     * without that extra onHandleIntent would default to 86400000 ms (one day).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.action.LOAD",
                null, context, Audio55307_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader reports cancelled or
     * failed. When cancelled the status stays LOADING; when failed it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // A new loader per call, stored in the field so a CANCEL arriving during load can mark
        // this one.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return null;
        }
        Playlist playlist = null;

        try {
            // The time is taken before loading, so the age is measured from the start of the load
            // to the loader's timestamp.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - this.playlistLoader.timestamp;
            // A limit of 0 or less accepts any file; otherwise the age must lie between 0 and the
            // limit inclusive. For example, with a limit of 86400000 a file 90000000 ms old is
            // STALE, and a timestamp in the future gives a negative age and is also STALE.
            if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
                playlist = this.playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } else {
                setStatus(PlaylistStatus.STALE);
                // The playlist is still null here, so a stale file reaches onHandleIntent as not
                // loaded with status STALE.
                return playlist;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, or UNKNOWN when none is stored; valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty path with ERROR_SAVING and an error broadcast;
     * otherwise saves through a loader that wraps the playlist.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the field with the saving loader matters for onDestroy, which skips cancelling
        // it while the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filePath, null);
            }
        }
    }

    /**
     * Field and stored preference are updated together, so broadcasts built from the field and the
     * static checks that read preferences agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows a
     * setStatus call.
     */
    private void putStatusPref(String pref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is sent as the reason; filename and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads preferences rather than the instance field, so it works from any context without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for loading as well as saving, because an expand can end in a save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so none may be sent before onCreate has run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a running or pending loader unless the status is SAVING, so a save in progress
        // is not cut off; an active expander is cancelled whatever the status.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || !(this.playlistLoader.isRunning() || this.playlistLoader.isPending()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.playlistExpander == null || !(this.playlistExpander.isRunning() || this.playlistExpander.isPending()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time; a null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so a rejected request also
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (one day) when the intent carries no age limit.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked before the result, so a cancel that lands after a
                // successful load still reports CANCELLED_LOADING instead of PLAYLIST_LOADED. The
                // expander field can remain from an earlier EXPAND in the same instance.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is set before sending, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The status here gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING makes isBusyLoading and isBusySaving both true until a final status
                // replaces it.
                setStatus(PlaylistStatus.EXPANDING);
                boolean errorExpanding = false;
                Playlist playlist = null;
                // The playlist to expand is whatever currentPlaylist holds when this intent runs,
                // from an earlier load, expand or setCurrentPlaylist.
                Playlist playlistToExpand = getCurrentPlaylist();
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    int filesId = intent.getIntExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrId = intent.getIntExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savePath = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a path that is not empty; a null path passes this
                    // test and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean save = !"".equals(savePath) && intent.getBooleanExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this intent ran stops the expand before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descrId);
                                String[] types = resources.getStringArray(typesId);
                                // The new playlist keeps the id, title, author, description, link
                                // and image of the playlist being expanded.
                                Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.link = playlistToExpand.link;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked again after building, since onStartCommand can cancel the expander
                    // while tracks are being added.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save comes after the EXPANDED broadcast, so receivers hear of the
                        // expansion before the status moves to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, savePath);
                            return;
                        }
                        return;
                    } else {
                        // Reached when resources are null or the builder returns no playlist.
                        errorExpanding = true;
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries no playlist id.
                    playlistId = null;
                    errorExpanding = true;
                }
                if (errorExpanding) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.action.SAVE".equals(action)) {
                // A null current playlist or a null or empty path makes savePlaylist replace
                // SAVING with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while a LOAD
        // or EXPAND is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app435370.Audio55307.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // The CANCEL intent is still handed to super and queued, reaching onHandleIntent
                // later, where it does nothing.
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
