package com.xxlib.utils;

import android.content.Context;
import android.text.SpannableString;

public class SpannableUtils {
    /** Text for a TextView or an EditText (emoji already parsed into characters). */
    public static SpannableString toSpannable(Context context, CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }
}
