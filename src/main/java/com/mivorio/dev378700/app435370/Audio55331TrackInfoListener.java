/*
 * Copies a loaded TrackInfo for one AudioItem into Audio55331, together with the item's title and
 * description, then shows dialog 2.
 */
package com.mivorio.dev378700.app435370;

final class Audio55331TrackInfoListener implements TrackInfoListener
{

	final Audio55331 owner;
	final AudioItem item;

	Audio55331TrackInfoListener(Audio55331 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;

	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfoDetail)
	{
		// Clears the old track fields first. A null detail leaves artist, album and genre empty.
		// All fields are set before the dialog opens.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.itemName = item.title;
		// The fields are copied without per-field null checks, so only a wholly null detail is
		// replaced by empty strings.
		if (trackInfoDetail != null) {
			owner.artist = trackInfoDetail.artist;
			owner.album = trackInfoDetail.album;
			owner.genre = trackInfoDetail.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		// Subtitle is always empty here, whatever the detail holds.
		owner.subtitle = "";
		owner.itemDescription = item.description;
		owner.dialogReady = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
