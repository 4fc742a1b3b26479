/*
 * Runnable that ends a failed track-info request on Audio55307 by removing dialog 3 and showing a
 * long toast saying the track info could not be fetched.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55307InfoErrorRunnable implements Runnable {
    final Audio55307 audio;

    Audio55307InfoErrorRunnable(Audio55307 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is closed before the toast appears.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
