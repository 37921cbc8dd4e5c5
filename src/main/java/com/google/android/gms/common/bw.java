package com.google.android.gms.common;

final class bw {

    static final j[] a = new j[] {
            /*0*/new bl(j.zzbX("")) {
                @Override
                protected byte[] zznr() {
                    return j.zzbX("");
                }
            }, /*1*/new bl(j.zzbX("")) {
                @Override
                protected byte[] zznr() {
                    return j.zzbX("");
                }
            }};
}
