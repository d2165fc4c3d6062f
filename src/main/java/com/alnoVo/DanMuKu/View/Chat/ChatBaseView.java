/*
 * Base of the chat pages: the constructor inflates the shared layout, finds the list, the input
 * bar and the action sheet, and hands over to the subclass's initData. The subclass wires things
 * up through initInputView and initListView and supplies sending, history loading, resending and
 * the more sheet. Long-press menu items are added with addMenuItem and kept in two parallel lists.
 * Attaching registers for event 1010; detaching unregisters and also hides the keyboard and the
 * sheet, as a pause does.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.EventListener;
import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.Main.FloatDialogParams;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.View.Forum.PhotoCallbacks;
import com.alnoVo.DanMuKu.Widget.ChooseButtonLayout;
import com.alnoVo.DanMuKu.data.chat.ChatMessage;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Widget.ExListView.ExListView;
import com.xmodgamesmax.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat page: the messages (pulled down for older ones), the input bar (text with emoji,
 * stickers, pictures), the action sheet of the more button and the menu of a long-pressed
 * message. What a chat sends, loads and shows comes from the hooks the subclass writes.
 */
public abstract class ChatBaseView extends BaseMiddleView {
    public interface MenuItemListener {
        void onMenuItemClick(ChatMessage msg);
    }

    /**
     * Created with the page, before the list it feeds is found.
     */
    protected ChatMessageAdapter adapter = new ChatMessageAdapter();
    protected ChatInputView inputView;
    protected ExListView listView;
    protected ChooseButtonLayout chooseButtonLayout;
    /**
     * Kept in step: the item at index i of menuTexts has its listener at index i of menuListeners.
     */
    private final List<String> menuTexts = new ArrayList<String>();
    private final List<MenuItemListener> menuListeners = new ArrayList<MenuItemListener>();

    /**
     * One instance is kept so that unregister in onDetach removes exactly what onAttach
     * registered.
     */
    private final EventListener accountListener = new EventListener() {
        @Override
        public void onEvent(int id, Object... args) {
            onAccountChanged();
        }
    };

    public ChatBaseView(Context context, Object params) {
        super(context, params);
        addLayoutResource(R.layout.float_view_chat_base);
        inputView = (ChatInputView) findViewById(R.id.chat_input_view);
        listView = (ExListView) findViewById(R.id.chat_list);
        chooseButtonLayout = (ChooseButtonLayout) findViewById(R.id.choose_button_layout);
        showMoreButton();
        // Called last, after the views are found; it runs inside this constructor, before the
        // subclass's own field initializers, so subclass fields read there still hold their
        // defaults.
        initData(context, params);
    }

    protected abstract void initData(Context context, Object params);

    protected abstract void sendText(String text);

    protected abstract void sendImageMessages(List imageList);

    protected abstract void sendSticker(int resId);

    /** A failed message the user tapped, taken off the list to be sent again. */
    protected abstract void onMessageReady(ChatMessage readyMessage);

    protected abstract void showActionSheet(ChooseButtonLayout cbl);

    /** The list was pulled down: older messages. */
    public abstract void loadMoreHistory();

    /**
     * Nothing here calls it; the subclass must, once inputView exists.
     */
    protected void initInputView() {
        inputView.setListener(new ChatInputView.Listener() {
            @Override
            public void onSend() {
                onSendMessage();
            }

            @Override
            public void onSticker(int id) {
                // Stickers and pictures need a login; text goes straight to onSendMessage without
                // this check.
                if (checkLoggedIn()) {
                    sendSticker(id);
                }
            }

            @Override
            public void onPicture() {
                if (checkLoggedIn()) {
                    FloatDialogParams.ChooserArgs args = new FloatDialogParams.ChooserArgs();
                    // Up to nine pictures, none chosen beforehand; view 1207 returns the choice
                    // through the callback, which sends them.
                    args.maxCount = 9;
                    args.selectedPaths = new ArrayList<String>();
                    args.callback = new PhotoCallbacks.OnPhotoSelected() {
                        @Override
                        public void onPhotosSelected(List paths) {
                            sendImageMessages(paths);
                        }
                    };
                    DanMuKuManager.showView(1207, args);
                }
            }
        });
    }

