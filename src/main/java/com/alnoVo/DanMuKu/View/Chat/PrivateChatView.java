/*
 * Shows a one-to-one chat with the ChatUser passed as params. Outgoing text, image and sticker
 * messages are built here, stored through ChatDbManager, added to the adapter and then handed to a
 * ChatPresenter. The presenter is created with a Handler whose MessageCallback dispatches on the
 * what code to handlers for incoming messages, send results, loaded history, and report, block and
 * unblock outcomes. Each of those handlers updates the adapter or shows a tip. target and self are
 * set in initData, while presenter and handler are only set when the constructor gets past its
 * target check; onPause saves the draft and releases the presenter, and onResumeBase reconnects
 * it.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.BlockListManager;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Widget.ChooseButtonLayout;
import com.alnoVo.DanMuKu.data.chat.ChatDbManager;
import com.alnoVo.DanMuKu.data.chat.ChatMessage;
import com.alnoVo.DanMuKu.data.chat.ChatUser;
import com.alnoVo.DanMuKu.model.ItemUpdateMessage;
import com.alnoVo.DanMuKu.protocol.chat.SendResult;
import com.alnoVo.Model.UserInfo;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.ActionLogger;
import com.alnoVo.network.ServerCall;
import com.xxlib.utils.EmojiParser;
import com.xxlib.utils.SpannableUtils;

import java.util.ArrayList;
import java.util.List;

public class PrivateChatView extends ChatBaseView {
    /**
     * None of these four fields has an initializer, so a value assigned during the superclass
     * constructor is kept; an initializer would overwrite it once super returns.
     */
    private ChatUser target;
    private Handler handler;
    private ChatUser self;
    private ChatPresenter presenter;

    public PrivateChatView(Context context, Object params) {
        super(context, params);
        // target is only set by initData; when it is still null here nothing below runs, so
        // presenter and handler stay null, which is why onPause checks target before touching
        // them.
        if (target == null) {
            return;
        }
        setActionBarTitle(target.getNickname());
        this.initInputView();
        this.initListView();
        // this account gets a read-only view without input or item actions
        if (target.getUin() == 995925L) {
            // This runs after initInputView and initListView, so the hidden input and removed item
            // listeners are not set up again afterwards.
            setupSupportMode();
        }
        // The same handler also carries the delayed keyboard task below, so the single
        // removeCallbacksAndMessages call in onPause cancels both the pending presenter messages
        // and that task.
        handler = new Handler(new MessageCallback());
        presenter = new ChatPresenter(handler, target.getUin());
        presenter.setTarget(target);
        presenter.connect();
        presenter.loadLocalHistory();
        // Local history is requested first; then any saved draft for this uin is passed through
        // EmojiParser and SpannableUtils into a SpannableString before it goes into the input.
        String draft = presenter.getDraft(target.getUin());
        if (!TextUtils.isEmpty(draft)) {
            SpannableString spannable = SpannableUtils.toSpannable(context, EmojiParser.getInstance(context).parse(draft));
            inputView.setText(spannable);
            // The keyboard opens 800 ms later, and only when a draft was restored; if the page
            // pauses first, onPause drops this task.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputView.showKeyboard();
                }
            }, 800);
        }
    }

    private void setupSupportMode() {
        setActionBarTitle(getResources().getString(R.string.app_name));
        inputView.setVisibility(GONE);
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);
        hideMenuButton();
    }

    @Override
    protected void onSendMessage() {
        // When logged out, the keyboard is closed and the login view opens; the base send path
        // never runs, so no message is built or stored.
        if (AccountStore.isLoggedIn(context)) {
            super.onSendMessage();
        } else {
            inputView.hideKeyboard();
            DanMuKuManager.showLoginView();
        }
    }

    @Override
    public void initWindowParams() {
        super.initWindowParams();
        windowFlag = true;
    }

    @Override
    protected void initData(Context context, Object params) {
        if (params == null) {
            // closes this page once showView has added it
            new Handler().post(DanMuKuManager::goBack);
        } else {
            // params must be a ChatUser; any other type throws ClassCastException here.
            target = (ChatUser) params;
            // self is built only when AccountStore has user info. Without it self stays null,
            // outgoing messages carry a null user, the adapter gets no current user id and
            // onAccountChanged does nothing.
            UserInfo userInfo = AccountStore.getUserInfo();
            if (userInfo != null) {
                self = new ChatUser();
                self.setHeadImg(userInfo.getbHeadImg());
                self.setNickname(userInfo.getNickname());
                self.setUin(AccountStore.getUin());
                adapter.setCurrentUserId(self.getUin());
            }
        }
    }

    @Override
    protected void showActionSheet(ChooseButtonLayout cbl) {
        int[] colorIds = {R.color.White, R.color.White, R.color.grey_second_text};
        // The first label flips between unblock and block from BlockListManager's current state,
        // which is why onBlockSuccess and onUnblockSuccess rebuild the sheet.
        String[] texts = {isBlocked() ? getStringRes(R.string.unblock) : getStringRes(R.string.block), getStringRes(R.string.report),
                getStringRes(R.string.cancel)};
        chooseButtonLayout.setItems(colorIds, texts, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's tag is compared with the label strings, so cancel matches no
                // branch and only hides the sheet. Block and unblock show a loading state that
                // their result handlers clear; report from here shows none.
                if (v.getTag().equals(getStringRes(R.string.report))) {
                    ActionLogger.logReportUser(context);
                    presenter.report(target.getUin(), null);
                } else if (v.getTag().equals(getStringRes(R.string.block))) {
                    ActionLogger.logBlockUser(context);
                    showLoading();
                    presenter.block(target.getUin());
                } else if (v.getTag().equals(getStringRes(R.string.unblock))) {
                    ActionLogger.logUnblockUser(context);
                    showLoading();
                    presenter.unblock(target.getUin());
                }
                chooseButtonLayout.hide();
            }
        });
    }

    @Override
    protected void setupReportAction() {
        addMenuItem(getStringRes(R.string.report), new MenuItemListener() {
            @Override
            public void onMenuItemClick(ChatMessage msg) {
                reportMessage(msg);
            }
        });
    }

    @Override
    protected boolean canReply(ChatMessage msg) {
        // Only incoming messages, with outgoing 0, can be replied to; own messages carry 1.
        return msg.getOutgoing() == 0;
    }

    @Override
    public void onAccountChanged() {
        super.onAccountChanged();
        if (self != null) {
            long uin = AccountStore.getUin();
            // A positive uin that differs from self's uin closes the page; a uin of 0 or less
            // leaves it open.
            if (uin > 0 && uin != self.getUin()) {
                DanMuKuManager.goBack();
            }
        }
    }

    private boolean isBlocked() {
        return BlockListManager.getInstance().isBlocked(target.getUin());
    }

    @Override
    protected void sendText(String text) {
        // Outgoing messages start with send state 1 and a time in whole seconds cast to int;
        // onSendResult later moves the state to 0 on success or 2 on failure.
        ChatMessage msg = new ChatMessage();
        msg.setType(1);
        msg.setContent(text);
        msg.setTime((int) (System.currentTimeMillis() / 1000L));
        msg.setOutgoing(1);
        msg.setSendState(1);
        msg.setTargetUin(target.getUin());
        msg.setUser(self);
        ChatDbManager db = ChatDbManager.getInstance();
        // The instance returned by insertMessage replaces msg and is the one that updates the
        // conversation, goes into the adapter and is sent, so onSendResult's updates keyed by
        // getLocalId refer to the same message.
        msg = db.insertMessage(msg);
        db.updateConversation(msg);
        adapter.addMessage(msg);
        presenter.sendMessage(msg);
    }

    @Override
    protected void sendImageMessages(List imageList) {
        // A null or empty list does nothing. Every element is cast to String and becomes its own
        // image message of type 3.
        if (imageList != null && imageList.size() > 0) {
            ChatDbManager db = ChatDbManager.getInstance();
            List msgList = new ArrayList(imageList.size());
            for (Object obj : imageList) {
                String imagePath = (String) obj;
                ChatMessage msg = new ChatMessage();
                msg.setType(3);
                msg.setContent(imagePath);
                msg.setTime((int) (System.currentTimeMillis() / 1000L));
                msg.setOutgoing(1);
                msg.setSendState(1);
                msg.setTargetUin(target.getUin());
                msg.setUser(self);
                msg = db.insertMessage(msg);
                db.updateConversation(msg);
                adapter.addMessage(msg);
                msgList.add(msg);
            }
            // Each image is stored and shown inside the loop, but all of them are sent together in
            // one sendMessages call after it.
            presenter.sendMessages(msgList);
        }
    }

    @Override
    protected void sendSticker(int resId) {
        ChatMessage msg = new ChatMessage();
        // Stickers use type 4 and carry the resource id in place of content.
        msg.setType(4);
        msg.setStickerId(resId);
        msg.setTime((int) (System.currentTimeMillis() / 1000L));
        msg.setOutgoing(1);
        msg.setSendState(1);
        msg.setTargetUin(target.getUin());
        msg.setUser(self);
        ChatDbManager db = ChatDbManager.getInstance();
        msg = db.insertMessage(msg);
        db.updateConversation(msg);
        adapter.addMessage(msg);
        presenter.sendMessage(msg);
    }

    @Override
    protected void onMessageReady(ChatMessage readyMessage) {
        // The message is restamped with the current time, and the new time and state 1 are written
        // to the database before it is shown again.
        readyMessage.setTime((int) (System.currentTimeMillis() / 1000L));
        ChatDbManager db = ChatDbManager.getInstance();
        db.updateMessageTime(readyMessage, readyMessage.getTime());
        db.updateMessageState(readyMessage.getLocalId(), 1);
        db.updateConversation(readyMessage);
        // Images go through the list-based sendMessages with a single element, as in
        // sendImageMessages; other types are added to the adapter and then sent with sendMessage.
        if (readyMessage.getType() == 3) {
            List messageList = new ArrayList(1);
            messageList.add(readyMessage);
            presenter.sendMessages(messageList);
            readyMessage.setSendState(1);
            adapter.addMessage(readyMessage);
        } else {
            readyMessage.setSendState(1);
            adapter.addMessage(readyMessage);
            presenter.sendMessage(readyMessage);
        }
    }

    protected void reportMessage(ChatMessage msg) {
        // The loading state shown here is cleared by onReportSuccess or onReportFailed.
        presenter.report(target.getUin(), msg);
        showLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (target == null) {
            return;
        }
        // Unread is cleared and the current input saved as the draft while the presenter is still
        // usable. Only then is pending handler work, such as the delayed keyboard, dropped and the
        // presenter released.
        presenter.clearUnread(target.getUin());
        String content = inputView.getEditTextStr();
        presenter.saveDraft(target.getUin(), content);
        handler.removeCallbacksAndMessages(null);
        presenter.release();
    }

    @Override
    public void onResumeBase() {
        super.onResumeBase();
        // Reconnects the presenter that onPause released.
        presenter.connect();
    }

    @Override
    public void loadMoreHistory() {
        // History is requested from the time of item 0, the top row. For example, if that row has
        // time 5000, this calls loadHistory(5000); with nothing shown, the current time in seconds
        // is used.
        if (!adapter.isEmpty()) {
            ChatMessage msg = (ChatMessage) adapter.getItem(0);
            int startTime = msg.getTime();
            presenter.loadHistory(startTime);
        } else {
            presenter.loadHistory((int) (System.currentTimeMillis() / 1000L));
        }
    }

    private void prepareMessage(ChatMessage readyMessage) {
        // Messages arriving on code 1000 are treated as incoming, so they are attributed to target
        // before being added.
        readyMessage.setUser(target);
        adapter.addMessage(readyMessage);
    }

    private void onSendResult(SendResult sendResult) {
        // The request is the ChatMessage that was sent, and its local id is the key for the
        // adapter update.
        ChatMessage msg = (ChatMessage) sendResult.getRequest();
        long msgId = msg.getLocalId();
        if (sendResult.getError() == null) {
            if (msg.getType() == 3) {
                ActionLogger.logSendImage(context);
            }
            // When a response message comes back, its content replaces the local content in both
            // the adapter and msg; otherwise only the state becomes 0.
            if (sendResult.getResponse() != null) {
                ChatMessage returnMsg = (ChatMessage) sendResult.getResponse();
                adapter.updateSendResult(msgId, 0, returnMsg.getContent());
                msg.setContent(returnMsg.getContent());
            } else {
                adapter.updateSendState(msgId, 0);
            }
        } else {
            // Code 1003 shows the ban tip, NO_NETWORK shows the connection tip, and 1001 clears
            // unread and opens the re-login dialog. Every error, including any other code, marks
            // the message with state 2.
            int error = sendResult.getError().getCode();
            if (error == 1003) {
                showErrorTip(R.string.chat_message_ban_error);
            } else if (error == ServerCall.NO_NETWORK) {
                showErrorTip(R.string.chat_connect_error_notice);
            } else if (error == 1001) {
                presenter.clearUnread(target.getUin());
                DanMuKuManager.showReLoginDialog(null);
            }
            adapter.updateSendState(msgId, 2);
        }
    }

    private void onHistoryLoaded(List history) {
        for (Object o : history) {
            ChatMessage msg = (ChatMessage) o;
            // Outgoing flag 1 marks own messages, which are attributed to self; any other value
            // goes to target.
            if (msg.getOutgoing() == 1) {
                msg.setUser(self);
            } else {
                msg.setUser(target);
            }
        }
        // An empty page while messages are already shown only produces the no-more-history tip. An
        // empty page into an empty list still goes through addMessages.
        if (history.isEmpty() && !adapter.isEmpty()) {
            showErrorTip(R.string.no_more_history_message);
        } else {
            adapter.addMessages(history, true);
            int headerHeight = listView.getPullRefreshHeaderHeight();
            // Selects row history.size() and places it half the pull header's height below the
            // top; for example, 20 loaded messages puts row 20 there.
            listView.setSelectionFromTop(history.size(), headerHeight / 2);
        }
        // The pull refresh is stopped in both branches, so an empty result still ends it.
        if (listView.getPullRefresh()) {
            listView.stopRefresh();
        }
    }

    private void onReportSuccess() {
        hideLoading();
        showSuccessTip(R.string.chat_report_success);
    }

    private void onReportFailed(int error) {
        hideLoading();
        if (error == 1001) {
            DanMuKuManager.showReLoginDialog(null);
        } else {
            showErrorTip(R.string.chat_report_fail);
        }
    }

    private void onBlockSuccess(long uin) {
        hideLoading();
        // The block list is updated before the sheet is rebuilt, so isBlocked already returns true
        // and the first label reads unblock.
        BlockListManager.getInstance().addBlocked(uin);
        showSuccessTip(R.string.block_success);
        showActionSheet(chooseButtonLayout);
    }

    private void onBlockFailed(ItemUpdateMessage result) {
        hideLoading();
        // NO_NETWORK and any unlisted code both show block_failed; only 1001 opens the re-login
        // dialog.
        if (result.getCode() == ServerCall.NO_NETWORK) {
            showErrorTip(R.string.block_failed);
        } else if (result.getCode() == 1001) {
            DanMuKuManager.showReLoginDialog(null);
        } else {
            showErrorTip(R.string.block_failed);
        }
    }

    private void onUnblockSuccess(long uin) {
        hideLoading();
        BlockListManager.getInstance().removeBlocked(uin);
        showSuccessTip(R.string.unblock_success);
        showActionSheet(chooseButtonLayout);
    }

    private void onUnblockFailed(ItemUpdateMessage result) {
        hideLoading();
        // Unlike block, a network failure here shows the connection tip rather than the unblock
        // failure tip.
        if (result.getCode() == ServerCall.NO_NETWORK) {
            showErrorTip(R.string.chat_connect_error_notice);
        } else if (result.getCode() == 1001) {
            DanMuKuManager.showReLoginDialog(null);
        } else {
            showErrorTip(R.string.unblock_failed);
        }
    }

    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Unlisted what codes fall through, and true is returned for every message so each
            // counts as handled.
            switch (msg.what) {
                case 1000:
                    ChatMessage readyMessage = (ChatMessage) msg.obj;
                    prepareMessage(readyMessage);
                    break;
                case 1001:
                    SendResult result = (SendResult) msg.obj;
                    onSendResult(result);
                    break;
                case 1005:
                    List history = (List) msg.obj;
                    onHistoryLoaded(history);
                    break;
                case 1006:
                    onReportSuccess();
                    break;
                case 1007:
                    // Cases 1007, 1009 and 1011 unbox msg.obj, so it must be a non-null Integer or
                    // Long respectively.
                    onReportFailed((Integer) msg.obj);
                    break;
                case 1008:
                    presenter.connect();
                    break;
                case 1009:
                    onBlockSuccess((long) msg.obj);
                    break;
                case 1010:
                    onBlockFailed((ItemUpdateMessage) msg.obj);
                    break;
                case 1011:
                    onUnblockSuccess((long) msg.obj);
                    break;
                case 1012:
                    onUnblockFailed((ItemUpdateMessage) msg.obj);
                    break;
            }
            return true;
        }
    }
}
