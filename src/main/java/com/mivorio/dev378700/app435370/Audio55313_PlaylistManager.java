/*
 * An IntentService that loads a playlist from a named file, expands the current playlist with
 * tracks from string-array resources, or saves it back to a file. Intents are handled one at a
 * time on a worker thread through onHandleIntent, while onStartCommand runs on the main thread and
 * can flag a cancel on a loader or expander that is still running. The result is held in the
 * static currentPlaylist, which outlives each service instance. Every step is recorded through
 * setStatus in shared preferences, so other components can poll it with readStatus, and each
 * outcome is sent as a local broadcast.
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

//
// Started service will load, expand or save a playlist
// which is identified by filename.  A current "playlist" is
// loaded and when expanded or saved is centrally held in this class.
// The current playlist may or may not have been loaded from,
// or saved to, a file.
//
public class Audio55313_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file holding one key, "STATUS", whose value is the name of the latest
     * PlaylistStatus written by setStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55313.PlaylistManager";

    /**
     * Actions this service accepts; CANCEL takes effect in onStartCommand, not in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55313.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55313.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55313.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55313.PlaylistManager.action.CANCEL";

    /**
     * Local broadcasts sent back to the app; each carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55313.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55313.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55313.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev378700.app435370.Audio55313.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without "Audio55313.", so getActionPrefix matches the action and
     * broadcast names but not these keys.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static because an IntentService stops once its queue is empty, so the playlist must survive
     * into the instance that handles the next intent.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work; store is reused for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    // local broadcast manager for broadcasting back to the app
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status, read by onDestroy and copied into error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio55313_PlaylistManager() {
        super("Audio55313_PlaylistManager");
    }

    // intent which loads the given playlist file regardless of its age
    static Intent buildLoadIntent (Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio55313_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN until this service has written a status at least once.
     */
    static PlaylistStatus readStatus (ContextWrapper c){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf only succeeds because writeStatus always stores an enum constant's name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix () {
        return "com.mivorio.dev378700.app435370.Audio55313.PlaylistManager.";
    }
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Lets other code replace the playlist that EXPAND and SAVE will operate on.
     */
    static void setCurrentPlaylist (Playlist p) {currentPlaylist = p;}

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can use it without a
        // null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if loader or expander were running, stop them before service is killed
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load path: loadPlaylist sets the detailed status (FRESH, STALE, NOT_FOUND,
            // ERROR_LOADING) and returns null unless the file was read and is young enough.
            if (ACTION_LOAD.equals(action)) {
                //
                // loads playlist from disk if file exists
                //
                setStatus(PlaylistStatus.LOADING);
                Playlist newlyLoadedPlaylist = null;
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxPlaylistAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // do the load
                    newlyLoadedPlaylist = loadPlaylist(filename, maxPlaylistAge);

                    // Cancel flags are checked after the load because a cancel can arrive from
                    // onStartCommand while load is running. cancelled is never cleared in this
                    // class, so later intents handled by this instance also report cancelled.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // broadcast cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newlyLoadedPlaylist != null) {
                        // broadcastLoaded also makes this playlist the current one.
                        broadcastLoaded(filename, newlyLoadedPlaylist);
                    } else {
                        // broadcast not loaded
                        broadcastNotLoaded(filename);
                    }
                } else {
                    // broadcast parameter error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here, in which case the error broadcast omits the
                    // filename extra.
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                //
                // expands the current playlist with the tracks listed
                // in the given string array resources
                //
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the whole expansion works on a single playlist
                // even if currentPlaylist is replaced meanwhile.
                final Playlist p = currentPlaylist;
                if (p == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so later error broadcasts report the id of the playlist that was being
                // expanded.
                final String planId = p.id;
                // All four array ids default to 0, which is not a valid resource id, so callers
                // must supply each of them.
                final int filesId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // optionally save to file straight after expanding
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                // A cancel that arrived before this intent was handled stops the expansion before
                // any resources are read.
                if (cancelled) {
                    // broadcast cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else {
                    // call the playlist expander & get a playlist which contains expanded tracks
                    Resources r = getResources();
                    if (r != null) {
                        // Kept in a field so onStartCommand or onDestroy can cancel it while
                        // addTracks is running.
                        expander = new Playlist.PlaylistExpander(p.id, p.title);
                        if (expander != null) {
                            // The four arrays are handed together to addTracks, which builds the
                            // expanded playlist.
                            String[] fileArray = r
                                    .getStringArray(filesId);
                            String[] trackTitles = r
                                    .getStringArray(titlesId);
                            String[] descriptions = r
                                    .getStringArray(descriptionsId);
                            String[] rmasFileTypes = r
                                    .getStringArray(typesId);

                            // Metadata is copied from the source playlist so the expanded one
                            // keeps its author, image, description and link.
                            expander.author = p.author;

                            expander.imageUrl = p.imageUrl;
                            expander.description = p.description;
                            expander.link = p.link;
                            expanded = expander.addTracks(fileArray, trackTitles,
                                    descriptions, rmasFileTypes).build();
                        }
                    }
                }

                // Checked after the build, since a cancel can land while addTracks runs on this
                // thread.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, planId);
                } else if (expanded != null) {
                    // set status & broadcast expanded
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first; broadcastExpanded then replaces currentPlaylist
                    // with the expanded copy.
                    AudioService.onPlaylistExpanded(expanded);

                    // broadcast the expanded playlist
                    if (expanded != null) {
                        broadcastExpanded(expanded);
                    }
                    // save the expanded playlist to file if requested
                    if (saveAfterExpanding) {
                        // Saves the expanded playlist itself, not the snapshot p, and sends its
                        // own saved or error broadcast.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    // broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, planId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                //
                // saves the current playlist to file
                //
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                final Playlist p = currentPlaylist;
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                savePlaylist(p, filename);


            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    // set cancelled flag on any long-running stuff
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread and can set the flags while onHandleIntent is still busy on
            // the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // if loader or expander running, stop it
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, including CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns null in every case except a successful, fresh load; the reason is left in status for
     * the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist newPlaylist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {

                // now is taken before load, so the time spent reading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // if the load was cancelled or failed, don't proceed
                if (!store.isCancelled() && !store.isFailed()) {
                    // Example: maxPlaylistAge 86400000 (one day) and a file stamped 90000000 ms
                    // before now gives age > max, so the playlist is STALE and null is returned.
                    final long age = now - store.timestamp;
                    // a max age of zero or less accepts a playlist of any age
                    boolean skipExpansion = !(maxPlaylistAge > 0
                            && (age < 0 || age > maxPlaylistAge));

                    if (skipExpansion) {
                        // Only a playlist accepted by the age check is built and passed to
                        // AudioService.
                        newPlaylist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        // saved playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    // A cancelled load falls through here without a status change, leaving LOADING
                    // for onHandleIntent to overwrite.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Checked before IOException because FileNotFoundException is its subclass; a
                // missing file yields NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;

    }

    /**
     * Sets SAVED or ERROR_SAVING and sends the matching broadcast; it does not change
     * currentPlaylist.
     */
    private void savePlaylist (Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader built around the playlist acts as the writer; storing it in store exposes it to
        // onDestroy.
        store = new Playlist.PlaylistLoader(p);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is written at once, so readStatus from another component sees the latest
     * step.
     */
    private void setStatus (PlaylistStatus s) {
        status = s;
        writeStatus("STATUS", s);
    }

    static boolean isExpanding (ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as loading.
     */
    static boolean isLoading (ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    // send errors back too
    private void broadcastError (String filename, String playlistId) {
        // EXTRA_STATUS carries the current status name, which lets receivers tell a cancel from a
        // failure.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * commit() writes synchronously on this worker thread, so the value is stored before the
     * following broadcast is sent.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString(key, status.name());
                edits.commit();
            }
        }
    }


    private void broadcastLoaded(String filename, Playlist p) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees
        // the new one.
        currentPlaylist = p;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(Playlist p) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = p;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Carries only the filename; no status or playlist id is included.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS tells receivers why nothing loaded, for example NOT_FOUND or STALE.
     */
    private void broadcastNotLoaded (String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
