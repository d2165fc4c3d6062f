/*
 * Walks the text by code point and replaces each character found in EmojiParser.EMOJI by its code,
 * so EmojiParser.parse can restore it.
 */
package com.xxlib.utils;

import android.content.Context;

/** The text to send: each emoji character becomes its code "[e:N]" (see EmojiParser). */
public class TextFormatter {
    public static String format(CharSequence text, Context context) {
        String s = text.toString();
        StringBuilder out = new StringBuilder();
        // It steps by code point because these emoji lie above U+FFFF and take two chars, e.g.
        // U+1F600, index 0, becomes "[e:0]".
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            int index = -1;
            // Every entry is checked, and the last matching index is kept.
            for (int e = 0; e < EmojiParser.EMOJI.length; e++) {
                if (EmojiParser.EMOJI[e] == cp) {
                    index = e;
                }
            }
            if (index >= 0) {
                out.append("[e:").append(index).append(']');
            } else {
                out.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return out.toString();
    }
}
