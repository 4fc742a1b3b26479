package com.mivorio.dev378700.app435370;

/**
 * Fallback that opens the track info dialog with only title and description; all other fields are
 * cleared so nothing from a previous track remains.
 */
final class Audio55330$18
  implements Runnable
{
  final Audio55330 audio;
  final AudioItem item;

  Audio55330$18(Audio55330 aaudio, AudioItem aitem)
  {
    this.audio = aaudio;
    this.item = aitem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio55330.access$5300(this.audio);
    Audio55330.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio55330.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
