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

public class Audio55328_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and save, so a cancel reaches whichever loader or saver was created
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread and never reset, so every later load or expand queued in this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	// Static so the playlist will survive after this service stops.
	private static Playlist currentPlaylist;

	public Audio55328_PlaylistManager() {
		super("Audio55328_PlaylistManager");
		
	}

	// Builds an intent that loads the given file regardless of its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55328_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check in loadPlaylist, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // Need to keep partly-saved playlist if currently saving.
		// Otherwise signal any running loader or expander to cancel.
	    if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	    }
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
	    
	    // Special case: cancellation request is handled immediately, without waiting for the worker queue.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	        cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();

            return super.onStartCommand(intent, flags, startId);
	    }
	    
	    // Handle the intent as usual.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is ONE_DAILY_EXPANSION (24 × 60 × 60 × 1000 =
				// 86400000 ms, one day).
				final long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAILY_EXPANSION);
				if (filename == null || "".equals(filename)) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
				// Never return a playlist if there's been an attempt to cancel.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
					    // TODO: Tidy up messy duplication of code here.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						// Send back just minimal data to broadcast sender - they can get the rest of the
						// playlist from the static instance of PlaylistManager if they want.
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
					
				}
				else { // Didn't load any playlist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Send back just minimal data to broadcast sender.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				Playlist resolvedCurrentPlaylist = currentPlaylist; // Static var may change during processing. Make a copy local to this method.
				if (resolvedCurrentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final String playlistId = resolvedCurrentPlaylist.id;
				
				Playlist playlist = null;

				// All four ids must be supplied. A missing one defaults to 0, which getStringArray
				// rejects with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A missing one leaves the flag on, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filenameToSave) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, resolvedCurrentPlaylist.id);
                    return;
                }
				else if (resolvedCurrentPlaylist != null) {
					// Expand the list.
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(resolvedCurrentPlaylist.id, resolvedCurrentPlaylist.title);
						if (expander != null) {
							final String[] newFileNames = resources.getStringArray(filesResId);
							final String[] itemTitles = resources.getStringArray(titlesResId);
							final String[] itemDescriptions = resources.getStringArray(descriptionsResId);
							final String[] itemTrackTypes = resources.getStringArray(trackTypesResId);
							// Carry the current playlist's settings over to the expander.
							expander.link = resolvedCurrentPlaylist.link;
							expander.description = resolvedCurrentPlaylist.description;
							expander.author = resolvedCurrentPlaylist.author;
							expander.title = resolvedCurrentPlaylist.title;
							playlist = expander.addTracks(newFileNames, itemTitles, itemDescriptions, itemTrackTypes).build();
						}
					}
				}
                // Checked before publishing, so a cancelled expansion never replaces
                // currentPlaylist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (playlist != null)
                {
					setStatus(PlaylistStatus.EXPANDED);
                    
					AudioService.onPlaylistExpanded(playlist);
                    
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = playlist;
						// Send back just minimal data to broadcast sender - they can get the rest of the
						// playlist from the static instance of PlaylistManager if they want.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Save the expanded playlist if requested.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filenameToSave);
					}
				}
				else { // Didn't expand any playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			    // Request cancellation of any in-progress task.
			    // Handled by onStartCommand().
			}

		}
	}
	
    private Playlist loadPlaylist(final String filename, final long maxAgeMSecs) {
        Playlist playlist = null;
        // Assigned to the field before loading starts, so a cancel on the main thread can reach
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Reference time for the age check.
                long dateStartedMillisecs = System.currentTimeMillis();

                // Load playlist data from the file.
                loader.load(this, filename);

                // Did loading complete without being cancelled or aborted?
                if (loader.isCancelled() || loader.isFailed()) {
                    // No, no playlist.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                
                // Check loaded file age.
                long loadedItemAge = dateStartedMillisecs - loader.timestamp;

                // A negative age means the timestamp is later than the start time; that is treated as
                // stale. Example: with a limit of 86400000 and a file loaded 25 hours earlier, the
                // age is 90000000 ms, so the file is STALE.
                if (maxAgeMSecs > 0 && (loadedItemAge < 0 || loadedItemAge > maxAgeMSecs)) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Convert loader object into a playlist.
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
	
    private void savePlaylist(Playlist playlist, final String filename) {
        // Null and empty filenames are rejected together.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel during the save goes to this saver.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            // Fall through to error cases.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }
	
	/**
	 * Every change is written through, so other components can poll the status with readStatus.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		// Set status AND prefs for easy access by service, activity etc.
		status = newStatus;
		savePlaylistStatesharedPreferences(PREF_STATUS, status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// This preferences name must match the one in savePlaylistStatesharedPreferences.
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev378700.app435370.Audio55328.PlaylistManager", MODE_PRIVATE); 
		PlaylistStatus savedState = PlaylistStatus.UNKNOWN;
		if (settings != null && settings.contains(PREF_STATUS)) {
			// valueOf throws if the stored string is not a PlaylistStatus name. This class only
			// ever stores value.name().
			savedState = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return savedState;
	}
	
	// Persists the status so other components can read it.
	private void savePlaylistStatesharedPreferences(final String name, PlaylistStatus value) {
		// TODO: Move to shared position in project.
	    SharedPreferences settings = getSharedPreferences("com.mivorio.dev378700.app435370.Audio55328.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so a readStatus called after this returns sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	// Broadcasts a failure along with the current status.
	private void sendErrorBroadcast(String filename, String playlistId) {
		// Each broadcast carries the current status. Filename and playlist id are added only when
		// they are not null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Send back just minimal data to broadcast sender.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public static String getPrefix() {
		// Ends with a dot, unlike the preferences name above.
		return "com.mivorio.dev378700.app435370.Audio55328.PlaylistManager.";
	}
	
	/*
	 * Access to static instance from other classes. 
	 */
	
	// Replaces the static playlist; effectively a setter for currentPlaylist.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as busy in both this check and isBusySaving.
		return status == PlaylistStatus.LOADING ||  status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Broadcast intent actions and extra parameter names.
	 */

	public static final String ACTION_LOAD = "com.mivorio.dev378700.app435370.Audio55328.PlaylistManager.action.LOAD";
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev378700.app435370.Audio55328.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String ACTION_EXPAND = "com.mivorio.dev378700.app435370.Audio55328.PlaylistManager.action.EXPAND";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app435370.Audio55328.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.Audio55328.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_SAVE = "com.mivorio.dev378700.app435370.Audio55328.PlaylistManager.action.SAVE";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev378700.app435370.Audio55328.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app435370.Audio55328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "com.mivorio.dev378700.app435370.Audio55328.PlaylistManager.broadcast.ERROR";
	

	public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final long ONE_DAILY_EXPANSION = 86400000L;
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	public static final String PREF_STATUS = "STATUS";
}
