/*
 * Runs on the IntentService worker thread, one request at a time. The filename extra names a file
 * in app-private storage. The reply goes only to receivers in this process, through
 * LocalBroadcastManager.
 */
package com.mivorio.dev378700.app435370;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers it with AudioCacheService under the file's name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	public static final String BROADCAST_LOADED = "com.mivorio.dev378700.app435370.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev378700.app435370.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app435370.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// getFileStreamPath resolves the bare name inside the app's private files directory.
		File file = getFileStreamPath(filename);
		String action;
		if (!file.exists()) {
			action = BROADCAST_FILE_NOT_FOUND;
		} else {
			try {
				// The map is registered only if the whole file reads. A truncated file raises an
				// IOException, nothing is registered, and ERROR is sent. The default cache size
				// becomes the loaded map's maxSize.
				AudioCacheService.registerCache(filename, AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize()));
				action = BROADCAST_LOADED;
			} catch (IOException e) {
				e.printStackTrace();
				action = BROADCAST_ERROR;
			}
		}
		Intent result = new Intent(action);
		// Every reply carries the default category and echoes the filename, so a receiver can
		// match it to its request.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// The merge flag is copied back unchanged, or false if the request lacked it, so the
		// receiver knows what to do with the loaded map.
		result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
