/*
 * Runnable that opens Audio55321's dialog 2 for one item without lookup data. Dialog 3 is removed,
 * clearTrackInfo and prepareTrackInfoDialog run first, then the trackInfo fields are written and
 * showingTrackInfo is set before showDialog(2).
 */
package com.mivorio.dev378700.app435370;

final class Audio55321TrackInfoFallback implements Runnable {
	final Audio55321 audio;
	final AudioItem item;
	
	Audio55321TrackInfoFallback(	final Audio55321 audio,
					final AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as a null result in the listener, using only the item's title and
		// description.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
