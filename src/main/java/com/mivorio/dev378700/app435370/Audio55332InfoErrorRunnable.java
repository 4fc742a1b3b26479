package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55332InfoErrorRunnable implements Runnable {
    final Audio55332 audio;

    Audio55332InfoErrorRunnable(Audio55332 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
