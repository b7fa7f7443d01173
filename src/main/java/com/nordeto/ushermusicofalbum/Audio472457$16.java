package com.nordeto.ushermusicofalbum;

final class Audio472457$16
implements TrackInfoLoader.Callback {
    final AudioItem item;
    final Audio472457 audio;

    Audio472457$16(Audio472457 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // The result is forwarded together with the item captured when this callback was made.
        this.audio.handleMediaResult(this.item, trackResult);
    }

    @Override
    public final void onError(String message, int code) {
        // only these codes keep the message
        if (-3 == code || -1 == code) {
            // Each matching message overwrites the previous one, so the field holds only the
            // latest.
            this.audio.lastErrorMessage = message;
        }
    }
}
