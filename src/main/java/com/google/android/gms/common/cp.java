package com.google.android.gms.common;

final class cp {
    // Entries built from fixed byte strings; each also supplies further bytes via zznr().
    static final j a[] = { new bl(j.zzbX("")){
        @Override
        protected byte[] zznr() {
            return j.zzbX("");
        }
    }, new bl(j.zzbX("")){
        @Override
        protected byte[] zznr() {
            return j.zzbX("");
        }
    } };
}
