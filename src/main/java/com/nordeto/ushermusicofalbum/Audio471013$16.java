package com.nordeto.ushermusicofalbum;

/**
 * Forwards media results for the captured item to the activity and records selected error
 * messages.
 */
final class Audio471013$16 implements TrackInfoLoader.Callback {
    final Audio471013         activity;
    final AudioItem           item;

    Audio471013$16(Audio471013 Audio471013, AudioItem AudioItem) {
        this.activity = Audio471013;
        this.item = AudioItem;
    }

    @Override
    public final void onResult(TrackResult Audio471013_MediaResult) {
        this.activity.handleMediaResult(this.item, Audio471013_MediaResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 store the message in lastErrorMessage. Codes -2, -4 and any other
        // code are ignored.
        switch (i) {
            case -4:
            case -2:
            default:
                break;

            case -3:
            case -1:
                this.activity.lastErrorMessage = s;
                break;
        }
    }
}
