package com.xxlib.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9][0-9 -]{5,18}[0-9]$");

    /** The length in units where a character outside ASCII counts two. */
    public static int getCharLength(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += text.charAt(i) < 0x80 ? 1 : 2;
        }
        return length;
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text).matches();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private static final Pattern IMAGE_TAG = Pattern.compile("<image(\\d+)>");

    /** Units of four characters that the one-digit image tags take (a tag of 8 characters counts 2). */
    public static int getDoublePicLength(String text) {
        return countTags(text, 1) * 2;
    }

    /** The same for the two-digit image tags, 9 characters each (counted 2 as well, the rest rounds off). */
    public static int getTwicePicLength(String text) {
        return countTags(text, 2) * 2;
    }

    public static int getBlankLength(String text) {
        int blanks = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                blanks++;
            }
        }
        return blanks;
    }

    private static int countTags(String text, int digits) {
        int count = 0;
        Matcher m = IMAGE_TAG.matcher(text);
        while (m.find()) {
            if (m.group(1).length() == digits) {
                count++;
            }
        }
        return count;
    }

    private static final Pattern NICKNAME = Pattern.compile("^[\\p{L}\\p{N}_ .-]+$");

    /** 2 to 20 units long (see getCharLength), of letters, digits, spaces and _ . - only. */
    public static boolean isLegalNickname(String text) {
        if (text == null || !NICKNAME.matcher(text).matches()) {
            return false;
        }
        int length = getCharLength(text);
        return length >= 2 && length <= 20;
    }

    /** 6 to 20 printable ASCII characters, no spaces. */
    public static boolean isValidPassword(String text) {
        return text != null && text.matches("[\\x21-\\x7e]{6,20}");
    }
}
