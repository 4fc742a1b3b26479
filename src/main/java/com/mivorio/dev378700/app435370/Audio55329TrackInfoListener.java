/*
 * Applies metadata loaded for one AudioItem to its Audio55329 screen and opens dialog 2, after
 * removing waiting dialog 3 and clearing the finished fetch. Title and description always come
 * from the item; artist, album and year come from the metadata, or are blank when it is null.
 */
package com.mivorio.dev378700.app435370;

final class Audio55329TrackInfoListener implements TrackInfoListener {
	final Audio55329 audio;
	final AudioItem item;

	Audio55329TrackInfoListener(Audio55329 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields are set before the dialog is prepared. showingTrackInfo is set before that.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
