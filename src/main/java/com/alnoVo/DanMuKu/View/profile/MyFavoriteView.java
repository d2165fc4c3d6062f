/*
 * Shows the signed-in account's favorited forum posts as a paged list built on LoadableListView.
 * onShow builds a Handler and a FavoriteLoader; requestData and loadNextPage ask the loader for 20
 * posts at a time. FavoriteMessageCallback receives the results, keeps each page's cursor in
 * nextCursor and hands the posts to showFirstPage or appendPage. Rows are bound through a recycled
 * FavoriteViewHolder, with a text preview cut from the post content around its image tags. While
 * shown, the view also listens for event 1021, which flips the favorite flag of a single row in
 * place.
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

import com.proto.forum.ForumProtos.ForumPost;
import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.FloatDialogParams.DetailArgs;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.View.LoadableListView;
import com.alnoVo.DanMuKu.model.ItemUpdateMessage;
import com.alnoVo.DanMuKu.net.request.FavoriteListRequest.FavoritePage;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.FormatUtils;
import com.alnoVo.Utils.ActionLogger;
import com.xxlib.utils.EmojiParser;
import com.xxlib.utils.SpannableUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyFavoriteView extends LoadableListView {

    /**
     * Stays 0 unless the account was logged in when the view was built; uin is read either way.
     */
    private int userId;
    private long uin;
    private Handler handler;
    private FavoriteLoader loader;
    /**
     * Cursor from the latest page the loader delivered; loadNextPage sends it back so the
     * following request continues after that page.
     */
    private int nextCursor;

    public MyFavoriteView(Context context, Object arg) {
        super(context, arg);
        if (AccountStore.isLoggedIn(context)) {
            userId = AccountStore.getUin().intValue();
        }
        uin = AccountStore.getUin();
    }

    @Override
    public void onShow() {
        // A fresh handler and loader are made on every show; requestData and loadNextPage
        // dereference loader, so they rely on onShow having run first.
        handler = new Handler(new FavoriteMessageCallback());
        loader = new FavoriteLoader(handler);

        // Registered here and removed in onHide, so event 1021 reaches this list only while it is
        // shown.
        EventManager.getInstance().register(1021, this);
        super.onShow();
    }

    @Override
    public void onHide() {
        super.onHide();
        // The loader is cancelled and then the handler queue is cleared, so no page or error
        // already posted reaches the list after it is hidden.
        this.loader.cancel();
        handler.removeCallbacksAndMessages(null);
        EventManager.getInstance().unregister(1021, this);
    }

    @Override
    protected String getTitle() {
        return getStringRes(R.string.float_user_my_favorite_title);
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
    protected void loadMoreAfter(Object obj) {
        loadNextPage((ForumPost) obj);
    }

    @Override
    protected void onItemTapAt(Object obj, int position) {
        openItem((ForumPost) obj, position);
    }

    protected void openItem(ForumPost post, int position) {
        DetailArgs args = new DetailArgs();
        args.post = post;
        args.position = position;
        args.postId = post.getPostId();

        DanMuKuManager.showView(1202, args);

        ActionLogger.logFavoriteOpen(this.context);
    }

    @Override
    protected void requestData() {
        // The count of 20 matches getOnceLoadCount.
        loader.load(userId, uin, 20);
    }

    protected void loadNextPage(ForumPost post) {
        loader.load(userId, uin, 20, this.nextCursor);
    }

    @Override
    protected View getItemView(int position, Object obj, View convertView, ViewGroup parent) {
        return getItemView(position, (ForumPost) obj, convertView, parent);
    }

    protected View getItemView(int pos, ForumPost post, View convertView, ViewGroup parent) {
        FavoriteViewHolder holder = null;
        // Only a fresh row inflates the layout and looks up its children; a recycled convertView
        // already carries its holder as a tag, which is read back below in both cases.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.my_favorite_list_item_layout, parent, false);

            holder = new FavoriteViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.my_favorite_item_title);
            holder.nameView = (TextView) convertView.findViewById(R.id.my_favorite_item_name);
            holder.contentView = (TextView) convertView.findViewById(R.id.my_favorite_item_content);
            holder.titlePicView = convertView.findViewById(R.id.my_favorite_item_title_pic);
            holder.titleVideoView = convertView.findViewById(R.id.my_favorite_item_title_video);
            holder.timeView = (TextView) convertView.findViewById(R.id.my_favorite_item_time);
            holder.zanCountView = (TextView) convertView.findViewById(R.id.my_favorite_item_zan_count);
            holder.commentCountView = (TextView) convertView.findViewById(R.id.my_favorite_item_comment_count);
            convertView.setTag(holder);
        }
        holder = (FavoriteViewHolder) convertView.getTag();
        bindItem(holder, post);
        return convertView;
    }

    /**
     * Every field is set on each call, and contentView is made visible or hidden in both branches,
     * because a recycled row still shows whatever the previous post left in it.
     */
    private void bindItem(FavoriteViewHolder holder, ForumPost post) {
        holder.titleView.setText(post.getTitle());
        String previewText = extractPreviewText(post);
        if (!TextUtils.isEmpty(previewText)) {
            SpannableString content = SpannableUtils.toSpannable(
                    getContext(),
                    EmojiParser.getInstance(getContext()).parse(previewText));
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setBackgroundResource(R.color.transparent);
            holder.contentView.setText(content);
        } else {
            holder.contentView.setVisibility(View.GONE);
        }
        holder.nameView.setText(post.getAuthor().getName());
        boolean hasImage = post.getImageCount() > 0;
        boolean hasVideo = post.hasVideo();

        holder.titlePicView.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        holder.titleVideoView.setVisibility(hasVideo ? View.VISIBLE : View.GONE);

        holder.timeView.setText(FormatUtils.formatSecondsRelativeText(post.getTime()));
        holder.zanCountView.setText(String.valueOf(post.getZanCount()));
        holder.commentCountView.setText(String.valueOf(post.getCommentCount()));
    }

    /**
     * Compiled once on first use and shared by all instances of this class.
     */
    private static Pattern imagePattern;

    // Text before the first <imageN> tag; if the content starts with a tag, the first non-blank text between tags
    private String extractPreviewText(ForumPost post) {
        String previewText = post.getContent();

        if (imagePattern == null) {
            imagePattern = Pattern.compile("<image\\d+>");
        }
        // Worked cases: "Hi <image1> there" does not start with a tag, so find cuts it to "Hi ";
        // "<image1>  <image2>hello" starts with one, the split yields "", "  ", "hello" and
        // "hello" is returned; "<image1>" alone splits to an empty array and gives "".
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
        return getStringRes(R.string.no_favorite_hint);
    }

    /**
     * Page size reported to the base list; requestData and loadNextPage ask the loader for the
     * same 20.
     */
    @Override
    protected int getOnceLoadCount() {
        return 20;
    }

    @Override
    protected String getLoginHint() {
        return getStringRes(R.string.my_favorite_login_hint);
    }

    @Override
    protected void onLoginSuccess() {
        uin = AccountStore.getUin();
    }

    /**
     * Runs on the thread the handler was created on and maps the loader's codes: 1 and 3 carry a
     * FavoritePage for the first or a following page, 2 and 4 an ItemUpdateMessage for a failed
     * first or following load. Every message is reported as handled.
     */
    class FavoriteMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    FavoritePage page = (FavoritePage) message.obj;
                    List<ForumPost> list = page.getItems();
                    nextCursor = page.getCursor();
                    showFirstPage(list);
                    break;

                case 2:
                    ItemUpdateMessage update = (ItemUpdateMessage) message.obj;
                    showLoadError(update);
                    break;

                case 3:
                    page = (FavoritePage) message.obj;
                    list = page.getItems();
                    nextCursor = page.getCursor();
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

    @Override
    public void onEvent(int eventCode, Object... args) {
        super.onEvent(eventCode, args);
        // Event 1021 carries the row index and the new favorite state; the protobuf post is
        // immutable, so a rebuilt copy with favorite set to 1 or 0 replaces the row through
        // setItemAt.
        switch (eventCode) {
            case 1021:
                int index = (Integer) args[0];
                boolean isFavorite = (Boolean) args[1];
                ForumPost post = (ForumPost) getItemAt(index);
                post = post.toBuilder().setFavorite(isFavorite ? 1 : 0).build();
                setItemAt(index, post);
                break;
        }
    }

    /**
     * Caches one row's child views so binding a recycled row skips the findViewById lookups.
     */
    static class FavoriteViewHolder {
        TextView titleView;
        TextView nameView;
        TextView contentView;
        View titlePicView;
        View titleVideoView;
        TextView timeView;
        TextView zanCountView;
        TextView commentCountView;
    }
}
