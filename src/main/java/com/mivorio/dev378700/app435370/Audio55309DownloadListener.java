package com.mivorio.dev378700.app435370;

final class Audio55309DownloadListener implements RemoteTrackInfoTask.DownloadListener
{
  final Audio55309 this$0;
  final AudioItem val$item;
  
  Audio55309DownloadListener (Audio55309 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoDownloaded (TrackInfo2 paramTrackInfo2)
  {
    this.this$0.showStreamTrackInfo (this.val$item, paramTrackInfo2);
  }
  
  @Override
  public final void onError (String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml; other errors are ignored.
    if ( (paramInt == -3) || (paramInt == -1) ) this.this$0.lastBadHtml = paramString;
  }
}
