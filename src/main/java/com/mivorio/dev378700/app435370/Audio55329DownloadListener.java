package com.mivorio.dev378700.app435370;

final class Audio55329DownloadListener implements RemoteTrackInfoTask.DownloadListener {
	final Audio55329 this$0;
	final AudioItem val$item;

	Audio55329DownloadListener(Audio55329 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 store the html. Other reasons are ignored.
		if (reason == -3 || reason == -1) this$0.lastBadHtml = html;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {
		this$0.showTrackInfo(val$item, trackInfo2);
	}
}
