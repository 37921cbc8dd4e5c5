package com.google.android.gms.common;

final class cq {
    // Entry built from a fixed byte string; it also supplies further bytes via zznr().
    static final j a[] = { new bl(j.zzbX("")){
        @Override
        protected byte[] zznr() {
            return j.zzbX("");
        }
    } };
}
