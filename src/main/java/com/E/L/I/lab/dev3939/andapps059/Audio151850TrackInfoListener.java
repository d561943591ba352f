/*
 * Receives the looked-up track info for one item and opens the owner's track info dialog. It
 * closes dialog 3 and clears the pending track. It fills title and description from the item and
 * artist, album and year from the result. Last, it clears the pending task and opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps059;

final class Audio151850TrackInfoListener implements TrackInfoCallback {
    final Audio151850 owner;
    final AudioItem item;
    
    Audio151850TrackInfoListener(Audio151850 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoReceived(TrackInfo info) {
        owner.removeDialog(3);
        owner.pendingTrack = null;
        
        owner.trackInfoTitle = item.title;
        // With a null result the three fields become empty strings rather than null; the shoutcast
        // field is blanked either way.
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTask = null;
        owner.showDialog(2);
    }
}
