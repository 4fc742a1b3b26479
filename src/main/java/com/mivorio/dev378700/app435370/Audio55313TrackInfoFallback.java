/*
 * Swaps dialog 3 for the track-info dialog 2, filling the outer fields from the item alone without
 * any downloaded details.
 */
package com.mivorio.dev378700.app435370;

final class Audio55313TrackInfoFallback implements Runnable {
	final Audio55313 outer;
	final AudioItem item;

	Audio55313TrackInfoFallback(Audio55313 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the dialog with only the item's title and description. Artist, album, year and
		// shoutcast are left empty.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before the item's values are set, while the listener
		// calls it after filling the fields.
		this.outer.prepareTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
