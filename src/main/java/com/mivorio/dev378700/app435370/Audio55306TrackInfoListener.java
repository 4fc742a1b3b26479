/*
 * Receives the result of reading one AudioItem's tags and copies it into the Audio55306 screen's
 * dialog fields. The item always supplies the title and description. The TrackInfo, when present,
 * supplies artist, album and genre, and the comment is always blank. The listener keeps the item
 * it was built with, so the fields refer to that item even if the screen has moved on to another.
 */
package com.mivorio.dev378700.app435370;

final class Audio55306TrackInfoListener
    implements TrackInfoListener
{

    Audio55306TrackInfoListener(Audio55306 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the task stopped before dialog 2 is filled and shown.
        outer.removeDialog(3);
        outer.stopTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and genre. Title and
        // description always come from the item.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoGenre = trackInfo.genre;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        // Every field is assigned before the dialog is shown.
        outer.trackInfoPending = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    private final Audio55306 outer;
    private final AudioItem item;
}
