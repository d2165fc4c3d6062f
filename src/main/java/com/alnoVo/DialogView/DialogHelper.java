package com.alnoVo.DialogView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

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
                        if (onOk != null) {
                            onOk.onClick(null);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
