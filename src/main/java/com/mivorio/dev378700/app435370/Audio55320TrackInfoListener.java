/*
 * Lookup callback for one AudioItem in Audio55320. It removes dialog 3 and calls clearTrackInfo
 * first, writes the fields, sets showingTrackInfo, then calls prepareTrackInfoDialog and finally
 * shows dialog 2, so the dialog opens with the new values; trackShoutcast is always emptied.
 */
package com.mivorio.dev378700.app435370;

final class Audio55320TrackInfoListener implements TrackInfoListener {
	final Audio55320	outer;
	final AudioItem		item;

	Audio55320TrackInfoListener (final Audio55320 outer_, final AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	/**
	 * Title and description always come from the item. When trackInfo is null, artist, album and
	 * year are cleared so the previous track's values are not shown.
	 */
	@Override
	public final void onTrackInfoLoaded (final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
