/*
 * Runnable that opens the Audio55324 track-info dialog (id 2) with no tag data, after removing
 * dialog 3 and clearing earlier info. Unlike the listener, it calls prepareTrackInfoDialog before
 * the fields are assigned.
 */
package com.mivorio.dev378700.app435370;

final class Audio55324TrackInfoFallback
    implements Runnable
{

    Audio55324TrackInfoFallback(Audio55324 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        // Same display as the track-info listener, but with no info: everything except title and
        // description is blank.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The flag is set before showDialog(2), as in the listener.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio55324 outer;
    final AudioItem item;
}
