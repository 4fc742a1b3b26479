/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so the static isLoading, isSaving and isExpanding
 * helpers can read progress from other components. A loaded or expanded playlist is kept in a
 * static field that ACTION_EXPAND and ACTION_SAVE then work on. A cancel request is acted on in
 * onStartCommand, on the main thread, by flagging and cancelling the active loader or expander.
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

public class Audio55316_PlaylistManager extends IntentService {
    /**
     * Called from the field initializers below, so action and broadcast names all share this
     * prefix; the EXTRA_ keys use their own literal base instead.
     */
    public static String getPrefix() {
        return "com.mivorio.dev378700.app435370.Audio55316.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the private preferences file that holds the status under the STATUS key, readable
     * without a service instance.
     */
    private static final String PREFERENCES_PLAYLIST_MANAGER = "com.mivorio.dev378700.app435370.Audio55316.PlaylistManager";
    private static final String PREFERENCES_NAME_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and later requests, including those
     * on a new instance, can expand or save it.
     */
    private static Playlist currentPlaylist;

    public Audio55316_PlaylistManager() {
        // Name the worker thread after the service.
        super(Audio55316_PlaylistManager.class.getSimpleName());
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand may be
     * followed by a save; the stored status persists after the service stops.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_NAME_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_NAME_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    /**
     * Builds an explicit intent addressed to this service class, carrying ACTION_LOAD and the file
     * name.
     */
    static Intent createLoadIntent(Context applicationContext, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, applicationContext,
                Audio55316_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // pass 0 for max age to force loading from file, without checking if it is up to date.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) { Audio55316_PlaylistManager.currentPlaylist = currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager, so they depend on onCreate having run first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the loader writing the file, and this check leaves
        // it running; otherwise a running or pending load or expand is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the file name is checked, so an empty name goes LOADING
                // then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Reached after loadPlaylist even when it returned null. A cancel flag, a
                    // cancelled loader or a cancelled expander all turn the result into
                    // CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            handlePlaylistLoaded(playlist, fileName);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS tells receivers why nothing loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once so this request works on one playlist even if the
                // field is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist newlist = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each id must name a string-array resource; Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name passes this check, so saving may be requested; savePlaylist
                    // then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(savePlaylistFileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // Catches a cancel that arrived before the expander exists; a cancel during
                    // addTracks or build is caught below by expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is seeded with the current playlist's metadata before
                                // the resource tracks are added.
                                expander.link = playlist.link;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                newlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // AudioService is told first, then handlePlaylistExpanded replaces the current
                    // playlist, broadcasts, and saves if asked.
                    if (newlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newlist);
                        handlePlaylistExpanded(newlist, saveAfterExpanding, savePlaylistFileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or empty name
                // leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can stop work the worker
        // thread is doing now; the queued CANCEL intent itself does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // After stopSelf, onDestroy runs and cancels the loader or expander again if it is
            // still running or pending.
            stopSelf();
        }

        // The superclass still queues the intent, including a CANCEL one.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null for a failed, cancelled, missing, unreadable or stale file; the status set here
     * tells onHandleIntent and its receivers which case occurred.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist ret = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so time spent reading the file does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // Returning null with a cancelled loader makes onHandleIntent report
                // CANCELLED_LOADING.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isFailed() || loader.isCancelled()) return null;
                long age = now - loader.timestamp;
                // A max age of 0 or less skips the check. A negative age (timestamp after now)
                // counts as stale. Example: with one day allowed, a file loaded 25 hours ago has
                // age 90,000,000 > 86,400,000, so the result is STALE and null is returned.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // AudioService learns of the playlist here, but currentPlaylist is only
                    // replaced later in handlePlaylistLoaded, and only if no cancel has been seen.
                    ret = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(ret);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Writes the field for this instance's broadcasts and the preferences for the static readers;
     * broadcastError reads the field, so callers set status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCES_NAME_STATUS, status);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before the worker thread
                // moves on to the next step.
                editor.commit();
            }
        }
    }

    /**
     * Any invalid argument or IOException falls through to ERROR_SAVING with an error broadcast;
     * only a completed save returns early.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy checks for SAVING
            // before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The playlist becomes current before the broadcast is sent, so receivers can read it through
     * getCurrentPlaylist.
     */
    private void handlePlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The expanded broadcast goes out before any save, so receivers get it and then a separate
     * saved or error broadcast.
     */
    private void handlePlaylistExpanded(Playlist playlist, boolean saveAfter,
                                                 String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
            if (saveAfter) {
                savePlaylist(playlist, fileName);
            }
        }
    }

    /**
     * File name and playlist id are added only when non-null, so receivers must check for the
     * extras' absence.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after loader.save returned without an IOException and status became SAVED.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
