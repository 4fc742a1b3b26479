/*
 * Posted runnable that shows track info for one item on Audio55314 from the item alone, with
 * nothing fetched. It removes dialog 3, clears the pending lookup, writes the item's title and
 * description with every other field empty, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev378700.app435370;

final class Audio55314TrackInfoFallback implements Runnable {

	final Audio55314 outer;
	final AudioItem item;

	Audio55314TrackInfoFallback(Audio55314 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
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
