/*
 * Dismisses the owner's getting-track-info dialog, then shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable{
    final Audio55310 owner;
    TrackInfoErrorRunnable(Audio55310 owner){
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio55310.DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
