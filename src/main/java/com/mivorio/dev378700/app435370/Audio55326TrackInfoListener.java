/*
 * Callback for a finished track info lookup on one AudioItem. Artist, album and year come from the
 * TrackInfo result. The title and description always come from the item, and the shoutcast text is
 * always blank. The activity's dialog 3 is removed and clearTrackInfo runs before any field is
 * written.
 */
package com.mivorio.dev378700.app435370;

/**
 * Fills the track info fields from the loaded info and the item, then shows dialog 2.
 */
final class Audio55326TrackInfoListener implements TrackInfoListener {
	final Audio55326 audio;

	Audio55326TrackInfoListener(Audio55326 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result sets empty strings, so no values from an earlier track remain.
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
		// The flag is set before showDialog so that dialog creation can see it.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	final AudioItem item;
}
