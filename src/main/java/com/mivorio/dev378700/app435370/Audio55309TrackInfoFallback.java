/*
 * Opens dialog 2 of the outer Audio55309 for one item when its tags could not be read. It calls
 * clearTrackInfo and prepareTrackInfoDialog on the outer activity, then takes title and
 * description from the item and blanks artist, album, year and stream fields.
 */
package com.mivorio.dev378700.app435370;

final class Audio55309TrackInfoFallback implements Runnable
{
  final Audio55309 outer;
  final AudioItem item;
  
  Audio55309TrackInfoFallback (Audio55309 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run ()
  {
    // Same result as a null track info, but the dialog is prepared before the fields are
    // set.
    this.outer.removeDialog (3);
    this.outer.clearTrackInfo ();
    this.outer.prepareTrackInfoDialog ();
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog (2);
  }
}
