/*
 * Runnable that removes dialog 3 on the Audio55326 activity it holds and then shows a long toast
 * saying the track info could not be loaded.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55326InfoErrorRunnable implements Runnable {
	final Audio55326 audio;

	Audio55326InfoErrorRunnable(Audio55326 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
