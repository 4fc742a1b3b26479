package com.mivorio.dev378700.app435370;

// Referenced classes of package com.mivorio.dev378700.app435370:
//            RemoteTrackInfoTask, Audio55306, AudioItem

final class Audio55306DownloadListener
    implements RemoteTrackInfoTask.DownloadListener
{

    Audio55306DownloadListener(Audio55306 audio55306, AudioItem audioitem)
    {
        outer = audio55306;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackinfo2)
    {
        outer.handleRemoteTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message. Any other code leaves trackInfoError as it was.
        if(i == -3 || i == -1)
            outer.trackInfoError = s;
    }

    private final Audio55306 outer;
    private final AudioItem item;
}
