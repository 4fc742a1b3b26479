/*
 * Runnable bound to an Audio55316 and one item. run removes dialog 3, drops the pending lookup
 * through clearTrackInfo, and writes the item's title and description into trackTitle and
 * trackDescription with the other track fields emptied. It then sets showingTrackInfo and opens
 * dialog 2.
 */
package com.mivorio.dev378700.app435370;

/**
 * Shows the item's own title and description with every other track field blank, without fetching
 * anything.
 */
final class Audio55316TrackInfoFallback implements Runnable {
    final Audio55316 outer;
    private final AudioItem item;

    Audio55316TrackInfoFallback(Audio55316 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        // Here the dialog is prepared before the fields are set.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
