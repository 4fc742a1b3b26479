/*
 * Passes the result of a remote track-info download back to the Audio55306 screen it was built
 * for. On success the item and its TrackInfo2 go to handleRemoteTrackInfo. On an error only the
 * URL is passed, to trackInfoError.
 */
package com.mivorio.dev378700.app435370;

final class Audio55306DownloadListener
    implements RemoteTrackInfoTask.DownloadListener
{

    Audio55306DownloadListener(Audio55306 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
    {
        outer.handleRemoteTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the message. Any other code leaves trackInfoError as it was.
        if(code == -3 || code == -1)
            outer.trackInfoError = url;
    }

    private final Audio55306 outer;
    private final AudioItem item;
}
