/*
 * Passes downloaded track info for one fixed AudioItem to the owner's showTrackInfo, and on some
 * errors records the URL on the owner.
 */
package com.mivorio.dev378700.app435370;

final class TrackInfoDownloadListener implements RemoteTrackInfoTask.DownloadListener {
    final Audio55310 owner;
    final AudioItem item;
    TrackInfoDownloadListener(Audio55310 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error) {
        // Any other error code leaves lastBadHtml unchanged.
        if (error == -3 || error == -1) {
            owner.lastBadHtml = url;
        }
    }
}
