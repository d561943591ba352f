/*
 * Removes the owner's dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.widget.Toast;

final class Audio151890NoTrackInfo implements Runnable {
    final Audio151890 owner;
    
    Audio151890NoTrackInfo(Audio151890 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
