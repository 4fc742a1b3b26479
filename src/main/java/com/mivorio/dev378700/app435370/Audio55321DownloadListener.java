/*
 * Pairs one Audio55321 with one AudioItem for a remote track-info download. A result is passed to
 * audio.showTrackInfo with that item, and an error may store the returned data in lastBadHtml.
 */
package com.mivorio.dev378700.app435370;

final class Audio55321DownloadListener implements RemoteTrackInfoTask.DownloadListener {
	final Audio55321 audio;
	final AudioItem item;
	
	Audio55321DownloadListener(	final Audio55321 audio,
					final AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(	final String data,
								final int responseCode ) {
		// Only codes -3 and -1 keep the returned data; all other codes are dropped.
		if (	responseCode == -3 ||
				responseCode == -1 ) {
			audio.lastBadHtml = data;
		}
	}

	@Override
	public final void onTrackInfoDownloaded(final TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
}
