/*
 * Passes downloaded track info, with its item, to the owner through access$3300; on failure it
 * keeps the returned HTML in lastErrorHtml.
 */
package com.mivorio.dev378700.app435370;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
	final Audio55312 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio55312 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		Audio55312.access$3300(owner, item, trackInfo);
	}

	@Override
	public final void onDownloadFailed(String html, int code) {
		// Only codes -3 and -1 store the HTML; any other code leaves lastErrorHtml unchanged.
		if (code == -3) {
			owner.lastErrorHtml = html;
		} else if (code == -1) {
			owner.lastErrorHtml = html;
		}
	}
}
