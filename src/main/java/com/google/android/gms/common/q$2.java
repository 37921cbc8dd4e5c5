package com.google.android.gms.common;

final class q$2 extends bl {
    q$2(byte[] data) {
        super(data);
    }

    @Override
    protected byte[] zznr() {
        return j.zzbX("");
    }
}
