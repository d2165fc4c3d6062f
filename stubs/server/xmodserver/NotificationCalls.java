// Part of the server replacement (see ReplacementServer): each user's notifications (comments on
// their posts and comments, likes on their posts, notices) with read flags, listed newest first by
// order key, 20 a page. The forum (ForumCalls) tells of new comments and likes; loadPost and
// loadReply answer the post and comment a row points at.
package xmodserver;

import com.proto.forum.ForumProtos;
import com.protocol.model.ProductApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationCalls implements ForumCalls.Listener {
    public static final int COMMENTS = 4;
    public static final int LIKES = 1;
    public static final int NOTICES = 26;
    public static final int POST_DELETED = 1003;
    private static final int PAGE = 20;

    private static class Row {
        long uin;
        boolean read;
        ProductApi.Notification data;
    }

    private final ReplacementServer server;
    private final List<Row> rows = new ArrayList<Row>();
    private long nextId = 1;
    private final Map<String, ForumProtos.Comment> comments = new ConcurrentHashMap<String, ForumProtos.Comment>();

    public NotificationCalls(ReplacementServer server) {
        this.server = server;
        server.forum.listener = this;
        server.register("notifications", body -> {
            ProductApi.NotificationListReq req = ProductApi.NotificationListReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ProductApi.NotificationListRes.newBuilder().setResult(AccountCalls.NOT_LOGGED_IN).build();
            }
            return ProductApi.NotificationListRes.newBuilder().setResult(0)
                    .addAllNotification(page(uin, req.getCategory(), req.getLastId())).build();
        });
        server.register("markNotificationRead", body -> {
            ProductApi.MarkReadReq req = ProductApi.MarkReadReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ProductApi.MarkReadRes.newBuilder().setResult(AccountCalls.NOT_LOGGED_IN).build();
            }
            synchronized (this) {
                for (Row row : rows) {
                    if (row.uin == uin && row.data.getId() == req.getId()) {
                        row.read = true;
                    }
                }
            }
            return ProductApi.MarkReadRes.newBuilder().setResult(0).build();
        });
        server.register("unreadNotifications", body -> {
            Long uin = server.accounts.uinOf(ProductApi.UnreadReq.parseFrom(body).getLoginKey());
            if (uin == null) {
                return ProductApi.UnreadRes.newBuilder().setResult(AccountCalls.NOT_LOGGED_IN).build();
            }
            ProductApi.UnreadRes.Builder res = ProductApi.UnreadRes.newBuilder().setResult(0);
            synchronized (this) {
                for (Row row : rows) {
                    if (row.uin == uin && !row.read && !res.getCategoryList().contains(row.data.getCategory())) {
                        res.addCategory(row.data.getCategory());
                    }
                }
            }
            return res.build();
        });
        server.register("loadPost", body -> {
            ForumProtos.ForumPost post = server.forum.post(ForumProtos.LoadPostReq.parseFrom(body).getPostId(), 0);
            if (post == null) {
                return ForumProtos.LoadPostRes.newBuilder().setResult(POST_DELETED).build();
            }
            return ForumProtos.LoadPostRes.newBuilder().setResult(0).setPost(post).build();
        });
        server.register("loadReply", body -> {
            ForumProtos.LoadReplyReq req = ForumProtos.LoadReplyReq.parseFrom(body);
            ForumProtos.ForumPost post = server.forum.post(req.getPostId(), 0);
            if (post == null || post.getStatus() == 0) {
                return ForumProtos.LoadReplyRes.newBuilder().setResult(POST_DELETED).build();
            }
            ForumProtos.LoadReplyRes.Builder res = ForumProtos.LoadReplyRes.newBuilder().setResult(0);
            ForumProtos.Comment comment = comments.get(req.getPostId() + ":" + req.getReplyId());
            if (comment != null) {
                res.setComment(comment);
            }
            return res.build();
        });
    }

    /** A new comment: a row for the post's author and, for a reply, the replied comment's author (not the commenter). */
    @Override
    public synchronized void onComment(ForumProtos.ForumPost post, ForumProtos.Comment comment) {
        comments.put(post.getPostId() + ":" + comment.getCommentId(), comment);
        long from = comment.getAuthor().getUin();
        long author = post.getAuthor().getUin();
        ProductApi.CommentInfo info = ProductApi.CommentInfo.newBuilder().setImageCount(comment.getImageCount()).build();
        if (author != from) {
            add(author, from, post, COMMENTS, ProductApi.Notification.newBuilder().setContent(comment.getContent())
                    .setReplyId(comment.getCommentId()).setCommentInfo(info));
        }
        long replied = comment.hasReplyUser() ? comment.getReplyUser().getUin() : author;
        if (replied != author && replied != from) {
            add(replied, from, post, COMMENTS, ProductApi.Notification.newBuilder().setContent(comment.getContent())
                    .setReplyId(comment.getCommentId()).setCommentInfo(info));
        }
    }

    /** A new like: a row for the post's author (not for liking one's own post). */
    @Override
    public synchronized void onZan(ForumProtos.ForumPost post, long uin) {
        if (post.getAuthor().getUin() != uin) {
            add(post.getAuthor().getUin(), uin, post, LIKES, ProductApi.Notification.newBuilder());
        }
    }

    /** A moderator's recommend or stick: a notice from the moderator to the post's author that opens the post. */
    @Override
    public void onModerated(ForumProtos.ForumPost post, int type, long moderator) {
        notice(post.getAuthor().getUin(), moderator, type, type == 4 ? "Your post was recommended: " + post.getTitle()
                : "Your post was stuck on top: " + post.getTitle(), post.getPostId(), post.getBoard().getId());
    }

    /** A notice from a user (a moderator) to a user; types 4 and 5 point at the post refId of board refType. */
    public synchronized void notice(long toUin, long fromUin, int type, String text, int refId, int refType) {
        store(toUin, ProductApi.Notification.newBuilder().setCategory(NOTICES).setType(type).setUser(userOf(fromUin))
                .setContent(text).setRefId(refId).setRefType(refType));
    }

    private void add(long toUin, long fromUin, ForumProtos.ForumPost post, int category, ProductApi.Notification.Builder row) {
        store(toUin, row.setCategory(category).setUser(userOf(fromUin)).setBoardId(post.getBoard().getId())
                .setPostId(post.getPostId()).setArticle(post.getTitle().isEmpty() ? post.getContent() : post.getTitle()));
    }

    private ProductApi.NotificationUser.Builder userOf(long uin) {
        ProductApi.UserProfile from = server.accounts.profileOf(uin);
        ProductApi.NotificationUser.Builder user = ProductApi.NotificationUser.newBuilder().setUin(uin);
        if (from != null) {
            user.setNickname(from.getNickname()).setAvatarUrl(from.getHeadImg());
        }
        return user;
    }

    private void store(long toUin, ProductApi.Notification.Builder data) {
        Row row = new Row();
        row.uin = toUin;
        long id = nextId++;
        row.data = data.setId(id).setOrderKey(id).setTime((int) (System.currentTimeMillis() / 1000)).build();
        rows.add(row);
    }

    /** A user's rows of a category after the order key lastId (0: from the newest), newest first. */
    private synchronized List<ProductApi.Notification> page(long uin, int category, long lastId) {
        List<ProductApi.Notification> page = new ArrayList<ProductApi.Notification>();
        for (int i = rows.size() - 1; i >= 0 && page.size() < PAGE; i--) {
            Row row = rows.get(i);
            if (row.uin == uin && row.data.getCategory() == category && (lastId <= 0 || row.data.getOrderKey() < lastId)) {
                page.add(row.data.toBuilder().setRead(row.read).build());
            }
        }
        return page;
    }
}
