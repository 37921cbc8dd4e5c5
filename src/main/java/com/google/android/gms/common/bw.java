/*
 * Declares a fixed two-entry table of CertData objects, each built from Latin-1 bytes of a literal
 * and overriding getSuppliedBytes to convert that literal again.
 */
package com.google.android.gms.common;

final class bw {

    static final CertData[] CERTS = new CertData[] {
            /*0*/new SuppliedCertData(CertData.toLatin1Bytes("")) {
                @Override
                protected byte[] getSuppliedBytes() {
                    return CertData.toLatin1Bytes("");
                }
            }, /*1*/new SuppliedCertData(CertData.toLatin1Bytes("")) {
                @Override
                protected byte[] getSuppliedBytes() {
                    return CertData.toLatin1Bytes("");
                }
            }};
}
