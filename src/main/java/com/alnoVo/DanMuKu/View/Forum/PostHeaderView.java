/*
 * Builds the top of a post's detail list from a ForumPost: the title with top and best marks, the
 * author whose avatar opens a chat, the relative time, and the body. The body is cut at each
 * <imageN> tag into text views and the post's pictures whose id is N, keeping their order. Taps on
 * the header go to the listener, and setTitleText can be called again to redraw the title.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.data.chat.ChatUser;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.FormatUtils;
import com.proto.forum.ForumProtos;
import com.protocol.model.ProductApi;
import com.xmodgamesmax.R;
import com.xxlib.utils.EmojiParser;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.SpannableUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The head of the post detail's list: title with its best/top marks, author, time, and the content with its pictures where their tags stand. */
public class PostHeaderView extends LinearLayout {
    public interface HeaderListener {
        void onHeaderTap();

        void onHeaderDismiss();
    }

    /**
     * Matches a picture tag and captures its number, which is the id of one of the post's images.
     */
    private static final Pattern IMAGE_TAG = Pattern.compile("<image(\\d+)>");
    private final TextView titleView;

    public PostHeaderView(Context context, ForumProtos.ForumPost post, final HeaderListener listener) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_forum_post_header, this, true);
        titleView = (TextView) findViewById(R.id.tv_post_title);
        setTitleText(post);
        ((TextView) findViewById(R.id.tv_author_name)).setText(post.getAuthor().getName());
        findViewById(R.id.iv_author).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat(post.getAuthor());
            }
        });
        ((TextView) findViewById(R.id.tv_post_time)).setText(FormatUtils.formatSecondsRelativeText(post.getTime()));
        LinearLayout content = (LinearLayout) findViewById(R.id.ll_post_content);
        String text = post.getContent();
        Matcher m = IMAGE_TAG.matcher(text);
        int start = 0;
        // Alternates text and pictures: "a<image2>b" adds the text a, the picture with id 2, then
        // the text b.
        while (m.find()) {
            addText(content, text.substring(start, m.start()));
            addImage(content, post, Integer.parseInt(m.group(1)));
            start = m.end();
        }
        // Adds the text after the last tag, or all of the text when there is no tag.
        addText(content, text.substring(start));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHeaderTap();
            }
        });
    }

    /** The author's avatar opens a private chat with them (1300); logged out, the login page. */
    private void openChat(ForumProtos.User author) {
        if (!AccountStore.isLoggedIn(getContext())) {
            DanMuKuManager.showLoginView();
        } else if (author.getUin() != AccountStore.getUin()) {
            DanMuKuManager.showView(1300, new ChatUser(author.getUin(), author.getName(), null));
        }
    }

    public void setTitleText(ForumProtos.ForumPost post) {
        // Top comes before best, so a post with both gets both marks ahead of the title.
        String marks = (post.getTop() == 1 ? getContext().getString(R.string.mark_top) : "")
                + (post.getBest() == 1 ? getContext().getString(R.string.mark_best) : "");
        titleView.setText(SpannableUtils.toSpannable(getContext(), marks + EmojiParser.getInstance(getContext()).parse(post.getTitle())));
    }

    private void addText(LinearLayout content, String text) {
        // Blank pieces, such as the gap between two adjacent tags, add no view; other pieces are
        // trimmed.
        if (text.trim().length() > 0) {
            TextView view = new TextView(getContext());
            view.setText(SpannableUtils.toSpannable(getContext(), EmojiParser.getInstance(getContext()).parse(text.trim())));
            content.addView(view);
        }
    }

    private void addImage(LinearLayout content, ForumProtos.ForumPost post, int id) {
        // Every image with a matching id is added; when none matches, the tag shows nothing.
        for (ProductApi.AvatarUpload image : post.getImageList()) {
            if (image.getId() == id) {
                ImageView view = new ImageView(getContext());
                view.setAdjustViewBounds(true);
                content.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                ImageLoader.getInstance().displayImage(image.getUrl(), view, R.drawable.chat_image_default);
            }
        }
    }
}
