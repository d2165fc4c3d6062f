/*
 * Builds the expression panel's emoji list lazily from EmojiParser and keeps it in a static field
 * until clear drops it, so the next get builds it again; get hands out the cached list itself,
 * which every caller shares.
 */
package com.alnoVo.DanMuKu.Widget;

import com.xxlib.utils.EmojiParser;

import java.util.ArrayList;
import java.util.List;

/** The emoji of the expression panel, built once while a page with the panel is open. */
public class ExpressionCache {
    private static List<String> emoji;

    public static synchronized List<String> get() {
        if (emoji == null) {
            emoji = new ArrayList<String>();
            for (int i = 0; i < EmojiParser.EMOJI.length; i++) {
                emoji.add(EmojiParser.emoji(i));
            }
        }
        return emoji;
    }

    public static synchronized void clear() {
        emoji = null;
    }
}
