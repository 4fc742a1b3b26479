package com.mivorio.dev378700.app435370;

final class Audio55319$16 implements RemoteTrackInfoTask.DownloadListener {
    
    final Audio55319 owner;
    final AudioItem item;
    
    Audio55319$16(Audio55319 audio55319, AudioItem item) {
        this.owner = audio55319;
        this.item = item;
    }

    @Override
    public final void onItemResolved(TrackInfo2 item) {
        Audio55319.showTrackInfo(owner, this.item, item); 
    }
    
    @Override
    public final void onItemError(String htmlContent, int errorCode) {
        // HTML is kept only for error codes -3 and -1. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = htmlContent;
        }
    }
    
}
