/*
 * Shows one forum post in a floating view: the post header, a comment list loaded in pages of 15,
 * and an input bar for commenting or replying with text and one picture, plus zan, favorite and a
 * more menu for report, stick, recommend, edit, delete and the author-only filter. Network
 * callbacks pass results to views only by posting message codes, to uiHandler for list loading and
 * to actionHandler for post and comment actions, while ActionSender results arrive through
 * MessageCallback. The reply target pair replyComment and replyTargetId is shared by the comment
 * menu, the input bar, comment deletion and sendComment, and onClickBlank resets it. The
 * constructor builds the adapter before the views that use it, onAttach creates actionSender
 * before any send or favorite action can run, and onDetach saves the draft into the arguments and
 * cancels pending work.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.proto.forum.ForumProtos;
import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.EventListener;
import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.Main.FloatBaseView;
import com.alnoVo.DanMuKu.Main.FloatDialogParams;
import com.alnoVo.DanMuKu.Main.PermissionManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.View.UserGuidePopup;
import com.alnoVo.DanMuKu.net.ForumApi;
import com.alnoVo.DanMuKu.model.ItemUpdateMessage;
import com.alnoVo.DanMuKu.Widget.ChooseButtonLayout;
import com.alnoVo.DanMuKu.Widget.ExpressionView;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.ActionLogger;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.xxlib.utils.NetworkUtils;
import com.xxlib.utils.SpannableUtils;
import com.xxlib.utils.TextFormatter;
import com.xxlib.utils.prefs.PrefsStore;
import com.xxlib.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The view is its own listener for pull refresh and load more on the comment list, for the input
 * bar's send, zan, emoji and picture actions, for touches on the list and the edit text, and for
 * event 1005 from EventManager.
 */
