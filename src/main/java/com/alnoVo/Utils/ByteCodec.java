/*
 * Obscures stored bytes by XORing each byte with a repeating key byte and with its own index;
 * because XOR undoes itself, decode is the same operation as encode.
 */
package com.alnoVo.Utils;

/** Keeps the account files from being plain text: each byte is XORed with a rolling key. */
public class ByteCodec {
    private static final byte[] KEY = "xmodgames".getBytes();

    public static byte[] encode(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length] ^ i);
        }
        return out;
    }

    public static byte[] decode(byte[] data) {
        return encode(data);
    }
}
