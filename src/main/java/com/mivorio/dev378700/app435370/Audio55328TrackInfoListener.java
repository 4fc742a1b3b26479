/*
 * Applies metadata loaded for one AudioItem to its Audio55328 screen and opens dialog 2. It
 * removes waiting dialog 3 and clears the finished fetch, then takes title and description from
 * the item and artist, album and genre from the metadata.
 */
package com.mivorio.dev378700.app435370;

final class Audio55328TrackInfoListener implements TrackInfoListener {
   final Audio55328 outer;
   final AudioItem item;


   Audio55328TrackInfoListener(Audio55328 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo metadata) {
      this.outer.removeDialog(3);
      this.outer.clearTrackInfo();
      this.outer.trackTitle = this.item.title;
      // A null result still opens the dialog, with those three fields blank.
      if(metadata != null) {
         this.outer.trackArtist = metadata.artist;
         this.outer.trackAlbum = metadata.album;
         this.outer.trackGenre = metadata.genre;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackGenre = "";
      }

      // The comment is always cleared. Metadata never supplies it here.
      this.outer.trackComment = "";
      this.outer.trackDescription = this.item.description;
      // All track fields are assigned before the ready flag is set and dialog 2 is shown, so the
      // dialog reads this item's values.
      this.outer.trackInfoReady = true;
      this.outer.prepareTrackInfoDialog();
      this.outer.showDialog(2);
   }
}
