package com.mivorio.dev378700.app435370;

// Referenced classes of package com.mivorio.dev378700.app435370:
//            TrackInfoListener, TrackInfo, Audio55306, AudioItem

final class Audio55306TrackInfoListener
    implements TrackInfoListener
{

    Audio55306TrackInfoListener(Audio55306 audio55306, AudioItem audioitem)
    {
        outer = audio55306;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the task stopped before dialog 2 is filled and shown.
        outer.removeDialog(3);
        outer.stopTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and genre. Title and
        // description always come from the item.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoGenre = trackinfo.genre;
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
