/*
 * Receives TrackInfoDownloader callbacks for one AudioItem, passing loaded info to
 * audio.showTrackInfo and keeping the HTML returned with error codes -1 or -3 in
 * audio.lastBadHtml.
 */
package com.mivorio.dev378700.app435370;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {

	final Audio55333 audio;
	final AudioItem item;

	TrackInfoDownloadListener(Audio55333 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other error code leaves lastBadHtml as it was.
		switch (errorCode) {
		case -1:
			audio.lastBadHtml = html;
			break;
		case -3:
			audio.lastBadHtml = html;
			break;
		}
	}
}
