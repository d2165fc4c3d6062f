/*
 * Builds a plain-text ACTION_SEND intent carrying the app's share subject and text, then opens the
 * system chooser so the user picks the target app.
 */
package com.alnoVo.Utils;

import android.content.Context;
import android.content.Intent;

import com.xmodgamesmax.R;

public class ShareUtils {
    /** Shares the app's text through the system's share chooser. */
    public static void share(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_content));
        // createChooser shows the picker every time instead of using a remembered default app.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }
}
