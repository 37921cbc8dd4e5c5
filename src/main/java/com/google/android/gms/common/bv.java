/*
 * Holds a static array of two certificate data entries, each built from Latin-1 bytes and
 * returning bytes again through an overridden supplier method.
 */
package com.google.android.gms.common;

final class bv {
    static final CertData[] CERTS = {new SuppliedCertData(CertData.toLatin1Bytes("")) {
        @Override
        protected final byte[] getSuppliedBytes() {
            return CertData.toLatin1Bytes("");
        }
    }, new SuppliedCertData(CertData.toLatin1Bytes("")) {
        @Override
        protected final byte[] getSuppliedBytes() {
            return CertData.toLatin1Bytes("");
        }
    }};
}
