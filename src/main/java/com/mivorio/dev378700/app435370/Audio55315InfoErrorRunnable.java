/*
 * Posted runnable for Audio55315 that closes dialog 3 and then reports in a long toast that track
 * info could not be obtained.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55315InfoErrorRunnable implements Runnable
{
	final Audio55315 activity;

	Audio55315InfoErrorRunnable(final Audio55315 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the failure toast is shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
