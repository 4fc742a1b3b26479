/*
 * Runnable bound to one Audio55325 activity and one AudioItem. Running it calls removeDialog(3),
 * clearTrackInfo and prepareTrackInfoDialog in that order. It then fills the activity's track info
 * fields from the item alone, with no looked-up info, and sets showingTrackInfo before
 * showDialog(2).
 */
package com.mivorio.dev378700.app435370;

final class Audio55325TrackInfoFallback implements Runnable { final Audio55325 outer; final AudioItem item;

    Audio55325TrackInfoFallback(Audio55325 activity, AudioItem audioItem) {
  this.outer = activity;
  this.item = audioItem;
 }

    @Override
    public final void run() {
  // The dialog shows only the item's own title and description. Every other field is set to an
  // empty string.
  this.outer.removeDialog(3);
  this.outer.clearTrackInfo();
  this.outer.prepareTrackInfoDialog();
  this.outer.trackInfoTitle = this.item.title;
  this.outer.trackInfoArtist = "";
  this.outer.trackInfoAlbum = "";
  this.outer.trackInfoYear = "";
  this.outer.trackInfoShoutcast = "";
  this.outer.trackInfoDescription = this.item.description;
  this.outer.showingTrackInfo = true;
  this.outer.showDialog(2);
 }
}
