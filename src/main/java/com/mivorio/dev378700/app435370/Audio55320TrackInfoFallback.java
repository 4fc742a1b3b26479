/*
 * Runnable that shows Audio55320's track-info dialog for one item when there is no lookup result.
 * It removes dialog 3 and runs clearTrackInfo and prepareTrackInfoDialog before writing the
 * fields, then sets showingTrackInfo and opens dialog 2 last.
 */
package com.mivorio.dev378700.app435370;

final class Audio55320TrackInfoFallback implements Runnable {

	final Audio55320 outer;
	final AudioItem item;

	Audio55320TrackInfoFallback (final Audio55320 outer_, final AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	/**
	 * Shows dialog 2 without any track info: only the item's title and description are filled, and
	 * every other field is emptied.
	 */
	@Override
	public final void run () {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
