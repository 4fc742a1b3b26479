/*
 * Runnable that removes dialog 3 on the owning Audio55324 and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55324InfoErrorRunnable
    implements Runnable
{

    Audio55324InfoErrorRunnable(Audio55324 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio55324 outer;
}
