/*
 * Receives the TrackInfo loaded for an AudioItem and copies it into Audio55308's track fields,
 * then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev378700.app435370;

final class Audio55308TrackInfoListener implements TrackInfoListener {
    final Audio55308 audio;
    final AudioItem item;

    Audio55308TrackInfoListener(Audio55308 audio, AudioItem item) {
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
        this.audio.trackTitle = this.item.title;
        // A null result gives empty artist, album and year instead of leaving values from an
        // earlier track in the fields.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        // Shoutcast is blank on both paths, since TrackInfo supplies no value for it here.
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        // Prepared after every field is set and just before dialog 2 is shown.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
