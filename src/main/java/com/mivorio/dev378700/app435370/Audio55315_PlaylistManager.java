/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Every step goes through setStatus, which keeps the status in a field
 * and also writes it to SharedPreferences, so the static readers elsewhere can check progress. A
 * load or expand stores its result in the static current playlist through the broadcast helpers,
 * and expand and save then read it from there. Cancel requests are caught in onStartCommand on the
 * calling thread, which sets a volatile flag and cancels whichever loader or expander is running.
 * The worker checks that flag between steps.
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

public class Audio55315_PlaylistManager extends IntentService {

    /**
     * Action strings that onHandleIntent dispatches on; CANCEL is also caught earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.action.CANCEL";

    /**
     * Names the file to load or save, and is echoed back in the loaded, not-loaded, saved and
     * error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of string arrays for the expand action; each defaults to 0 when the extra is
     * missing.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the expand intent also carries a filename that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * SharedPreferences file holding the persisted status under the STATUS key.
     */
    private static final String PLAYLIST_PREFS = "com.mivorio.dev378700.app435370.Audio55315.PlaylistManager";

    /**
     * Returned by getPrefsPrefix; nothing in this class reads it otherwise.
     */
    private static final String PLAYLIST_PREFS_PREFIX = "com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.";

    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
        "com.mivorio.dev378700.app435370.Audio55315.PlaylistManager.broadcast.ERROR";

    /**
     * Carries status.name() on the not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS =
        "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";

    private static final String STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to setStatus; it is volatile because onDestroy reads it on the
     * main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the same playlist is shared by every instance of the service and by the static
     * accessors.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Replaced by each load or save, so cancellation only reaches the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled ;
    public Audio55315_PlaylistManager() {
        super("Audio55315_PlaylistManager");

    }

    /**
     * Puts 0 as the maximum age, which makes loadPlaylist accept a saved playlist whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio55315_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, since savePlaylist uses a loader for writing and
        // cancelling it could interrupt the save; a running or pending expander is always
        // cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel can take effect while the worker is still
        // handling an earlier intent; super still queues the intent, which onHandleIntent then
        // ignores.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is written first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age of a saved playlist: one day.
                long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING, and the error
                // broadcast carries no filename extra when it is null.
                if(filename != null && (!"".equals(filename))) {
                    playlist = this.loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The cancel flag, a cancelled loader or a cancelled leftover expander each turn
                // the outcome into CANCELLED_LOADING, even if a playlist was loaded.
                if(!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                    // A null result means the file was stale, missing or failed; the status extra
                    // says which, for example STALE.
                    if(playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding needs a current playlist, which only an earlier load or expand
                // broadcast sets.
                final Playlist current = Audio55315_PlaylistManager.getCurrentPlaylist();
                if(current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String errorPlaylist = current.id;
                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty test here; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and title, and the four metadata fields copied
                        // below carry the rest over to the built playlist.
                        expander =
                            new Playlist.PlaylistExpander(current.id, current.title);
                        if(expander != null) {
                            String[] files = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titleResId);
                            String[] descriptions =
                                resources.getStringArray(descResId);
                            String[] trackTypes =
                                resources.getStringArray(trackResId);
                            expander.author = current.author;
                            expander.imageUrl = current.imageUrl;
                            expander.description = current.description;
                            expander.link = current.link;
                            playlist =
                                expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled build reports
                // CANCELLED_EXPANDING and not ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, errorPlaylist);
                    return;
                }
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, errorPlaylist);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist;
                    // broadcastPlaylistExpanded then makes it current.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // The save runs only after the expanded playlist has become current, so it
                    // writes the new track list.
                    if(saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist receives null and reports ERROR_SAVING.
                final Playlist playlist = Audio55315_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * The loader built here is kept in the field, and onDestroy skips cancelling it while status
     * is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader == null) {
                return;
            }

            try {
                // Any IOException from the write ends in ERROR_SAVING and an error broadcast
                // carrying the filename.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when loading succeeded and the saved copy is fresh; in every other
     * case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!(loader.isCancelled() || loader.isFailed())) {
                    long then = loader.timestamp;
                    long ageMillis = now - then;
                    // With maxAgeMillis 86400000, a timestamp taken 90000000 ms before now gives
                    // an age above the limit, so the result is STALE. A timestamp later than now
                    // gives a negative age and is also stale, while a limit of 0 or less accepts
                    // any age.
                    if (!(maxAgeMillis > 0 && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent broadcasts it
                        // and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Keeps the field and the preferences in step; writeStatus uses commit, which writes
     * synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS, newStatus);
    }

    /**
     * Either id extra is added only when it is not null, so receivers have to check whether it is
     * present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before sending, so receivers calling getCurrentPlaylist
            // get the new one.
            Audio55315_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistLoaded(String filename,
                                                   Playlist playlist) {
        if(playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the playlist becomes current before the broadcast goes out.
            Audio55315_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if((prefs != null) && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * True while a load or expand is in progress, judged only from the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns silently when the preferences or their editor are unavailable, so the field and the
     * stored value can then disagree.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if(prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) {
            return;
        }

        editor.putString(key, status.name());
        editor.commit();
    }

    public static String getPrefsPrefix() {
        return PLAYLIST_PREFS_PREFIX;
    }
}
