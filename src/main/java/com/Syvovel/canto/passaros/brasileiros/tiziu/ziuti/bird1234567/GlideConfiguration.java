package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Only the decode format is changed here; every other builder field keeps its default.
 */
public class GlideConfiguration implements a {

    // Prefer ARGB_8888 when decoding images.
    @Override
    public final void a(final f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
