/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55313InfoErrorRunnable implements Runnable {
	final Audio55313 outer;

	Audio55313InfoErrorRunnable(Audio55313 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// The dialog is removed first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
