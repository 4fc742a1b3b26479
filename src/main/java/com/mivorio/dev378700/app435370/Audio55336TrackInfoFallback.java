/*
 * Runnable that shows dialog 2 for one item without any lookup result. It closes dialog 3, resets
 * and releases the track-info state, and then fills only the title and description from the item.
 */
package com.mivorio.dev378700.app435370;

final class Audio55336TrackInfoFallback
  implements Runnable
{
  final Audio55336 audio;
  final AudioItem item;
  
  Audio55336TrackInfoFallback(Audio55336 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Used when no lookup is made. The fields are filled from the item alone, and the other fields
    // are left blank.
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.releaseTrackInfoTask();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The flag is set before dialog 2 is requested, as in Audio55336TrackInfoListener.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
