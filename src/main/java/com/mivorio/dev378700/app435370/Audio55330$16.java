package com.mivorio.dev378700.app435370;

/**
 * Download callback tied to one AudioItem.
 */
final class Audio55330$16
  implements RemoteTrackInfoTask.DownloadListener
{
  final Audio55330 audio;
  final AudioItem item;

  Audio55330$16(Audio55330 aaudio, AudioItem aitem)
  {
    this.audio = aaudio;
    this.item = aitem;
  }

  @Override
  public final void onItemError(String html, int result)
  {
    // Only results -3 and -1 keep the returned html; other errors are ignored.
    if ((result == -3) || (result == -1))
      this.audio.lastBadHtml = html;
  }

  @Override
  public final void onItemLoaded(TrackInfo2 info)
  {
    Audio55330.access$3300(this.audio, this.item, info);
  }
}
