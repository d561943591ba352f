package com.E.L.I.lab.dev3939.andapps059;

// Fills in the track info fields and shows the track info dialog.
final class Audio151890Closure17 implements TrackInfoCallback {
    final Audio151890 owner;
    final AudioItem item;
    
    Audio151890Closure17(Audio151890 audio151890, AudioItem audioitem) {
        owner = audio151890;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio151890.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio151890.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio151890.access$5500(owner);
        owner.showDialog(2);
    }
}
