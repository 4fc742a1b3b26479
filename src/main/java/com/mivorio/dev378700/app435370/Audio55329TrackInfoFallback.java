package com.mivorio.dev378700.app435370;

final class Audio55329TrackInfoFallback implements Runnable {
	final Audio55329 this$0;
	final AudioItem val$item;

	Audio55329TrackInfoFallback(Audio55329 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		// Here the dialog is prepared before showingTrackInfo is set.
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
