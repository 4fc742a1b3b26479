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

// ============================================================================
//
//  Audio55324_PlaylistManager
//
//  A background service that loads, expands and saves playlists, and
//  reports the results through local broadcasts.
//
//  In addition, from here, tell the AudioService about the playlist that
//  was loaded or expanded.
//
public class Audio55324_PlaylistManager extends IntentService {

    // The latest playlist stored for the launcher to use
    static private Playlist lastPlaylist = null;

    // The current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used for sending internal broadcasts
    private LocalBroadcastManager broadcaster;

    // The loader that loads a playlist from a file
    private volatile Playlist.PlaylistLoader loader;

    // The playlist expander that expands a playlist
    private volatile Playlist.PlaylistExpander expander;


    // Flag indicating whether or not this service has been cancelled
    private volatile boolean cancelled;

    // ------------------------------------------------------------------------

    public Audio55324_PlaylistManager() {
        // The name given to IntentService names its single worker thread, so LOAD, EXPAND and SAVE
        // requests are handled one at a time, in arrival order.
        super("Audio55324_PlaylistManager");
    }

    // ------------------------------------------------------------------------

    @Override
    public void onCreate() {
        // The broadcaster must be set before any request is handled, because every broadcast
        // helper uses it without a null check.
        super.onCreate();

        // Get the broadcaster. This is a local broadcaster.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // ------------------------------------------------------------------------
    //
    //  getActionPrefix
    //
    //  A static method that returns the prefix for Intent actions
    //  the broadcast service recognises.
    //
    static public String getActionPrefix () {
        // All action and broadcast names are built by adding to this prefix, so senders and
        // receivers must use the same prefix or their intents will not match.
        return "com.mivorio.dev378700.app435370.Audio55324.PlaylistManager.";
    }

    // ------------------------------------------------------------------------
    //
    //  onDestroy
    //
    @Override
    public void onDestroy() {
        // If we're not saving, we can cancel the loader
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            // The loader is also used for saving. While the status is SAVING it is left alone, so
            // a save in progress is not marked as cancelled.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    // ------------------------------------------------------------------------
    //
    //  loadPlaylist
    //
    //  Loads a playlist from the specified filename. The max age
    //  is specified in milliseconds. If the file is older than this,
    //  it will be considered stale and not loaded.
    //
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the file is missing, stale, fails to load or is cancelled. The status
        // records which of these happened.
        Playlist tempPlaylist = null;

        // Create a loader
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Remember the current system time
                long currentTime = System.currentTimeMillis();

                // Load the playlist
                loader.load(this, filename);

                // Only use the result if loading wasn't cancelled and didn't fail
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Is the file too old?
                    long age = currentTime - loader.timestamp;
                    long maxAge = maxAgeMillisecs;

                    // A max age of zero or less turns the check off. A negative age means the file
                    // is dated later than the load start, and that counts as stale. For example,
                    // with the default of 86,400,000 ms, a file modified 25 hours ago has an age
                    // of 90,000,000 ms and is STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Too old - don't use it
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Get the playlist
                        tempPlaylist = loader.createPlaylist(this);
                        // lastPlaylist is not changed here. It is only replaced when
                        // broadcastPlaylistLoaded runs.
                        this.setStatus(PlaylistStatus.FRESH);

                        // Pass it to the AudioService
                        AudioService.onPlaylistLoaded(tempPlaylist);
                    }
                } else if (loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // No such file...
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // Some other IO exception
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return tempPlaylist;
    }

    // ------------------------------------------------------------------------
    //
    //  setLastPlaylist
    //
    static void setLastPlaylist(Playlist newPlaylist) {
        // This is a single static slot shared by every instance in the process. EXPAND and SAVE
        // act on whatever was stored last, and a new process starts with it null.
        Audio55324_PlaylistManager.lastPlaylist = newPlaylist;
    }

    // ------------------------------------------------------------------------
    //
    //  getLastPlaylist
    //
    static Playlist getLastPlaylist() {
        return Audio55324_PlaylistManager.lastPlaylist;
    }

    // ------------------------------------------------------------------------
    //
    //  savePlaylist
    //
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Check params
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            // The status must be set before broadcastError, because the error broadcast copies the
            // current status into its STATUS extra.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // Save the playlist
        this.setStatus(PlaylistStatus.SAVING);
        // This replaces any earlier loader, so onDestroy and CANCEL act on the saving loader from
        // here on.
        this.loader = new Playlist.PlaylistLoader(playlistToSave);
        if (this.loader == null) {
            // Nothing to save with
            return;
        }

