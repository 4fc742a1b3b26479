/*
 * Once track info arrives, closes the loading dialog, fills the Audio55333 track-info fields from
 * the TrackInfo and the item, and opens the track-info dialog with showingTrackInfo set. Title and
 * description always come from the AudioItem, and the shoutcast field is always blanked.
 */
package com.mivorio.dev378700.app435370;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio55333 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio55333 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // dialog 3: loading track info, dialog 2: track info
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank and only the
        // item's title and description shown.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoViews();
        audio.showDialog(2);
    }
}
