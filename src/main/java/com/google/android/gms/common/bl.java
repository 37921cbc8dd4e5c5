package com.google.android.gms.common;

/**
 * A certificate whose bytes are supplied by the subclass.
 */
abstract class bl extends j {
    bl(byte[] certHashBytes) {
        super(certHashBytes);
    }

    protected abstract byte[] zznr();

    @Override
    byte[] a() {
        return zznr();
    }
}
