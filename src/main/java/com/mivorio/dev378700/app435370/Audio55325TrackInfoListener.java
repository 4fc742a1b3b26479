/*
 * Callback for a finished track info lookup on one AudioItem. onTrackInfoLoaded copies artist,
 * album and year from the TrackInfo result, and title and description from the item, into the
 * Audio55325 activity's track info fields, then opens dialog 2.
 */
package com.mivorio.dev378700.app435370;

final class Audio55325TrackInfoListener implements TrackInfoListener { final Audio55325 outer; final AudioItem item;

    Audio55325TrackInfoListener(Audio55325 activity, AudioItem audioItem) {
  this.outer = activity;
  this.item = audioItem;
 }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
  // Dialog 3 is removed and the old info is cleared before any field is set, so no value from a
  // previous track remains in dialog 2.
  this.outer.removeDialog(3);
  this.outer.clearTrackInfo();
  this.outer.trackInfoTitle = this.item.title;

  if (trackInfo != null) {
   this.outer.trackInfoArtist = trackInfo.artist;
   this.outer.trackInfoAlbum = trackInfo.album;
   this.outer.trackInfoYear = trackInfo.year;
  }
  else {
   // A null result still opens the dialog, with artist, album and year left blank.
   this.outer.trackInfoArtist = "";
   this.outer.trackInfoAlbum = "";
   this.outer.trackInfoYear = "";
  }

  // The shoutcast text is always blank on this path; only the three fields from TrackInfo come
  // from the lookup.
  this.outer.trackInfoShoutcast = "";
  this.outer.trackInfoDescription = this.item.description;

  this.outer.showingTrackInfo = true;
  this.outer.prepareTrackInfoDialog();
  this.outer.showDialog(2);
 }
}
