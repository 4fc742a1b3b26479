package com.mivorio.dev378700.app435370;

final class Audio55328$16 implements TrackInfoRetriever.Listener {
   final Audio55328 outer;
   final AudioItem item;


   Audio55328$16(Audio55328 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      Audio55328.access$3300(this.outer, this.item, trackInfo);
   }

   @Override
   public final void onStatus(String message, int status) {
      // Only statuses -3 and -1 store their message. Every other status leaves trackInfoMessage
      // unchanged.
      if(status == -3 || status == -1) {
         this.outer.trackInfoMessage = message;
      }

   }
}
