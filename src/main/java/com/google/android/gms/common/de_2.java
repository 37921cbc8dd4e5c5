package com.google.android.gms.common;

final class de_2 {
    static final j[] a =
            {new de$1(j.zzbX("")), new de$2(j.zzbX(""))};
}
