/*
 * Posted runnable that removes Audio55328's waiting dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55328InfoErrorRunnable implements Runnable {
   final Audio55328 outer;


   Audio55328InfoErrorRunnable(Audio55328 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // A toast replaces dialog 2 here.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
