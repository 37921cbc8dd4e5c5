package com.google.android.gms.common;

final class bs {
    static final j[] a = new j[]{new bl(j.zzbX("")) {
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
