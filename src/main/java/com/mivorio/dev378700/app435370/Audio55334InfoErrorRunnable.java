/*
 * Closes dialog 3 on the given Audio55334 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55334InfoErrorRunnable implements java.lang.Runnable {

	final Audio55334 outer;

	Audio55334InfoErrorRunnable(final Audio55334 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		return;
	}

}