        try {
            this.loader.save(this, filename);
            // SAVED is only recorded when save returns without an IOException.
            this.setStatus(PlaylistStatus.SAVED);

            // Notify all listeners
            this.broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            // We couldn't save the file
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    // ------------------------------------------------------------------------
    //
    //  setStatus
    //
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // The field serves this instance's broadcasts. The preference lets other components check
        // progress through readStatus.
        this.writeStatus("STATUS", newStatus);
    }

    // ------------------------------------------------------------------------
    //
    //  broadcastPlaylistSaved
    //
    //  This sends the broadcast that the playlist was saved into the
    //  specified file.
    //
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Audio55324_PlaylistManager.getActionPrefix() +
                "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set the filename into the intent
        broadcastIntent.putExtra(
                "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", filename);

        // Send the broadcast.
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    // ------------------------------------------------------------------------
    //
    //  writeStatus
    //
    //  Write the state of loading or saving.
    //
    private void writeStatus(String key, PlaylistStatus ps) {
        // Write to shared preferences
        SharedPreferences prefs =
                this.getSharedPreferences("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // commit writes synchronously. Status changes happen on the worker thread, and once
            // setStatus returns, readStatus already sees the new value.
            if (editor != null) {
                // Store the status
                editor.putString(key, ps.name());

                // Save the preference
                editor.commit();
            }
        }
    }

    // ------------------------------------------------------------------------
    //
    //  broadcastError
    //
    //  This sends the broadcast that an error occured.
    //
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Audio55324_PlaylistManager.getActionPrefix() +
                "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The STATUS extra is taken from the field, so callers set the status before calling this.
        broadcastIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            // Set the filename into the intent
            broadcastIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            // Set the playlist id into the intent
            broadcastIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        // Send the broadcast.
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    // ------------------------------------------------------------------------
    //
    //  readStatus
    //
    //  Read the state of loading or saving.
    //
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                c.getSharedPreferences("com.mivorio.dev378700.app435370.Audio55324.PlaylistManager", MODE_PRIVATE);

