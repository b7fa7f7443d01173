/*
 * Saves the application instance in a static field during onCreate for code with no Context at
 * hand; it is null until then.
 */
package com.nordeto.ushermusicofalbum;

import android.app.Application;
import android.content.Context;

/**
 * The application; it keeps its context for the helpers that are called without one
 * (NetworkUtils, AudioCacheMap).
 */
public class AudioApplication extends Application {

    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
