package com.nordeto.ushermusicofalbum;

/**
 * Forwards media results for the captured item to the activity and records selected error
 * messages.
 */
final class Audio472452$16 implements TrackInfoLoader.Callback {
    final Audio472452         activity;
    final AudioItem           item;

    Audio472452$16(Audio472452 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.activity.handleMediaResult(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 store the message in lastErrorMessage. Codes -2, -4 and any other
        // code are ignored.
        switch (code) {
            case -4:
            case -2:
            default:
                break;

            case -3:
            case -1:
                this.activity.lastErrorMessage = message;
                break;
        }
    }
}
