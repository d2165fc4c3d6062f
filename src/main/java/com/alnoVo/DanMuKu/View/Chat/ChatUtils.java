package com.alnoVo.DanMuKu.View.Chat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChatUtils {
    /** Where a chat image is loaded from: the server's URL once sent, the local path before. */
    public static String buildImageUrl(String content, int width, int height) {
        return content;
    }

    /** A message time (seconds): the hour today, else the date and hour. */
    public static String formatTime(int seconds) {
        Date date = new Date(seconds * 1000L);
        Calendar today = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        boolean sameDay = today.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(sameDay ? "HH:mm" : "yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
    }
}
