package com.mivorio.dev378700.app435370;

final class Audio55336DownloadListener
  implements RemoteTrackInfoTask.DownloadListener
{
  final Audio55336 audio;
  final AudioItem item;
  
  Audio55336DownloadListener(Audio55336 audio, AudioItem paramAudioItem)
  {
    this.audio = audio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoDownloaded(TrackInfo2 paramTrackInfo)
  {
    audio.showTrackInfo(item, paramTrackInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the error text in lastBadHtml. Any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      audio.lastBadHtml = paramString;
    }
  }
}
