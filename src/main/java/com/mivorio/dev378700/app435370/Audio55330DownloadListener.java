/*
 * Receives the result of one remote stream-info download made for a single AudioItem. On success,
 * the info and that item are passed together to the activity's showTrackInfo.
 */
package com.mivorio.dev378700.app435370;

/**
 * Download callback tied to one AudioItem.
 */
final class Audio55330DownloadListener
  implements RemoteTrackInfoTask.DownloadListener
{
  final Audio55330 audio;
  final AudioItem item;

  Audio55330DownloadListener(Audio55330 aaudio, AudioItem aitem)
  {
    this.audio = aaudio;
    this.item = aitem;
  }

  @Override
  public final void onError(String html, int result)
  {
    // Only results -3 and -1 keep the returned html; other errors are ignored.
    if ((result == -3) || (result == -1))
      this.audio.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfoDownloaded(TrackInfo2 info)
  {
    this.audio.showTrackInfo(this.item, info);
  }
}
