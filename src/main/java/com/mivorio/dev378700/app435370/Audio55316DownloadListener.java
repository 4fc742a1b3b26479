/*
 * Result callback for a RemoteTrackInfoTask started for one item on Audio55316. Success passes the
 * item and the downloaded result to showTrackInfo. onError only filters by result code and never
 * shows a dialog or a toast itself.
 */
package com.mivorio.dev378700.app435370;

final class Audio55316DownloadListener implements RemoteTrackInfoTask.DownloadListener {
    final Audio55316 outer;
    private final AudioItem item;

    Audio55316DownloadListener(Audio55316 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int result) {
        // Only results -3 and -1 keep the bad HTML on the outer object; other errors are dropped
        // here.
        if ((result == -3) || (result == -1)) {
            this.outer.lastBadHtml = badHtml;
        }
    }
}
