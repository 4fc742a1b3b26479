/*
 * Each instance pairs one Audio55320 with one AudioItem fixed at construction, so every callback
 * from the download reaches that activity about that item; a successful result is handed to
 * showStreamTrackInfo together with the item.
 */
package com.mivorio.dev378700.app435370;

/**
 * Passes one item's downloaded track info on to outer. Error reasons other than -3 and -1 leave
 * lastFailedUrl unchanged.
 */
final class Audio55320DownloadListener implements RemoteTrackInfoTask.DownloadListener {
	final Audio55320	outer;
	final AudioItem		item;

	Audio55320DownloadListener (final Audio55320 outer_, final AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	@Override
	public final void onTrackInfoDownloaded (final TrackInfo2 trackInfo) {
		outer.showStreamTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError (final String url, final int reason) {
		// Remember the URL that failed for these reasons
		if (reason == -3 || reason == -1) {
			outer.lastFailedUrl = url;
		}
	}
}
