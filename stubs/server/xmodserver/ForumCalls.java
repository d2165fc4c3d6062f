// Part of the server replacement (see ReplacementServer): the forum. One board per game (by
// package) with its moderators and followers; posts with uploaded pictures, comments and replies,
// likes, favourites, best/top marks, reports, deletes and edits; each board's and each user's post
// lists, each user's favourites. Calls that act for a user take AccountCalls' login key.
package xmodserver;

import com.proto.forum.ForumProtos;
import com.protocol.model.ProductApi;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ForumCalls {
    public static final int NOT_LOGGED_IN = 1001;
    public static final int NOT_EXIST = 1002;
    public static final int POST_DELETED = 1003;
    public static final int NO_RIGHT = 1005;

    /** Told when someone comments on a post or likes it (the notifications can record it). */
    public interface Listener {
        void onComment(ForumProtos.ForumPost post, ForumProtos.Comment comment);

        void onZan(ForumProtos.ForumPost post, long uin);

        /** A moderator recommended (type 4) or stuck (type 5) the post. */
        void onModerated(ForumProtos.ForumPost post, int type, long moderator);
    }

    public volatile Listener listener;

    private static class Board {
        int id;
        final Set<Long> moderators = ConcurrentHashMap.newKeySet();
        final Set<Long> followers = ConcurrentHashMap.newKeySet();
    }

    private static class Post {
        int id;
        Board board;
        long author;
        String title;
        String content;
        List<ProductApi.AvatarUpload> images = new ArrayList<ProductApi.AvatarUpload>();
        ForumProtos.Video video;
        int time;
        boolean deleted;
        boolean best;
        boolean top;
        int floors;
        final Set<Long> zans = ConcurrentHashMap.newKeySet();
    }

    private static class Comment {
        int id;
        Post post;
        long author;
        String content;
        List<ProductApi.AvatarUpload> images = new ArrayList<ProductApi.AvatarUpload>();
        int time;
        int floor;
        Comment replyTo;
        boolean deleted;
    }

    private final ReplacementServer server;
    private final Map<String, Board> boardsByPkg = new ConcurrentHashMap<String, Board>();
    private final Map<Integer, Board> boards = new ConcurrentHashMap<Integer, Board>();
    private final Map<Integer, Post> posts = new ConcurrentHashMap<Integer, Post>();
    private final List<Comment> comments = new CopyOnWriteArrayList<Comment>();
    /** Each user's favourite post ids, last favoured first. */
    private final Map<Long, List<Integer>> favourites = new ConcurrentHashMap<Long, List<Integer>>();
    /** Reports as "postId uin reason", in order. */
    public final List<String> reports = new CopyOnWriteArrayList<String>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final AtomicInteger nextFile = new AtomicInteger(1);

    public ForumCalls(ReplacementServer server) {
        this.server = server;
        server.register("getForum", body -> {
            ForumProtos.GetForumReq req = ForumProtos.GetForumReq.parseFrom(body);
            Board board = boards.get(boardOf(req.getPkgName()));
            Long uin = server.accounts.uinOf(req.getLoginKey());
            return ForumProtos.GetForumRes.newBuilder().setResult(0)
                    .setForum(toProto(board).toBuilder().setFollowState(uin != null && board.followers.contains(uin) ? 1 : 0)
                            .setName(req.hasGameName() ? req.getGameName() : req.getPkgName())).build();
        });
        server.register("followForum", body -> {
            ForumProtos.FollowForumReq req = ForumProtos.FollowForumReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ForumProtos.FollowForumRes.newBuilder().setResult(NOT_LOGGED_IN).build();
            }
            for (int id : req.getForumIdList()) {
                if (boards.containsKey(id)) {
                    boards.get(id).followers.add(uin);
                }
            }
            return ForumProtos.FollowForumRes.newBuilder().setResult(0).build();
        });
        server.register("editPost", body -> editPost(ForumProtos.EditPostReq.parseFrom(body)));
        server.register("loadComments", body -> {
            ForumProtos.LoadCommentsReq req = ForumProtos.LoadCommentsReq.parseFrom(body);
            Post post = posts.get(req.getPostId());
            if (post == null || post.deleted) {
                return ForumProtos.LoadCommentsRes.newBuilder().setResult(POST_DELETED).build();
            }
            boolean newestFirst = req.getOrder() == 2;
            List<Comment> page = new ArrayList<Comment>();
            for (Comment c : comments) {
                if (c.post == post && !c.deleted && (!req.getAuthorOnly() || c.author == post.author)
                        && (req.getOffset() == 0 || (newestFirst ? c.id < req.getOffset() : c.id > req.getOffset()))) {
                    page.add(c);
                }
            }
            if (newestFirst) {
                Collections.reverse(page);
            }
            ForumProtos.LoadCommentsRes.Builder res = ForumProtos.LoadCommentsRes.newBuilder().setResult(0).setBoard(toProto(post.board));
            for (Comment c : page.subList(0, Math.min(page.size(), req.getCount()))) {
                res.addComment(toProto(c));
            }
            return res.build();
        });
        server.register("editComment", body -> editComment(ForumProtos.EditCommentReq.parseFrom(body)));
        server.register("zan", body -> {
            ForumProtos.ZanReq req = ForumProtos.ZanReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            Post post = posts.get(req.getPostId());
            int result = uin == null ? NOT_LOGGED_IN : post == null || post.deleted ? POST_DELETED : 0;
            if (result == 0) {
                if (req.getZan() && post.zans.add(uin) && listener != null) {
                    listener.onZan(toProto(post, uin), uin);
                } else if (!req.getZan()) {
                    post.zans.remove(uin);
                }
            }
            return ForumProtos.ZanRes.newBuilder().setResult(result).build();
        });
        server.register("favorite", body -> {
            ForumProtos.FavoriteReq req = ForumProtos.FavoriteReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            Post post = posts.get(req.getPostId());
            int result = uin == null ? NOT_LOGGED_IN : post == null || post.deleted ? POST_DELETED : 0;
            if (result == 0) {
                List<Integer> list = favouritesOf(uin);
                list.remove(Integer.valueOf(post.id));
                if (req.getFavorite()) {
                    list.add(0, post.id);
                }
            }
            return ForumProtos.FavoriteRes.newBuilder().setResult(result).build();
        });
        server.register("setBest", body -> {
            ForumProtos.SetBestReq req = ForumProtos.SetBestReq.parseFrom(body);
            int result = moderate(req.getLoginKey(), req.getPostId());
            if (result == 0) {
                Post post = posts.get(req.getPostId());
                post.best = req.getBest();
                if (post.best && listener != null) {
                    listener.onModerated(toProto(post, post.author), 4, server.accounts.uinOf(req.getLoginKey()));
                }
            }
            return ForumProtos.SetBestRes.newBuilder().setResult(result).build();
        });
        server.register("setTop", body -> {
            ForumProtos.SetTopReq req = ForumProtos.SetTopReq.parseFrom(body);
            int result = moderate(req.getLoginKey(), req.getPostId());
            if (result == 0) {
                Post post = posts.get(req.getPostId());
                post.top = req.getTop();
                if (post.top && listener != null) {
                    listener.onModerated(toProto(post, post.author), 5, server.accounts.uinOf(req.getLoginKey()));
                }
            }
            return ForumProtos.SetTopRes.newBuilder().setResult(result).build();
        });
        server.register("postList", body -> {
            ForumProtos.PostListReq req = ForumProtos.PostListReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null && !req.hasBoardId()) {
                return ForumProtos.PostListRes.newBuilder().setResult(NOT_LOGGED_IN).build();
            }
            List<Post> listed = new ArrayList<Post>();
            for (Post post : posts.values()) {
                if ((req.hasBoardId() ? post.board.id == req.getBoardId() : post.author == uin) && !post.deleted
                        && (req.getCursor() == 0 || post.id < req.getCursor())) {
                    listed.add(post);
                }
            }
            listed.sort((a, b) -> b.id - a.id);
            ForumProtos.PostListRes.Builder res = ForumProtos.PostListRes.newBuilder().setResult(0);
            for (Post post : listed.subList(0, Math.min(listed.size(), req.getCount()))) {
                res.addPost(toProto(post, uin == null ? 0 : uin));
            }
            return res.build();
        });
        server.register("favoriteList", body -> {
            ForumProtos.FavoriteListReq req = ForumProtos.FavoriteListReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ForumProtos.FavoriteListRes.newBuilder().setResult(NOT_LOGGED_IN).build();
            }
            List<Integer> ids = favouritesOf(uin);
            ForumProtos.FavoriteListRes.Builder res = ForumProtos.FavoriteListRes.newBuilder().setResult(0);
            int i = req.getCursor();
            for (; i < ids.size() && res.getPostCount() < req.getCount(); i++) {
                Post post = posts.get(ids.get(i));
                if (!post.deleted) {
                    res.addPost(toProto(post, uin));
                }
            }
            return res.setCursor(i).build();
        });
    }

    /** The board of the game of this package (made on first use); its id. */
    public int boardOf(String pkg) {
        Board board = boardsByPkg.get(pkg);
        if (board == null) {
            synchronized (this) {
                board = boardsByPkg.get(pkg);
                if (board == null) {
                    board = new Board();
                    board.id = nextId.getAndIncrement();
                    boards.put(board.id, board);
                    boardsByPkg.put(pkg, board);
                }
            }
        }
        return board.id;
    }

    public void addModerator(int boardId, long uin) {
        boards.get(boardId).moderators.add(uin);
    }

    /** A post as this user sees it, or null when there is none (deleted ones included). */
    public ForumProtos.ForumPost post(int postId, long viewer) {
        Post post = posts.get(postId);
        return post == null ? null : toProto(post, viewer);
    }

    private synchronized ForumProtos.EditPostRes editPost(ForumProtos.EditPostReq req) throws Exception {
        ForumProtos.EditPostRes.Builder res = ForumProtos.EditPostRes.newBuilder();
        Long uin = server.accounts.uinOf(req.getLoginKey());
        if (uin == null) {
            return res.setResult(NOT_LOGGED_IN).build();
        }
        if (req.getType() == ForumProtos.EditType.XXBBSEditType_New) {
            Board board = boards.get(req.getBoardId());
            if (board == null) {
                return res.setResult(NOT_EXIST).build();
            }
            Post post = new Post();
            post.id = nextId.getAndIncrement();
            post.board = board;
            post.author = uin;
            post.time = (int) (System.currentTimeMillis() / 1000);
            fill(post, req);
            posts.put(post.id, post);
            return res.setResult(0).setPost(toProto(post, uin)).build();
        }
        Post post = posts.get(req.getPostId());
        if (post == null || post.deleted) {
            return res.setResult(POST_DELETED).build();
        }
        boolean own = post.author == uin;
        switch (req.getType()) {
            case XXBBSEditType_Modify:
                if (!own) {
                    return res.setResult(NO_RIGHT).build();
                }
                fill(post, req);
                break;
            case XXBBSEditType_Remove:
                if (!own && !post.board.moderators.contains(uin)) {
                    return res.setResult(NO_RIGHT).build();
                }
                post.deleted = true;
                break;
            default:
                reports.add(post.id + " " + uin + " " + req.getReason());
                break;
        }
        return res.setResult(0).setPost(toProto(post, uin)).build();
    }

    private void fill(Post post, ForumProtos.EditPostReq req) throws Exception {
        post.title = req.getTitle();
        post.content = req.getContent();
        post.images = upload(req.getImageList());
        if (req.hasVideo()) {
            post.video = req.getVideo();
        } else {
            post.video = null;
        }
    }

    private synchronized ForumProtos.EditCommentRes editComment(ForumProtos.EditCommentReq req) throws Exception {
        ForumProtos.EditCommentRes.Builder res = ForumProtos.EditCommentRes.newBuilder();
        Long uin = server.accounts.uinOf(req.getLoginKey());
        if (uin == null) {
            return res.setResult(NOT_LOGGED_IN).build();
        }
        Post post = posts.get(req.getPostId());
        if (post == null || post.deleted) {
            return res.setResult(POST_DELETED).build();
        }
        if (req.getType() == ForumProtos.EditType.XXBBSEditType_New) {
            Comment replyTo = req.getReplyId() > 0 ? commentOf(post, req.getReplyId()) : null;
            if (req.getReplyId() > 0 && replyTo == null) {
                return res.setResult(NOT_EXIST).build();
            }
            Comment c = new Comment();
            c.id = nextId.getAndIncrement();
            c.post = post;
            c.author = uin;
            c.content = req.getContent();
            c.images = upload(req.getImageList());
            c.time = (int) (System.currentTimeMillis() / 1000);
            c.floor = ++post.floors;
            c.replyTo = replyTo;
            comments.add(c);
            ForumProtos.Comment proto = toProto(c);
            if (listener != null) {
                listener.onComment(toProto(post, post.author), proto);
            }
            return res.setResult(0).setComment(proto).build();
        }
        Comment c = commentOf(post, req.getCommentId());
        if (c == null) {
            return res.setResult(NOT_EXIST).build();
        }
        if (req.getType() == ForumProtos.EditType.XXBBSEditType_Remove) {
            if (c.author != uin && post.author != uin && !post.board.moderators.contains(uin)) {
                return res.setResult(NO_RIGHT).build();
            }
            c.deleted = true;
        } else {
            reports.add(post.id + "/" + c.id + " " + uin + " comment");
        }
        return res.setResult(0).setComment(toProto(c)).build();
    }

    private Comment commentOf(Post post, int id) {
        for (Comment c : comments) {
            if (c.id == id && c.post == post && !c.deleted) {
                return c;
            }
        }
        return null;
    }

    private int moderate(String loginKey, int postId) {
        Long uin = server.accounts.uinOf(loginKey);
        Post post = posts.get(postId);
        if (uin == null) {
            return NOT_LOGGED_IN;
        }
        if (post == null || post.deleted) {
            return POST_DELETED;
        }
        return post.board.moderators.contains(uin) ? 0 : NO_RIGHT;
    }

    private List<Integer> favouritesOf(long uin) {
        return favourites.computeIfAbsent(uin, k -> new CopyOnWriteArrayList<Integer>());
    }

    /** Pictures sent with their bytes are kept in the files folder and answered by URL; others stay as sent. */
    private List<ProductApi.AvatarUpload> upload(List<ProductApi.AvatarUpload> images) throws Exception {
        List<ProductApi.AvatarUpload> kept = new ArrayList<ProductApi.AvatarUpload>();
        for (ProductApi.AvatarUpload image : images) {
            ProductApi.AvatarUpload.Builder b = image.toBuilder().clearData();
            if (image.hasData()) {
                String name = "forum_" + nextFile.getAndIncrement() + ".jpg";
                Files.write(new File(server.filesDir, name).toPath(), image.getData().toByteArray());
                b.setUrl(server.fileUrl(name));
            }
            kept.add(b.build());
        }
        return kept;
    }

    private ForumProtos.User user(long uin) {
        ProductApi.UserProfile profile = server.accounts.profileOf(uin);
        return ForumProtos.User.newBuilder().setUin(uin).setName(profile == null ? "" : profile.getNickname()).build();
    }

    private ForumProtos.Forum toProto(Board board) {
        int size = 0;
        for (Post post : posts.values()) {
            if (post.board == board && !post.deleted) {
                size++;
            }
        }
        return ForumProtos.Forum.newBuilder().setId(board.id).setSize(size).addAllModerator(board.moderators).build();
    }

    private ForumProtos.ForumPost toProto(Post post, long viewer) {
        int commentCount = 0;
        for (Comment c : comments) {
            if (c.post == post && !c.deleted) {
                commentCount++;
            }
        }
        ForumProtos.ForumPost.Builder b = ForumProtos.ForumPost.newBuilder().setPostId(post.id).setBoard(toProto(post.board))
                .setAuthor(user(post.author)).setTitle(post.title).setContent(post.content).addAllImage(post.images)
                .setTime(post.time).setStatus(post.deleted ? 0 : 1).setBest(post.best ? 1 : 0).setTop(post.top ? 1 : 0)
                .setFavorite(favouritesOf(viewer).contains(post.id) ? 1 : 0).setZanCount(post.zans.size())
                .setZanState(post.zans.contains(viewer) ? 1 : 0).setCommentCount(commentCount).setCursor(post.id);
        if (post.video != null) {
            b.setVideo(post.video);
        }
        return b.build();
    }

    private ForumProtos.Comment toProto(Comment c) {
        ForumProtos.Comment.Builder b = ForumProtos.Comment.newBuilder().setCommentId(c.id).setAuthor(user(c.author))
                .setFloor(c.floor).setContent(c.content).addAllImage(c.images).setTime(c.time);
        if (c.replyTo != null) {
            b.setReplyId(c.replyTo.id).setReplyUser(user(c.replyTo.author));
        }
        return b.build();
    }

    /** The user's video posts (deleted ones left out), newest first. */
    public List<ForumProtos.ForumPost> videoPostsOf(long uin) {
        List<ForumProtos.ForumPost> videos = new ArrayList<ForumProtos.ForumPost>();
        for (Post post : posts.values()) {
            if (post.author == uin && !post.deleted && post.video != null) {
                videos.add(toProto(post, uin));
            }
        }
        videos.sort((a, b) -> b.getPostId() - a.getPostId());
        return videos;
    }
}
