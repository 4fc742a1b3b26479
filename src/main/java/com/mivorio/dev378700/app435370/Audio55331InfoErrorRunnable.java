/*
 * Reports a failed track info lookup by clearing dialog 3 on Audio55331 and showing a long toast.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55331InfoErrorRunnable implements Runnable {
	final Audio55331 owner;

	Audio55331InfoErrorRunnable(Audio55331 audio)
	{
		owner = audio;
	}


	@Override
	public final void run()
	{
		// Removes dialog 3 before telling the user the track info is unavailable.
		owner.removeDialog(3);
		// The owner also serves as the toast's Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
