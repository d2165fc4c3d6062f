/*
 * An image view that a chat row switches between three send states by calling one of its show
 * methods.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.xmodgamesmax.R;

/** The send state beside an own message: a grey dot while sending, a red mark when it failed, nothing once sent. */
public class MessageStateView extends ImageView {
    public MessageStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showSending() {
        setImageResource(R.drawable.chat_state_sending);
        setVisibility(VISIBLE);
    }

    public void showFailed() {
        setImageResource(R.drawable.chat_state_failed);
        setVisibility(VISIBLE);
    }

    public void showSent() {
        // INVISIBLE rather than GONE keeps the view's space, so the row does not shift when a
        // message finishes sending.
        setVisibility(INVISIBLE);
    }
}
