/*
 * Receives the track-info result for one item and moves Audio55332 from dialog 3 to dialog 2.
 * Title and description come from the item, and artist, album and genre from the result.
 */
package com.mivorio.dev378700.app435370;

final class Audio55332TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio55332 audio;

    Audio55332TrackInfoListener(Audio55332 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 in place of dialog 3. A null trackInfo still shows it, with artist, album and
     * genre empty.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The title always comes from the playlist item, never from trackInfo.
        audio.infoTitle = item.title;
        if(trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // The year is always cleared, even when track info was found.
        audio.infoYear = "";
        audio.infoDescription = item.description;
        audio.infoDialogPending = true;
        // prepareTrackInfoDialog runs only after every field has been set.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
