/*
 * Runnable that fills an Audio55328 screen's track fields from its item alone and opens dialog 2.
 * It removes waiting dialog 3 first, then clears the finished fetch and resets the dialog through
 * the screen's helpers before the fields are written.
 */
package com.mivorio.dev378700.app435370;

final class Audio55328TrackInfoFallback implements Runnable {
   final Audio55328 outer;
   final AudioItem item;


   Audio55328TrackInfoFallback(Audio55328 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.clearTrackInfo();
      this.outer.prepareTrackInfoDialog();
      // Same values as the metadata listener's null case: title and description come from the
      // item, and everything else is blank.
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
      this.outer.trackComment = "";
      this.outer.trackDescription = this.item.description;
      // The ready flag is set before dialog 2 is shown.
      this.outer.trackInfoReady = true;
      this.outer.showDialog(2);
   }
}
