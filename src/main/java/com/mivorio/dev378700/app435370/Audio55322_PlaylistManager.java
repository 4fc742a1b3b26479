/*
 * Loads, expands, saves and cancels playlists on the IntentService worker thread, driven by the
 * four ACTION_* intents, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus through setStatus, which sets the volatile field and also commits the value to
 * shared preferences. That lets the static readStatus helpers poll progress without a service
 * instance. The static currentPlaylist links the steps: a successful load or expand replaces it,
 * while expand and save read it. Expand and save therefore only have something to work on after a
 * load or a setCurrentPlaylist call. Cancel intents are caught in onStartCommand on the main
 * thread, where they flag the running loader and expander instead of waiting in the queue.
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

public class Audio55322_PlaylistManager extends IntentService {

    /**
     * Every ACTION_* and BROADCAST_* value starts with this prefix, which getActionPrefix exposes;
     * the EXTRA_* keys use a different prefix.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev378700.app435370.Audio55322.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev378700.app435370.Audio55322.PlaylistManager";
    private static final String PM_STATUS_PREFS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55322.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55322.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55322.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55322.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55322.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55322.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app435370.Audio55322.PlaylistManager.broadcast.ERROR";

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
     * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name, so the specific status must be set before those broadcasts. It is volatile because
     * onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand on the main thread; the worker checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander are replaced by each load, save or expand, and are read from the
     * main thread by onStartCommand and onDestroy to cancel the running job, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Being static, it outlives the service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio55322_PlaylistManager() {
        super("Audio55322_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * maxAgeMillis > 0. A playlist loaded through this intent is therefore never reported STALE,
     * however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio55322_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the read was neither cancelled nor failed and the playlist is
     * fresh enough; otherwise it returns null and leaves the reason in status. A cancel is the
     * exception: it sets no status here and is detected afterwards by onHandleIntent through
     * loader.isCancelled().
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the read, so the time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 60000 and a timestamp 90000 ms before now, age is
                    // 90000 > 60000, so the result is STALE and null. A timestamp later than now
                    // gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service receives the playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when none has been stored
     * yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PM_STATUS_PREFS_KEY)) {
            String statusStr = prefs.getString(PM_STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without going through a
     * LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. On success it records SAVED and
     * broadcasts SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field so that onStartCommand and onDestroy can see it;
            // onDestroy leaves it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from reaching the error reporting below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every state change goes through here so the field and the persisted copy stay equal.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PM_STATUS_PREFS_KEY, status);
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so callers set the specific failure status first;
     * the filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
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
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status rather than the instance field, so they answer
     * for any component holding a ContextWrapper, not only from inside the running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus chkStatus = readStatus(contextWrapper);
        return (chkStatus == PlaylistStatus.LOADING || chkStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus chkStatus = readStatus(contextWrapper);
        return (chkStatus == PlaylistStatus.SAVING || chkStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, because every load,
        // expand and save outcome is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left running while status is SAVING, so destroying the
        // service does not cut a save short; an expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent; intents from
                // createLoadIntent always carry 0.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist loadedPlaylist = null;
                if (null != filename && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, max_age_millisecs);
                    // A cancel can come from the flag, from the loader, or from an expander left
                    // over from an earlier EXPAND. Any of them turns the result into
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (true == cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before sending, so a receiver that calls
                                // getCurrentPlaylist on LOADED gets the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // For a failed read the status is ERROR_LOADING here, set by
                            // loadPlaylist in that case.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Besides ERROR_LOADING, the status sent here can be STALE or
                            // NOT_FOUND, as left by loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename fails here without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist;
                // with none it ends in ERROR_EXPANDING and an error broadcast that carries no id.
                final Playlist playlist = currentPlaylist;
                String playlistId;
                int arrayFilesResId;
                int arrayTitlesResId;
                int arrayDescriptionsResId;
                int arrayTrackTypesResId;
                String savedPlaylistFilename;
                boolean saveAfterExpanding;
                if (null != playlist) {
                    playlistId = playlist.id;
                    // These four extras name parallel string-array resources for file names,
                    // titles, descriptions and track types, which are passed together to
                    // addTracks.
                    arrayFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    arrayTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    arrayDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    arrayTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename other than "".
                    saveAfterExpanding = (false == "".equals(savedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion stops here, before any resource is
                    // read.
                    if (true == cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String fileNames[] = res.getStringArray(arrayFilesResId);
                                final String titles[] = res.getStringArray(arrayTitlesResId);
                                final String descriptions[] = res.getStringArray(arrayDescriptionsResId);
                                final String trackTypes[] = res.getStringArray(arrayTrackTypesResId);
                                // The expander takes the id and title through its constructor and
                                // these metadata fields from the current playlist, so the expanded
                                // playlist keeps them and adds the tracks from the resources.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This catches a cancel that arrived during build(). Returning here skips
                    // both the EXPANDED broadcast and the save.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // A null result here means getResources returned null or build produced
                    // nothing.
                    if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the EXPANDED broadcast so
                            // receivers reading it get the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before the save starts, so onDestroy does not cancel the
                // loader that savePlaylist creates.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy cancels any loader or expander that is still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
