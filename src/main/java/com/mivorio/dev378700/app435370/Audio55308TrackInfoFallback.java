/*
 * Runnable that fills Audio55308's track fields from the AudioItem alone when no track info is
 * available, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev378700.app435370;

final class Audio55308TrackInfoFallback implements Runnable {
    final Audio55308 audio;
    final AudioItem item;

    Audio55308TrackInfoFallback(Audio55308 audio, AudioItem item) {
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
        this.audio.trackTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track are not
        // shown.
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
