/*
 * Closes the loading dialog, then opens the track-info dialog with only the item's title and
 * description filled in, blanking artist, album, year and shoutcast, and sets showingTrackInfo.
 */
package com.mivorio.dev378700.app435370;

final class TrackInfoRunnable implements Runnable {

    final Audio55333 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio55333 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: loading track info, dialog 2: track info
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Nothing here supplies track details, so these fields are cleared to keep values from an
        // earlier track off the dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
