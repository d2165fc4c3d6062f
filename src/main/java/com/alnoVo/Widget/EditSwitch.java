/*
 * A text button that flips between normal and edit mode on each toggle call; it starts in normal
 * mode.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.xmodgamesmax.R;

/** The list's edit button: "Edit" in normal mode, "Done" in edit mode. */
public class EditSwitch extends TextView {
    private boolean normalMode = true;

    public EditSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.edit);
    }

    public void toggle() {
        // toggle changes only the mode and the text; the list has to read isNormalMode itself.
        normalMode = !normalMode;
        setText(normalMode ? R.string.edit : R.string.done);
    }

    public boolean isNormalMode() {
        return normalMode;
    }
}
