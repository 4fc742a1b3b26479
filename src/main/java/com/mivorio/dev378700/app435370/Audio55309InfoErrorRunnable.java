package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55309InfoErrorRunnable implements Runnable
{
  final Audio55309 this$0;
  
  Audio55309InfoErrorRunnable (Audio55309 this$0)
  {
    this.this$0 = this$0;
  }
  
  @Override
  public final void run ()
  {
    this.this$0.removeDialog (3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText (this.this$0, R.string.unable_to_get_track_info, 1).show ();
  }
}
