/*
 * Closes Audio55329's waiting dialog 3, clears the finished fetch and opens dialog 2 showing only
 * the item's title and description, with artist, album, year and the stream field left blank.
 */
package com.mivorio.dev378700.app435370;

final class Audio55329TrackInfoFallback implements Runnable {
	final Audio55329 audio;
	final AudioItem item;

	Audio55329TrackInfoFallback(Audio55329 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Here the dialog is prepared before showingTrackInfo is set.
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
