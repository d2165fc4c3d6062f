/*
 * Keeps an EditText at most maxLength chars long by trimming the tail after each change.
 */
package com.alnoVo.DanMuKu.Tool;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/** Cuts the field's text back to at most maxLength characters. */
public class TextLimitWatcher implements TextWatcher {
    private final EditText editText;
    private final int maxLength;

    public TextLimitWatcher(EditText editText, int maxLength) {
        this.editText = editText;
        this.maxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > maxLength) {
            // Example: with maxLength 10, pasting up to 15 chars deletes chars 10 to 14; the
            // delete runs this method again, which then finds length 10 and stops.
            s.delete(maxLength, s.length());
            // Puts the caret at the end of what is left.
            editText.setSelection(s.length());
        }
    }
}
