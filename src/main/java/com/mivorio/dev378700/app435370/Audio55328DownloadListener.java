/*
 * Passes the result of a remote track-info download to its Audio55328 screen. Success goes to
 * showStreamTrackInfo with the item captured at construction, and an error can only record its
 * message in trackInfoMessage.
 */
package com.mivorio.dev378700.app435370;

final class Audio55328DownloadListener implements RemoteTrackInfoTask.DownloadListener {
   final Audio55328 outer;
   final AudioItem item;


   Audio55328DownloadListener(Audio55328 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
      // The item shown is the one captured at construction, not anything taken from the download.
      this.outer.showStreamTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String message, int status) {
      // Only statuses -3 and -1 store their message. Every other status leaves trackInfoMessage
      // unchanged.
      if(status == -3 || status == -1) {
         this.outer.trackInfoMessage = message;
      }

   }
}
