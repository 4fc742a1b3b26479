/*
 * Passes the result of a remote track-info download to Audio55307: a downloaded TrackInfo2 is
 * shown for the stored item, and an error with status -1 or -3 keeps its html in lastHtml.
 */
package com.mivorio.dev378700.app435370;

final class Audio55307DownloadListener implements RemoteTrackInfoTask.DownloadListener {
    final Audio55307 audio;
    final AudioItem item;

    Audio55307DownloadListener(Audio55307 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
        this.audio.showStreamInfo(this.item, trackInfo);
    }
    @Override
    public final void onError(String html, int status) {
        // Any other status is ignored, so lastHtml keeps whatever it held before.
        switch (status) {
            case -3:
            case -1:
                this.audio.lastHtml = html;
                break;
        }
    }
}
