/*
 * Track info callback for Audio55315 bound to one item. onTrackInfoLoaded merges the result with
 * the item, whose title and description always win, and writes the activity's trackInfo fields. It
 * then sets showingTrackInfo and swaps dialog 3 for dialog 2. clearTrackInfo runs first and
 * prepareTrackInfoDialog last, just before the dialog is shown.
 */
package com.mivorio.dev378700.app435370;

final class Audio55315TrackInfoListener implements TrackInfoListener
{
	final Audio55315 activity;
	final AudioItem item;

	Audio55315TrackInfoListener(final Audio55315 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;

		// When trackInfo is null, artist, album and year are blanked so values from an earlier
		// track do not remain.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// Always blanked on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
