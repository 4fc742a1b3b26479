/*
 * Receives a finished tag read for one AudioItem and shows it in dialog 2 of the outer Audio55309.
 * Title and description come from the item and artist, album and year from the TrackInfo, so the
 * dialog keeps the item's own title even when the tags name another. prepareTrackInfoDialog runs
 * after the fields are set and before showDialog(2).
 */
package com.mivorio.dev378700.app435370;

final class Audio55309TrackInfoListener implements TrackInfoListener
{
  final Audio55309 outer;
  final AudioItem item;
  
  Audio55309TrackInfoListener (Audio55309 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded (TrackInfo trackInfo)
  {
    // Dialog 3 and the finished fetch are removed before dialog 2 opens with the new fields.
    this.outer.removeDialog (3);
    this.outer.clearTrackInfo ();
    this.outer.trackTitle = this.item.title;
    // Without track info the fields are set to empty strings rather than kept from a previous
    // track.
    if ( trackInfo != null )
    {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackYear = trackInfo.year;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    }
    // Always cleared; title and description come from the item, not the track info.
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog ();
    this.outer.showDialog (2);
  }
}
