/*
 * Posted runnable that removes dialog 3 on the given Audio55314, then shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55314InfoErrorRunnable implements Runnable {

	final Audio55314 outer;

	Audio55314InfoErrorRunnable(Audio55314 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
