/*
 * Fills the owning Audio55324's track-info fields from a loaded TrackInfo for one AudioItem, then
 * opens dialog 2 in place of dialog 3. The title always comes from the item, not from the
 * TrackInfo. Artist, album and year come from trackInfo when it is non-null and are blank
 * otherwise.
 */
package com.mivorio.dev378700.app435370;

final class Audio55324TrackInfoListener
    implements TrackInfoListener
{

    Audio55324TrackInfoListener(Audio55324 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // trackInfoShoutcast is blanked on every load, whatever trackInfo holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Set before showDialog so code that runs while the dialog opens sees the flag.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio55324 outer;
    final AudioItem item;
}
