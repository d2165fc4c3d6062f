/*
 * Formatting helpers for chat rows: where an image is loaded from, and a message's display time.
 */
package com.alnoVo.DanMuKu.View.Chat;

import com.xxlib.utils.TimeUtils;

import java.util.Calendar;

public class ChatUtils {
    /** Where a chat image is loaded from: the server's URL once sent, the local path before. */
    public static String buildImageUrl(String content, int width, int height) {
        return content;
    }

    /** A message time (seconds): the hour today, else the date and hour. */
    public static String formatTime(int seconds) {
        Calendar today = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        // Multiplied as a long, because 1,700,000,000 seconds times 1000 overflows an int.
        then.setTimeInMillis(seconds * 1000L);
        // Same day means the same year and day of year, both in the device's time zone.
        boolean sameDay = today.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return TimeUtils.formatTime(seconds, sameDay ? "HH:mm" : TimeUtils.FORMAT_DATE_TIME);
    }
}
