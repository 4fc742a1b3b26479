package com.mivorio.dev378700.app435370;

final class Audio55332$18 implements Runnable {
    final AudioItem item;
    final Audio55332 audio;

    Audio55332$18(Audio55332 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio55332.access$5300(audio);
        Audio55332.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoYear = "";
        audio.infoDescription = item.description;
        Audio55332.access$5100(audio);
        audio.infoDialogPending = true;
        audio.showDialog(2);
    }
}
