/*
 * Turns text into a fixed-length lower-case hex MD5 string.
 */
package com.xxlib.utils;

import java.security.MessageDigest;

public class HashUtils {
    /** The MD5 of the text's UTF-8 bytes, in lower-case hex. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // & 0xff makes each byte unsigned, so -1 prints as "ff"; 16 bytes give 32
                // characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the result is String.hashCode in decimal.
            return String.valueOf(text.hashCode());
        }
    }
}
