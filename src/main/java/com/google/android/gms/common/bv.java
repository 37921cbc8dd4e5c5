package com.google.android.gms.common;

final class bv {
    static final j[] a = {new bl(j.zzbX("")) {
        @Override
        protected final byte[] zznr() {
            return j.zzbX("");
        }
    }, new bl(j.zzbX("")) {
        @Override
        protected final byte[] zznr() {
            return j.zzbX("");
        }
    }};
}
