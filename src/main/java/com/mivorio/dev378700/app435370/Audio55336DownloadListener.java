/*
 * Receives the outcome of a remote track-info download for one item. A result is passed to
 * showTrackInfo with the item. Some errors store the failing url in lastBadHtml.
 */
package com.mivorio.dev378700.app435370;

final class Audio55336DownloadListener
  implements RemoteTrackInfoTask.DownloadListener
{
  final Audio55336 audio;
  final AudioItem item;
  
  Audio55336DownloadListener(Audio55336 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
  {
    audio.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the error text in lastBadHtml. Any other code is ignored.
    if ((code == -3) || (code == -1)) {
      audio.lastBadHtml = url;
    }
  }
}
