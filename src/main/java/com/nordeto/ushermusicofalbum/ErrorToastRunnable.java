/*
 * A Runnable that removes dialog 3 from its Audio472459 owner and then shows a long toast saying
 * the track info could not be obtained, with the owner as the Toast context.
 */
package com.nordeto.ushermusicofalbum;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audio472459 owner;

    ErrorToastRunnable(final Audio472459 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
