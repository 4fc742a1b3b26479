/*
 * Reads the tags of one packaged asset track on a background thread and hands them to a listener
 * on the main thread. The retriever reads only the descriptor's offset and length, TrackInfo.read
 * builds the result, and a runtime failure yields null. Either way the retriever is released and
 * the descriptor closed, so the task owns the descriptor it is given.
 */
package com.mivorio.dev378700.app435370;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track (params[0]), closing its descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
			try {
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		listener.onTrackInfoLoaded(result);
	}
}
