/*
 * Forwards the result of a RemoteTrackInfoTask for one AudioItem to Audio55323: a downloaded
 * TrackInfo2 goes to showTrackInfo, while a parse or I/O error stores the failing url in lastHtml.
 */
package com.mivorio.dev378700.app435370;

final class AudioItemLoadListener implements RemoteTrackInfoTask.DownloadListener {

    final Audio55323 audio;
    final AudioItem item;

    AudioItemLoadListener(final Audio55323 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Other error codes are ignored.
        if (errorCode == RemoteTrackInfoTask.ERROR_PARSE || errorCode == RemoteTrackInfoTask.ERROR_IO) {
            audio.lastHtml = url;
        }
    }
}
