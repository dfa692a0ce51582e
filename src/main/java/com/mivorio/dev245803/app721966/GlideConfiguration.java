package com.mivorio.dev245803.app721966;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers 32-bit ARGB_8888 decoding, keeping alpha and full color depth.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
