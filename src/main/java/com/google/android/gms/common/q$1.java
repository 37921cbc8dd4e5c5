package com.google.android.gms.common;

final class q$1 extends bl {
    q$1(byte[] data) {
        super(data);
    }

    @Override
    protected byte[] zznr() {
        return j.zzbX("");
    }
}
