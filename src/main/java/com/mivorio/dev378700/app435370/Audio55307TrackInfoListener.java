/*
 * Receives the TrackInfo loaded for an AudioItem and copies it into Audio55307's track-info
 * fields, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev378700.app435370;

final class Audio55307TrackInfoListener implements TrackInfoListener {
    final Audio55307 audio;
    final AudioItem item;

    Audio55307TrackInfoListener(Audio55307 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Closes dialog 3 and drops the finished fetch before filling the fields and showing
        // dialog 2.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // The title and description always come from the item; only artist, album and year come
        // from the loaded info.
        this.audio.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year instead of leaving values from an
        // earlier track in the fields.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is blank on both paths, since TrackInfo supplies no value for it here.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        // Prepared after every field is set and just before dialog 2 is shown.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
