package com.google.android.gms.common;

final class az {
    // Two entries; each returns its bytes from j.zzbX through zznr()
    static final j[] a = {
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
