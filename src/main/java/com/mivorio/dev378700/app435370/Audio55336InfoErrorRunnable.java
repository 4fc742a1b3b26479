/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55336InfoErrorRunnable
  implements Runnable
{
  final Audio55336 audio;
  
  Audio55336InfoErrorRunnable(Audio55336 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
