/*
 * Closes dialog 3 on the given Audio55332 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55332InfoErrorRunnable implements Runnable {
    final Audio55332 audio;

    Audio55332InfoErrorRunnable(Audio55332 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
