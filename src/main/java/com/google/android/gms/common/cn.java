package com.google.android.gms.common;

final class cn {
    static final j[] a;

    static {
        j[] byteSources = new j[2];
        byteSources[0] = new bl(j.zzbX("")) {
            @Override
            protected byte[] zznr() {
                return j.zzbX("");
            }
        };
        byteSources[1] = new bl(j.zzbX("")) {
            @Override
            protected byte[] zznr() {
                return j.zzbX("");
            }
        };
        a = byteSources;
    }
}
