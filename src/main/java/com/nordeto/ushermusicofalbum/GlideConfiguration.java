/*
 * A Glide module that makes Glide prefer decoding into 32-bit ARGB_8888 bitmaps, full colour with
 * alpha at more memory per pixel, and registers no further components.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
