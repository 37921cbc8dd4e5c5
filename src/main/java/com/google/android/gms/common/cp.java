package com.google.android.gms.common;

final class cp {
    // Entries built from fixed byte strings; each also supplies further bytes via getSuppliedBytes().
    static final CertData CERTS[] = { new SuppliedCertData(CertData.toLatin1Bytes("")){
        @Override
        protected byte[] getSuppliedBytes() {
            return CertData.toLatin1Bytes("");
        }
    }, new SuppliedCertData(CertData.toLatin1Bytes("")){
        @Override
        protected byte[] getSuppliedBytes() {
            return CertData.toLatin1Bytes("");
        }
    } };
}
