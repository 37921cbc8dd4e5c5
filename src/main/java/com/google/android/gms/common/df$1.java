package com.google.android.gms.common;

final class df$1 extends bl {
    df$1(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zznr() {
        return j.zzbX("");
    }
}
