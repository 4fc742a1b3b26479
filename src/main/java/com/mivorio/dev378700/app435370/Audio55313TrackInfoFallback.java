package com.mivorio.dev378700.app435370;

final class Audio55313TrackInfoFallback implements Runnable {
	final Audio55313 this$0;
	final AudioItem item;

	Audio55313TrackInfoFallback(Audio55313 param1, AudioItem item) {
		this.this$0 = param1;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the dialog with only the item's title and description. Artist, album, year and
		// shoutcast are left empty.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
