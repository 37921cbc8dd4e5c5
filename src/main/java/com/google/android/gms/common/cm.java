/*
 * Holds a fixed, package-private array of two CertData entries, each an anonymous SuppliedCertData
 * that is built from, and whose getSuppliedBytes returns, bytes from CertData.toLatin1Bytes.
 */
package com.google.android.gms.common;

final class cm{
  final static CertData[] CERTS = new CertData[]{
    new SuppliedCertData(CertData.toLatin1Bytes("")) {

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
    }};
}
