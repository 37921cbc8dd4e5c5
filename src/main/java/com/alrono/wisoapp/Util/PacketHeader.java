/*
 * Mutable holder: a four-byte checksum array, two shorts and a Character label that starts null.
 */
package com.alrono.wisoapp.Util;

public class PacketHeader {
    public byte[] checksum = new byte[4];
    public short major;
    public short minor;
    public Character label;
}
