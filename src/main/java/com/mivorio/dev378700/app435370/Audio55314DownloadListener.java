/*
 * Does the same relay for Audio55314: a successful download goes to its showTrackInfo, and some
 * error HTML goes to its lastHtml field.
 */
package com.mivorio.dev378700.app435370;

/**
 * Forwards the downloaded track info for the item captured when this listener was made.
 */
final class Audio55314DownloadListener implements RemoteTrackInfoTask.DownloadListener {

	final Audio55314 outer;
	/**
	 * Every callback from this listener refers to this same item.
	 */
	final AudioItem item;

	Audio55314DownloadListener(Audio55314 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		this.outer.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) {
		// Only status -3 or -1 stores the html. Other statuses leave lastHtml unchanged.
		if (status == -3 || status == -1) {
			this.outer.lastHtml = html;
		}
	}
}
