/*
 * Runnable that ends a failed track-info request on Audio55318. It touches only dialog 3 and a
 * toast, so the activity's track fields and showingTrackInfo keep their current values.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audio55318InfoErrorRunnable implements Runnable {
    final Audio55318 activity;

    Audio55318InfoErrorRunnable(Audio55318 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
