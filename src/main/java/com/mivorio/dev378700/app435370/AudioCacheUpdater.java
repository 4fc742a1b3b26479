/*
 * Marks one finished download in a named cache file and saves that file, off the main thread. The
 * map comes from AudioCacheService while it is still registered under the file's name, otherwise
 * it is read from the file, otherwise it starts empty at the default size. The key then gets its
 * path, its mark and the DOWNLOADED state before the whole map is written back. The reply carries
 * every extra of the request, so listeners get the file name, key and path back.
 */
package com.mivorio.dev378700.app435370;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev378700.app435370.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for (no longer the current one):
 * KEY is marked DOWNLOADED to PATH and the file is saved. Broadcasts SAVED or ERROR with the
 * request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public static final String BROADCAST_SAVED = "com.mivorio.dev378700.app435370.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app435370.AudioCacheUpdater.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev378700.app435370.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev378700.app435370.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev378700.app435370.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Reuses AudioCacheSaver's notification and id, so the two services share one foreground
		// notification.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		// Stays ERROR when reading or writing throws; SAVED is sent only after write returns.
		String action = BROADCAST_ERROR;
		try {
			// A map still registered under the file's name is the newest copy; otherwise the file is.
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize())
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			// Path, mark and state are all set before write, so the saved file holds the three
			// together.
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setMarked(key, true);
			map.setState(key, CacheState.DOWNLOADED);
			map.write(file);
			action = BROADCAST_SAVED;
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all of the request's extras, including the file name, KEY and PATH, into the
		// reply.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
