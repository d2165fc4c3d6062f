/*
 * Maps a sticker id to its drawable by position in STICKERS, so the array order must match the ids
 * that messages carry.
 */
package com.alnoVo.DanMuKu.Widget;

import com.xmodgamesmax.R;

/** The chat stickers, by the id a sticker message carries. */
public class ExpressionUtils {
    public static final int[] STICKERS = {R.drawable.chat_sticker_0, R.drawable.chat_sticker_1, R.drawable.chat_sticker_2,
            R.drawable.chat_sticker_3, R.drawable.chat_sticker_4, R.drawable.chat_sticker_5};

    /** The drawable of a sticker id, -1 for an unknown one. */
    public static int getExpressionResId(int id) {
        // Example: id 3 gives chat_sticker_3, while id 6 or -1 gives -1.
        return id >= 0 && id < STICKERS.length ? STICKERS[id] : -1;
    }
}
