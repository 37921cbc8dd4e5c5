package com.google.android.gms.common;

final class cg {

    static final j[] a = new j[]{new bl(j.zzbX("")) {
        @Override // com.google.android.gms.common.bl
        protected byte[] zznr() {
            return j.zzbX("");
        }
    }, new bl(j.zzbX("")) {
        @Override // com.google.android.gms.common.bl
        protected byte[] zznr() {
            return j.zzbX("");
        }
    }};

}
