/*
 * Passes the result of one item's RemoteTrackInfoTask download to an Audio55332. A success reaches
 * showTrackInfo together with the stored item, and an error may record the url on the activity.
 */
package com.mivorio.dev378700.app435370;

/**
 * Hands a finished track-info download to Audio55332 through showTrackInfo, along with the item it
 * was created for.
 */
final class Audio55332DownloadListener implements RemoteTrackInfoTask.DownloadListener {
    final AudioItem item;
    final Audio55332 audio;

    Audio55332DownloadListener(Audio55332 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
    {
        // trackInfo is passed on unchanged, with no null check here.
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record url; any other code leaves the previous message in place.
        if(code == -3 || code == -1)
            audio.trackInfoErrorMessage = url;
    }
}
