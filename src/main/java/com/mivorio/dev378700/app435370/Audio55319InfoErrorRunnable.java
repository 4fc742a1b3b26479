/*
 * Runnable that ends a failed track-info request on Audio55319 by closing dialog 3 and showing the
 * unable_to_get_track_info toast for the long duration.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55319InfoErrorRunnable implements Runnable {

    final Audio55319 owner;
    
    Audio55319InfoErrorRunnable(Audio55319 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed. The track info fields are left unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
