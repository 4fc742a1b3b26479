/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread in onStartCommand. Each step records its
 * PlaylistStatus through setStatus, which writes both a field and a private SharedPreferences
 * entry, so other components can poll progress through readStatus and the is* helpers. Results go
 * out as local broadcasts carrying the file name, playlist id or status name. The static
 * currentPlaylist links the actions: a load stores it, an expand reads and replaces it, and a save
 * writes whatever it holds.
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

public class Audio55336_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
	 * thread read it and mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest value given to setStatus; error broadcasts and onDestroy read this field
	 * rather than the preference.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	// Playlist currently set in this context
	private static Playlist currentPlaylist;
	// local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Name of the private preference file where the status is kept under the PREFS_STATUS key.
	 */
	private static final String PREFS_NAME="com.mivorio.dev378700.app435370.Audio55336.PlaylistManager";
	
	// intent actions
	private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	// broadcast actions
	private static final String BROADCAST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_LOADING_ERROR = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
	// extra data for intents
	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILENAME";
	/**
	 * Value is in milliseconds; 0 turns the staleness check off, and a missing extra defaults to
	 * one day in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev378700.app435370.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app435370.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.PLAYLIST_ID";
	// extras for playlists expansion
	private static final String EXTRA_FILES_RESID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RESID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RESID = "com.mivorio.dev378700.app435370.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER = "com.mivorio.dev378700.app435370.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// status data
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio55336_PlaylistManager() {
		super("Audio55336_PlaylistManager");
	}

	/**
	 * Creates an intent that will request playlist loading.
	 * 
	 * @param context
	 *            The application context to use.
	 * @param fileName
	 *            The file name of the playlist.
	 * @return An intent to be used for starting the IntentService in charge of loading the playlist.
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55336_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Maximum age 0 means loadPlaylist never reports these loads as STALE.
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the file is
	 * not stale; every other path returns null after setting a status. For example, with maxAge
	 * 86,400,000 and a timestamp 25 hours old, elapsed is 90,000,000, which is more than maxAge,
	 * so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist (String fileName, long maxAge) {
		Playlist playlist=null;
		loader=new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Captured before load runs, so elapsed time is measured from the start of this
				// request; a negative elapsed time also counts as stale.
				long currentTime=System.currentTimeMillis();
				// try to load playlist.
				loader.load(this, fileName);
				// If the loader was cancelled without throwing, no status is set here and it stays
				// LOADING; if it failed, the status becomes ERROR_LOADING. Null is returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// check if playlist is stale (if maxAge is greaterthan 0)
					if (maxAge > 0) {
						long elapsedTime = currentTime - (loader.timestamp);
						if ((elapsedTime < 0) || (elapsedTime > (maxAge))) {
							// playlist is stale!
							setStatus(PlaylistStatus.STALE);
							return playlist; // return null
						}
					}
					// playlist is not stale. continue parsing
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears about the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
					
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Static so the action constants can be built from it in their static initializers.
	 */
	public  static String getActionPrefix() {
		return "com.mivorio.dev378700.app435370.Audio55336.PlaylistManager.";
	}

	/**
	 * Store latest loaded (and expanded) playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other classes set the playlist that later expand and save requests will use.
		currentPlaylist = playlist;
		
	}
	
	/**
	 * Tries to save playlist.
	 * <br />
	 * Broadcasts results of action via BROADCAST_SAVED and BROADCAST_ERROR actions.<br />
	 * Extra information is sent using EXTRA_FILENAME
	 * @param playlist playlist to be saved
	 * @param filename destination path. 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Validate params
		if ((playlist!=null) && (filename!=null) && (!"".equals(filename))) {
			// SAVING is recorded before the loader exists, so onDestroy leaves a save in progress
			// alone.
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader reference, so a cancel now targets this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {		
				try {
					// attempt to save playlist
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					
				} catch (IOException e) {
					e.printStackTrace();
					// notify save error 
					setStatus(PlaylistStatus.ERROR_SAVING);				
					sendErrorBroadcast(filename, null);
				}
			}
		} else {
			// Reached for a null playlist or a null or empty file name; the error broadcast then
			// carries only the status and any file name given.
			setStatus(PlaylistStatus.ERROR_SAVING);				
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Error broadcasts read the field, so callers must set the status before sending them.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREFS_STATUS, this.status);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// send error status
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcastManager.sendBroadcast(broadcast);
	}	

	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously on the worker thread, so a status read from another component
	 * right after this call sees the new value.
	 */
	private void saveStatusPref(String setting, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(setting, status.name());
				editor.commit();
			}				
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf would throw on a stored string
	 * that is not a constant name, and this class stores only name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		// retrieve stored state from preferences
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs!=null) && (prefs.contains(PREFS_STATUS))) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is under way, a running or pending loader is marked CANCELLED directly; an
		// active expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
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
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 1000*60*60*24 = 86,400,000 ms, one day, when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000*60*60*24);
				
				// try to load Playlist
				if ((fileName != null) && (!"".equals(fileName))) {
					playlist = loadPlaylist(fileName, maxAge);
					
					// A cancel flag, a cancelled loader, or a cancelled expander from an earlier
					// request overrides whatever status loadPlaylist set, and no loaded broadcast
					// follows.
					if (cancelled 
							|| 
							(((loader != null) && (loader.isCancelled())) 
							|| 
							((expander != null) && (expander.isCancelled())))) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);				
						sendErrorBroadcast(fileName, null);
						return ;
					}	
					
					if (playlist != null) {
						// Playlist loading done
						// notify load complete
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							
							// store current playlist
							currentPlaylist = playlist;
							
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
					} else {
						// notify load error 
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_LOADING_ERROR);
						broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);						
						// send error status
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
					
				} else {
					// A null or empty file name fails without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);				
					sendErrorBroadcast(fileName, null);
				} // if (fileName!=null)
			} else if (ACTION_EXPAND.equals(action)) {
				// Works on currentPlaylist, so a load or setCurrentPlaylist must come first;
				// without it this ends as ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					
					// if failures happen, saving will not occur
					Playlist resPlaylist = null;
					
					// parse relevant intent parameters
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCS_RESID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TYPES_RESID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Needs EXTRA_SAVE_AFTER true and a name that is not empty; a null name passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfter = ((!"".equals(saveFileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER, false)));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
						sendErrorBroadcast(null, playlist.id);
						return ;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets id and title here and the rest of the metadata
							// below, all before tracks are added.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String [] filenames = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] types = resources.getStringArray(typesResId);
								
								// prepare expander based on given information
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								
								// expand playlist
								resPlaylist = expander.addTracks(filenames, titles, descriptions, types).build();
							}
						}
					}
					 
					// Checked after build, so a cancel during expansion wins even when a playlist
					// was produced.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
						sendErrorBroadcast(null, playlistId);
						return ;
					}	
					
					if (resPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told first; currentPlaylist is then replaced, so a later
						// save writes the expanded version.
						AudioService.onPlaylistExpanded(resPlaylist);

						// notify playlist expanded
						if (resPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							
							// store current playlist
							currentPlaylist = resPlaylist; 
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, resPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving follows the EXPANDED broadcast and moves the status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(resPlaylist, saveFileName);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);				
						sendErrorBroadcast(null, playlistId);
					}	
						
				} else {
					// playlistId is still null here, so the error broadcast holds only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);				
					sendErrorBroadcast(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Set here so a null playlist or file name still passes through SAVING before
				// savePlaylist records ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// notify cancel to local thread
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels the loader and expander again where
				// they are still running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing for
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
