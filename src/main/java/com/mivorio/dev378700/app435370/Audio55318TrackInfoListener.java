/*
 * Callback that turns one lookup result into Audio55318's track fields. Dialog 3 goes first, then
 * clearTrackInfo; then the item's title, the result's artist, album and year, and the item's
 * description are written; prepareTrackInfoDialog and dialog 2 come last.
 */
package com.mivorio.dev378700.app435370;

/**
 * Shows the track info dialog for one AudioItem once lookup returns.
 */
final class Audio55318TrackInfoListener implements TrackInfoListener {
    final Audio55318 activity;
    final AudioItem item;

    Audio55318TrackInfoListener(Audio55318 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackTitle = this.item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            // Values are copied exactly as the result holds them, so a non-null result whose
            // artist is null leaves trackArtist null, not empty.
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // Always cleared, whether or not info was found.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        // Shown last, after the fields and showingTrackInfo are set.
        this.activity.showDialog(2);
    }
}
