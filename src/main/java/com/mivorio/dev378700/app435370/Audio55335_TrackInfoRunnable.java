/*
 * Removes dialog 3, clears and prepares the track-info dialog, then sets the owner's fields to the
 * item's title and description, with empty artist, album, year and shoutcast, marks track info as
 * showing and shows dialog 2.
 */
package com.mivorio.dev378700.app435370;

final class Audio55335_TrackInfoRunnable implements Runnable
{
	final Audio55335 owner;
	final AudioItem item;

	Audio55335_TrackInfoRunnable(final Audio55335 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
