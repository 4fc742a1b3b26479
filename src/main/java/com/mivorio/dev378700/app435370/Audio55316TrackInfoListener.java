/*
 * Callback for a finished track info lookup on Audio55316, tied to one item. It removes dialog 3,
 * clears the pending lookup and writes the activity's track fields from the result and the item.
 * It then sets showingTrackInfo and finally opens dialog 2. Title and description always come from
 * the item, and trackShoutcast is emptied on every call.
 */
package com.mivorio.dev378700.app435370;

final class Audio55316TrackInfoListener implements TrackInfoListener {
    final Audio55316 outer;
    private final AudioItem item;

    Audio55316TrackInfoListener(Audio55316 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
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
        this.outer.showingTrackInfo = true;

        // The dialog is prepared only after the fields are set, and then dialog 2 opens showing
        // them.
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
