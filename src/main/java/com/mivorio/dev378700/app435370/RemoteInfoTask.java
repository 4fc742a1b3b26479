/*
 * Reads a track's tags with MediaMetadataRetriever on a background thread, then hands the result
 * to the listener on the main thread; the result is null when reading fails.
 */
package com.mivorio.dev378700.app435370;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote or file track by its uri (params[0]). */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty header map selects the setDataSource overload that accepts network uris.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// release runs on every path, so the retriever's resources are freed even after a
			// failure.
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		listener.onTrackInfoLoaded(result);
	}
}
