package com.E.L.I.lab.dev3939.andapps059;

final class Audio151890Closure18 implements Runnable {
    final Audio151890 owner;
    final AudioItem item;
    
    Audio151890Closure18(Audio151890 audio151890, AudioItem audioitem) {
        owner = audio151890;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio151890.access$5300(owner);
        Audio151890.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio151890.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
