package com.mivorio.dev378700.app435370;

/**
 * Shows dialog 2 with only the item's title and description, clearing every other field.
 */
final class Audio55326$18 implements Runnable {
	final Audio55326 audio;

	Audio55326$18(Audio55326 recordDialog, AudioItem audioItem) {
		this.audio = recordDialog;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio55326.access$5300(audio);
		Audio55326.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio55326.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final AudioItem item;
}
