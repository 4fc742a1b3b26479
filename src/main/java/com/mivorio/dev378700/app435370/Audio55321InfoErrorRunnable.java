/*
 * Runnable for Audio55321 that reports a failed track-info request; it holds no item and changes
 * no track fields.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55321InfoErrorRunnable implements Runnable {
	final Audio55321 audio;

	Audio55321InfoErrorRunnable(final Audio55321 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
	// Closes dialog 3 and shows a long toast in place of the track info dialog.
	audio.removeDialog(3);
	Toast.makeText(	audio,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG ).show();
}
}
