package com.google.android.gms.common;

final class n {
    static final j[] a = new j[]{
            new n$1(j.zzbX("")),
            new n$2(j.zzbX(""))
    };
}
