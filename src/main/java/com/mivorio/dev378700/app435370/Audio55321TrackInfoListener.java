/*
 * Lookup callback for one AudioItem in Audio55321 that copies the item and the result into the
 * trackInfo fields and then shows dialog 2. prepareTrackInfoDialog is called after the fields and
 * showingTrackInfo are set and right before showDialog(2); trackInfoShoutcast is emptied whatever
 * the result.
 */
package com.mivorio.dev378700.app435370;

final class Audio55321TrackInfoListener implements TrackInfoListener {
	final Audio55321 audio;
	final AudioItem item;
	
	Audio55321TrackInfoListener(	final Audio55321 audio,
					final AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(	final TrackInfo ti) {
		// Closes dialog 3 before showing dialog 2.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank; title and description always come
		// from the item.
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
			} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
