/*
 * Closes dialog 3 on the outer Audio55309 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55309InfoErrorRunnable implements Runnable
{
  final Audio55309 outer;
  
  Audio55309InfoErrorRunnable (Audio55309 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run ()
  {
    this.outer.removeDialog (3);
    Toast.makeText (this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
  }
}
