package com.google.android.gms.common;

final class q {
    static final j[] a = {new q$1(j.zzbX("")), new q$2(j.zzbX(""))};
}
