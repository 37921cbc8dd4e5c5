package com.google.android.gms.common;

final class de$1 extends bl {
    de$1(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zznr() {
        return j.zzbX("");
    }
}
