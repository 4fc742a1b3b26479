/*
 * Keeps an in-memory audio cache map for the currently selected cache file and coordinates
 * downloads, loads, saves and per-file updates. It does this by starting the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, then hearing their outcomes
 * through four inner receivers on a local broadcast manager. Maps are also kept in a static table
 * keyed by file name: a map is registered there before a save starts, and looked up there when a
 * load finishes. Every state change stamps lastChangeTime, and a save is needed whenever that is
 * later than lastSaveTime. activeDownloadCount and pendingDownloads track the downloads this
 * instance started. When the count drops to zero, the service saves if anything changed and leaves
 * the foreground. Outcomes are re-sent to the rest of the app as AudioCache broadcast intents.
 */
package com.mivorio.dev378700.app435370;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev378700.app435370.AudioCacheMap.DeleteListener;
import com.mivorio.dev378700.app435370.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public methods directly. Started clients send the action intents handled
 * in onStartCommand. All mutable state is touched from receiver callbacks and service callbacks
 * without locking.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {
	/**
	 * Raised by one for each foreground notification shown in startDownload. Lowered by one when a
	 * counted download finishes, is cancelled or fails. It is clamped at zero, and reaching zero
	 * triggers a save and stopForeground.
	 */
	private int activeDownloadCount;
	/**
	 * Set when the saver confirms the file it was asked to save. It is compared against
	 * lastChangeTime.
	 */
	private long lastSaveTime;
	/**
	 * Stamped on every item status change and after a load is applied, which marks the cache as
	 * needing a save.
	 */
	private long lastChangeTime;
	/**
	 * Name of the cache file that currentCache belongs to. It stays empty until selectCache runs,
	 * and while it is empty, saves are skipped.
	 */
	private String currentFileName = "";
	/**
	 * Keys of downloads this instance is tracking. It is created lazily by markPending and reset
	 * to null as soon as its last key is removed, so readers must null-check it.
	 */
	private Set<String> pendingDownloads;
	/**
	 * When set, it receives every status change after the STATUS_CHANGE broadcast has been sent.
	 */
	private StatusListener statusListener;
	/**
	 * Built once and then reused. The content text and progress set by one caller stay on it until
	 * the next caller overwrites them.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Static, so entries outlive a single service instance. Keys are cache file names. It is
	 * created on the first registerCache call.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Each call adds one to the download count. Repeated calls reuse the same notification id, so
	 * the foreground notification is replaced rather than duplicated.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a fresh binder wrapping this service instance.
		return new ServiceBinder<>(this);
	}

	/**
	 * Passed as the first constructor argument of every AudioCacheMap created by this service.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Assigned in onCreate. All outgoing events and all receiver registrations go through it, so
	 * they stay inside this app's process.
	 */
	LocalBroadcastManager localBroadcaster;
	/**
	 * Attached to every map that becomes current. It turns a deletion result into a DELETED
	 * broadcast, or into an error broadcast that carries the failed path.
	 */
	private DeleteListener cacheDeleteListener = new DeleteListener() {
		@Override
		public void onDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}

	};
	/**
	 * Initial map for a new instance. onCreate replaces it if it is null or the shared EMPTY map.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
			cacheDeleteListener);

	/**
	 * Shared by every map that becomes current. Stamping the time first means the next
	 * saveIfChanged will write this change.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheState value) {
			lastChangeTime = System.currentTimeMillis();

			Intent i = new Intent();
			i.setAction("com.mivorio.dev378700.app435370.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The state travels as its enum name, so receivers convert it back with
			// CacheState.valueOf.
			i.putExtra("com.mivorio.dev378700.app435370.extra.STATUS", value.name());
			i.putExtra("com.mivorio.dev378700.app435370.extra.FILE", key);

			localBroadcaster.sendBroadcast(i);

			if (statusListener != null)
				statusListener.onStatusChanged(key, value);
		}

	};
	/**
	 * The channel id must match the channel created in onCreate. On Android O and later,
	 * notifications posted to a channel that does not exist are not shown.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// Uses the application context so the builder does not hold on to this service.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache");
			builder.setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
			notificationBuilder = builder;
		}
		return notificationBuilder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. The channel is silent, hidden on the
		// lock screen and unbadged, so progress updates do not disturb the user.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			CharSequence channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// onDestroy sets currentCache to null. This restores a usable map whenever the service is
		// created with none.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheDeleteListener);
		}

		// Without this listener, state changes in the map would not be broadcast and would not
		// mark the cache as changed.
		currentCache.statusListener = cacheStatusListener;

		// Each receiver is registered only while its field is null, and onDestroy clears the
		// fields again. This keeps a receiver from being registered twice.
		if (downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev378700.app435370.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev378700.app435370.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev378700.app435370.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev378700.app435370.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				localBroadcaster.registerReceiver(downloaderReceiver, filter);
		}
		// Resetting savingFileName means no stale name can make startSaving treat a new save as a
		// duplicate.
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev378700.app435370.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev378700.app435370.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcaster.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		// Resetting loadingFileName likewise stops an old name from making loadCache drop a new
		// request.
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev378700.app435370.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev378700.app435370.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev378700.app435370.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcaster.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app435370.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev378700.app435370.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev378700.app435370.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcaster.registerReceiver(updaterReceiver, filter);
			}
		}

	}

	/**
	 * Unregisters the receivers, then saves, then detaches the listeners and drops the map. The
	 * save must come before currentCache is cleared, because startSaving returns early on a null
	 * map.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// The map may stay in the static table after this service is gone, so its listeners are
		// cleared to stop callbacks into a destroyed service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();

	}

	/**
	 * Both times start at zero, so this is false until the first change. For example, a change at
	 * 500 and a save at 300 give true; a later save at 700 makes it false again.
	 */
	private boolean isChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * startSaving ignores an empty file name, so nothing is saved while no cache file has been
	 * selected.
	 */
	private void saveIfChanged() {
		if (isChangedSinceSave()) {
			System.currentTimeMillis();
			startSaving(currentFileName, currentCache);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true asks the framework to call onRebind, rather than onBind, when clients bind
	 * again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Actions accepted by onStartCommand.
	 */
	public static final String START_ACTION = "com.mivorio.dev378700.app435370.AudioCache.action.START";
	public static final String SAVE_CACHE_ACTION = "com.mivorio.dev378700.app435370.AudioCache.action.SAVE_CACHE";
	public static final String LOAD_CACHE_ACTION = "com.mivorio.dev378700.app435370.AudioCache.action.LOAD_CACHE";
	public static final String SET_ITEM_ACTION = "com.mivorio.dev378700.app435370.AudioCache.action.SET_ITEM";
	public static final String DOWNLOAD_ACTION = "com.mivorio.dev378700.app435370.AudioCache.action.DOWNLOAD";
	public static final String DELETE_ACTION = "com.mivorio.dev378700.app435370.AudioCache.action.DELETE";
	/**
	 * Extras read by onStartCommand, and also placed on the intents sent to the loader and saver.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app435370.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev378700.app435370.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev378700.app435370.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev378700.app435370.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev378700.app435370.extra.MERGE_AND_DELETE";

	/**
	 * Dispatches on the intent action; unknown actions, START and SET_ITEM do nothing.
	 * START_NOT_STICKY means the system does not recreate the service after killing it unless more
	 * start intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals(START_ACTION)) {
			// Nothing for now.
		} else if (action.equals(SAVE_CACHE_ACTION)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing name falls back to the current file. If both are empty, the name
			// stays empty and the save is silently skipped.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// ONLY_IF_CHANGED set to true saves only when there are unsaved changes. For example,
			// a change at 800 with the last save at 900 means no save is made.
			boolean mayChangeFilename = !intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (mayChangeFilename || isChangedSinceSave())
				saveCache(filename);
		} else if (action.equals(LOAD_CACHE_ACTION)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			loadCache(filename);
		} else if (action.equals(SET_ITEM_ACTION)) {

		} else if (action.equals(DOWNLOAD_ACTION)) {
			// The download key is the source URI string, and the same key identifies the item in
			// the cache map.
			String key = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev378700.app435370.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(DELETE_ACTION)) {
			String key = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.FROM_URI");
			this.deleteItem(key);
		}
		return START_NOT_STICKY;
	}

	/**
	 * The name of the cache file currently loading.
	 */
	private String loadingFileName;

	/**
	 * Drops empty names and a repeat request for the file already being loaded. loadingFileName is
	 * recorded before the loader starts, so a second request arriving meanwhile is dropped. The
	 * loaded result arrives later through AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() == 0 || filename.equals(loadingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		loadingFileName = filename;

		startService(intent);

		// Loading the pending file now means it must not be loaded again after the running save
		// finishes.
		if (filename.equals(pendingFileName)) {
			pendingFileName = "";
		}

	}

	/**
	 * Sends INTENT_LOADED with the cache file name in EXTRA_FILENAME.
	 */
	void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(AudioCacheService.INTENT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(i);
	}

	/**
	 * Shared by cancelled loads and cancelled saves, so listeners cannot tell which one was
	 * cancelled from the action alone.
	 */
	void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction(AudioCacheService.INTENT_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(i);
	}
	/**
	 * Generic error with an empty FILE extra, used when there is no key or message to report.
	 */
	void broadcastError() {
		Intent i = new Intent();
		i.setAction(AudioCacheService.INTENT_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILE, "");
		localBroadcaster.sendBroadcast(i);
	}
	/**
	 * Error carrying a readable message, with the item key in EXTRA_FILE.
	 */
	void broadcastErrorMessage(String key, String message) {
		Intent i = new Intent();
		i.setAction(AudioCacheService.INTENT_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE", message);
		i.putExtra(AudioCacheService.EXTRA_FILE, key);
		localBroadcaster.sendBroadcast(i);
	}
	void broadcastDownloaded(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev378700.app435370.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", key);
		i.putExtra("com.mivorio.dev378700.app435370.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(i);
	}
	/**
	 * Sent instead of starting a download when the item is ready and its file still exists.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev378700.app435370.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", key);
		i.putExtra("com.mivorio.dev378700.app435370.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(i);
	}
	void broadcastDeleted(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev378700.app435370.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", key);
		i.putExtra("com.mivorio.dev378700.app435370.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(i);
	}

	/**
	 * Broadcasts this service sends out about cache files, as distinct from the per-item
	 * broadcasts.
	 */
	public static final String INTENT_LOADED = "com.mivorio.dev378700.app435370.AudioCache.broadcast.LOADED";
	public static final String INTENT_CANCELLED = "com.mivorio.dev378700.app435370.AudioCache.broadcast.CANCELLED";
	public static final String INTENT_SAVED = "com.mivorio.dev378700.app435370.AudioCache.broadcast.SAVED";
	public static final String INTENT_ERROR = "com.mivorio.dev378700.app435370.AudioCache.broadcast.ERROR";
	public static final String EXTRA_FILE = "com.mivorio.dev378700.app435370.extra.FILE";

	/**
	 * Handles two kinds of load. A merge-and-delete load, started by mergeAndDeleteCache, folds
	 * another cache file into the current cache. A normal load, started by loadCache, replaces or
	 * fills the current cache. Cancel, not-found and error results are acted on only when they
	 * match loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev378700.app435370.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					// Merge mode: the loaded file's registered map takes in the current items and
					// becomes current. The source file is then deleted and remembered as not
					// found, so mergeAndDeleteCache will not request it again.
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						boolean changed = false;

						// A file that is already current is never merged into itself.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
							AudioCacheMap map = AudioCacheService.getCache(filename);
							if (map != null) {
								if (map != null) {
									map.deleteListener = cacheDeleteListener;
									map.statusListener = cacheStatusListener;

									// The loaded map is the target and the old current map is the
									// source.
									if (map != currentCache && currentCache != null)
										map.mergeFrom(currentCache);
									currentCache = map;
									// Registers the merged map under the current file's name,
									// replacing that file's entry in the static table.
									AudioCacheService.registerCache(currentFileName, currentCache);
								}
								String path;
								File file = AudioCacheService.this.getFileStreamPath(filename);
								path = file.getAbsolutePath();

								// Deletion runs in a FileDeleteTask, and its result is not used.
								if (file.exists()) {
									(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean result) {
											// The merged cache file is gone either way; nothing to report.
										}
									})).execute(path);
								}

								markNotFound(AudioCacheService.this, filename);

								// Drops the merged file's own table entry, since its contents now
								// live under the current file name.
								if (filename != null && filename.length() > 0 && caches != null) {
									caches.remove(filename);
								}

								changed = true;
							}
						}
						// Stays false when no map was registered for the file, so nothing is
						// announced and nothing is marked as changed.
						if (changed) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFileName)) {
						// Merging here keeps items that changed in memory while the load was
						// running.
						selectCache(filename, true);

						if (filename.equals(pendingFileName)) {
							pendingFileName = "";
						}

						// Stamps a change so the merged result is written on the next save.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev378700.app435370.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev378700.app435370.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// In merge mode, a missing file is only remembered, so it is not requested again.
				// In normal mode it is reported as an error.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)){
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev378700.app435370.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors during merge loads are dropped silently.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) 
						&& filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * The name of the cache file currently saving.
	 */
	private String savingFileName;

	/**
	 * Drops empty names, a null map, and a repeat of the save already running. The map is
	 * registered under its name before the saver starts, and savingFileName then blocks duplicates
	 * until a saver result arrives. ContextCompat uses startForegroundService on Android O and
	 * later.
	 */
	private void startSaving(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() == 0 || map == null || filename.equals(savingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.registerCache(filename, map);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		savingFileName = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Registers the current map under the current name, then saves it.
	 */
	private void saveCurrentCache() {
		AudioCacheService.registerCache(currentFileName, currentCache);
		saveCache(currentFileName);
	}

	/**
	 * Always saves the current map, even when the name passed in differs from currentFileName.
	 */
	private void saveCache(String filename) {
		startSaving(filename, currentCache);
	}

	/**
	 * Sends INTENT_SAVED with the cache file name in EXTRA_FILENAME.
	 */
	void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(AudioCacheService.INTENT_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(i);
	}

	/**
	 * The file that will be loaded when the current save completes.
	 */
	private String pendingFileName = "";

	/**
	 * Reacts only to the file named in savingFileName. Success, cancel and error all clear the
	 * guard and then start any pending load; only success updates lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev378700.app435370.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// For example, a change at 100 and this confirmation at 200 make
					// isChangedSinceSave false until the next change is stamped.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev378700.app435370.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev378700.app435370.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Each downloader broadcast carries the cache file name that startDownload attached. current
	 * is true when that file is still the current one. For other files, an event is applied to the
	 * current map only if the key is present there.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.AUDIO_CACHE_FILENAME");
			boolean current = filename != null && filename.equals(currentFileName);

			if ("com.mivorio.dev378700.app435370.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.FROM_URI");
				// Adds the key to the pending set, so later results from this download are counted
				// against activeDownloadCount.
				if (key != null && key.length() > 0 && (current || currentCache.isPresent(key))) {
					String path = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.TO_PATH");

					currentCache.setState(key, CacheState.DOWNLOADING);
					markPending(key);

					Intent i = new Intent();
					i.setAction("com.mivorio.dev378700.app435370.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", key);
					i.putExtra("com.mivorio.dev378700.app435370.extra.TO_PATH", path);
					localBroadcaster.sendBroadcast(i);
				}
			}
			// Completion: marks the item and sets it downloaded. It then fires the autoplay intent
			// if one was sent; a cancelled PendingIntent is ignored.
			if ("com.mivorio.dev378700.app435370.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || currentCache.isPresent(key)) {
						String path = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.TO_PATH");

						currentCache.setMarked(key, true);
						currentCache.setState(key, CacheState.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (pending != null) {
								try {
									pending.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Worked out before the key is removed below, because isPending would be
						// false afterwards.
						boolean removeCountDown = (current || isPending(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						// Only downloads counted earlier lower the count. At zero, the count is
						// clamped, changes are saved and the notification is removed with
						// stopForeground(true).
						if (removeCountDown) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Record the download in the cache file it was started for.
					if (!current) {
						// A download started for another cache file is passed to AudioCacheUpdater
						// so that file records the key and path. When the key is also in the
						// current map, both updates happen.
						String path = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null
								&& !path.isEmpty()) {

							Intent i = new Intent("com.mivorio.dev378700.app435370.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							// Copying every original extra carries the autoplay flag and intent
							// along to the updater.
							if (intent != null)
								i.putExtras(intent.getExtras());
							i.putExtra("com.mivorio.dev378700.app435370.extra.AUDIO_CACHE_FILENAME", filename);
							i.putExtra("com.mivorio.dev378700.app435370.extra.KEY", key);
							i.putExtra("com.mivorio.dev378700.app435370.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}
			// Progress: updates the notification with the file-name part of the target path. For
			// example, "/data/cache/a.mp3" gives "a.mp3", "C:\\x\\b.ogg" gives "b.ogg", and a path
			// with no separator is shown whole.
			if ("com.mivorio.dev378700.app435370.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.FROM_URI");
				if (key != null && key.length() > 0 && (current || currentCache.isPresent(key))) {
					long progress = intent.getLongExtra("com.mivorio.dev378700.app435370.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev378700.app435370.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.TO_PATH");
					String filePart = "";
					if (path != null) {
						int start = path.lastIndexOf('/');
						if (start < 0)
							start = path.lastIndexOf('\\');
						if (start >= 0) {
							filePart = path.substring(start + 1);
						} else {
							filePart = path;
						}
					}

					Notification notification = getNotificationBuilder().setContentText(filePart)
							.setProgress((int) total, (int) progress, false).build();
					// Uses the same id as the foreground notification, so this replaces its text
					// and progress bar.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// Cancellation: sets the item to cancelled and releases the count only for downloads
			// this service counted.
			if ("com.mivorio.dev378700.app435370.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.FROM_URI");
				if (key != null && key.length() > 0 && (current || currentCache.isPresent(key))) {
					currentCache.setState(key, CacheState.CANCELLED);
					if (current || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// Failure: sets the item to error, then re-sends the downloader's message, or a
			// generic error when there is none. The count is released as for a cancellation.
			if ("com.mivorio.dev378700.app435370.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.FROM_URI");
				if (key != null && key.length() > 0 && (current || currentCache.isPresent(key))) {
					currentCache.setState(key, CacheState.ERROR);

					String message = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent i = new Intent();
						i.setAction(AudioCacheService.INTENT_ERROR);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE", message);
						localBroadcaster.sendBroadcast(i);
					} else {
						broadcastError();
					}
					if (current || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * With no registered map, creates and registers an empty one and starts loading the file into
	 * it. Otherwise reuses the registered map, re-attaches this service's listeners and, if asked,
	 * merges the old current map into it. currentFileName is set last, and it is already set by
	 * the time the load result is checked against it.
	 */
	private void selectCache(String filename, boolean mergeCurrent) {
		AudioCacheMap map = AudioCacheService.getCache(filename);

		if (map == null) {
			currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheDeleteListener);
			currentCache.statusListener = cacheStatusListener;
			AudioCacheService.registerCache(filename, currentCache);

			loadCache(filename);
		} else {
			map.deleteListener = cacheDeleteListener;
			map.statusListener = cacheStatusListener;
			if (mergeCurrent && currentCache != null && map != currentCache) {
				map.mergeFrom(currentCache);
			}
			currentCache = map;
		}

		currentFileName = filename;
	}

	/**
	 * An empty name is ignored, and so is the name already current. Coming from a named file, the
	 * old cache is saved first and the new file is selected without merging. Coming from no file,
	 * the in-memory items are merged into the new file's map. For example, items added before any
	 * file was chosen end up in the first file selected.
	 */
	public void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {
					return; // Already set.
				}
				if (currentFileName != null && currentFileName.length() > 0) {
					saveCurrentCache();
				} else {
					selectCache(filename, true);
					return;
				}
			}
			selectCache(filename, false);
		}
	}

	/**
	 * Each item setter below does nothing when there is no current map.
	 */
	public void setItemProgress(String key, int progress) {
		if (currentCache != null)
			currentCache.setProgress(key, progress);
	}

	public void setItemProgressAndState(String key, int progress, CacheState state) {
		if (currentCache != null)
			currentCache.setProgressAndState(key, progress, state);
	}

	public void setItemState(String key, CacheState state) {
		if (currentCache != null)
			currentCache.setState(key, state);
	}

	public void setItemMarked(String key, boolean marked) {
		if (currentCache != null)
			currentCache.setMarked(key, marked);
	}

	/**
	 * The cache directory comes from the current map, or is an empty string when there is none.
	 */
	public String getCacheDirectory() {
		if (currentCache != null)
			return currentCache.getCacheDirectory();
		else
			return "";
	}

	/**
	 * An empty key is ignored, and a null map removes the entry. The separate branch is needed
	 * because ConcurrentHashMap rejects null values.
	 */
	public static void registerCache(String key, AudioCacheMap map) {
		if (key == null || key.length() <= 0)
			return;
		if (caches == null) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (caches == null)
			return;
		if (map != null) {
			caches.put(key, map);
		} else {
			caches.remove(key);
		}
	}

	/**
	 * Returns null for an empty key, for a table that was never created, or for an unregistered
	 * name.
	 */
	public static AudioCacheMap getCache(String key) {
		if (key != null && key.length() > 0 && caches != null) {
			return caches.get(key);
		}
		return null;
	}

	/**
	 * Stores the flag as "notfound_" plus the name in the private preferences file
	 * "AudioCacheService". apply writes to disk in the background.
	 */
	private static void markNotFound(Context context, String key) {
		if (key == null || key.length() <= 0)
			return;
		SharedPreferences prefs;
		prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + key, true);
		editor.apply();
	}

	/**
	 * Reads the same "notfound_" flag and defaults to false when it is absent or the key is empty.
	 */
	private static boolean isNotFound(Context context, String key) {
		boolean removed = false;
		if (key == null || key.length() <= 0)
			return removed;
		SharedPreferences prefs;
		prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return removed;
		removed = prefs.getBoolean("notfound_" + key, false);
		return removed;
	}

	boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * ArraySet ignores duplicates, so marking a key twice still needs only one removal.
	 */
	private void markPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Returns true when the key is already pending (no second download starts), when the item is
	 * ready and its file exists, or when a download was started. Returns false with no current
	 * map, with an empty key, or with caching disabled. A ready item whose file has vanished falls
	 * through and is downloaded again.
	 */
	public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;

		if (isPending(key))
			return true;

		if (currentCache != null && key != null && key.length() > 0) {
			boolean inCache = !overwrite && currentCache.isReady(key);
			if (inCache) {
				String path = currentCache.getPath(key);
				if (new File(path).exists()) {
					currentCache.setState(key, CacheState.READY);

					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			if (CacheSettings.isEnabled()) {
				// The temp path is stored as the item's path, so the TO_PATH read back just below
				// is that temp path.
				currentCache.setState(key, CacheState.QUEUED);
				new File(currentCache.getCacheDirectory()).mkdirs();
				String tempPath = currentCache.createTempPath(key);
				currentCache.setPath(key, tempPath);

				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

				intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev378700.app435370.extra.TO_PATH", currentCache.getPath(key));
				intent.putExtra("com.mivorio.dev378700.app435370.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Tags the download with the file that is current now, so the receiver can tell
				// later whether it still belongs to the current cache.
				intent.putExtra("com.mivorio.dev378700.app435370.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev378700.app435370.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

				// The downloader is always told not to overwrite. The overwrite argument only
				// skips the already-in-cache check above.
				intent.putExtra("com.mivorio.dev378700.app435370.extra.OVERWRITE", false);
				ArrayList<String> unacceptables = new ArrayList<String>();
				// Tells the downloader to reject HTML responses.
				unacceptables.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev378700.app435370.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

				// Raises the count before the downloader starts. The matching decrement happens in
				// a receiver when the download ends.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				AudioCacheService.this.startService(intent);

				markPending(key);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Handles results from AudioCacheUpdater for downloads that were recorded in another cache
	 * file. A SAVED result always announces the download and fires the autoplay intent. The count
	 * is released only when the key is pending here, and cancel or error results are acted on only
	 * in that case.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev378700.app435370.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.PATH");

					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						if (pending != null) {
							try {
								pending.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev378700.app435370.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev378700.app435370.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev378700.app435370.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Skips empty names, names already marked not found, and the current file. It starts a
	 * merge-mode load whose result is handled by AudioCacheLoaderReceiver. It leaves
	 * loadingFileName alone, so it does not block a normal load.
	 */
	public void mergeAndDeleteCache(String filename) {
		if (filename.length() <= 0 || isNotFound(this, filename))
			return;

		if (filename.equals(currentFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);

		startService(intent);
	}

	/**
	 * Falls back to an empty CacheItem when there is no current map. The other getters below fall
	 * back to false or an empty string.
	 */
	public CacheItem getItem(String key) {
		if (currentCache != null)
			return currentCache.getItem(key);
		else
			return CacheItem.empty();
	}

	public boolean isItemPresent(String key) {
		if (currentCache != null)
			return currentCache.isPresent(key);
		else
			return false;
	}

	public boolean isItemReady(String key) {
		if (currentCache != null)
			return currentCache.isReady(key);
		else
			return false;
	}

	public String getItemPath(String key) {
		if (currentCache != null)
			return currentCache.getPath(key);
		else
			return "";
	}

	public String getItemTempPath(String key) {
		if (currentCache != null)
			return currentCache.getTempPath(key);
		else
			return "";
	}

	/**
	 * Starts a download with no overwrite and no autoplay.
	 */
	public boolean queueDownload(String key) {
		return startDownload(key, false, false, null);
	}

	/**
	 * Acts only on items that are queued or downloading. It asks FileDownloader to cancel, and the
	 * outcome comes back as a CANCELLED broadcast to FileDownloaderReceiver.
	 */
	public void cancelDownload(String key) {
		if (currentCache != null && key != null && key.length() > 0) {
			CacheState state = currentCache.getState(key);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev378700.app435370.FileDownloader.action.CANCEL", null,
						AudioCacheService.this.getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev378700.app435370.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev378700.app435370.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev378700.app435370.extra.AUDIO_CACHE_FILENAME", currentFileName);

				AudioCacheService.this.startService(intent);
			}
		}
	}

	/**
	 * Works only on ready items while caching is enabled. The file is deleted in the background,
	 * and on success the item is unmarked, set ready and announced. If the file is already gone,
	 * the map is updated without a broadcast. Returns true for any ready item, even one with an
	 * empty path.
	 */
	public boolean deleteItem(final String key) {
		if (currentCache != null && key != null && key.length() > 0 && CacheSettings.isEnabled()) {
			if (currentCache.isReady(key)) {
				final String path = currentCache.getPath(key);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									currentCache.setMarked(key, false);
									currentCache.setState(key, CacheState.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						})).execute(path);
					} else {
						currentCache.setMarked(key, false);
						currentCache.setState(key, CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
}
