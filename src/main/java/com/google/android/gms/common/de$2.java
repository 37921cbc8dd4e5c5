package com.google.android.gms.common;

final class de$2 extends bl {
    de$2(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zznr() {
        return j.zzbX("");
    }
}
