package com.google.android.gms.common;

final class cq {
    // Entry built from a fixed byte string; it also supplies further bytes via getSuppliedBytes().
    static final CertData CERTS[] = { new SuppliedCertData(CertData.toLatin1Bytes("")){
        @Override
        protected byte[] getSuppliedBytes() {
            return CertData.toLatin1Bytes("");
        }
    } };
}
