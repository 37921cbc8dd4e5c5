package com.google.android.gms.common;

import com.google.android.gms.common.internal.Preconditions;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class CertData {
    private int hash;

    /**
     * Returns the bytes of the certificate.
     */
    abstract byte[] getBytes();

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj != null && (obj instanceof CertData)) {
            CertData other = (CertData) obj;
            result = Arrays.equals(getBytes(), other.getBytes());
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Checks that the cert hash data has the expected size.
     */
    protected CertData(byte[] certHashBytes) {
        Preconditions.checkArgument(certHashBytes.length == 25, "cert hash data has incorrect length");
        this.hash = Arrays.hashCode(certHashBytes);
    }

    /**
     * Converts a {@link String} to a byte array using ISO-8859-1.
     */
    protected static byte[] toLatin1Bytes(String source) {
        try {
            return source.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
