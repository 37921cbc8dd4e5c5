/*
 * Holds a static table of two certificate entries, each an anonymous SuppliedCertData taking its
 * constructor bytes and getSuppliedBytes result from Latin-1 encoded string literals.
 */
package com.google.android.gms.common;

final class cl  {

    static final  CertData [] CERTS =
         {
                new SuppliedCertData(CertData.toLatin1Bytes("")) {
                    @Override
                    protected byte[] getSuppliedBytes() {

                        return CertData.toLatin1Bytes("");
                    }
                },
                new SuppliedCertData ( CertData.toLatin1Bytes("")) {
                    @Override
                    protected byte[] getSuppliedBytes() {
                        return  CertData.toLatin1Bytes("");
                    }
                }
        };



}
