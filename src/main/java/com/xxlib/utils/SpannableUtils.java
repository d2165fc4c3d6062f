package com.xxlib.utils;

import android.content.Context;
import android.text.SpannableString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Texts with expression tokens ("[eN]", see EmojiParser) made ready to show. */
public class SpannableUtils {
    public static final Pattern SPECIAL_PATTERN = Pattern.compile("\\[e(\\d+)\\]");

    /** The text with each token shown as its emoji. */
    public static SpannableString toSpannable(Context context, String text) {
        Matcher matcher = SPECIAL_PATTERN.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(out, new String(Character.toChars(Integer.parseInt(matcher.group(1)))));
        }
        matcher.appendTail(out);
        return new SpannableString(out);
    }
}
