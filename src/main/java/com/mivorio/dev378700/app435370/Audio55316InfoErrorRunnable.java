/*
 * Holds only the Audio55316 activity. run does the removal first and the toast second, and the
 * activity is the toast's context.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio55316InfoErrorRunnable implements Runnable {
    final Audio55316 outer;

    Audio55316InfoErrorRunnable(Audio55316 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
