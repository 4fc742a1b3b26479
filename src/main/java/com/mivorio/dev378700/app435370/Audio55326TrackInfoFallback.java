/*
 * Runnable bound to one Audio55326 activity and one AudioItem. Running it calls removeDialog(3),
 * clearTrackInfo and prepareTrackInfoDialog in that order, then fills the track info fields and
 * sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev378700.app435370;

/**
 * Shows dialog 2 with only the item's title and description, clearing every other field.
 */
final class Audio55326TrackInfoFallback implements Runnable {
	final Audio55326 audio;

	Audio55326TrackInfoFallback(Audio55326 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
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

	final AudioItem item;
}
