/*
 * The chat input bar: it finds its parts once inflated, fills the sticker grid, and routes every
 * button tap through one onClick. The emoji and sticker panels exclude each other and close the
 * keyboard when opened; tapping the text field or the picture button closes them. Sending,
 * stickers and pictures go to the Listener, which must be set before any tap.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnoVo.DanMuKu.Widget.ExpressionUtils;
import com.alnoVo.DanMuKu.Widget.ExpressionView;
import com.xmodgamesmax.R;
import com.xxlib.utils.TextFormatter;
import com.xxlib.utils.input.KeyboardUtils;

/** The chat's input bar: the text with its emoji panel, the sticker panel, the picture button and send. */
public class ChatInputView extends LinearLayout implements View.OnClickListener {
    public interface Listener {
        void onSend();

        void onSticker(int id);

        void onPicture();
    }

    private EditText editText;
    private ExpressionView emojiPanel;
    private GridView stickerPanel;
    private Listener listener;

    /**
     * Only the inflation constructor exists; all fields stay null until onFinishInflate runs.
     */
    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        editText = (EditText) findViewById(R.id.chat_input_text);
        emojiPanel = (ExpressionView) findViewById(R.id.view_expression);
        // The emoji panel writes its choices into this text field.
        emojiPanel.setInputText(editText);
        stickerPanel = (GridView) findViewById(R.id.chat_sticker_panel);
        stickerPanel.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return ExpressionUtils.STICKERS.length;
            }

            @Override
            public Object getItem(int position) {
                return ExpressionUtils.STICKERS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused as the GridView hands them back.
                ImageView view = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
                view.setImageResource(ExpressionUtils.STICKERS[position]);
                // 56 dp cells; at density 3.0 that is 168 pixels.
                int size = (int) (56 * getResources().getDisplayMetrics().density);
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                return view;
            }
        });
        stickerPanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the grid position, not the drawable id; the position indexes
                // ExpressionUtils.STICKERS.
                listener.onSticker(position);
            }
        });
        findViewById(R.id.chat_input_emoji).setOnClickListener(this);
        findViewById(R.id.chat_input_sticker).setOnClickListener(this);
        findViewById(R.id.chat_input_picture).setOnClickListener(this);
        findViewById(R.id.chat_input_send).setOnClickListener(this);
        editText.setOnClickListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chat_input_emoji) {
            togglePanel(emojiPanel);
        } else if (id == R.id.chat_input_sticker) {
            togglePanel(stickerPanel);
        } else if (id == R.id.chat_input_text) {
            // Tapping the text field closes the panels, so the keyboard opens alone.
            hidePanels();
        } else if (id == R.id.chat_input_picture) {
            hidePanels();
            listener.onPicture();
        } else if (id == R.id.chat_input_send) {
            listener.onSend();
        }
    }

    private void togglePanel(View panel) {
        // Read before hidePanels hides everything: tapping an open panel closes it, and tapping
        // the other one swaps to it and drops the keyboard.
        boolean show = panel.getVisibility() != VISIBLE;
        hidePanels();
        if (show) {
            hideKeyboard();
            panel.setVisibility(VISIBLE);
        }
    }

    public void hidePanels() {
        // Both become GONE, so they take no space in the bar.
        emojiPanel.setVisibility(GONE);
        stickerPanel.setVisibility(GONE);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
        // Caret to the end, so typing after setText continues the text.
        editText.setSelection(editText.length());
    }

    /** The text as sent and stored: emoji as their codes. */
    public String getEditTextStr() {
        return TextFormatter.format(editText.getText(), getContext());
    }

    public void showKeyboard() {
        // The panels close first so they don't sit under the keyboard.
        hidePanels();
        KeyboardUtils.showKeyboard(getContext(), editText);
    }

    public void hideKeyboard() {
        KeyboardUtils.hideKeyboard(getContext(), editText);
    }
}
