/*
 * Forum bottom bar that in its collapsed state shows only the like area, and when expanded shows
 * text input, an emoji toggle, a picture button and send. showInputLayout and hideInputLayout
 * switch between the two states, while the emoji, picture and keyboard methods keep emojiShown,
 * the motion icon and the picture preview in step. At most one picture path is held;
 * picPreviewLayout shows it, and picCountView marks it when the preview has been folded away. One
 * Handler carries the delayed keyboard shows and is emptied when the bar collapses or emoji mode
 * opens. User actions go out through InputActionListener.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.model.ImageBrowseParams;
import com.alnoVo.DanMuKu.Tool.TextLimitWatcher;
import com.alnoVo.Utils.AccountStore;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.input.KeyboardUtils;

import java.util.ArrayList;

public class ForumInputView extends LinearLayout implements View.OnClickListener {
    private EditText editText;
    private TextView sendButton;
    private ImageView motionButton;
    private ImageView zanButton;
    private TextView zanCount;
    /**
     * True while in emoji mode; the motion button shows the keyboard icon exactly when this is
     * true and the face icon otherwise.
     */
    private boolean emojiShown = false;
    private Rect hitRect = new Rect();
    private View actionLayout;
    private View zanLayout;
    private Handler handler;
    private View picButton;
    private View picPreviewLayout;
    private View picCountView;
    private ImageView picPreview;
    private View picPreviewClose;
    private InputActionListener actionListener;
    /**
     * Path of the single attached picture; null or empty means none, as checked with
     * TextUtils.isEmpty.
     */
    private String picPath;

    TextWatcher textWatcher = new TextWatcher() {
        // onTextChanged runs before afterTextChanged for each edit, so text holds the latest
        // content when the color is chosen.
        private CharSequence text;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            text = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Send turns blue while there is any text and grey when the field is empty.
            if (text.length() != 0) {
                sendButton.setTextColor(getResources().getColor(R.color.blue_text));
            } else {
                sendButton.setTextColor(getResources().getColor(R.color.grey_second_text));
            }
        }
    };

    public ForumInputView(Context context) {
        super(context);
    }

    public ForumInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        actionLayout = findViewById(R.id.forum_input_action_layout);
        motionButton = (ImageView) findViewById(R.id.btn_motion);
        picButton = findViewById(R.id.btn_pic);
        zanCount = (TextView) findViewById(R.id.tv_zan_count);
        zanLayout = findViewById(R.id.ll_zan_view);
        editText = (EditText) findViewById(R.id.et_content);
        sendButton = (TextView) findViewById(R.id.btn_send);
        zanButton = (ImageView) findViewById(R.id.btn_zan);
        picCountView = findViewById(R.id.forum_input_pic_count);
        picPreview = (ImageView) findViewById(R.id.forum_input_pic_preview);
        picPreviewClose = findViewById(R.id.forum_input_pic_preview_close);
        picPreviewLayout = findViewById(R.id.forum_input_pic_preview_layout);
        // All view fields and the handler are set here, so most methods require inflation to have
        // finished.
        handler = new Handler();

        editText.addTextChangedListener(textWatcher);
        editText.addTextChangedListener(new TextLimitWatcher(editText, Integer.MAX_VALUE));

        sendButton.setOnClickListener(this);
        motionButton.setOnClickListener(this);
        picButton.setOnClickListener(this);
        zanLayout.setOnClickListener(this);
        picPreview.setOnClickListener(this);
        picPreviewClose.setOnClickListener(this);

        // Starts collapsed: the like area is visible, while the actions and the preview are
        // hidden.
        actionLayout.setVisibility(GONE);
        picPreviewLayout.setVisibility(GONE);
        zanLayout.setVisibility(VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A logged-out touch opens login and returns false on ACTION_DOWN, so this view
            // receives none of the rest of that gesture.
            if (!AccountStore.isLoggedIn(getContext())) {
                DanMuKuManager.showLoginView();
                return false;
            }

            editText.getHitRect(hitRect);
            // Touching the text field while the preview is open folds the preview and shows
            // picCountView instead, keeping the picture attached.
            if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                if (picPreviewLayout.getVisibility() == VISIBLE) {
                    picPreviewLayout.setVisibility(GONE);
                    picCountView.setVisibility(VISIBLE);
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public void hideKeyboard() {
        hideInputLayout();
        KeyboardUtils.hideKeyboard(getContext(), editText);
    }

    public void showInputPanel() {
        showInputLayout();
        KeyboardUtils.showKeyboard(getContext(), editText);
    }

    public void showKeyboardDelayed() {
        showInputLayout();
        // The 1000 ms delay is cancelled if the bar collapses first, because hideInputLayout
        // empties the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(getContext(), editText);
            }
        }, 1000);
    }

    private void showInputLayout() {
        actionLayout.setVisibility(VISIBLE);
        zanLayout.setVisibility(GONE);
        // Expanding always resets to keyboard mode without calling the listener's onEmojiHide.
        emojiShown = false;
        motionButton.setImageResource(R.drawable.icon_input_face);
    }

    private void hideInputLayout() {
        // Pending delayed keyboard shows are dropped so the keyboard does not open on a collapsed
        // bar.
        handler.removeCallbacksAndMessages(null);
        actionLayout.setVisibility(GONE);
        zanLayout.setVisibility(VISIBLE);
        emojiShown = false;
        motionButton.setImageResource(R.drawable.icon_input_face);
        // The preview is hidden but picPath is kept, so the picture stays attached.
        if (picPreviewLayout.getVisibility() == VISIBLE) {
            picPreviewLayout.setVisibility(GONE);
        }
    }

    public Editable getInputText() {
        return editText.getText();
    }

    public void setContent(CharSequence content) {
        editText.setText("");
        editText.append(content);
    }

    public void clearContent() {
        editText.setText("");
        clearPicInput();
    }

    public void setContentHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setZanCount(int count) {
        zanCount.setText(String.valueOf(count));
    }

    public void setZanState(boolean isZaned) {
        if (isZaned) {
            zanButton.setImageResource(R.drawable.icon_like_has);
        } else {
            zanButton.setImageResource(R.drawable.icon_like_none);
        }
    }

    public void setActionListener(InputActionListener listener) {
        this.actionListener = listener;
    }

    public void setPicInputEnable(boolean picEnable) {
        if (picEnable) {
            picButton.setVisibility(VISIBLE);
            findViewById(R.id.btn_pic_text).setVisibility(VISIBLE);
        } else {
            picButton.setVisibility(GONE);
            findViewById(R.id.btn_pic_text).setVisibility(GONE);
        }
    }

    public String getPicPath() {
        return this.picPath;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_pic:
                onPicButtonClick();
                break;
            case R.id.btn_motion:
                toggleEmoji();
                break;
            case R.id.ll_zan_view:
                if (actionListener != null) {
                    actionListener.onZanClick();
                }
                break;
            case R.id.btn_send:
                if (actionListener != null) {
                    actionListener.onSend();
                }
                break;
            case R.id.forum_input_pic_preview:
                onPicPreviewClick();
                break;
            case R.id.forum_input_pic_preview_close:
                onPicPreviewClose();
                break;
        }
    }

    private void toggleEmoji() {
        if (emojiShown) {
            emojiShown = false;
            // Leaving emoji mode reopens the keyboard after 200 ms; hideInputLayout or re-entering
            // emoji mode cancels that task.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboard(getContext(), editText);

                }
            }, 200);
            motionButton.setImageResource(R.drawable.icon_input_face);
            if (actionListener != null) {
                actionListener.onEmojiHide();
            }
        } else {
            emojiShown = true;
            // Cancels any pending keyboard show so it cannot reopen the keyboard in emoji mode;
            // focus stays on the text field.
            handler.removeCallbacksAndMessages(null);
            KeyboardUtils.hideSoftInputKeepFocus(getContext(), editText);
            if (picPreviewLayout.getVisibility() == VISIBLE) {
                picPreviewLayout.setVisibility(GONE);
                picCountView.setVisibility(VISIBLE);
            }
            motionButton.setImageResource(R.drawable.icon_input_keyboard);
            if (actionListener != null) {
                actionListener.onEmojiShow();
            }
        }
    }

    private void onPicButtonClick() {
        // Does nothing while the preview is already open.
        if (picPreviewLayout.getVisibility() == GONE) {
            // Leaving emoji mode here resets the icon and notifies the listener, but schedules no
            // keyboard show.
            if (emojiShown) {
                emojiShown = false;
                motionButton.setImageResource(R.drawable.icon_input_face);
                if (actionListener != null) {
                    actionListener.onEmojiHide();
                }
            }
            handler.removeCallbacksAndMessages(null);
            // Without a picture the bar collapses and the listener is asked to pick one; with one,
            // the keyboard closes and its preview reopens.
            if (TextUtils.isEmpty(picPath)) {
                hideKeyboard();
                if (actionListener != null) {
                    actionListener.onPicSelect();
                }
            } else {
                KeyboardUtils.hideKeyboard(getContext(), editText);
                picPreviewLayout.setVisibility(VISIBLE);
                picCountView.setVisibility(GONE);
            }
        }
    }

    private void onPicPreviewClick() {
        if (!TextUtils.isEmpty(picPath)) {
            // Opens view 1204 with a one-item list holding the path, id 0 and position 0.
            ImageBrowseParams picParams = new ImageBrowseParams();
            ArrayList<String> picUrls = new ArrayList<>();
            ArrayList<Integer> picIds = new ArrayList<>();

            picUrls.add(picPath);
            picIds.add(0);

            picParams.paths = picUrls;
            picParams.position = 0;
            picParams.ids = picIds;

            DanMuKuManager.showView(1204, picParams);
        }
    }

    private void onPicPreviewClose() {
        // Drops the picture; hideKeyboard then collapses the bar, which also hides the preview
        // layout.
        picPath = null;
        picCountView.setVisibility(GONE);
        hideKeyboard();
    }

    public void setInputPic(String path) {
        showInputLayout();
        this.picPath = path;
        picPreviewLayout.setVisibility(VISIBLE);
        picCountView.setVisibility(GONE);
        ImageLoader.getInstance().loadImage(picPath, picPreview, new ImageLoader.ImageCallback() {
            @Override
            public void onLoaded(Drawable bitmap, ImageView imageView, String loadUrl) {
                // A null drawable from the loader falls back to chat_image_default.
                if (bitmap != null) {
                    imageView.setImageDrawable(bitmap);
                } else {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.chat_image_default));
                }
            }
        });
    }

    public void clearPicInput() {
        // Unlike onPicPreviewClose, this leaves the bar expanded or collapsed as it was.
        picPath = null;
        picPreviewLayout.setVisibility(GONE);
        picCountView.setVisibility(GONE);
    }

    /**
     * Each callback is only invoked when a listener has been set through setActionListener.
     */
    interface InputActionListener {
        void onSend();

        void onZanClick();

        void onPicSelect();

        void onEmojiShow();

        void onEmojiHide();
    }
}
