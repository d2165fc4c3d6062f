/*
 * Turns a string into the CRC32 of its UTF-8 bytes, an unsigned 32-bit value held in a long; null
 * input throws IOException instead of returning a value.
 */
package com.xxlib.utils.common;

import java.io.IOException;
import java.util.zip.CRC32;

/** Names downloads: the CRC32 of a string (a file URL), stable across runs. */
public class FileNameUtils {
    public static long checksum(String text) throws IOException {
        if (text == null) {
            throw new IOException("no text");
        }
        CRC32 crc = new CRC32();
        crc.update(text.getBytes("UTF-8"));
        return crc.getValue();
    }
}
