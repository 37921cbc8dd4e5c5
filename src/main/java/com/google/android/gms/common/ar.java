package com.google.android.gms.common;

final class ar {
    static final j[] a = {
            new ar$1(j.zzbX("")),
            new ar$2(j.zzbX(""))
    };
}
