/*
 * Holds a one-entry certificate array whose entry re-encodes its Latin-1 bytes on every
 * getSuppliedBytes call.
 */
package com.google.android.gms.common;

final class br {

  static final CertData[] CERTS = {
          new SuppliedCertData(CertData.toLatin1Bytes("")) {
            @Override
            protected byte[] getSuppliedBytes() {
              return CertData.toLatin1Bytes("");
            }
          }
    };
}
