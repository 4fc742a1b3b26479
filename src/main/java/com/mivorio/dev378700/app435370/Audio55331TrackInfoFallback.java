/*
 * Fills the owner's track fields from the AudioItem alone, marks the dialog ready and shows dialog
 * 2, without any downloaded details.
 */
package com.mivorio.dev378700.app435370;

final class Audio55331TrackInfoFallback implements Runnable
{

	final Audio55331 owner;
	final AudioItem item;

	Audio55331TrackInfoFallback(Audio55331 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;

	}


	@Override
	public final void run()
	{
		// Shows only the item title and description. Artist, album, genre and subtitle stay empty.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// This runs before the fields are assigned here, whereas Audio55331TrackInfoListener calls
		// it after assigning them.
		owner.prepareTrackInfoDialog();
		owner.itemName = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.subtitle = "";
		owner.itemDescription = item.description;
		owner.dialogReady = true;
		owner.showDialog(2);
	}

}
