package com.nordeto.ushermusicofalbum;

import android.widget.Toast;

final class AudioActivity$19 implements Runnable {
	final AudioActivity activity;

	AudioActivity$19(AudioActivity audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// No info dialog is shown on this path.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
