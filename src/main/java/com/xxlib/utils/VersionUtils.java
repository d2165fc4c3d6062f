/*
 * The comparison gives -1, 0 or 1.
 */
package com.xxlib.utils;

/** Compares dotted version names part by part, numerically where both parts are numbers. */
public class VersionUtils {
    public static int compare(String a, String b) {
        // null counts as an empty name, and parts are split at dots and hyphens.
        String[] pa = (a == null ? "" : a).split("[.\\-]");
        String[] pb = (b == null ? "" : b).split("[.\\-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing part counts as "0", so "1.2" equals "1.2.0".
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                // Where a part isn't a number, parts compare as strings, e.g. "1.2-beta" before
                // "1.2-rc" because "beta" < "rc".
                c = x.compareTo(y);
            }
            if (c != 0) {
                // The difference is reduced to -1 or 1 so callers can rely on those values.
                return c < 0 ? -1 : 1;
            }
        }
        return 0;
    }
}
