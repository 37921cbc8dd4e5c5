package com.google.android.gms.common;

final class n$2 extends bl {
    n$2(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zznr() {
        return j.zzbX("");
    }
}
