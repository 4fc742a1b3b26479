/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type, calls setSound, and turns its result, an IOException or a
 * SecurityException into one local broadcast. setSound opens the source from assets or a URL. On
 * API 29 and up it inserts the MediaStore row first and writes the copy through it; below that it
 * writes the public file first and then replaces its MediaStore row. Only once a row exists does
 * it set the system default.
 */
package com.mivorio.dev378700.app435370;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it to the shared
 * folder of that kind of sound (Ringtones, Notifications, Alarms), registers it in MediaStore as
 * that kind and makes it the default. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev378700.app435370.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays false for a null intent or a missing item, so every intent ends in exactly one
		// broadcast.
		boolean set = false;
		if (intent != null) {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			if (item != null) {
				try {
					set = this.setSound(item, folder, type);
				}
				catch (IOException | SecurityException e) {
					set = false;
				}
			}
		}
		Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// Receivers must list CATEGORY_DEFAULT in their filter, because every category of an
		// intent has to appear in the filter for it to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// A uri with no path gives null and fails the request.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) return false;
		// Any type other than notification or alarm is filed under Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Only the flag of the chosen type is true; with a type outside the three, none of them
		// is.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = this.getContentResolver();
		Uri uri;
		// Asset items are read from folder/uri inside the app's assets. Any other item's uri is
		// opened as a URL, so it needs a scheme that URL understands.
		InputStream in = item.isAsset() ? this.getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				// Scoped storage: MediaStore makes the file in that folder, the copy is written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) return false;
				// openOutputStream may return null, and copy turns that into an IOException.
				copy(in, resolver.openOutputStream(uri));
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				if (!dir.isDirectory() && !dir.mkdirs()) return false;
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				// A copy set before is registered again, not twice.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// Picks the MediaStore table for the file's volume, so the delete and the insert
				// work on the same table.
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				uri = resolver.insert(contentUri, values);
			}
		}
		finally {
			// Closes the source on every path; copy closes only the output stream.
			in.close();
		}
		if (uri == null) return false;
		// Writing the system default needs the write-settings permission. A SecurityException
		// thrown here becomes an ERROR broadcast.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/**
	 * Copies in 8 KB chunks until end of stream and closes out even if a read or write fails. A
	 * null out is raised as an IOException, so callers treat it like a write failure.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		if (out == null) throw new IOException("No output");
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		finally {
			out.close();
		}
	}
}
