/*
 * Lookup callback for one AudioItem in Audio55319. It writes the trackInfo fields from the item
 * and the result, sets showingTrackInfo, runs prepareTrackInfoDialog and only then shows dialog 2,
 * so the dialog opens with the new values.
 */
package com.mivorio.dev378700.app435370;

final class Audio55319TrackInfoListener implements TrackInfoListener {

    final Audio55319 owner;
    final AudioItem item;
    
    Audio55319TrackInfoListener(Audio55319 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed and the finished lookup dropped first, then the fields are set.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title; 
        // A null info leaves artist, album and year empty, and the shoutcast field is always
        // cleared.
        if (info != null) {
            // Result values are copied unchanged, so a null field inside a non-null result stays
            // null here rather than becoming empty.
            owner.trackInfoArtist = info.artist; 
            owner.trackInfoAlbum = info.album; 
            owner.trackInfoYear = info.year; 
        } else {
            owner.trackInfoArtist = ""; 
            owner.trackInfoAlbum = ""; 
            owner.trackInfoYear = ""; 
        }
        owner.trackInfoShoutcast = ""; 
        owner.trackInfoDescription = item.description; 
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