    private boolean checkLoggedIn() {
        if (AccountStore.isLoggedIn(context)) {
            return true;
        }
        // Closes the keyboard so it doesn't stay over the login page.
        inputView.hideKeyboard();
        DanMuKuManager.showLoginView();
        return false;
    }

    protected void initListView() {
        // Pulling down loads older messages; pulling up is off.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setAdapter(adapter);
        listView.setXListViewListener(new ExListView.XListViewListener() {
            @Override
            public void onRefresh() {
                loadMoreHistory();
            }

            @Override
            public void onLoadMore() {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a message only clears the keyboard and the panels.
                inputView.hideKeyboard();
                inputView.hidePanels();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ChatMessage msg = (ChatMessage) adapter.getItem(position);
                // Returning false leaves the long press unconsumed, so no menu appears when there
                // are no items or canReply refuses.
                if (menuTexts.isEmpty() || !canReply(msg)) {
                    return false;
                }
                showMessageMenu(msg);
                return true;
            }
        });
        adapter.setOnMessageDeleteListener(new ChatMessageAdapter.OnMessageDeleteListener() {
            @Override
            public void onMessageDelete(ChatMessage message) {
                onMessageReady(message);
            }
        });
        // Each run appends menu items, so initListView should run only once or the items repeat.
        setupReportAction();
    }

    /** The menu items of a long-pressed message come from here (addMenuItem). */
    protected void setupReportAction() {
    }

    protected void addMenuItem(String text, MenuItemListener listener) {
        menuTexts.add(text);
        menuListeners.add(listener);
    }

    /** Whether a message gets the menu. */
    protected boolean canReply(ChatMessage msg) {
        return true;
    }

    private void showMessageMenu(final ChatMessage msg) {
        // One slot more than the items, for a trailing grey Cancel: items A and B give the texts
        // A, B, Cancel.
        int[] colors = new int[menuTexts.size() + 1];
        String[] texts = new String[menuTexts.size() + 1];
        for (int i = 0; i < texts.length; i++) {
            colors[i] = i < menuTexts.size() ? R.color.White : R.color.grey_second_text;
            texts[i] = i < menuTexts.size() ? menuTexts.get(i) : getStringRes(R.string.cancel);
        }
        chooseButtonLayout.setItems(colors, texts, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseButtonLayout.hide();
                // The pressed button's tag is matched against the item texts; no match only hides
                // the sheet, and duplicate texts always reach the first listener.
                int index = menuTexts.indexOf(v.getTag());
                if (index >= 0) {
                    menuListeners.get(index).onMenuItemClick(msg);
                }
            }
        });
        chooseButtonLayout.show();
    }

    protected void hideMenuButton() {
        findViewById(R.id.btn_action_bar_right_img_more).setVisibility(GONE);
        findViewById(R.id.tv_action_bar_more).setVisibility(GONE);
    }

    @Override
    protected void onClickMore() {
        // The input panels close before the subclass fills the sheet, which is then shown.
        inputView.hidePanels();
        showActionSheet(chooseButtonLayout);
        chooseButtonLayout.show();
    }

    /** Sends the typed text. */
    protected void onSendMessage() {
        String text = inputView.getEditTextStr();
        // Blank or whitespace-only text is neither sent nor cleared; other text is sent untrimmed,
        // and the field is emptied before sendText.
        if (text.trim().length() > 0) {
            inputView.setText("");
            sendText(text);
        }
    }

    protected void showErrorTip(int textId) {
        enqueueErrorToastRes(textId);
    }

    protected void showSuccessTip(int textId) {
        enqueueNoticeToastRes(textId);
    }

    /** The logged-in account changed (event 1010). */
    public void onAccountChanged() {
    }

    @Override
    public void onAttach() {
        super.onAttach();
        EventManager.getInstance().register(1010, accountListener);
    }

    /** Closed: left as when covered (onPause), then unhooked. */
    @Override
    public void onDetach() {
        super.onDetach();
        // onPause runs after super.onDetach, so the keyboard and the sheet are hidden even when
        // the page closes without having been covered first.
        onPause();
        EventManager.getInstance().unregister(1010, accountListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Covered pages drop the keyboard and the action sheet.
        inputView.hideKeyboard();
        chooseButtonLayout.hide();
    }
}
