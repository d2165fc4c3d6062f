/*
 * Turns byte counts, item counts and epoch timestamps into short display strings. The
 * relative-time methods compare a timestamp with the current calendar time. Timestamps from
 * another year show as d/M/yyyy. Timestamps from this year show as seconds, minutes, hours or days
 * plus the str_forum_ago text, and older ones as d/M.
 */
package com.alnoVo.Utils;

import android.annotation.SuppressLint;

import com.xmodgamesmax.R;
import com.alnoVo.View.xxApplication;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FormatUtils {
    public FormatUtils() {
    }

    /**
     * Uses decimal megabytes and cuts to one decimal without rounding: 1234567 gives 1.234567,
     * which becomes "1.2MB".
     */
    public static String formatSize(int size) {
        double value = (double)size / 1000000.0D;
        String rs = BigDecimal.valueOf(value).toPlainString();
        rs = rs.substring(0, rs.indexOf(".") + 2) + "MB";
        return rs;
    }

    public static String formatCount(int count) {
        String rs = count + "";
        if(count >= 100000000) {
            rs = count / 10000 / 10000 + "Billion";
        } else if(count >= 10000) {
            rs = count / 10000 + "Million";
        }

        return rs;
    }

    @SuppressLint({"SimpleDateFormat"})
    public static String formatRelativeTime(long timeMillis) {
        Calendar nowCal = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(timeMillis);
        // Both times are cut to whole seconds before subtracting. A future timestamp gives a
        // negative value, which is clamped to 0.
        int secondsAgo = (int)(nowCal.getTimeInMillis() / 1000L - timeMillis / 1000L);
        if(secondsAgo < 0) {
            secondsAgo = 0;
        }

        String timeStr;
        // The year test uses calendar years in the default time zone, so a time only a minute
        // before New Year still shows the full date.
        if(dateCal.get(Calendar.YEAR) != nowCal.get(Calendar.YEAR)) {
            timeStr = (new SimpleDateFormat("d/M/yyyy")).format(new Date(timeMillis));
        } else {
            String ago = xxApplication.appContext.getString(R.string.str_forum_ago);
            int days = secondsAgo / 60 / 60 / 24;
            int hours = secondsAgo / 60 / 60;
            int minutes = secondsAgo / 60;
            // With secondsAgo already clamped to zero or more, this only holds from 60 seconds up.
            // Anything less, future times included, is shown in seconds.
            if((secondsAgo < 0 || secondsAgo >= 60) && secondsAgo > 3) {
                if(minutes > 0 && minutes < 60) {
                    timeStr = minutes + "m " + ago;
                } else if(hours > 0 && hours < 24) {
                    timeStr = hours + "h " + ago;
                } else if(days > 0 && days <= 7) {
                    timeStr = days + "d " + ago;
                } else {
                    timeStr = (new SimpleDateFormat("d/M")).format(new Date(timeMillis));
                }
            } else {
                timeStr = secondsAgo + "s " + ago;
            }
        }

        return timeStr;
    }

    /**
     * Same rules and output as formatRelativeTime.
     */
    public static String formatRelativeTimeText(long timeMillis) {
        Calendar nowCal = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(timeMillis);
        int secondsAgo = (int)(nowCal.getTimeInMillis() / 1000L - timeMillis / 1000L);
        if(secondsAgo < 0) {
            secondsAgo = 0;
        }

        String timeStr;
        if(dateCal.get(Calendar.YEAR) != nowCal.get(Calendar.YEAR)) {
            timeStr = (new SimpleDateFormat("d/M/yyyy")).format(new Date(timeMillis));
        } else {
            String ago = xxApplication.appContext.getString(R.string.str_forum_ago);
            int days = secondsAgo / 60 / 60 / 24;
            int hours = secondsAgo / 60 / 60;
            int minutes = secondsAgo / 60;
            if((secondsAgo < 0 || secondsAgo >= 60) && secondsAgo > 3) {
                if(minutes > 0 && minutes < 60) {
                    timeStr = minutes + "m " + ago;
                } else if(hours > 0 && hours < 24) {
                    timeStr = hours + "h " + ago;
                } else if(days > 0 && days <= 7) {
                    timeStr = days + "d " + ago;
                } else {
                    timeStr = (new SimpleDateFormat("d/M")).format(new Date(timeMillis));
                }
            } else {
                timeStr = secondsAgo + "s " + ago;
            }
        }

        return timeStr;
    }

    public static String formatSecondsRelative(int time) {
        // The value is widened to long before multiplying by 1000, so seconds since the epoch do
        // not overflow int.
        return formatRelativeTime((long)time * 1000L);
    }

    public static String formatSecondsRelativeText(int time) {
        return formatRelativeTimeText((long)time * 1000L);
    }
}
