package com.mivorio.dev378700.app435370;

/**
 * Forwards the downloaded track info for the item captured when this listener was made.
 */
final class Audio55314DownloadListener implements RemoteTrackInfoTask.DownloadListener {

	final Audio55314 this$0;
	final AudioItem val$item;

	Audio55314DownloadListener(Audio55314 audio_55314, AudioItem audioitem) {
		this.this$0 = audio_55314;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackinfo2) {
		this.this$0.showTrackInfo(this.val$item, trackinfo2);
	}

	@Override
	public final void onError(String html, int status) {
		// Only status -3 or -1 stores the html. Other statuses leave lastHtml unchanged.
		if (status == -3 || status == -1) {
			this.this$0.lastHtml = html;
		}
	}
}
