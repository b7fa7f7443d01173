package com.nordeto.ushermusicofalbum;

final class AudioActivity$16 implements TrackInfoLoader.Callback {
	final AudioActivity this$0;
	final AudioItem item;

	AudioActivity$16(AudioActivity audio, AudioItem audioitem) {
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult) {
		this$0.handleMediaResult(item, trackresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 store the message. Other codes leave lastErrorMessage unchanged.
		switch(i) {
		case -1: 
		case -3: 
			this$0.lastErrorMessage = s;
			break;
		}
	}
}
