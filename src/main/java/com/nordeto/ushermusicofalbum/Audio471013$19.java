package com.nordeto.ushermusicofalbum;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast instead of any track dialog.
 */
final class Audio471013$19 implements Runnable {
    final Audio471013 activity;

    Audio471013$19(Audio471013 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
