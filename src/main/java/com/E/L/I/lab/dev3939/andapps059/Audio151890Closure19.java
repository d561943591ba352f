package com.E.L.I.lab.dev3939.andapps059;

import android.widget.Toast;

final class Audio151890Closure19 implements Runnable {
    final Audio151890 owner;
    
    Audio151890Closure19(Audio151890 audio151890) {
        owner = audio151890;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
