/*
 * Runnable that fills Audio55307's track-info fields from the AudioItem alone when no track info
 * is available, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev378700.app435370;

final class Audio55307TrackInfoFallback implements Runnable {
    final Audio55307 audio;
    final AudioItem item;

    Audio55307TrackInfoFallback(Audio55307 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // The dialog is prepared before the fields are set here, while the loaded-info listener
        // prepares it after setting them.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track are not
        // shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
