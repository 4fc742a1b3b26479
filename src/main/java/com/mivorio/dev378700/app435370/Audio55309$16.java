package com.mivorio.dev378700.app435370;

final class Audio55309$16 implements TrackInfoDownloader.DownloadListener
{
  final Audio55309 this$0;
  final AudioItem val$item;
  
  Audio55309$16 (Audio55309 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo (TrackInfo2 paramTrackInfo2)
  {
    Audio55309.access$3300 (this.this$0, this.val$item, paramTrackInfo2);
  }
  
  @Override
  public final void onDownloadError (String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml; other errors are ignored.
    if ( (paramInt == -3) || (paramInt == -1) ) this.this$0.lastBadHtml = paramString;
  }
}
