/*
 * Bridges a remote track-info download for one AudioItem back to the owning Audio55325. Its
 * showTrackInfo receives the downloaded TrackInfo2 together with the item captured at
 * construction. Both references are fixed when the listener is built.
 */
package com.mivorio.dev378700.app435370;

final class Audio55325DownloadListener implements RemoteTrackInfoTask.DownloadListener { final Audio55325 outer; final AudioItem item;

    Audio55325DownloadListener(Audio55325 activity, AudioItem audioItem) {
  this.outer = activity;
  this.item = audioItem;
 }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
  this.outer.showTrackInfo(this.item, trackInfo);
 }

    @Override
    public final void onError(String message, int errorCode) {
  // Only error codes -3 and -1 keep the message in lastBadHtml. All other errors are ignored here.
  if ((errorCode == -3) || (errorCode == -1))
   this.outer.lastBadHtml = message;
 }
}
