package com.google.android.gms.common;

final class df$2 extends bl {
    df$2(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zznr() {
        return j.zzbX("");
    }
}
