package com.xxlib.utils;

import android.content.Context;

/**
 * Turns the emoji of a text into expression tokens ("[eN]", N the emoji's code point), which
 * count as one piece where texts are cut and which SpannableUtils shows again.
 */
public class EmojiParser {
    private static EmojiParser instance;

    public static synchronized EmojiParser getInstance(Context context) {
        if (instance == null) {
            instance = new EmojiParser();
        }
        return instance;
    }

    public String parse(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp >= 0x1F300 && cp <= 0x1FAFF) {
                out.append("[e").append(cp).append(']');
            } else {
                out.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return out.toString();
    }
}
