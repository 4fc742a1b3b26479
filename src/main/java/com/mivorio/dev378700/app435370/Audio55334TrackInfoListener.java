/*
 * Takes a finished track-info load for one item and moves Audio55334 from dialog 3 to dialog 2.
 * Artist, album and year come from the result; title and description come from the item.
 */
package com.mivorio.dev378700.app435370;

final class Audio55334TrackInfoListener implements TrackInfoListener {

	final Audio55334 outer;

	final AudioItem item;

	Audio55334TrackInfoListener(final Audio55334 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Called when track info is prepared
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		String artist;
		String album;
		String year;
		// A null result still opens the dialog, with the three fetched fields left empty.
		if (trackInfo != null) {
			artist = trackInfo.artist;
			album = trackInfo.album;
			year = trackInfo.year;
		} else {
			artist = "";
			album = "";
			year = "";
		}
		// All fields are assigned before showDialog(2) so the dialog shows the new values.
		this.outer.trackInfoArtist = artist;
		this.outer.trackInfoAlbum = album;
		this.outer.trackInfoYear = year;
		// shoutcast is always blanked on this path, whatever trackInfo holds.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
