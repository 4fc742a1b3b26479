/*
 * Closes the loading-track-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio55333 audio;

    TrackInfoErrorRunnable(Audio55333 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // dialog 3: loading track info
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
