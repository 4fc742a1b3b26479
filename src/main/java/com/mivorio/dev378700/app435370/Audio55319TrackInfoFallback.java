/*
 * Runnable that opens Audio55319's track-info dialog 2 for one item when no lookup result exists.
 * Only the item's title and description are used, and artist, album, year and shoutcast are
 * blanked so nothing from an earlier track remains.
 */
package com.mivorio.dev378700.app435370;

final class Audio55319TrackInfoFallback implements Runnable {

    final Audio55319 owner;
    final AudioItem item;
    
    Audio55319TrackInfoFallback(Audio55319 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same as the loaded path, but without track info. Here prepareTrackInfoDialog
        // runs before the fields are set.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = ""; 
        owner.trackInfoAlbum = ""; 
        owner.trackInfoYear = ""; 
        owner.trackInfoShoutcast = ""; 
        owner.trackInfoDescription = item.description; 
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
}
