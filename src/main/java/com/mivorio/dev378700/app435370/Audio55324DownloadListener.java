package com.mivorio.dev378700.app435370;

final class Audio55324DownloadListener
    implements RemoteTrackInfoTask.DownloadListener
{

    Audio55324DownloadListener(Audio55324 audio55324, AudioItem audioitem)
    {
        outer = audio55324;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackinfo2)
    {
        outer.onTrackInfoLoaded(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; other failures are ignored.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }

    final Audio55324 outer;
    final AudioItem item;
}
