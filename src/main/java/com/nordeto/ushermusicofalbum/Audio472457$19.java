package com.nordeto.ushermusicofalbum;

import android.widget.Toast;

final class Audio472457$19
implements Runnable {
    final Audio472457 audio;

    Audio472457$19(Audio472457 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The progress dialog is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
