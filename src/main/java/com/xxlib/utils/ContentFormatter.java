package com.xxlib.utils;

/** A post's content as sent: one kind of line break, at most one empty line in a row, no blanks at the ends. */
public class ContentFormatter {
    public static String format(String content) {
        return content.replace("\r\n", "\n").replace('\r', '\n').replaceAll("\n{3,}", "\n\n").trim();
    }
}
