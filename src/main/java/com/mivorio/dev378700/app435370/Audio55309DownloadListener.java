/*
 * Relays the outcome of a RemoteTrackInfoTask for one AudioItem to the outer Audio55309:
 * downloaded stream info is passed with the item to showStreamTrackInfo, and failures go to
 * onError below.
 */
package com.mivorio.dev378700.app435370;

final class Audio55309DownloadListener implements RemoteTrackInfoTask.DownloadListener
{
  final Audio55309 outer;
  final AudioItem item;
  
  Audio55309DownloadListener (Audio55309 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoDownloaded (TrackInfo2 trackInfo)
  {
    this.outer.showStreamTrackInfo (this.item, trackInfo);
  }
  
  @Override
  public final void onError (String url, int code)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml; other errors are ignored.
    if ( (code == -3) || (code == -1) ) this.outer.lastBadHtml = url;
  }
}
