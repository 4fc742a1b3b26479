/*
 * Sends a RemoteTrackInfoTask download result for one item to Audio55334.showTrackInfo. On error
 * codes -3 or -1 it stores the returned text in lastBadHtml instead.
 */
package com.mivorio.dev378700.app435370;

/**
 * Download callback for one item; it passes results back to the outer activity.
 */
final class Audio55334DownloadListener implements RemoteTrackInfoTask.DownloadListener {

	final Audio55334 outer;

	final AudioItem item;

	Audio55334DownloadListener(final Audio55334 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		// Forwards the info together with the item this listener was created for.
		this.outer.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Keep the returned page only for these error codes
		if (code == -3 || code == -1) {
			// Any other error code leaves lastBadHtml as it was.
			this.outer.lastBadHtml = html;
		}
	}

}
