/*
 * Runs once track info arrives: the title and description come from the item, and the artist,
 * album and year come from the info, before the dialog is prepared and shown.
 */
package com.mivorio.dev378700.app435370;

/**
 * Fills in the track info fields from the received info and shows the track info dialog.
 */
final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio55312 owner;
	final AudioItem item;

	TrackInfoDialogListener(Audio55312 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		// A null trackInfo gives empty strings, so the dialog still shows the title and
		// description.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
