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
      // A toast replaces dialog 2 here. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
