/*
 * Runnable for Audio55315 that holds the activity and one item and needs nothing fetched.
 * clearTrackInfo runs before the fields are written. showingTrackInfo is set true before
 * showDialog(2), so the dialog opens with that flag already set.
 */
package com.mivorio.dev378700.app435370;

final class Audio55315TrackInfoFallback implements Runnable
{
	final Audio55315 activity;
	final AudioItem item;

	Audio55315TrackInfoFallback(final Audio55315 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the dialog with only the item's own title and description, all other fields
		// blanked. prepareTrackInfoDialog runs before the fields are set here.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
