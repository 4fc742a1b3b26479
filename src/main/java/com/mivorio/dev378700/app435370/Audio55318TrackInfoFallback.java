/*
 * Runnable that puts Audio55318 into its track-info state from the AudioItem alone. Dialog 3 is
 * removed, the activity's clear and prepare steps run, the item's title and description are copied
 * in, and dialog 2 is opened.
 */
package com.mivorio.dev378700.app435370;

/**
 * Shows the track info dialog for one AudioItem using only its own title and description.
 */
final class Audio55318TrackInfoFallback implements Runnable {
    final Audio55318 activity;
    final AudioItem item;

    Audio55318TrackInfoFallback(Audio55318 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // prepareTrackInfoDialog runs here before any field is written, while the listener for a
        // real result calls it after the fields are set.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        // Cleared so values from an earlier track are not shown.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        // Shown only after the fields are updated.
        this.activity.showDialog(2);
    }
}
