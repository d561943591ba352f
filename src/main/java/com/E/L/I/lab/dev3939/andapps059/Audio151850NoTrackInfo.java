/*
 * Closes the owner's dialog 3 and tells the user in a long toast that the track info could not be
 * fetched.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.widget.Toast;

final class Audio151850NoTrackInfo implements Runnable {
    final Audio151850 owner;
    
    Audio151850NoTrackInfo(Audio151850 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
