/*
 * Posted through a Handler when a track's asset cannot be opened, so it runs on the UI thread. It
 * closes progress dialog 3 and calls clearTrackInfo and prepareTrackInfoDialog. It then fills the
 * activity's info fields and opens dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev378700.app435370;

/**
 * Fallback that opens the track info dialog with only title and description; all other fields are
 * cleared so nothing from a previous track remains.
 */
final class Audio55330TrackInfoFallback
  implements Runnable
{
  final Audio55330 audio;
  final AudioItem item;

  Audio55330TrackInfoFallback(Audio55330 aaudio, AudioItem aitem)
  {
    this.audio = aaudio;
    this.item = aitem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
