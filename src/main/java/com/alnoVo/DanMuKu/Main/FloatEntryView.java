/*
 * The entry icon: a 48 dp image with its menu label laid over it, in a window at the top left that
 * the finger can drag and that never takes key focus. A tap that isn't a drag reaches the click
 * listener, which stops a running screen recording or else opens view 1000.
 */
package com.alnoVo.DanMuKu.Main;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodgamesmax.R;

/** The small icon over the game: it can be dragged; a tap stops a recording, else opens the main panel (view 1000). */
public class FloatEntryView extends FloatBaseView {

    public FloatEntryView(Context context) {
        super(context);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.float_entry_icon);
        // 48 dp in pixels; at density 2.0 this is 96, and the label gets the same square, so it
        // sits centred over the icon.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        addView(icon, new LayoutParams(size, size));
        TextView label = new TextView(context);
        label.setText(R.string.label_menu);
        label.setTextColor(0xFFFFFFFF);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(size, size));
        draggable = true;
        // Not focusable, so the window gets FLAG_NOT_FOCUSABLE and key input keeps going to the
        // game below.
        focusable = false;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DanMuKuManager.isRecording()) {
                    DanMuKuManager.stopScreenRecord();
                } else {
                    DanMuKuManager.showView(1000, null);
                }
            }
        });
    }

    @Override
    public void initWindowParams() {
        windowParams = new WindowManager.LayoutParams();
        windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Starts 100 dp below the top edge with x left at 0; dragging then changes both x and y.
        windowParams.y = (int) (100 * DanMuKuManager.density);
    }
}
