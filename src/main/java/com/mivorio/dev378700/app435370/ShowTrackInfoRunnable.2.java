package com.mivorio.dev378700.app435370;

final class ShowTrackInfoRunnable implements Runnable
{

    private final Audio55327 owner;

    private final AudioItem item;


    ShowTrackInfoRunnable (Audio55327 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run ()
    {
        owner.removeDialog (3);

        owner.clearTrackInfo ();
        // Here the dialog is prepared before the fields are set and before showingTrackInfo is
        // true, unlike TrackInfoCallback.
        owner.prepareTrackInfoDialog ();

        // Only the title and description come from the item, and everything else is blank.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.showDialog (2);
    }
}
