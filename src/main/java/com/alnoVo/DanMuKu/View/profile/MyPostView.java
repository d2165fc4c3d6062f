/*
 * Lists forum posts in pages on top of LoadableListView, passing the optional board to both the
 * loader and the detail view. onShow reads the account ids and builds a Handler and a PostLoader.
 * requestData asks for 20 posts, and loadNextPage asks for the next 20 after the cursor carried by
 * a post. PostMessageCallback passes the delivered lists or errors to the base list. Rows are
 * bound through a recycled PostViewHolder, with a content preview cut at the post's image tags,
 * and onHide cancels the loader and drops queued messages.
 */
package com.alnoVo.DanMuKu.View.profile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.proto.forum.ForumProtos.Forum;
import com.proto.forum.ForumProtos.ForumPost;
import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.FloatDialogParams.DetailArgs;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.View.LoadableListView;
import com.alnoVo.DanMuKu.model.ItemUpdateMessage;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.FormatUtils;
import com.alnoVo.Utils.ActionLogger;
import com.xxlib.utils.EmojiParser;
import com.xxlib.utils.SpannableUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyPostView extends LoadableListView {
    /**
     * Read in onShow rather than the constructor, so each show picks up the current account; keeps
     * its previous value while logged out.
     */
    private int userId;
    private long uin;
    private PostLoader loader;
    private Handler handler;
    /** The board whose posts are listed (ForumPostListView); null lists the user's own. */
    protected Forum board;

    public MyPostView(Context context, Object arg) {
        super(context, arg);
    }

    @Override
    public void onShow() {
        if (AccountStore.isLoggedIn(context)) {
            userId = AccountStore.getUin().intValue();
        }
        uin = AccountStore.getUin();
        // handler and loader are rebuilt on every show; requestData and loadNextPage dereference
        // loader, so they depend on onShow having run.
        handler = new Handler(new PostMessageCallback());
        loader = new PostLoader(handler);
        super.onShow();
    }

    @Override
    public void onHide() {
        super.onHide();
        // Cancelling first and then clearing the queue keeps any result already posted from
        // reaching the hidden list.
        loader.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected String getTitle() {
        return getStringRes(R.string.float_user_my_post_title);
    }

    @Override
    protected boolean isPullRefreshEnabled() {
        return false;
    }

    @Override
    protected boolean isPullLoadEnabled() {
        return true;
    }

    @Override
    protected void onItemTapAt(Object obj, int position) {
        openPost((ForumPost) obj, position);
    }

    protected void openPost(ForumPost post, int position) {
        DetailArgs args = new DetailArgs();
        args.post = post;
        args.postId = post.getPostId();
        // board goes along as it stands and is null when none is set.
        args.board = board;

        DanMuKuManager.showView(1202, args);

        ActionLogger.logPostOpen(this.context);
    }

    @Override
    protected void requestData() {
        // Same page size as getOnceLoadCount; board is null for the plain list.
        loader.load(userId, uin, 20, board);
    }

    @Override
    protected void loadMoreAfter(Object obj) {
        loadNextPage((ForumPost) obj);
    }

    /**
     * The resume point comes from the cursor stored on the given post, so this view keeps no
     * cursor of its own; a null post requests nothing.
     */
    protected void loadNextPage(ForumPost post) {
        if (post != null) {
            loader.load(userId, uin, 20, post.getCursor(), board);
        }
    }

    @Override
    protected View getItemView(int position, Object obj, View convertView, ViewGroup parent) {
        return getItemView(position, (ForumPost) obj, convertView, parent);
    }

    protected View getItemView(int pos, ForumPost post, View convertView, ViewGroup parent) {
        PostViewHolder holder = null;
        // Only a new row inflates and looks up its children; a recycled one reuses the holder
        // stored in its tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.my_post_list_item_layout, parent, false);

            holder = new PostViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.my_post_item_title);
            holder.contentView = (TextView) convertView.findViewById(R.id.my_post_item_content);
            holder.titlePicView = convertView.findViewById(R.id.my_post_item_title_pic);
            holder.titleVideoView = convertView.findViewById(R.id.my_post_item_title_video);
            holder.timeView = (TextView) convertView.findViewById(R.id.my_post_item_time);
            holder.zanCountView = (TextView) convertView.findViewById(R.id.my_post_item_zan_count);
            holder.commentCountView = (TextView) convertView.findViewById(R.id.my_post_item_comment_count);

            convertView.setTag(holder);
        }
        holder = (PostViewHolder) convertView.getTag();
        bindItem(holder, post);

        return convertView;
    }

    /**
     * Each field, including both visibility branches, is rewritten on every bind because recycled
     * rows keep the previous post's state.
     */
    private void bindItem(PostViewHolder holder, ForumPost post) {
        holder.titleView.setText(post.getTitle());
        String previewText = extractPreviewText(post);
        if (!TextUtils.isEmpty(previewText)) {
            SpannableString content = SpannableUtils.toSpannable(
                    getContext(),
                    EmojiParser.getInstance(getContext()).parse(previewText));
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(content);
        } else {
            holder.contentView.setVisibility(View.GONE);
        }
        boolean hasImage = post.getImageCount() > 0;
        boolean hasVideo = post.hasVideo();

        holder.titlePicView.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        holder.titleVideoView.setVisibility(hasVideo ? View.VISIBLE : View.GONE);

        holder.timeView.setText(FormatUtils.formatSecondsRelativeText(post.getTime()));
        holder.zanCountView.setText(String.valueOf(post.getZanCount()));
        holder.commentCountView.setText(String.valueOf(post.getCommentCount()));
    }

    /**
     * Compiled lazily once and shared by every MyPostView.
     */
    private static Pattern imagePattern;

    // Text before the first <imageN> tag; if the content starts with a tag, the first non-blank text between tags
    private String extractPreviewText(ForumPost post) {
        String previewText = post.getContent();

        if (imagePattern == null) {
            imagePattern = Pattern.compile("<image\\d+>");
        }
        // Example: "Nice run<image2> again" gives "Nice run"; "<image0>\n<image1>Level 3" splits
        // into "", "\n", "Level 3" and returns "Level 3"; content made only of tags gives "",
        // which hides the content row.
        Matcher matcher = imagePattern.matcher(previewText);
        if (matcher.lookingAt()) {
            String[] imagesText = imagePattern.split(previewText.trim());
            if (imagesText.length == 0) {
                previewText = "";
            } else {
                for (String s : imagesText) {
                    if (!s.trim().equals("")) {
                        previewText = s.trim();
                        return previewText;
                    }
                }
                previewText = "";
            }
        } else {
            if (matcher.find()) {
                previewText = previewText.substring(0, matcher.start());
            }
        }
        return previewText;
    }

    @Override
    protected String getNoDataHint() {
        return getStringRes(R.string.no_post_hint);
    }

    /**
     * Page size for the base list, kept equal to the 20 in requestData and loadNextPage.
     */
    @Override
    protected int getOnceLoadCount() {
        return 20;
    }

    @Override
    protected String getLoginHint() {
        return getStringRes(R.string.my_post_login_hint);
    }

    @Override
    protected void onLoginSuccess() {
        uin = AccountStore.getUin();
    }

    /**
     * Message codes from PostLoader: 1 and 3 carry a plain list of posts for the first or a
     * following page, 2 and 4 an ItemUpdateMessage for a failed first or following load. Every
     * message is reported as handled.
     */
    class PostMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    List<ForumPost> list = (List<ForumPost>) message.obj;
                    showFirstPage(list);
                    break;

                case 2:
                    ItemUpdateMessage update = (ItemUpdateMessage) message.obj;
                    showLoadError(update);
                    break;

                case 3:
                    list = (List<ForumPost>) message.obj;
                    appendPage(list);
                    break;

                case 4:
                    update = (ItemUpdateMessage) message.obj;
                    appendLoadError(update);
                    break;
            }
            return true;
        }
    }

    static class PostViewHolder {
        TextView titleView;
        TextView contentView;
        View titlePicView;
        View titleVideoView;
        TextView timeView;
        TextView zanCountView;
        TextView commentCountView;
    }
}
