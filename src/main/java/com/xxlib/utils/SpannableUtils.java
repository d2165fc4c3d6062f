package com.xxlib.utils;

import android.content.Context;
import android.text.SpannableString;

import java.util.regex.Pattern;

public class SpannableUtils {
    /** Text for a TextView or an EditText (emoji already parsed into characters). */
    public static SpannableString toSpannable(Context context, CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }

    /** An emoji (EmojiParser.EMOJI) in a parsed text; where texts are cut, each counts as 4 characters. */
    public static final Pattern SPECIAL_PATTERN = Pattern.compile("[\\x{1F300}-\\x{1F6FF}\\x{2764}]");
}
