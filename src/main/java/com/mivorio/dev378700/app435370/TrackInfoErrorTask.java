/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the owner.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audio55312 owner;

	TrackInfoErrorTask(Audio55312 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
