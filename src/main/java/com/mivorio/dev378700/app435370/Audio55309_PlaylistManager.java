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
 * in onStartCommand. Each status change is also written to shared preferences so the static
 * isLoading/isExpanding/isBusySaving checks work from other threads.
 */
public class Audio55309_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55309.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55309.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55309.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55309.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55309.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55309.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55309.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev378700.app435370.Audio55309.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFIX = "com.mivorio.dev378700.app435370.Audio55309.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Playlist status - stored in preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives this service instance and is visible through getCurrentPlaylist. It is
     * replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only in onStartCommand and never cleared, so once set it cancels every later LOAD or
     * EXPAND handled by this instance.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;

    public Audio55309_PlaylistManager() {
        super("Audio55309_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist from the given file. If the service is already
     * performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio55309_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted. DEFAULT_MAX_AGE_MILLISECS applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Status is
     * set here only for the stale, found, not-found, IO-error and failed cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus stat;
            try {
                final long startedLoadingAt = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age of the saved data when loading began. For example, a start at 1,000,000
                    // with timestamp 900,000 gives 100,000 ms, which is within the one-day default.
                    final long requiredLoadedAt = startedLoadingAt - loader.timestamp;
                    // A negative age means timestamp is later than the load start, and it is
                    // treated as stale just like data older than the limit.
                    if (maxAgeMillisecs > 0 && (requiredLoadedAt < 0 || requiredLoadedAt > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told before onHandleIntent makes this the current
                    // playlist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                stat = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                stat = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(stat);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            stat = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    /**
     * Returns unique prefix used for intents,permissions,and preferences etc.
     *
     * @return The prefix as a string
     */
    public static String getPrefix() {
        // The trailing dot lets callers append a name directly.
        return PREFIX + '.';
    }

    /**
     * Set the "current" Playlist to the given playlist. Doesn't save the playlist to file.
     *
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The field is updated first because broadcastError and the NOT_LOADED broadcast read the
     * status from it.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        storeStatus(PREF_KEY_STATUS, stat);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus val) {
        final SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, val.name());
                // commit() writes synchronously, so readStatus calls on other threads see the new
                // value once setStatus returns.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the "current" Playlist.
     *
     * @return The current Playlist - or null if there isn't one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Quick check to see if the manager is currently expanding a playlist. To be called from another thread - i.e. outside this service.
     *
     * @param c - a context to access the manager's shared preferences
     * @return Returns true if the manager is currently expanding playlist data and false otherwise.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Quick check to see if the manager is currently loading a playlist. To be called from another thread - i.e. outside this service.
     *
     * @param c - a context to access the manager's shared preferences
     * @return Returns true if the manager is currently loading playlist data and false otherwise.
     */
    static boolean isLoading(ContextWrapper c) {
        // EXPANDING counts as loading here and as busy saving in isBusySaving, because an expand
        // can end in a save.
        final PlaylistStatus stat = readStatus(c);
        return stat == PlaylistStatus.LOADING
                || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Quick check to see if the manager is currently saving a playlist. To be called from another thread - i.e. outside this service.
     *
     * @param c - a context to access the manager's shared preferences
     * @return Returns true if the manager is currently saving playlist data and false otherwise.
     */
    static boolean isBusySaving(ContextWrapper c) {
        final PlaylistStatus stat = readStatus(c);
        return stat == PlaylistStatus.SAVING
                || stat == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left running so a save in progress can finish. The expander
        // is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // It's running but we're about to try to stop it...
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // loadIntent always sets this to 0. The one-day default applies only to intents
                // built without the extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist loaded = null;
                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loading returns. A cancelled run reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loaded != null) {
                    // Only if the playlist != null are we going to broadcast this playlist info...
                    if (loaded != null) {
                        // Passed the loaded PlaylistID (with file info) back...
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                } else {
                    // EXTRA_STATUS carries whatever status loadPlaylist left, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion works on a snapshot of the static field taken here.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String oldId = basePlaylist.id;
                    // Every resource id extra must be set. The default 0 is not a valid resource
                    // id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(playlistFile)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;

                    // A cancel received before the expansion starts skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {

                        // Use the passed playlist as our base, then build expanded lists from filenames etc.
                        final Resources res = this.getResources();
                        if (res != null) {
                            // Create new expander
                            String[] filenames = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] types = null;

                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                            if (expander != null) {
                                filenames = res.getStringArray(filesRes);
                                titles = res.getStringArray(titlesRes);
                                descriptions = res.getStringArray(descsRes);
                                types = res.getStringArray(typesRes);

                                expander.link = basePlaylist.link;
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.currentIndex = basePlaylist.currentIndex;
                                expanded = expander.addTracks(filenames, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during the expansion takes priority over any playlist already
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        com.mivorio.dev378700.app435370.AudioService.onPlaylistExpanded(expanded);

                        // Only if the playlist != null are we going to broadcast this playlist info...
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the optional save.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save result is reported separately, as PLAYLIST_SAVED or ERROR,
                        // after the EXPANDED broadcast.
                        if (save) {
                            // Then save it too...
                            savePlaylist(expanded, playlistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                    return;
                }
                // Reached only when there was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If there is no current playlist, savePlaylist sets ERROR_SAVING and broadcasts
                // an error.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Handling CANCEL here
        // reaches the running task instead of waiting behind it in the IntentService queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel any loader / expander we are running...
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service makes onDestroy run, which also cancels the loader and
            // expander.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
