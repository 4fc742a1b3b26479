package com.mivorio.dev378700.app435370;

final class Audio55319$17 implements TrackInfoListener {

    final Audio55319 owner;
    final AudioItem item;
    
    Audio55319$17(Audio55319 audio55319, AudioItem item) {
        owner = audio55319;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed first. The fields are set after clearTrackInfo so it does not wipe
        // them.
        owner.removeDialog(3);
        Audio55319.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title; 
        // A null info leaves artist, album and year empty, and the shoutcast field is always
        // cleared.
        if (info != null) {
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
        Audio55319.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio55319.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
