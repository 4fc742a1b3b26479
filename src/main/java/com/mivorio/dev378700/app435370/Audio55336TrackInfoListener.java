/*
 * Receives a loaded TrackInfo for one item and shows it in dialog 2. Title and description always
 * come from the item, while artist, album and year come from the result when there is one.
 */
package com.mivorio.dev378700.app435370;

final class Audio55336TrackInfoListener
  implements TrackInfoListener
{
  final Audio55336 audio;
  final AudioItem item;
  
  Audio55336TrackInfoListener(Audio55336 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. The fields are reset first so that no values
    // from a previous track remain.
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.trackInfoTitle = item.title;
    // With no track info, artist, album and year are blank, while title and description still come
    // from the item.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // The shoutcast field is always blank on this path.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.showingTrackInfo = true;
    // Unlike the fallback, which releases the task right after the reset, this path releases it
    // only once every field is filled and just before dialog 2 opens.
    audio.releaseTrackInfoTask();
    audio.showDialog(2);
  }
}
