package com.E.L.I.lab.dev3939.andapps059;

final class Audio151850Closure17 implements TrackInfoCallback {
    final Audio151850 owner;
    final AudioItem item;
    
    Audio151850Closure17(Audio151850 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoReceived(TrackInfo info) {
        owner.removeDialog(3);
        Audio151850.access$5300(owner);
        
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist =
            owner.trackInfoAlbum =
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio151850.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio151850.access$5500(owner);
        owner.showDialog(2);
    }
}
