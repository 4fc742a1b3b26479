package com.mivorio.dev378700.app435370;

// Referenced classes of package com.mivorio.dev378700.app435370:
//            Audio55306, AudioItem

final class Audio55306TrackInfoFallback
    implements Runnable
{

    Audio55306TrackInfoFallback(Audio55306 audio55306, AudioItem audioitem)
    {
        outer = audio55306;
        item = audioitem;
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
