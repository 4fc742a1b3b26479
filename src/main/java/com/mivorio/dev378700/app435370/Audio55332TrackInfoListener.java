package com.mivorio.dev378700.app435370;

final class Audio55332TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio55332 audio;

    Audio55332TrackInfoListener(Audio55332 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    /**
     * Shows dialog 2 in place of dialog 3. A null trackinfo still shows it, with artist, album and
     * genre empty.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.infoTitle = item.title;
        if(trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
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
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
