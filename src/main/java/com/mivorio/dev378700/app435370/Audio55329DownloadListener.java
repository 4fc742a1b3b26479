/*
 * Delivers a remote track-info download to its Audio55329 screen. Success calls showTrackInfo with
 * the item captured at construction, and failure may record the returned html in lastBadHtml.
 */
package com.mivorio.dev378700.app435370;

final class Audio55329DownloadListener implements RemoteTrackInfoTask.DownloadListener {
	final Audio55329 audio;
	final AudioItem item;

	Audio55329DownloadListener(Audio55329 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 store the html. Other reasons are ignored.
		if (reason == -3 || reason == -1) audio.lastBadHtml = html;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {
		audio.showTrackInfo(item, trackInfo2);
	}
}
