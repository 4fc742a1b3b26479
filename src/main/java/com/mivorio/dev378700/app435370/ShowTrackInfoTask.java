/*
 * Removes dialog 3 and fills the owner's track info from the item alone, with artist, album, year
 * and shoutcast set to empty strings, then shows dialog 2.
 */
package com.mivorio.dev378700.app435370;

final class ShowTrackInfoTask implements Runnable {
	private final Audio55312 owner;
	private final AudioItem item;

	ShowTrackInfoTask(Audio55312 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
