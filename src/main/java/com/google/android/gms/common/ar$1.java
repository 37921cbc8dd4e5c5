package com.google.android.gms.common;

final class ar$1 extends bl {
    ar$1(byte[] _arr) { super(_arr); }

    @Override
    protected byte[] zznr() {
        return j.zzbX("");
    }
}
