/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using audio as
 * the Toast context.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio55323 audio;

    TrackInfoErrorRunnable(final Audio55323 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
