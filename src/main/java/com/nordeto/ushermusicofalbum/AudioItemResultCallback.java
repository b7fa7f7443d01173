/*
 * Passes track-info results for one AudioItem back to the Audio472459 that owns it: a result goes
 * to applyTrackResult, and an error with code -3 or -1 stores its message in the owner's
 * errorMessage.
 */
package com.nordeto.ushermusicofalbum;

final class AudioItemResultCallback implements TrackInfoLoader.Callback {
    final Audio472459 owner;
    final AudioItem item;

    AudioItemResultCallback (final Audio472459 owner,
                            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        Audio472459.applyTrackResult(owner, item, trackResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Any other error code is ignored and leaves errorMessage unchanged.
        switch (code) {
            case -3:  
            case -1: {
                owner.errorMessage = message; 
                break;
            }
        }    
    }

}
