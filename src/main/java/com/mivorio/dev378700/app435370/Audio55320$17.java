package com.mivorio.dev378700.app435370;

final class Audio55320$17 implements TrackInfoListener {
	final Audio55320	outer;
	final AudioItem		item;

	Audio55320$17 (final Audio55320 outer_, final AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	/**
	 * Title and description always come from the item. When trackInfo is null, artist, album and
	 * year are cleared so the previous track's values are not shown.
	 */
	@Override
	public final void onTrackInfo (final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio55320.access$5300(outer);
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
		Audio55320.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio55320.access$5500(outer);
		outer.showDialog(2);
	}
}
