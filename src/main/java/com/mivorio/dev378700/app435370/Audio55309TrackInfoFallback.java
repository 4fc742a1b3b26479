package com.mivorio.dev378700.app435370;

final class Audio55309TrackInfoFallback implements Runnable
{
  final Audio55309 this$0;
  final AudioItem val$item;
  
  Audio55309TrackInfoFallback (Audio55309 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run ()
  {
    // Same result as a null track info, but the dialog is prepared before the fields are
    // set.
    this.this$0.removeDialog (3);
    this.this$0.clearTrackInfo ();
    this.this$0.prepareTrackInfoDialog ();
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog (2);
  }
}
