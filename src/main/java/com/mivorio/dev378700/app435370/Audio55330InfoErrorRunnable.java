/*
 * Posted when the progress dialog has no item to fetch info for. It closes dialog 3 and shows a
 * long failure toast.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55330InfoErrorRunnable
  implements Runnable
{
  final Audio55330 audio;

  Audio55330InfoErrorRunnable(Audio55330 aaudio)
  {
    this.audio = aaudio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
