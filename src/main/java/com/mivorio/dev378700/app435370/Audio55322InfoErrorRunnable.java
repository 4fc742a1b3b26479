/*
 * Runnable that closes dialog 3 on the owning Audio55322 and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55322InfoErrorRunnable implements Runnable
{
	private final Audio55322 owner;
    
	Audio55322InfoErrorRunnable(Audio55322 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run() 
	{
		owner.removeDialog(3);
		
		// Dialog 3 is dismissed and no info dialog opens.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
