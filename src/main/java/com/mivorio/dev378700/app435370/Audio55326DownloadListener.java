/*
 * Receives the result of a RemoteTrackInfoTask for one AudioItem on behalf of the Audio55326
 * activity. A successful download goes to showTrackInfo together with the stored item. An error
 * can only record the returned HTML in the activity's lastBadHtml field.
 */
package com.mivorio.dev378700.app435370;

import com.mivorio.dev378700.app435370.RemoteTrackInfoTask.DownloadListener;

/**
 * Download listener tied to one audio item, which is passed on along with the downloaded info.
 */
final class Audio55326DownloadListener implements DownloadListener {
	final Audio55326 audio;

	Audio55326DownloadListener(Audio55326 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. Other failures are ignored.
		if (errorCode == -3 || errorCode == -1) 
		{
			audio.lastBadHtml = html;
		}
	}

	final AudioItem item;
}
