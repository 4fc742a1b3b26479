/*
 * Runnable holding an Audio55325 activity; running it tells the user, with a long toast over that
 * activity, that the track info lookup failed.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55325InfoErrorRunnable implements Runnable { final Audio55325 outer;

    Audio55325InfoErrorRunnable(Audio55325 activity) {
  this.outer = activity;
 }

    @Override
    public final void run() {
  this.outer.removeDialog(3);
  // Dialog 3 is removed before the message appears.
  Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
