package com.nordeto.ushermusicofalbum;

final class AudioActivity$16 implements TrackInfoLoader.Callback {
	final AudioActivity activity;
	final AudioItem item;

	AudioActivity$16(AudioActivity audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult) {
		activity.handleMediaResult(item, trackresult);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -1 and -3 store the message. Other codes leave lastErrorMessage unchanged.
		switch(code) {
		case -1: 
		case -3: 
			activity.lastErrorMessage = message;
			break;
		}
	}
}
