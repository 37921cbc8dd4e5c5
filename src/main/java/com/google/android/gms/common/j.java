package com.google.android.gms.common;

import com.google.android.gms.common.internal.bb;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class j {
    private int a;

    /**
     * Returns the bytes of the certificate.
     */
    abstract byte[] a();

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj != null && (obj instanceof j)) {
            j other = (j) obj;
            result = Arrays.equals(a(), other.a());
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return a;
    }

    /**
     * Checks that the cert hash data has the expected size.
     */
    protected j(byte[] certHashBytes) {
        bb.zzb(certHashBytes.length == 25, "cert hash data has incorrect length");
        this.a = Arrays.hashCode(certHashBytes);
    }

    /**
     * Converts a {@link String} to a byte array using ISO-8859-1.
     */
    protected static byte[] zzbX(String source) {
        try {
            return source.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
