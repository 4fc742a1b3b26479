package com.mivorio.dev378700.app435370;

/**
 * Shows only the item's own title and description, with all other fields empty.
 */
final class TrackInfoFallbackRunnable implements Runnable{
    final Audio55310 owner;
    final AudioItem item;
    TrackInfoFallbackRunnable(Audio55310 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fall back to just the basic item info...
        owner.removeDialog(Audio55310.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        // Unlike TrackInfoLoadedListener, the dialog is prepared before the fields are filled.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio55310.DIALOG_TRACK_INFO);
    }
}
