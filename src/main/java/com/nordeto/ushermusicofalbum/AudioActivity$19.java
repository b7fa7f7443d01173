package com.nordeto.ushermusicofalbum;

import android.widget.Toast;

final class AudioActivity$19 implements Runnable {
	final AudioActivity this$0;

	AudioActivity$19(AudioActivity audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. No info dialog is shown on this path.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
