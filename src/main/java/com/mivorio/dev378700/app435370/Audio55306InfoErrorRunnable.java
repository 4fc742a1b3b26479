package com.mivorio.dev378700.app435370;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev378700.app435370:
//            Audio55306

final class Audio55306InfoErrorRunnable
    implements Runnable
{

    Audio55306InfoErrorRunnable(Audio55306 audio55306)
    {
        outer = audio55306;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio55306 outer;
}
