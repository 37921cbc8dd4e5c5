/*
 * Splits a 16-bit value into its high and low bytes, and joins two bytes back into one.
 */
package com.alrono.wisoapp.framework.bluetooth;

/**
 * Little-endian 16-bit helpers for the firmware (OAD) packets.
 */
public class ByteUtil {
    private ByteUtil() {
    }

    public static short buildUint16(byte hi, byte lo) {
        // Masking stops sign extension: 0x12 and 0x80 give 0x1280.
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }

    public static byte loUint16(short value) {
        return (byte) (value & 0xFF);
    }

    public static byte hiUint16(short value) {
        return (byte) ((value >> 8) & 0xFF);
    }
}
