package com.google.android.gms.common;

final class z {
    static final j[] a = {new bl(j.zzbX("")) {
        @Override
        protected byte[] zznr() {
            return j.zzbX("");
        }
    }, new bl(j.zzbX("")) {
        @Override
        protected byte[] zznr() {
            return j.zzbX("");
        }
    }};

}
