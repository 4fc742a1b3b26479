/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast
 * over the owner.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55335_ErrorRunnable implements Runnable
{
	final Audio55335 owner;

	Audio55335_ErrorRunnable(final Audio55335 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
