package com.google.android.gms.common;

/**
 * A certificate whose bytes are supplied by the subclass.
 */
abstract class SuppliedCertData extends CertData {
    SuppliedCertData(byte[] certHashBytes) {
        super(certHashBytes);
    }

    protected abstract byte[] getSuppliedBytes();

    @Override
    byte[] getBytes() {
        return getSuppliedBytes();
    }
}
