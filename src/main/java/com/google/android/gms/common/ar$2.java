package com.google.android.gms.common;

final class ar$2 extends bl {
    ar$2(byte[] _arr) { super(_arr); }

    @Override
    protected byte[] zznr() {
        return j.zzbX("");
    }
}
