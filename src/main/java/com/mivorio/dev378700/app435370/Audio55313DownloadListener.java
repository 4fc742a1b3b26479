/*
 * Relays a remote track-info download back to the Audio55313 activity that created it: a success
 * goes to showTrackInfo, and some failures store the returned HTML in lastBadHtml.
 */
package com.mivorio.dev378700.app435370;

final class Audio55313DownloadListener implements RemoteTrackInfoTask.DownloadListener {

	final AudioItem item;
	final Audio55313 outer;

	Audio55313DownloadListener(Audio55313 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		// The info is paired with the item fixed at construction.
		this.outer.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML on the outer activity. Other errors
		// are dropped.
		if ((statusCode == -3) || (statusCode == -1)) {
			this.outer.lastBadHtml = html;
		}
	}
}
