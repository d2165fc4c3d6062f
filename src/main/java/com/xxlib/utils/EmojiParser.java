package com.xxlib.utils;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji travel to and from the server as codes "[e:N]" (N: the index in EMOJI); on screen they
 * are the emoji characters. parse turns codes into characters; TextFormatter does the reverse.
 */
public class EmojiParser {
    public static final int[] EMOJI = {
            0x1F600, 0x1F602, 0x1F603, 0x1F609, 0x1F60A, 0x1F60D, 0x1F618, 0x1F61C,
            0x1F60E, 0x1F622, 0x1F62D, 0x1F621, 0x1F631, 0x1F634, 0x1F44D, 0x1F44E,
            0x1F44F, 0x1F64F, 0x1F4AA, 0x2764, 0x1F525, 0x1F389, 0x1F3AE, 0x1F480};
    private static final Pattern CODE = Pattern.compile("\\[e:(\\d+)\\]");
    private static EmojiParser instance;

    public static synchronized EmojiParser getInstance(Context context) {
        if (instance == null) {
            instance = new EmojiParser();
        }
        return instance;
    }

    public static String emoji(int index) {
        return new String(Character.toChars(EMOJI[index]));
    }

    public String parse(String text) {
        if (text == null) {
            return "";
        }
        Matcher m = CODE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            int index = Integer.parseInt(m.group(1));
            m.appendReplacement(out, index < EMOJI.length ? emoji(index) : Matcher.quoteReplacement(m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
