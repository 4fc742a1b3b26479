package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55324InfoErrorRunnable
    implements Runnable
{

    Audio55324InfoErrorRunnable(Audio55324 audio55324)
    {
        outer = audio55324;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio55324 outer;
}
