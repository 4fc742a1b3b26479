/*
 * Runnable holding only its Audio55320; it ends a failed track-info request without changing any
 * track field or showingTrackInfo.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55320InfoErrorRunnable implements Runnable {

	final Audio55320 outer;

	Audio55320InfoErrorRunnable (final Audio55320 outer_) {
		outer = outer_;
	}

	/**
	 * Removes dialog 3, then shows the unable_to_get_track_info message as a long toast.
	 */
	@Override
	public final void run () {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
