package com.nordeto.ushermusicofalbum;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Images are decoded as 32-bit ARGB_8888, keeping alpha and full colour at the cost of
        // more memory.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
