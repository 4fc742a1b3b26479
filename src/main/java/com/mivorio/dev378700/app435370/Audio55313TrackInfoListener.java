/*
 * Takes loaded track info for one captured item and shows it in the outer activity's dialog 2. It
 * closes dialog 3, resets the trackInfo fields, and refills them from the item and the loaded
 * artist, album and year. It then prepares and shows the dialog.
 */
package com.mivorio.dev378700.app435370;

final class Audio55313TrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Audio55313 outer;

	Audio55313TrackInfoListener(Audio55313 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// The fields are filled before prepareTrackInfoDialog and showDialog run. A null trackInfo
		// blanks artist, album and year so values from an earlier track are not shown.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Shoutcast is always blanked on this path.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
