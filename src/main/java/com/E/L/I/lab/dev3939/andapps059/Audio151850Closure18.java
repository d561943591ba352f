package com.E.L.I.lab.dev3939.andapps059;

final class Audio151850Closure18 implements Runnable {
    final Audio151850 owner;
    final AudioItem item;
    
    Audio151850Closure18(Audio151850 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio151850.access$5300(owner);
        Audio151850.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist =
        owner.trackInfoAlbum =
        owner.trackInfoYear =
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio151850.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
