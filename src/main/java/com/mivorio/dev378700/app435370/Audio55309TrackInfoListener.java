package com.mivorio.dev378700.app435370;

final class Audio55309TrackInfoListener implements TrackInfoListener
{
  final Audio55309 this$0;
  final AudioItem val$item;
  
  Audio55309TrackInfoListener (Audio55309 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded (TrackInfo paramTrackInfo)
  {
    // Dialog 3 and the finished fetch are removed before dialog 2 opens with the new fields.
    this.this$0.removeDialog (3);
    this.this$0.clearTrackInfo ();
    this.this$0.trackTitle = this.val$item.title;
    // Without track info the fields are set to empty strings rather than kept from a previous
    // track.
    if ( paramTrackInfo != null )
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    // Always cleared; title and description come from the item, not the track info.
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog ();
    this.this$0.showDialog (2);
  }
}
