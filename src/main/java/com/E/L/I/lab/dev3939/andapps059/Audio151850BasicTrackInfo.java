/*
 * Shows the owner's track info dialog for one item using only the item's title and description. It
 * closes dialog 3, drops the pending track and task, and blanks the artist, album, year and
 * shoutcast fields. It then resets the scroll offset and opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps059;

final class Audio151850BasicTrackInfo implements Runnable {
    final Audio151850 owner;
    final AudioItem item;
    
    Audio151850BasicTrackInfo(Audio151850 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrack = null;
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist =
        owner.trackInfoAlbum =
        owner.trackInfoYear =
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
