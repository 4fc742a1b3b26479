package com.mivorio.dev378700.app435370;

/**
 * Opens the track info dialog with only the item's title and description; artist, album, year and
 * shoutcast are cleared.
 */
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
		Audio55312.access$5300(owner);
		Audio55312.access$5500(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio55312.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
