/*
 * Saves one download-cache map that AudioCacheService holds in memory to its app-private file, off
 * the main thread. A request names a file, and onHandleIntent looks up the map registered under
 * that name, writes it, and broadcasts SAVED or ERROR locally with the same file name, so a
 * listener can match the reply to its request. While requests are handled, the service stays in
 * the foreground with the notification built here.
 */
package com.mivorio.dev378700.app435370;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under the request's file name to that app-private
 * file and broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public static final String BROADCAST_SAVED = "com.mivorio.dev378700.app435370.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app435370.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** On the "audio_cache" channel that AudioCacheService creates. */
	static Notification createNotification(Context context) {
		// Shared with AudioCacheUpdater, so both services show the same saving notification under
		// the same id.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// Starts as ERROR, so a map that is not registered and a write that throws both answer
		// ERROR; only a write that returns turns it into SAVED.
		String action = BROADCAST_ERROR;
		if (map != null) {
			try {
				map.write(getFileStreamPath(filename));
				action = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
