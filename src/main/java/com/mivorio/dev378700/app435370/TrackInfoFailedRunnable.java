/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched, using
 * the owner as the Context.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{

    private final Audio55327 owner;


    TrackInfoFailedRunnable (Audio55327 owner)
    {
        this.owner = owner;
    }


    @Override
    public final void run ()
    {
        owner.removeDialog (3);
        Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
    }
}
