/*
 * Shows and hides the soft keyboard for a given view through the system InputMethodManager.
 */
package com.xxlib.utils.input;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public static void hideKeyboard(Context context, View view) {
        // With no view there is no window token, so nothing is hidden.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        // Focus comes first because the input method shows the keyboard for the view that holds
        // focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Hides the keyboard and leaves the focus (and cursor) in the view. */
    public static void hideSoftInputKeepFocus(Context context, View view) {
        hideKeyboard(context, view);
        // Focus is requested after hiding, so the view holds it when the call returns.
        view.requestFocus();
    }
}
