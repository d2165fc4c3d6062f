package com.xxlib.utils;

public class VersionUtils {
    /** Compares dotted versions part by part ("1.10" is newer than "1.9"): below 0 when a is older than b. */
    public static int compare(String a, String b) {
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Long.compare(number(pa, i), number(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    // The part's leading digits; a missing part counts as 0.
    private static long number(String[] parts, int i) {
        long n = 0;
        if (i < parts.length) {
            String part = parts[i];
            for (int k = 0; k < part.length() && Character.isDigit(part.charAt(k)) && k < 18; k++) {
                n = n * 10 + (part.charAt(k) - '0');
            }
        }
        return n;
    }
}
