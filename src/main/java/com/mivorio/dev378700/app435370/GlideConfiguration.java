package com.mivorio.dev378700.app435370;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Asks for ARGB_8888 decoding, four bytes per pixel with alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
