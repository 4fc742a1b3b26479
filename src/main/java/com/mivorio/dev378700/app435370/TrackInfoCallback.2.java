/*
 * Fills the owner's track-info fields for one AudioItem once details arrive, then shows dialog 2
 * after removing dialog 3. The title and description always come from the item, not from the
 * loaded details.
 */
package com.mivorio.dev378700.app435370;

final class TrackInfoCallback implements TrackInfoListener
{

    private final Audio55327 owner;

    private final AudioItem item;


    TrackInfoCallback (Audio55327 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfoLoaded (TrackInfo trackInfo)
    {
        owner.removeDialog (3);

        owner.clearTrackInfo ();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still leads to the dialog being shown, with artist, album and year set
        // to empty strings.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;

        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";

        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // The dialog is prepared only after every field is set and showingTrackInfo is true.
        owner.prepareTrackInfoDialog ();
        owner.showDialog (2);
    }
}
