package com.google.android.gms.common;

final class ci {
    static final bl[] a = {
            new bl(j.zzbX("")) {
                @Override
                protected byte[] zznr() {
                    return j.zzbX("");
                }
            },
            new bl(j.zzbX("")) {
                @Override
                protected byte[] zznr() {
                    return j.zzbX("");
                }
            }
    };
}
