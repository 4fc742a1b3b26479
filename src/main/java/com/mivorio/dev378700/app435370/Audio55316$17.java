package com.mivorio.dev378700.app435370;

final class Audio55316$17 implements TrackInfoListener {
    final Audio55316 outer;
    private final AudioItem item;

    Audio55316$17(Audio55316 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.updateTimer();
        this.outer.trackTitle = this.item.title;

        // Null track info clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.refreshTrackInfo();
        this.outer.showingTrackInfo = true;

        // Playback stops only after the fields are refreshed, and then dialog 2 opens showing
        // them.
        this.outer.stopPlay();
        this.outer.showDialog(2);
    }
}
