/*
 * A runnable, posted when a track's tags cannot be read, that removes dialog 3 and stops the task
 * on the Audio55306 screen, then calls prepareTrackInfoDialog. It fills only the item's title and
 * description, leaves artist, album, genre and comment blank, sets trackInfoPending and shows
 * dialog 2.
 */
package com.mivorio.dev378700.app435370;

final class Audio55306TrackInfoFallback
    implements Runnable
{

    Audio55306TrackInfoFallback(Audio55306 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopTrackInfoTask();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoPending = true;
        outer.showDialog(2);
    }

    private final Audio55306 outer;
    private final AudioItem item;
}
