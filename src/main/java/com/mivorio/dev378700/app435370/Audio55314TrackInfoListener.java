/*
 * Callback for a finished track info lookup on Audio55314, tied to one item. It copies artist,
 * album and year from the result, and title and description from the item, into the activity's
 * fields. It then sets showingTrackInfo and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev378700.app435370;

final class Audio55314TrackInfoListener implements TrackInfoListener {

	final Audio55314 outer;
	final AudioItem item;

	Audio55314TrackInfoListener(Audio55314 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Title and description always come from the item. A null trackInfo gives empty strings, never
	 * null, for artist, album and year. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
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
		// Cleared on every call, so an earlier value never shows for this item.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		// prepareTrackInfoDialog runs only after every field has been written, right before dialog
		// 2 is shown.
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
