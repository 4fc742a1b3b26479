/*
 * Receives the tags read for one track by the asset or uri task and opens the info dialog on the
 * given activity. It closes progress dialog 3 and drops the pending fetch through clearTrackInfo.
 * Then it fills the info fields, calls prepareTrackInfoDialog and opens dialog 2.
 */
package com.mivorio.dev378700.app435370;

final class Audio55330TrackInfoListener
  implements TrackInfoListener
{
  final Audio55330 audio;
  final AudioItem item;

  Audio55330TrackInfoListener(Audio55330 aaudio, AudioItem aitem)
  {
    this.audio = aaudio;
    this.item = aitem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    // The title always comes from the playlist item, never from the read tags.
    this.audio.trackInfoTitle = this.item.title;
    // A null info still opens the dialog, with artist, album and year blanked so values from an
    // earlier track are not shown.
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Cleared for every track.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
