/*
 * Shows track-info dialog 2 for an item whose only details are its title and url. It removes
 * dialog 3, ends the request, blanks artist, album, genre and comment, and pushes the fields
 * before the dialog is shown.
 */
package com.mivorio.dev378700.app435370;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio55323 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio55323 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.refreshTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoUrl = item.url;
        audio.updateTrackInfoFields();
        audio.trackInfoDialogShown = true;
        audio.showDialog(2);
    }
}
