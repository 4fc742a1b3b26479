package com.mivorio.dev378700.app435370;

final class Audio55314TrackInfoListener implements TrackInfoListener {

	final Audio55314 this$0;
	final AudioItem val$item;

	Audio55314TrackInfoListener(Audio55314 audio_55314, AudioItem audioitem) {
		this.this$0 = audio_55314;
		this.val$item = audioitem;
	}

	/**
	 * Title and description always come from the item. A null trackinfo gives empty strings, never
	 * null, for artist, album and year. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackinfo != null) {
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Cleared on every call, so an earlier value never shows for this item.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
