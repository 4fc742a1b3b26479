/*
 * When no track info can be read, swaps dialog 3 on Audio55332 for dialog 2, which is filled from
 * the item alone.
 */
package com.mivorio.dev378700.app435370;

final class Audio55332TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio55332 audio;

    Audio55332TrackInfoFallback(Audio55332 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        // Only title and description come from the item. The other fields are blanked because no
        // fetched info exists.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoYear = "";
        audio.infoDescription = item.description;
        audio.infoDialogPending = true;
        audio.showDialog(2);
    }
}
