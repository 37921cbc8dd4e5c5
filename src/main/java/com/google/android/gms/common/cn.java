/*
 * Builds, once at class initialization, a two-element CertData array whose entries are both
 * anonymous SuppliedCertData subclasses, each taking its constructor bytes and its overridden
 * getSuppliedBytes result from CertData.toLatin1Bytes.
 */
package com.google.android.gms.common;

final class cn {
    static final CertData[] CERTS;

    static {
        CertData[] byteSources = new CertData[2];
        byteSources[0] = new SuppliedCertData(CertData.toLatin1Bytes("")) {
            @Override
            protected byte[] getSuppliedBytes() {
                return CertData.toLatin1Bytes("");
            }
        };
        byteSources[1] = new SuppliedCertData(CertData.toLatin1Bytes("")) {
            @Override
            protected byte[] getSuppliedBytes() {
                return CertData.toLatin1Bytes("");
            }
        };
        // CERTS is assigned only after both slots are filled, so code reading it after
        // initialization sees no null entries.
        CERTS = byteSources;
    }
}
