package com.mivorio.dev378700.app435370;

final class Audio55329TrackInfoListener implements TrackInfoListener {
	final Audio55329 this$0;
	final AudioItem val$item;

	Audio55329TrackInfoListener(Audio55329 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// All fields are set before the dialog is prepared. showingTrackInfo is set before that.
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
