/*
 * Callback for a remote track-info download made on behalf of one AudioItem in Audio55319. A
 * downloaded TrackInfo2 goes to owner.showTrackInfo with the stored item, while an error may
 * record the returned content in lastBadHtml.
 */
package com.mivorio.dev378700.app435370;

final class Audio55319DownloadListener implements RemoteTrackInfoTask.DownloadListener {
    
    final Audio55319 owner;
    final AudioItem item;
    
    Audio55319DownloadListener(Audio55319 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
        owner.showTrackInfo(this.item, trackInfo); 
    }
    
    @Override
    public final void onError(String htmlContent, int errorCode) {
        // HTML is kept only for error codes -3 and -1. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = htmlContent;
        }
    }
    
}
