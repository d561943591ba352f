/*
 * On receiving the track info for one item, closes dialog 3 and clears pendingItem. It copies
 * title and description from the item and artist, album and year from the result, and blanks the
 * shoutcast field. It then resets scroll, clears metadataTask and opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps059;

// Fills in the track info fields and shows the track info dialog.
final class Audio151890TrackInfoListener implements TrackInfoCallback {
    final Audio151890 owner;
    final AudioItem item;
    
    Audio151890TrackInfoListener(Audio151890 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.metadataTask = null;
        owner.showDialog(2);
    }
}
