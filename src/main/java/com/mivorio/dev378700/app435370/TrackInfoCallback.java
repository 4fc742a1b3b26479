/*
 * Receives loaded TrackInfo for one AudioItem and shows it in dialog 2 after removing dialog 3,
 * taking the title and url from the item and the artist, album and genre from the TrackInfo.
 */
package com.mivorio.dev378700.app435370;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio55323 audio;
    final AudioItem item;

    TrackInfoCallback(final Audio55323 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo ti) {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with these fields blank rather than null; the
        // comment field is blank in both cases.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoGenre = ti.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoUrl = item.url;
        audio.updateTrackInfoFields();
        audio.trackInfoDialogShown = true;
        audio.refreshTrackInfoDialog();
        audio.showDialog(2);
    }
}
