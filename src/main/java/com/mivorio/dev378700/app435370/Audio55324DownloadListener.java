/*
 * Has the same role as the Audio55322 listener, but for Audio55324. A downloaded TrackInfo2 goes
 * to the owner's onTrackInfoLoaded with the stored item, and a -3 or -1 error writes the failing
 * url into lastBadHtml.
 */
package com.mivorio.dev378700.app435370;

final class Audio55324DownloadListener
    implements RemoteTrackInfoTask.DownloadListener
{

    Audio55324DownloadListener(Audio55324 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
    {
        outer.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; other failures are ignored.
        if (code == -3 || code == -1)
        {
            outer.lastBadHtml = url;
        }
    }

    final Audio55324 outer;
    final AudioItem item;
}
