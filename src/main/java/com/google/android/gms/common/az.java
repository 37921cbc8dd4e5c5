/*
 * Keeps a fixed, package-private table of CertData entries, each an anonymous SuppliedCertData
 * subclass that gets Latin-1 bytes both through its constructor and from its getSuppliedBytes
 * override.
 */
package com.google.android.gms.common;

final class az {
    // Two entries; each returns its bytes from CertData.toLatin1Bytes through getSuppliedBytes()
    static final CertData[] CERTS = {
            new SuppliedCertData(CertData.toLatin1Bytes("")) {
                // On each call this converts the string again through CertData.toLatin1Bytes
                // rather than reading what the constructor was given.
                @Override
                protected byte[] getSuppliedBytes() {
                    return CertData.toLatin1Bytes("");
                }
            },
            new SuppliedCertData(CertData.toLatin1Bytes("")) {
                @Override
                protected byte[] getSuppliedBytes() {
                    return CertData.toLatin1Bytes("");
                }
            }
    };
}
