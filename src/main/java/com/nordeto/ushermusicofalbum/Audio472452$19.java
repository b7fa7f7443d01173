package com.nordeto.ushermusicofalbum;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast instead of any track dialog.
 */
final class Audio472452$19 implements Runnable {
    final Audio472452 activity;

    Audio472452$19(Audio472452 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
