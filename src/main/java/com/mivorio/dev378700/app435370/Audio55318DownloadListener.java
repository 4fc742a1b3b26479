/*
 * Passes the outcome of a remote track-info download for one AudioItem back to an Audio55318
 * activity. A downloaded TrackInfo2 goes to showTrackInfo together with the item fixed at
 * construction, and selected failures are stored on the activity.
 */
package com.mivorio.dev378700.app435370;

/**
 * Download callback for one AudioItem on the given activity.
 */
final class Audio55318DownloadListener implements RemoteTrackInfoTask.DownloadListener {
    final Audio55318 activity;
    final AudioItem item;

    Audio55318DownloadListener(Audio55318 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the failing text in lastBadHtml. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
