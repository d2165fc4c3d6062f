/*
 * Builds and shows two small AlertDialogs: a download prompt titled with the game's name, and a
 * confirm dialog with a length-capped text input. Both report OK through a View.OnClickListener
 * and show the dialog before returning it. Both give Cancel no listener, so it only dismisses.
 */
package com.alnoVo.DialogView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.protocol.model.TaskProtocol;

public class DialogHelper {
    /** Asks to download the game first; OK runs the listener (which brings the game's tab up). */
    public static AlertDialog showDownloadGameDialog(Context context, String message, TaskProtocol.GameSoftData software,
                                                     final View.OnClickListener onOk) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(software.getGame().getBase().getName())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The listener gets a null View, so it must not read its argument.
                        onOk.onClick(null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Asks to confirm, with an input prefilled with text (at most maxLength characters). OK hands
     * the listener the OK button, tagged with what the input holds.
     */
    public static AlertDialog show(Context context, String title, String message, String ok, String cancel,
                                   final View.OnClickListener onOk, String text, int maxLength) {
        final EditText input = new EditText(context);
        // The filter is set before setText so the prefill is capped too: with maxLength 5, the
        // text "abcdefg" shows as "abcde".
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setText(text);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The text travels as the button's tag: the listener reads view.getTag()
                        // as a String, holding the input's content at the moment OK was pressed.
                        View button = ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setTag(input.getText().toString());
                        onOk.onClick(button);
                    }
                })
                .setNegativeButton(cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
