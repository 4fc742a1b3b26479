/*
 * Fills the owner's track-info fields from the item's title and description plus the loaded
 * artist, album and year, then shows the track-info dialog.
 */
package com.mivorio.dev378700.app435370;

final class TrackInfoLoadedListener implements TrackInfoListener{
    final Audio55310 owner;
    final AudioItem item;
    TrackInfoLoadedListener(Audio55310 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        owner.removeDialog(Audio55310.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year instead of
        // nulls.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        // Preparation runs only after every field above is set.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio55310.DIALOG_TRACK_INFO);
    }
}