        // If no status has ever been written, the result is UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException when the stored name is not a current
                // constant, for example after a constant is renamed.
                returnStatus = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()
                ));
        }

        return returnStatus;
    }


    // ------------------------------------------------------------------------
    //
    //  isExpanding
    //
    //  This returns true if the playlist is being expanded.
    //
    static boolean isExpanding(ContextWrapper c) {
        return  readStatus(c) == PlaylistStatus.EXPANDING;
    }

    // ------------------------------------------------------------------------
    //
    //  isLoading
    //
    //  This returns true if the playlist is loading or expanding.
    //
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // ------------------------------------------------------------------------
    //
    //  isSaving
    //
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // ------------------------------------------------------------------------
    //
    //  createLoadIntent
    //
    //  Creates an Intent for the Audio55324_PlaylistManager service that tells
    //  it that it needs to load the playlist from the specified file.
    //
    static Intent createLoadIntent(Context contextFrom, String filename) {
        // A max age of 0 turns off the staleness check, so intents made here load a file of any
        // age. Leaving the extra out would mean a 24 hour limit instead.
        Intent intent = new Intent(
                Audio55324_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, contextFrom, Audio55324_PlaylistManager.class);

        // Set extras
        // Set the filename into the intent
        intent.putExtra(
                "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", filename);

        // Set the max age of the playlist (in milliseconds)
        intent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    // ------------------------------------------------------------------------
    //
    //  onHandleIntent
    //
    //  This is called on a background thread.
    //
    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents also arrive here after onStartCommand has handled them, and they match
        // the empty branch at the end.
        if (intent != null) {
            // Get the action
            final String action = intent.getAction();

            // LOADING is stored before the parameters are checked, so an invalid request still
            // passes briefly through LOADING.
            if ((Audio55324_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // Set the status to be loading
                this.setStatus(PlaylistStatus.LOADING);

                // Get the parameters
                final String filename = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
                // 24 * 3600 * 1000 = 86,400,000 ms. This applies only when the intent has no
                // MAX_AGE extra.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000L);

                // Check params
                if (filename == null || "".equals(filename)) {
                    // A null or empty filename gives ERROR_LOADING without any load attempt. After
                    // a load, any cancel flag takes priority over the result.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    // Load the playlist
                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // Was loading cancelled?
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        // Cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Notify all listeners
                        this.broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // Broadcast the playlist to notify that a playlist has been loaded
                        this.broadcastPlaylistLoaded(filename, loadedPlaylist);
                    } else {
                        // Failed to load so broadcast this to notify that it wasn't loaded
                        this.broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if ((Audio55324_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                // Set the status to be expanding
                this.setStatus(PlaylistStatus.EXPANDING);

                // The playlist to expand
                final Playlist playlistToExpand = Audio55324_PlaylistManager.getLastPlaylist();

                // Get the parameters
                Playlist expandedPlaylist;
                String playlistId;
                String filename;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean saveAfterExpanding;

                // With no stored playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor a playlist id.
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    // Each resource id defaults to 0 when its extra is absent. getStringArray(0)
                    // throws Resources.NotFoundException, so all four ids must be supplied.
                    filesResId = intent.getIntExtra(
                            "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(
                            "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(
                            "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns off saving. A null filename passes this test
                    // and reaches savePlaylist, which then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Has the service been cancelled?
                    if (this.cancelled) {
                        // Cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify all listeners
                        this.broadcastError(null, playlistToExpand.id);

                        // Pretend we didn't expand
                        // Don't want to leave a partly expanded playlist sitting around.
                        expandedPlaylist = null;
                        return;
                    } else if (playlistToExpand != null) {
                        // Expand the playlist
                        // Get the resources
                        Resources res = this.getResources();
                        if (res == null) {
                            // We don't have the resources
                            expandedPlaylist = null;
                        } else {
                            // Create a playlist expander
                            this.expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);
                            if (this.expander == null) {
                                expandedPlaylist = null;
                            } else {
                                // Get the strings
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Set other fields to be the same
                                this.expander.link = playlistToExpand.link;
                                // The expander constructor takes only the id and name, so link,
                                // folder, imageUrl and description are copied here to keep them in the
                                // result.
                                this.expander.folder = playlistToExpand.folder;
                                this.expander.imageUrl = playlistToExpand.imageUrl;
                                this.expander.description = playlistToExpand.description;

                                // Expand the playlist
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Was the playlist expansion cancelled or not?
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify all listeners
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Playlist expanded successfully
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // This replaces lastPlaylist with the expanded playlist, so a later SAVE
                        // or EXPAND works on the expanded version.
                        this.broadcastPlaylistExpanded(expandedPlaylist);

                        // We may want to save this straightaway too
                        if (saveAfterExpanding) {
                            // The save runs after EXPANDED has been broadcast. Its own statuses,
                            // SAVING then SAVED or ERROR_SAVING, replace EXPANDED.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Failed to expand
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Notify all listeners
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Notify all listeners
                    this.broadcastError(null, null);
                }
            } else if (("" + Audio55324_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // Save the playlist we last loaded
                this.setStatus(PlaylistStatus.SAVING);

                // Get the filename
                String filename = intent.getStringExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME");

                // Save the playlist
                this.savePlaylist(Audio55324_PlaylistManager.getLastPlaylist(), filename);
            } else if (("" + Audio55324_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    // ------------------------------------------------------------------------
    //
    //  broadcastPlaylistLoaded
    //
    //  This sends the broadcast that the playlist was loaded from
    //  the specified filename.
    //
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            // lastPlaylist is replaced before sendBroadcast, so receivers that call
            // getLastPlaylist get this playlist. A null playlist sends nothing at all.
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(Audio55324_PlaylistManager.getActionPrefix() +
                    "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Remember the loaded playlist and set the filename into the intent
            Audio55324_PlaylistManager.lastPlaylist = playlist;
            broadcastIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", filename);

            // Set the playlist ID
            broadcastIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            // Send the broadcast.
            this.broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    // ------------------------------------------------------------------------
    //
    //  broadcastPlaylistNotLoaded
    //
    //  This sends the broadcast that the playlist wasn't loaded.
    //
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Audio55324_PlaylistManager.getActionPrefix() +
                "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The STATUS extra reflects whatever status the caller last set, so it must be set before
        // this is called.
        broadcastIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS", this.status.name());

        // Set the filename into the intent
        broadcastIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME", filename);

        // Send the broadcast.
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    // ------------------------------------------------------------------------
    //
    //  broadcastPlaylistExpanded
    //
    //  This sends the broadcast that the playlist was expanded.
    //
    private void broadcastPlaylistExpanded(Playlist playlist) {
        // A null playlist sends no broadcast and leaves lastPlaylist unchanged.
        if (playlist != null) {
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(Audio55324_PlaylistManager.getActionPrefix() +
                    "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Remember the expanded playlist
            Audio55324_PlaylistManager.lastPlaylist = playlist;

            // Set the playlist ID
            broadcastIntent.putExtra("com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            // Send the broadcast.
            this.broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    // ------------------------------------------------------------------------
    //
    //  onStartCommand
    //
    //  Implement this so we can handle the "Cancel" action.
    //
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread. The
        // flags and references it touches are volatile so the worker sees the change.
        if (intent != null) {
            if ((Audio55324_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                // Request to cancel
                this.cancelled = true;

                // Cancel the playlist loader
                if (this.loader != null) {
                    // cancelled is never reset to false. Any later LOAD or EXPAND handled by this
                    // instance is reported as cancelled.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Attempt to shutdown
                this.stopSelf();
            }
        }

        // super queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
