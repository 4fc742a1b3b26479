/*
 * Posted runnable that removes Audio55329's waiting dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55329InfoErrorRunnable implements Runnable {
	final Audio55329 audio;

	Audio55329InfoErrorRunnable(Audio55329 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
	}
}
