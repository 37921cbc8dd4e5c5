package com.google.android.gms.common;

final class n$1 extends bl {
    n$1(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zznr() {
        return j.zzbX("");
    }
}
