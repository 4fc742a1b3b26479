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
    public final void onTrackInfo (TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        owner.removeDialog (3);

        Audio55327.resetTrackInfo (owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;

        }
        else
        {
            // Empty strings are used instead of null when no track info arrived, so the view shows
            // blanks.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";

        }

        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio55327.bindTrackInfo (owner);
        owner.showingTrackInfo = true;
        // The view is refreshed only after every field is set and showingTrackInfo is true.
        Audio55327.updateTrackInfoView (owner);
        owner.showDialog (2);
    }
}