@SuppressLint({"ClickableViewAccessibility", "HandlerLeak"})
public class ForumPostDetailView extends BaseMiddleView implements View.OnTouchListener, EventListener, ForumInputView.InputActionListener, ExListView.XListViewListener {
    // Shared with whoever opened the view: the constructor reads the post, board, preset comments
    // and any saved draft from it, and onDetach writes the current draft back into it.
    private FloatDialogParams.DetailArgs arguments;
    // Immutable proto copy of the post; best, top and zan changes replace it through toBuilder,
    // and the header, the more menu and the zan toggles read whichever copy is current.
    private ForumProtos.ForumPost post;
    // Forum whose id goes into every comment, zan, favorite and delete request; the constructor
    // takes it from the arguments, then the post's board, then the session's current forum.
    private ForumProtos.Forum forumManager;
    // Set when a later page comes back empty and cleared by every successful load; while set,
    // uiHandler keeps pull-to-load-more disabled.
    private boolean noMoreComments = false;
    // In-flight guards: isCommenting is cleared only by MessageCallback's posted and failed
    // handlers, the three below by every actionHandler message, whichever action sent it.
    private boolean isCommenting = false;
    private boolean isDeletingComment = false;
    private boolean isDeletingPost = false;
    private boolean isReporting = false;
    // Holds the no-data and no-network views inside the list header, so they appear under the post
    // rather than over it.
    private RelativeLayout headerContainer;
    private ForumInputView inputView;
    private View expressContainer;
    private ExpressionView expressionView;
    private CommentAdapter commentAdapter;
    private ChooseButtonLayout chooseButtonLayout;
    private ActionSender actionSender;
    private PostHeaderView postHeaderView;
    private int boardId = 0;
    private ExListView commentList;
    // Non-null only when the view opens with preset comments; while it exists onClickBlank keeps
    // the reply target, and the first successful load removes it through message 3006.
    private View loadAllFooter;
    private View favoriteButton;
    // Login state at construction, compared in onClickBack to tell whether the user logged in or
    // out while the view was open.
    private boolean loginAtStart = false;
    // Comments deleted here since the last first-page load; uiHandler adds it back in the
    // page-size check so a delete does not make the server's pages look incomplete.
    private int localDeleteCount = 0;
    // Current filter mode; it flips only inside a successful load started with changed set, so a
    // failed switch leaves the old mode in place.
    private boolean showAuthorOnly = false;
    // Every message first hides the loading, no-data and no-network states, stops both list
    // animations and clears loading, so a new load can start after any result.
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message message) {

            hideLoading();
            hideNoData();
            hideNoNet();
            commentList.stopRefresh();
            commentList.stopLoadMore();
            loading = false;
            switch (message.what) {
                case 1003:
                    enqueueErrorToast(context.getResources().getString(R.string.publish_error_post_deleted));
                    break;
                // A first page replaces the whole list, so the delete count and the list footer
                // are reset with it.
                case 3001:
                    localDeleteCount = 0;
                    commentList.resetFooter();
                    commentAdapter.setItems((List) message.obj);
                    break;
                // With comments already on screen only a toast is shown; the no-network page
                // appears just for an empty list.
                case 3002:
                    if (commentAdapter.isEmpty())
                        showNoNet();
                    enqueueErrorToast(getStringRes(R.string.float_no_net));
                    break;
                case 3003:
                    commentAdapter.addItems((List) message.obj);
                    break;
                // An empty later page ends paging until a new load succeeds.
                case 3004:
                    enqueueErrorToast(getStringRes(R.string.no_more));
                    commentList.setPullLoadEnable(false);
                    noMoreComments = true;
                    break;
                // An empty first page clears the list and shows the no-data view under the post
                // header.
                case 3005:
                    localDeleteCount = 0;
                    commentAdapter.clear();
                    showNoData();
                    break;

                // loadAllFooter is nulled before onClickBlank so that call reaches its branch that
                // hides the keyboard and resets the reply target and hint.
                case 3006:
                    if (loadAllFooter != null) {
                        commentList.removeFooterView(loadAllFooter);
                        loadAllFooter = null;
                        onClickBlank();
                    }
                    break;
                // Used while the preset comments and their footer are still shown, so a failed
                // load keeps them and only toasts.
                case 3007:
                    enqueueErrorToast(getStringRes(R.string.float_no_net));
                    break;
            }
            Logger.debug("ForumPostDetailView", "count: " + commentAdapter.getCount() + ", localCount:" + commentAdapter.getLocalCount() + ", mLocalDelte :" + localDeleteCount);
            // Loading more stays possible while the server-side comments fill whole pages of 15
            if (((commentAdapter.getCount() - commentAdapter.getLocalCount() + localDeleteCount) % 15) == 0 && noMoreComments == false && commentAdapter.getCount() > 0) {
                // Example: 30 comments with none local and none deleted give 30 % 15 = 0, so
                // pulling stays on; after a short page of 7 the sum is 37 and it turns off. The
                // count check keeps an empty list, where 0 % 15 is also 0, from enabling it.
                commentList.setPullLoadEnable(true);
            } else {
                commentList.setPullLoadEnable(false);
            }
        }
    };
    // Menu listener for a single comment; it matches the tapped view's tag against menuLabels, so
    // the items must be set from that same array as showCommentMenu does.
    private View.OnClickListener commentActionListener = new View.OnClickListener() {


        @Override
        public void onClick(View view) {
            // Ignores taps once the menu is hidden and while the delete confirmation dialog is
            // open, so the selected comment cannot change mid-confirmation.
            if (chooseButtonLayout.isShowing && !isConfirmingDelete) {
                if (((String) view.getTag()).equals(menuLabels[0])) {
                    replyToComment();
                } else if (((String) view.getTag()).equals(menuLabels[1])) {
                    deleteComment();
                } else if (((String) view.getTag()).equals(menuLabels[2])) {
                    // Cancel drops the reply target that showCommentMenu stored when the menu
                    // opened.
                    chooseButtonLayout.hide();
                    replyComment = null;
                    replyTargetId = -1;
                }
            }
        }
    };
    // Comment currently targeted; a reply sends its id and a comment delete removes it.
    // replyTargetId of -1 means no target, and sendComment turns any value of 0 or below into 0.
    private ForumProtos.Comment replyComment;
    // True between opening the delete confirmation and pressing either of its buttons.
    private boolean isConfirmingDelete = false;
    private int replyTargetId = -1;
    // Every message first clears the delete and report guards and hides loading, then picks a
    // toast or state change. Success callbacks forward any nonzero server code as the message code
    // itself, so codes not listed fall to the default toast.
    private Handler actionHandler = new Handler() {
        public void handleMessage(Message message) {
            isDeletingComment = false;
            isDeletingPost = false;
            isReporting = false;
            hideLoading();
            switch (message.what) {
                // handleError ignores the message and shows the not-exist view.
                case 2003:
                    handleError(message);
                    break;
                // Removes the comment at the position stored by showCommentMenu and counts the
                // delete so the paging check in uiHandler stays aligned with server pages.
                case 2007:
                    enqueueNoticeToast(getStringRes(R.string.delete_success));
                    commentAdapter.removeItem(commentAdapter.getComment(selectedPosition));
                    if (commentAdapter.getCount() <= 0)
                        showNoData();
                    localDeleteCount++;
                    replyTargetId = -1;
                    replyComment = null;
                    EventManager.getInstance().sendEvent(1013, post, false);
                    break;
                case 2006:
                    enqueueErrorToast(getStringRes(R.string.delete_failed));
                    replyTargetId = -1;
                    replyComment = null;
                    break;
                // The post is gone, so the view goes back first and then sends the success text
                // and the board id as events 1014 and 1015.
                case 2008:
                    hideLoading();
                    DanMuKuManager.goBack();
                    EventManager.getInstance().sendEvent(1014, getStringRes(R.string.delete_success));
                    EventManager.getInstance().sendEvent(1015, boardId);
                    break;
                case 2009:
                    hideLoading();
                    enqueueErrorToast(getStringRes(R.string.delete_failed));
                    break;
                case 1003:
                    enqueueErrorToast(context.getResources().getString(R.string.publish_error_post_deleted));
                    break;
                case 1018:
                    enqueueErrorToastRes(R.string.forum_ban_notice);
                    break;
                case 2010:
                    hideLoading();
                    enqueueNoticeToast(getStringRes(R.string.report_suc));
                    break;
                case 2011:
                    hideLoading();
                    enqueueErrorToast(getStringRes(R.string.report_failed));
                    break;
                // post still holds the value from before the request, so best == 1 means it was
                // just unmade; the local copy is flipped to match and the header title redrawn.
                case 2012:
                    hideLoading();
                    if (post.getBest() == 1) {
                        enqueueNoticeToast(getStringRes(R.string.unmake_best_suc));
                        post = post.toBuilder().setBest(0).build();
                    } else {
                        enqueueNoticeToast(getStringRes(R.string.make_best_suc));
                        post = post.toBuilder().setBest(1).build();
                    }
                    postHeaderView.setTitleText(post);
                    EventManager.getInstance().sendEvent(1011);
                    break;
                // The failure text is picked from the unchanged value: best == 1 means removing it
                // failed.
                case 2013:
                    hideLoading();
                    if (post.getBest() == 1)
                        enqueueErrorToast(getStringRes(R.string.unmake_best_failed));
                    else
                        enqueueErrorToast(getStringRes(R.string.make_best_failed));
                    break;
                // Same flow as best: the pre-request top value picks the text, then the local copy
                // is flipped and the title redrawn.
                case 2014:
                    hideLoading();
                    if (post.getTop() == 1) {
                        enqueueNoticeToast(getStringRes(R.string.unmake_top_suc));
                        post = post.toBuilder().setTop(0).build();
                    } else {
                        enqueueNoticeToast(getStringRes(R.string.make_top_suc));
                        post = post.toBuilder().setTop(1).build();
                    }
                    postHeaderView.setTitleText(post);
                    EventManager.getInstance().sendEvent(1011);
                    break;
                case 2015:
                    hideLoading();
                    if (post.getTop() == 1)
                        enqueueErrorToast(getStringRes(R.string.unmake_top_failed));
                    else
                        enqueueErrorToast(getStringRes(R.string.make_top_failed));
                    break;
                // Reached from the no-network callbacks of deletePost, toggleRecommend,
                // toggleStick and reportPost, and from onCommentFailed.
                case 3002:
                    enqueueErrorToast(context.getResources().getString(R.string.float_no_net));
                    break;
                default:
                    enqueueErrorToastRes(R.string.common_unknown_error_notice);
            }
        }
    };
    // Handles the more menu built in onClickMore; tags are compared with freshly resolved strings,
    // so both places must use the same string resources.
    private View.OnClickListener moreMenuListener = new View.OnClickListener() {


        @Override
        public void onClick(View view) {
            if (view.getTag().equals(getStringRes(R.string.report))) {
                reportPost();
            } else if (view.getTag().equals(getStringRes(R.string.stick)) || view.getTag().equals(getStringRes(R.string.un_stick))) {
                toggleStick();
            } else if (view.getTag().equals(getStringRes(R.string.recommend)) || view.getTag().equals(getStringRes(R.string.un_recommend))) {
                toggleRecommend();
            } else if (view.getTag().equals(getStringRes(R.string.edit))) {
                editPost();
            } else if (view.getTag().equals(getStringRes(R.string.delete))) {
                deletePost();
            } else if (view.getTag().equals(getStringRes(R.string.cancel))) {
                chooseButtonLayout.hide();
            } else if (view.getTag().equals(getStringRes(R.string.show_by_author)) || view.getTag().equals(getStringRes(R.string.show_all))) {
                if (!showAuthorOnly) {
                    ActionLogger.logShowByAuthor(context);
                } else {
                    ActionLogger.logShowAll(context);
                }
                chooseButtonLayout.hide();
                loading = true;
                showLoading();
                loadComments(0, 15, !showAuthorOnly, true);
            }
        }
    };
    // Colors index-matched to menuLabels below: reply, delete, cancel.
    private final int[] menuColors = new int[]{R.color.White, R.color.fv_red_text, R.color.grey_second_text};
    // Indexes 0 reply, 1 delete and 2 cancel are read by commentActionListener and
    // showCommentMenu, so the order must stay fixed.
    private final String[] menuLabels = new String[]{getStringRes(R.string.reply_text), getStringRes(R.string.delete), getStringRes(R.string.cancel)};

    @SuppressLint("InflateParams")
    public ForumPostDetailView(Context context, Object params) {
        super(context, params);
        arguments = (FloatDialogParams.DetailArgs) params;
        post = arguments.post;


        boardId = arguments.boardId;
        // Board fallback: an explicit board from the arguments, otherwise the board embedded in
        // the post.
        forumManager = arguments.board != null ? arguments.board : (post.hasBoard() ? post.getBoard() : null);
        if (forumManager == null) {
            forumManager = DanMuKuService.session.currentForum;
        }
        // Without any forum id no request can be made, so the view goes back and returns before
        // its views are built.
        if (forumManager == null) {
            DanMuKuManager.goBack();
            return;
        }

        Logger.debug("ForumPostDetailView", "manager size:" + forumManager.getSize());
        // A plain tap opens the comment menu; a long press only closes open panels.
        commentAdapter = new CommentAdapter(context, new CommentAdapter.OnCommentActionListener() {

            @Override
            public void onCommentLongClick(int position, ForumProtos.Comment comment) {
                onClickBlank();
            }

            @Override
            public void onCommentClick(int position, ForumProtos.Comment comment) {
                showCommentMenu(comment, position);
            }
        });
        addLayoutResource(R.layout.view_float_forum_post_detail);
        // Inflated without attaching, then handed to the base view to place.
        View expressionView = LayoutInflater.from(context).inflate(R.layout.layout_express_view, this, false);
        addExpressView(expressionView);
        initViews();
        setupViews();
        // loading blocks onRefresh, onLoadMore, toggleRecommend and toggleStick until the first
        // result reaches uiHandler.
        loading = true;
        showLoading();

        // Restores a draft saved by onDetach; the reply hint is shown only when both a positive
        // target id and its comment were saved.
        if (arguments.inputContent != null) {
            inputView.setContent(arguments.inputContent);
            replyTargetId = arguments.inputTarget;
            replyComment = arguments.replyTo;
            if (replyTargetId > 0 && replyComment != null) {
                inputView.setContentHint(getStringRes(R.string.reply) + replyComment.getAuthor().getName());
            }

            inputView.showKeyboardDelayed();
        }
        if (arguments.autoOpen) {
            inputView.showInputPanel();
        }
        // Preset comments are shown as page one without a request, and a footer button loads the
        // full first page in the current filter mode.
        if (arguments.comments != null && arguments.comments.size() > 0) {
            handleComments(arguments.comments, 0);

            loadAllFooter = LayoutInflater.from(context).inflate(R.layout.view_all_btn_layout, commentList, false);
            loadAllFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                    loadComments(0, 15, showAuthorOnly, false);
                    ActionLogger.logLoadAll(context);
                }
            });
            commentList.addFooterView(loadAllFooter, null, false);
            // The first preset comment becomes the reply target unless the current user wrote it,
            // and replies take no picture; onClickBlank keeps this target while the footer exists.
            ForumProtos.Comment firstComment = (ForumProtos.Comment) arguments.comments.get(0);
            if (firstComment.getAuthor().getUin() != AccountStore.getUin()) {
                replyComment = firstComment;
                replyTargetId = firstComment.getCommentId();
                inputView.setContentHint(getStringRes(R.string.reply) + replyComment.getAuthor().getName());
                inputView.setPicInputEnable(false);
            }

        } else {
            // No preset comments, so page one is requested directly.
            loadComments(0, 15, showAuthorOnly, false);
        }
        if (!arguments.autoOpen) {
            // Runs once after the first layout so the guide can anchor to laid-out views; skipped
            // when the input panel opens automatically.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    showGuide();
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
        // Compared again in onClickBack.
        loginAtStart = AccountStore.isLoggedIn(context);
    }

    @Override
    public void onAttach() {
        super.onAttach();
        actionSender = new ActionSender(new Handler(new MessageCallback()));
        EventManager.getInstance().register(1005, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        expressionView = null;
        inputView.hideKeyboard();
        // A non-empty draft and its reply target are stored in arguments so the next construction
        // from the same arguments restores them. An empty input drops a draft stored before.
        if (inputView.getInputText().length() > 0) {
            arguments.inputContent = inputView.getInputText();
            arguments.inputTarget = replyTargetId;
            arguments.replyTo = replyComment;
        } else {
            arguments.inputContent = null;
        }
        actionSender.cancel();
        uiHandler.removeCallbacksAndMessages(null);
        EventManager.getInstance().unregister(1005, this);
    }

    // Offset 0 requests the first page; any other non-negative offset only marks a later page, and
    // the request's offset becomes the id of the last loaded comment, or the offset itself when
    // the list is empty. A negative offset sends nothing. Example: with 16 comments, onLoadMore
    // passes 15 and the request starts after the last comment's id.
    private void loadComments(final int offset, int count, boolean authorOnly, final boolean changed) {
        if (offset >= 0) {
            int responesOffset;
            if (offset != 0) {
                ForumProtos.Comment lastComment = commentAdapter.getLastComment();
                if (lastComment == null) {
                    responesOffset = offset;
                } else {
                    responesOffset = lastComment.getCommentId();
                }
            } else {
                responesOffset = offset;
            }
            ForumApi.loadComments(forumManager.getId(), post.getPostId(), responesOffset, count, 1, authorOnly, new ResponseCallback() {
                @Override
                public void onSuccess(int code, Object data) {
                    // Success clears the end-of-list flag, applies a pending filter switch,
                    // removes the preset footer, and passes the original offset on so page one
                    // replaces the list and later pages append.
                    noMoreComments = false;
                    if (changed) {
                        showAuthorOnly = !showAuthorOnly;
                    }
                    if (loadAllFooter != null)
                        uiHandler.sendEmptyMessage(3006);
                    ArrayList<ForumProtos.Comment> commentList = (ArrayList<ForumProtos.Comment>) data;
                    handleComments(commentList, offset);
                }

                // With the preset footer still shown only a toast is posted; otherwise 3002 may
                // show the no-network page.
                @Override
                public void onNoNetwork() {
                    if (loadAllFooter != null) {
                        uiHandler.sendEmptyMessage(3007);
                    } else {
                        uiHandler.sendEmptyMessage(3002);
                    }
                }

                @Override
                public void onFailure(int code, Object data) {
                    // Code 1003 is forwarded so uiHandler shows its text; every other failure is
                    // treated like no network.
                    if (code == 1003) {
                        uiHandler.sendEmptyMessage(1003);
                    } else {
                        if (loadAllFooter != null) {
                            uiHandler.sendEmptyMessage(3007);
                        } else {
                            uiHandler.sendEmptyMessage(3002);
                        }
                    }
                }
            });
        }
    }

    // Routes a page to uiHandler by offset and size. Example: offset 0 with 0 items posts 3005,
    // the no-data view; offset 15 with 0 items posts 3004, which ends paging; a non-empty list
    // posts 3001 to replace or 3003 to append.
    private void handleComments(List list, int offset) {
        if (offset == 0) {
            if (list.size() == 0)
                uiHandler.sendEmptyMessage(3005);
            else {
                Message msg = uiHandler.obtainMessage();
                msg.what = 3001;
                msg.obj = list;
                uiHandler.sendMessage(msg);
            }
        } else {
            if (list.size() <= 0)
                uiHandler.sendEmptyMessage(3004);
            else {
                Message msg = uiHandler.obtainMessage();
                msg.what = 3003;
                msg.obj = list;
                uiHandler.sendMessage(msg);
            }
        }
    }

    @SuppressLint("InflateParams")
    private void initViews() {

        // Taps on the post header and its dismiss action both just close open panels.
        postHeaderView = new PostHeaderView(context, post, new PostHeaderView.HeaderListener() {
            @Override
            public void onHeaderTap() {
                onClickBlank();
            }

            @Override
            public void onHeaderDismiss() {
                onClickBlank();
            }
        });
        commentList = (ExListView) findViewById(R.id.lv_comment);

        expressContainer = findViewById(R.id.express_view_container);
        expressionView = (ExpressionView) findViewById(R.id.view_expression);
        inputView = (ForumInputView) findViewById(R.id.forum_input_view);
        chooseButtonLayout = (ChooseButtonLayout) findViewById(R.id.choose_button_layout);
        // Tapping outside the menu drops the reply target stored when a comment menu opened.
        chooseButtonLayout.setOnClickBlank(new ChooseButtonLayout.OnBlankClickListener() {
            @Override
            public void onBlankClick() {
                replyComment = null;
                replyTargetId = -1;
            }
        });
    }

    private void setupViews() {
        // Pull refresh stays off for this view; uiHandler turns pull-to-load-more on once results
        // fill a page.
        commentList.setAdapter(commentAdapter);
        commentList.addHeaderView(postHeaderView);
        commentList.setXListViewListener(this);
        commentList.setPullLoadEnable(false);
        commentList.setPullRefreshEnable(false);
        commentList.setHeaderDividersEnabled(false);

        // The no-data and no-network views are moved from the base layout into a header below the
        // post header, so they show beneath the post.
        headerContainer = new RelativeLayout(context);
        removeView(noDataView);
        removeView(noNetView);
        headerContainer.addView(noDataView);
        headerContainer.addView(noNetView);
        // 230 dp scaled by density; at density 2.0 each view is 460 px tall.
        noDataView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (230 * DanMuKuManager.density)));
        noNetView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (230 * DanMuKuManager.density)));
        commentList.addHeaderView(headerContainer);


        setActionBarTitle(getStringRes(R.string.detail_fv));
        showMoreButton();

        // The button's selected state holds whether the post is a favorite; it is passed to
        // onFavoriteClicked and changed only when the server confirms.
        favoriteButton = addActionBarImage(R.drawable.forum_detail_favorite_icon, R.string.label_favourite, new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFavoriteClicked(v.isSelected());
            }
        });
        favoriteButton.setSelected(post.getFavorite() == 1);

        expressionView.setInputText(inputView.getEditText());
        commentList.setOnTouchListener(this);
        inputView.setZanCount(post.getZanCount());
        // Any nonzero zan state counts as set.
        inputView.setZanState(post.getZanState() == 0 ? false : true);
        inputView.getEditText().setOnTouchListener(this);
        inputView.setActionListener(this);
        setNoDataText(getStringRes(R.string.no_data_in_comment));
    }

    // Needs the parent float view and the header's author view, else it shows nothing. Pending
    // guides are cancelled and their keys reset to false so they can appear later. Each guide then
    // shows once per device, chosen by its two preference flags; the author guide is skipped on
    // the user's own post.
    private void showGuide() {
        FloatBaseView parent = (FloatBaseView) this.getView();
        if (parent == null)
            return;
        View authorView = postHeaderView.findViewById(R.id.iv_author);
        if (authorView == null)
            return;
        if (UserGuidePopup.getInstance().hasPending()) {
            List<UserGuidePopup.GuideStep> pending = UserGuidePopup.getInstance().cancelAll();
            for (UserGuidePopup.GuideStep guideStep : pending) {
                if (guideStep.hint != null)
                    PrefsStore.putBoolean(guideStep.hint, false);
            }
        }
        ImageView moreButton = (ImageView) parent.findViewById(R.id.btn_action_bar_right_img_more);
        // Neither guide seen yet: another user's post gets both steps in one popup; the user's own
        // post gets only the more-button step, leaving the author flag unset.
        if (!PrefsStore.getBoolean("is_showed_floatview_detail_more_user_guide_by_v220", false)
                && !PrefsStore.getBoolean("is_showed_floatview_detail_author_user_guide_by_v220", false)) {
            if (post.getAuthor().getUin() != AccountStore.getUin()) {
                UserGuidePopup.GuideStep step = new UserGuidePopup.GuideStep(moreButton, getStringRes(R.string.user_guide_content_10), false);
                step.hint = "is_showed_floatview_detail_more_user_guide_by_v220";
                UserGuidePopup.GuideStep step2 = new UserGuidePopup.GuideStep(authorView, getStringRes(R.string.user_guide_content_11), false);
                step2.hint = "is_showed_floatview_detail_author_user_guide_by_v220";
                UserGuidePopup.getInstance().show(context, step, step2);
                PrefsStore.putBoolean("is_showed_floatview_detail_more_user_guide_by_v220", true);
                PrefsStore.putBoolean("is_showed_floatview_detail_author_user_guide_by_v220", true);
            } else {
                UserGuidePopup.GuideStep step = new UserGuidePopup.GuideStep(moreButton, getStringRes(R.string.user_guide_content_10), false);
                UserGuidePopup.getInstance().show(context, step);
                PrefsStore.putBoolean("is_showed_floatview_detail_more_user_guide_by_v220", true);
            }
        } else if (!PrefsStore.getBoolean("is_showed_floatview_detail_author_user_guide_by_v220", false)) {
            if (post.getAuthor().getUin() != AccountStore.getUin()) {
                UserGuidePopup.GuideStep step = new UserGuidePopup.GuideStep(authorView, getStringRes(R.string.user_guide_content_11), false);
                UserGuidePopup.getInstance().show(context, step);
                PrefsStore.putBoolean("is_showed_floatview_detail_author_user_guide_by_v220", true);
            }
        } else if (!PrefsStore.getBoolean("is_showed_floatview_detail_more_user_guide_by_v220", false)) {
            UserGuidePopup.GuideStep step = new UserGuidePopup.GuideStep(moreButton, getStringRes(R.string.user_guide_content_10), false);
            UserGuidePopup.getInstance().show(context, step);
            PrefsStore.putBoolean("is_showed_floatview_detail_more_user_guide_by_v220", true);
        }

    }

    // Asks for confirmation before removing the comment stored by showCommentMenu. Success with
    // code 0 posts 2007, another success code is forwarded as is, failure 1002 posts 2003, and no
    // network or other failures post 2006.
    protected void deleteComment() {
        chooseButtonLayout.hide();
        if (!AccountStore.isLoggedIn(context))
            DanMuKuManager.showLoginView();
        else {
            if (isDeletingComment)
                return;
            else {
                isConfirmingDelete = true;

                // The cancel button drops the reply target and releases the menu guard.
                DanMuKuManager.showDialog("", getStringRes(R.string.forum_delete_comment_tips), getStringRes(R.string.cancel),
                        getStringRes(R.string.delete), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                replyTargetId = -1;
                                replyComment = null;
                                isConfirmingDelete = false;
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                isConfirmingDelete = false;
                                // The target is read into a final local when confirm is pressed,
                                // so the request and the callback keep that comment even if the
                                // reply target is cleared later.
                                final ForumProtos.Comment comment = replyComment;
                                isDeletingComment = true;
                                showLoading();
                                ForumApi.editComment(ForumProtos.EditType.XXBBSEditType_Remove, forumManager.getId(), post.getPostId(), comment.getCommentId(), 0, null, new ResponseCallback() {
                                    @Override
                                    public void onSuccess(int code, Object data) {
                                        if (code == 0)
                                            actionHandler.sendEmptyMessage(2007);
                                        else {
                                            actionHandler.sendEmptyMessage(code);
                                        }
                                    }

                                    @Override
                                    public void onNoNetwork() {
                                        actionHandler.sendEmptyMessage(2006);
                                    }

                                    @Override
                                    public void onFailure(int code, Object data) {
                                        if (code == 1002) {
                                            actionHandler.sendEmptyMessage(2003);
                                        } else {
                                            actionHandler.sendEmptyMessage(2006);
                                        }
                                    }
                                }, comment);

                            }
                        }, false);
            }
        }
    }

    // Uses the replyComment that showCommentMenu stored; replies take no picture, so picture input
    // is turned off.
    protected void replyToComment() {
        ActionLogger.logCommentInput(context, forumManager.getId() + "", post.getPostId() + "");
        chooseButtonLayout.hide();
        if (!AccountStore.isLoggedIn(context)) {
            DanMuKuManager.showLoginView();
        } else {
            inputView.setContentHint(getStringRes(R.string.reply) + replyComment.getAuthor().getName());
            inputView.setPicInputEnable(false);
            inputView.showInputPanel();
        }
    }

    // List position of the comment whose menu is open; actionHandler removes the item at this
    // position when a delete succeeds.
    private int selectedPosition;

    // No menu opens while a delete is in flight, so the stored target cannot change under it. The
    // label passed to hideItem depends on whether the current user wrote the post and the comment.
    // The post author passes nothing for other users' comments.
    protected void showCommentMenu(ForumProtos.Comment comment, int position) {
        if (isDeletingComment)
            return;
        replyComment = comment;
        selectedPosition = position;
        replyTargetId = comment.getCommentId();
        chooseButtonLayout.show();
        chooseButtonLayout.setItems(menuColors, menuLabels, commentActionListener);
        // Case by case: post author on own comment hides reply; post author on another's comment
        // hides nothing; another user on own comment hides reply; another user on another's
        // comment hides delete. Cancel always stays.
        if (post.getAuthor().getUin() == AccountStore.getUin()) {
            if (comment.getAuthor().getUin() == AccountStore.getUin())
                chooseButtonLayout.hideItem(menuLabels[0]);
        } else {
            if (comment.getAuthor().getUin() == AccountStore.getUin()) {
                chooseButtonLayout.hideItem(menuLabels[0]);
            } else {
                chooseButtonLayout.hideItem(menuLabels[1]);
            }
        }
    }

    @Override
    protected void onClickBack() {
        super.onClickBack();
        if (loginAtStart != AccountStore.isLoggedIn(context)) {
            EventManager.getInstance().sendEvent(1011);
        }
    }

    @Override
    public void initWindowParams() {
        super.initWindowParams();
        focusable = true;
        windowFlag = true;
    }

    @Override
    public void onRefresh() {
        if (!loading) {
            loading = true;
            loadComments(0, 15, showAuthorOnly, false);
        }
    }

    @Override
    public void onLoadMore() {
        if (!loading) {
            loading = true;
            Logger.debug("ForumPostDetailView", "onLoadMore");
            loadComments(commentAdapter.getCount() - 1, 15, showAuthorOnly, false);
        }
    }

    @Override
    public void onEmojiShow() {
        if (expressContainer.getVisibility() == GONE)
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    expressContainer.setVisibility(VISIBLE);
                }
            }, 200);
    }

    @Override
    public void onEmojiHide() {
        expressContainer.setVisibility(GONE);
    }

    @Override
    public void onZanClick() {
        if (!AccountStore.isLoggedIn(context)) {
            DanMuKuManager.showLoginView();
        } else {
            // setZan ignores every response, so the like state and count change locally at
            // once, whatever the server returns.
            if (post.getZanState() == 0) {
                // setZan gets the new value computed from the old state before toggleLike flips
                // post, so the call order must stay.
                setZan(true);
                toggleLike();
                EventManager.getInstance().sendEvent(1012, boardId, true);

            } else {
                setZan(false);
                toggleLike();
                EventManager.getInstance().sendEvent(1012, boardId, false);

            }
        }
    }

    @Override
    public void onPicSelect() {
        showPhotoChooser();
        ActionLogger.logPhotoClick(context);
    }

    // Reuses the shared chooseButtonLayout, replacing its items and listener; only the library
    // item picks a photo, and any tap hides the menu.
    private void showPhotoChooser() {

        int[] colors = new int[]{R.color.White, R.color.grey_second_text};
        String[] labels = new String[]{getStringRes(R.string.float_choose_photo_from_library), getStringRes(R.string.cancel)};
        chooseButtonLayout.setItems(colors, labels, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag().equals(getStringRes(R.string.float_choose_photo_from_library)))
                    pickPhoto();
                chooseButtonLayout.hide();
            }
        });
        chooseButtonLayout.show();
    }

    // The chooser allows one path, and only the first returned path is put into the input bar; an
    // empty or null result changes nothing.
    private void pickPhoto() {
        FloatDialogParams.ChooserArgs args = new FloatDialogParams.ChooserArgs();
        args.selectedPaths = new ArrayList<String>(1);
        args.maxCount = 1;
        args.callback = new PhotoCallbacks.OnPhotoSelected() {
            @Override
            public void onPhotosSelected(List photos) {
                if (photos != null && photos.size() > 0) {
                    String path = (String) photos.get(0);
                    inputView.setInputPic(path);
                }
            }
        };
        DanMuKuManager.showView(1207, args);
    }

    // All three callbacks are empty, so the result never reaches the view.
    public void setZan(boolean zan) {
        ForumApi.setZan(forumManager.getId(), post.getPostId(), zan, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {

            }

            @Override
            public void onNoNetwork() {

            }

            @Override
            public void onFailure(int code, Object data) {

            }
        });
    }

    @Override
    public void onSend() {
        if (!AccountStore.isLoggedIn(context)) {
            DanMuKuManager.showLoginView();
        } else {
            if (!isCommenting) {
                String text = inputView.getInputText().toString().trim();
                if (!text.equals("")) {
                    isCommenting = true;
                    showLoading();
                    String picPath = inputView.getPicPath();
                    sendComment(text, picPath);
                }
            } else {
                onClickBlank();
            }
        }
    }

    // The text is formatted through a spannable before sending, and the picture path becomes a
    // one-item array or null. The reply target is read before onClickBlank resets it, so that
    // order must stay. Example: replyTargetId -1 sends target 0 and no comment.
    private void sendComment(String text, String picPath) {
        text = TextFormatter.format(SpannableUtils.toSpannable(context, text), context);
        String[] picPaths = null;
        if (!TextUtils.isEmpty(picPath)) {
            picPaths = new String[]{picPath};
        }
        Logger.debug("ForumPostDetailView", "target cid:" + replyTargetId);
        actionSender.send(ForumProtos.EditType.XXBBSEditType_New, forumManager.getId(), post.getPostId(), 0, replyTargetId <= 0 ? 0 : replyTargetId, text, picPaths, replyTargetId > 0 ? replyComment : null);
        onClickBlank();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        switch (v.getId()) {
            case R.id.lv_comment:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onClickBlank();
                }
                handled = false;
                break;
            case R.id.et_content:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ActionLogger.logCommentInput(context, forumManager.getId() + "", post.getPostId() + "");
                }
                if (!AccountStore.isLoggedIn(context)) {
                    DanMuKuManager.showLoginView();
                    handled = true;
                    break;
                }
                // On release the emoji panel is closed and the keyboard is shown after a delay.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    expressContainer.setVisibility(GONE);
                    inputView.showKeyboardDelayed();
                }
                handled = false;
                break;
        }
        return handled;
    }

    // The message is not read; any error routed here shows the not-exist view.
    protected void handleError(Message msg) {
        DanMuKuManager.showNotExist();
    }

    // Both ternaries read the old post before the new one is built. Example: state 0 with count 5
    // becomes state 1 with count 6; state 1 with count 6 becomes state 0 with count 5.
    protected void toggleLike() {
        inputView.setZanState(post.getZanState() == 0 ? true : false);
        post = post.toBuilder().setZanState(post.getZanState() == 0 ? 1 : 0).
                setZanCount(post.getZanState() == 0 ? post.getZanCount() + 1 : post.getZanCount() - 1).build();
        inputView.setZanCount(post.getZanCount());
    }

    @Override
    public void onRetry() {
        super.onRetry();
        loading = true;
        showLoading();
        loadComments(0, 15, showAuthorOnly, false);
    }

    @Override
    protected void onTouchActionBar() {
        super.onTouchActionBar();
        onClickBlank();
    }

    @Override
    protected void onClickBlank() {
        if (expressContainer.getVisibility() != GONE) {
            expressContainer.setVisibility(GONE);
        }
        if (loadAllFooter == null) {
            inputView.hideKeyboard();
            inputView.setPicInputEnable(true);
            inputView.setContentHint(getStringRes(R.string.comment_hint));
            replyComment = null;
            replyTargetId = -1;
        }
        chooseButtonLayout.hide();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (chooseButtonLayout.isShowing) {
                chooseButtonLayout.hide();
                return true;
            }
            if (expressContainer.getVisibility() == VISIBLE) {
                onClickBlank();
                return true;
            }
            onBackKey();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onClickMore() {
        super.onClickRight();
        long userId = AccountStore.getUin();
        int bid = post.getBoard().getId();
        boolean isOwn = post.getAuthor().getUin() == AccountStore.getUin();
        boolean canManage = PermissionManager.getInstance().canManage(userId, bid);

        onClickBlank();
        int showStringRes = showAuthorOnly ? R.string.show_all : R.string.show_by_author;
        int recommendRes = post.getBest() == 1 ? R.string.un_recommend : R.string.recommend;
        int stickRes = post.getTop() == 1 ? R.string.un_stick : R.string.stick;
        final String show = getStringRes(showStringRes);
        final String delete = getStringRes(R.string.delete);
        final String recommend = getStringRes(recommendRes);
        final String stick = getStringRes(stickRes);
        final String report = getStringRes(R.string.report);
        final String edit = getStringRes(R.string.edit);
        final String cancel = getStringRes(R.string.cancel);
        String[] items = null;
        int[] colors = null;
        if (!isOwn && !canManage) {
            items = new String[]{show, report, cancel};
            colors = new int[]{R.color.White, R.color.White, R.color.grey_second_text};
            chooseButtonLayout.setItems(colors, items, moreMenuListener);
        } else if (isOwn && !canManage) {
            items = new String[]{delete, edit, show, cancel};
            colors = new int[]{R.color.fv_red_text, R.color.White, R.color.White, R.color.grey_second_text};
            chooseButtonLayout.setItems(colors, items, moreMenuListener);
        } else if (isOwn && canManage) {
            items = new String[]{delete, show, recommend, stick, edit, cancel};
            colors = new int[]{R.color.fv_red_text, R.color.White, R.color.White, R.color.White, R.color.White, R.color.grey_second_text};
            chooseButtonLayout.setItems(colors, items, moreMenuListener);
        } else if (!isOwn && canManage) {
            items = new String[]{delete, show, recommend, stick, cancel};
            colors = new int[]{R.color.fv_red_text, R.color.White, R.color.White, R.color.White, R.color.grey_second_text};
            chooseButtonLayout.setItems(colors, items, moreMenuListener);
        }
        // canDelete and canTop then adjust the manager menu: delete is hidden without delete
        // permission, stick and recommend without top permission.
        if (canManage) {
            if (!PermissionManager.getInstance().canDelete(userId, bid)) {
                chooseButtonLayout.hideItem(delete);
            }
            if (!PermissionManager.getInstance().canTop(userId, bid)) {
                chooseButtonLayout.hideItem(stick);
                chooseButtonLayout.hideItem(recommend);
            }
        }

        chooseButtonLayout.show();
    }

    // The confirmation's cancel button has no listener. Success with code 0 posts 2008, which
    // leaves the view; no network posts 3002, failure 1002 posts 2003, and any other failure posts
    // 2006.
    protected void deletePost() {
        chooseButtonLayout.hide();
        if (!AccountStore.isLoggedIn(context)) {
            DanMuKuManager.showLoginView();
        } else {
            if (!isDeletingPost)
                DanMuKuManager.showDialog("", getStringRes(R.string.forum_delete_tips), getStringRes(R.string.cancel),
                        getStringRes(R.string.delete), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                chooseButtonLayout.hide();
                                isDeletingPost = true;
                                showLoading();
                                ForumApi.editPost(ForumProtos.EditType.XXBBSEditType_Remove, forumManager.getId(), post.getPostId(), null, null, null, null, getStringRes(R.string.delete), new ResponseCallback() {
                                    @Override
                                    public void onSuccess(int code, Object data) {
                                        if (code == 0)
                                            actionHandler.sendEmptyMessage(2008);
                                        else {
                                            actionHandler.sendEmptyMessage(code);
                                        }
                                    }

                                    @Override
                                    public void onNoNetwork() {
                                        actionHandler.sendEmptyMessage(3002);
                                    }

                                    @Override
                                    public void onFailure(int code, Object data) {
                                        if (code == 1002) {
                                            actionHandler.sendEmptyMessage(2003);
                                        } else {
                                            actionHandler.sendEmptyMessage(2006);
                                        }
                                    }
                                }, null);
                            }
                        }, false);
        }
    }

    // Opens view 1203 with the current post and mode 1.
    protected void editPost() {
        chooseButtonLayout.hide();
        if (!AccountStore.isLoggedIn(context)) {
            DanMuKuManager.showLoginView();
        } else {
            FloatDialogParams.EditArgs args = new FloatDialogParams.EditArgs();
            args.post = post;
            args.mode = 1;
            DanMuKuManager.showView(1203, args);
        }

    }

    // Requests the opposite of the current best value using the post's own board id; results
    // become 2012 or 2013 in actionHandler, and 1002 becomes 2003.
    protected void toggleRecommend() {
        chooseButtonLayout.hide();
        if (!AccountStore.isLoggedIn(context)) {
            DanMuKuManager.showLoginView();
        } else {
            if (!loading) {
                showLoading();
                ForumApi.setBest(post.getBoard().getId(), post.getPostId(), post.getBest() == 1 ? false : true, new ResponseCallback() {

                    @Override
                    public void onNoNetwork() {
                        actionHandler.sendEmptyMessage(3002);
                    }

                    @Override
                    public void onFailure(int code, Object data) {
                        if (code == 1002) {
                            actionHandler.sendEmptyMessage(2003);
                        } else {
                            actionHandler.sendEmptyMessage(2013);
                        }
                    }

                    @Override
                    public void onSuccess(int code, Object data) {
                        if (code == 0) {
                            actionHandler.sendEmptyMessage(2012);
                        } else {
                            actionHandler.sendEmptyMessage(code);
                        }
                    }
                });
            }
        }
    }

    // Same flow as toggleRecommend for the top value; results become 2014 or 2015, and 1002
    // becomes 2003.
    protected void toggleStick() {
        chooseButtonLayout.hide();
        if (!AccountStore.isLoggedIn(context)) {
            DanMuKuManager.showLoginView();
        } else {
            if (!loading) {
                showLoading();
                ForumApi.setTop(post.getBoard().getId(), post.getPostId(), post.getTop() == 1 ? false : true, new ResponseCallback() {

                    @Override
                    public void onNoNetwork() {
                        actionHandler.sendEmptyMessage(3002);
                    }

                    @Override
                    public void onFailure(int code, Object data) {
                        if (code == 1002) {
                            actionHandler.sendEmptyMessage(2003);
                        } else {
                            actionHandler.sendEmptyMessage(2015);
                        }
                    }

                    @Override
                    public void onSuccess(int code, Object data) {
                        if (code == 0) {
                            actionHandler.sendEmptyMessage(2014);
                        } else {
                            actionHandler.sendEmptyMessage(code);
                        }
                    }
                });
            }
        }
    }

    // Reports the post with the reason string "report"; isReporting blocks repeats until
    // actionHandler handles any message.
    protected void reportPost() {
        chooseButtonLayout.hide();
        if (!AccountStore.isLoggedIn(context))
            DanMuKuManager.showLoginView();
        else {
            if (isReporting)
                return;
            else {
                isReporting = true;
                showLoading();
                ForumApi.editPost(ForumProtos.EditType.XXBBSEditType_BadReport, forumManager.getId(), post.getPostId(), null, null, null, null, "report", new ResponseCallback() {
                    @Override
                    public void onSuccess(int code, Object data) {
                        if (code == 0) {
                            actionHandler.sendEmptyMessage(2010);
                        } else {
                            actionHandler.sendEmptyMessage(code);
                        }
                    }

                    @Override
                    public void onNoNetwork() {
                        actionHandler.sendEmptyMessage(3002);
                    }

                    @Override
                    public void onFailure(int code, Object data) {
                        if (code == 1002) {
                            actionHandler.sendEmptyMessage(2003);
                        } else {
                            actionHandler.sendEmptyMessage(2011);
                        }
                    }
                }, null);
            }
        }
    }

    @Override
    public void onEvent(int type, Object... params) {
        switch (type) {
            // 1005 clears the picture input and calls inputView.hideKeyboard.
            case 1005:
                refreshInput();
                inputView.hideKeyboard();
                break;
            default:
                break;
        }
    }

    private void refreshInput() {
        inputView.clearPicInput();
    }

    // The comment-sent log runs only when the view opened with preset comments. The picture path
    // is checked before clearContent, and the floor of the new comment is sent with event 1013.
    private void onCommentPosted(ForumProtos.Comment comment) {
        if (arguments.comments != null && arguments.comments.size() > 0) {
            ActionLogger.logCommentSent(context);
        }
        isCommenting = false;
        hideLoading();
        enqueueNoticeToast(getStringRes(R.string.comment_suc));
        EventManager.getInstance().sendEvent(1013, post, true, comment.getFloor());
        hideNoNet();
        hideNoData();
        commentAdapter.addComment(comment);
        if (inputView != null && !TextUtils.isEmpty(inputView.getPicPath())) {
            ActionLogger.logPicSent(context);
        }
        inputView.clearContent();
    }

    // Clears the in-flight guard, then maps the code: no network and 1002 go through
    // actionHandler, 1018 empties the edit text and shows the ban notice, 1003 shows the
    // deleted-post text, anything else a generic failure.
    private void onCommentFailed(ItemUpdateMessage message) {
        isCommenting = false;
        hideLoading();
        if (message.getCode() == ServerCall.NO_NETWORK) {
            actionHandler.sendEmptyMessage(3002);
        } else if (message.getCode() == 1002) {
            actionHandler.sendEmptyMessage(2003);
        } else if (message.getCode() == 1018) {
            EditText editText = (EditText) inputView.findViewById(R.id.et_content);
            editText.setText(null);
            enqueueErrorToastRes(R.string.forum_ban_notice);
        } else if (message.getCode() == 1003) {
            enqueueErrorToastRes(R.string.publish_error_post_deleted);
        } else {
            enqueueErrorToast(getStringRes(R.string.comment_failed));
        }
    }

    private void onFavoriteClicked(boolean isFavorite) {
        if (!AccountStore.isLoggedIn(context)) {
            DanMuKuManager.showLoginView();
        } else {
            showLoading();
            // A selected button means the post is already a favorite, so the click removes it
            if (isFavorite) {
                actionSender.removeFavorite(forumManager.getId(), post.getPostId());
                ActionLogger.logUnfavorite(context);
            } else {
                actionSender.addFavorite(forumManager.getId(), post.getPostId());
                ActionLogger.logFavorite(context);
            }
        }
    }

    // Marks the button only after the server confirms. The first favorite per user gets a longer
    // hint, then sends event 1021 with the list position from the arguments.
    private void onFavoriteAdded() {
        hideLoading();
        favoriteButton.setSelected(true);

        long userId = AccountStore.getUin();
        if (isFirstFavorite(userId)) {
            enqueueNoticeToast(getStringRes(R.string.forum_favorite_success_first_hint));
            markFirstFavorite(userId);
        } else {
            enqueueNoticeToastRes(R.string.favorite_add_successful);
        }
        EventManager.getInstance().sendEvent(1021, arguments.position, true);
    }

    // A NO_NETWORK code while the device still reports a connection shows the generic add-failure
    // text instead of the no-network one.
    private void onFavoriteFailed(ItemUpdateMessage message) {
        hideLoading();
        if (message.getCode() == ServerCall.NO_NETWORK) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                enqueueErrorToastRes(R.string.favorite_add_failed);
            } else {
                enqueueErrorToastRes(R.string.float_no_net);
            }
        } else if (message.getCode() == 1003) {
            enqueueErrorToast(getStringRes(R.string.publish_error_post_deleted)
                    + getStringRes(R.string.favorite_add_failed));
        } else if (message.getCode() == 1002) {
            DanMuKuManager.showNotExist();
        } else {
            enqueueErrorToastRes(R.string.favorite_add_failed);
        }
    }

    // A missing key counts as true. Example: user 1234 reads "1234_first_favorite", which stays
    // true until markFirstFavorite writes false.
    private boolean isFirstFavorite(long uid) {
        return PrefsStore.getBoolean(uid + "_first_favorite", true);
    }

    private void markFirstFavorite(long uid) {
        PrefsStore.putBoolean(uid + "_first_favorite", false);
    }

    private void onFavoriteRemoved() {
        hideLoading();
        favoriteButton.setSelected(false);
        enqueueNoticeToastRes(R.string.remove_success);
        EventManager.getInstance().sendEvent(1021, arguments.position, false);
    }

    private void onUnfavoriteFailed(ItemUpdateMessage message) {
        hideLoading();
        if (message.getCode() == ServerCall.NO_NETWORK) {
            enqueueErrorToastRes(R.string.float_no_net);
        } else if (message.getCode() == 1002) {
            DanMuKuManager.showNotExist();
        } else {
            enqueueErrorToastRes(R.string.remove_fail);
        }
    }

    // Routes ActionSender results: 1000 to 1003 are favorite add and remove outcomes, 1004 and
    // 1005 comment outcomes. These codes are separate from the uiHandler and actionHandler codes
    // even where the numbers repeat, and every message is reported as handled.
    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    onFavoriteAdded();
                    break;
                case 1001:
                    onFavoriteFailed((ItemUpdateMessage) msg.obj);
                    break;
                case 1002:
                    onFavoriteRemoved();
                    break;
                case 1003:
                    onUnfavoriteFailed((ItemUpdateMessage) msg.obj);
                    break;
                case 1004:
                    onCommentPosted((ForumProtos.Comment) msg.obj);
                    break;
                case 1005:
                    onCommentFailed((ItemUpdateMessage) msg.obj);
                    break;
            }
            return true;
        }
    }
}
