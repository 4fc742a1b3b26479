package com.mivorio.dev378700.app435370;

/**
 * Hands a finished track-info download to Audio55332 through showTrackInfo, along with the item it
 * was created for.
 */
final class Audio55332DownloadListener implements RemoteTrackInfoTask.DownloadListener {
    final AudioItem item;
    final Audio55332 audio;

    Audio55332DownloadListener(Audio55332 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackinfo2)
    {
        audio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record s; any other code leaves the previous message in place.
        if(i == -3 || i == -1)
            audio.trackInfoErrorMessage = s;
    }
}
