package com.mivorio.dev378700.app435370;

final class Audio55314TrackInfoFallback implements Runnable {

	final Audio55314 this$0;
	final AudioItem val$item;

	Audio55314TrackInfoFallback(Audio55314 audio_55314, AudioItem audioitem) {
		this.this$0 = audio_55314;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
