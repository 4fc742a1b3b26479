/*
 * Fills the owner's track-info fields once info for one AudioItem has loaded, then shows dialog 2.
 * Dialog 3 is removed and old values are cleared first. The title and description come from the
 * item. Artist, album and year come from info, or become empty strings when info is null, and the
 * shoutcast field is always empty. prepareTrackInfoDialog runs after the fields are set.
 */
package com.mivorio.dev378700.app435370;

final class Audio55335_TrackInfoListener implements
		TrackInfoListener
{
	final Audio55335 owner;
	final AudioItem item;

	Audio55335_TrackInfoListener(final Audio55335 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = this.item.title;

		if (null != info)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
