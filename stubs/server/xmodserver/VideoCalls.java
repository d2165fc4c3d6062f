// Part of the server replacement (see ReplacementServer): recorded videos uploaded in parts and then
// served from the files folder by URL, video posts in the games' forums, a user's shared videos, and
// the games' forums with the users who follow them.
package xmodserver;

import com.proto.forum.ForumProtos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoCalls {
    public static final int NO_SUCH_FORUM = 1101;

    private final ReplacementServer server;
    private final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<String, ByteArrayOutputStream>();
    private final Map<String, ForumProtos.Forum> forums = new ConcurrentHashMap<String, ForumProtos.Forum>();
    private final Set<String> follows = ConcurrentHashMap.newKeySet();
    /** Every video post, oldest first. */
    public final List<ForumProtos.ForumPost> posts = new CopyOnWriteArrayList<ForumProtos.ForumPost>();
    private final AtomicInteger nextForumId = new AtomicInteger(1);
    private final AtomicInteger nextPostId = new AtomicInteger(1);
    /** Milliseconds each uploaded part takes (0: none), so a run can watch an upload go. */
    public volatile int partDelay;

    public VideoCalls(ReplacementServer server) {
        this.server = server;
        server.register("uploadVideo", body -> {
            ForumProtos.UploadVideoReq req = ForumProtos.UploadVideoReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ForumProtos.UploadVideoRes.newBuilder().setResult(AccountCalls.NOT_LOGGED_IN).build();
            }
            if (partDelay > 0) {
                Thread.sleep(partDelay);
            }
            String key = uin + "_" + req.getUploadKey().replaceAll("[^A-Za-z0-9]", "");
            ByteArrayOutputStream held = uploads.computeIfAbsent(key, k -> new ByteArrayOutputStream());
            synchronized (held) {
                if (req.getOffset() == held.size()) {
                    held.write(req.getData().toByteArray());
                    if (req.getLast()) {
                        File file = new File(server.filesDir, "videos/" + key + ".mp4");
                        file.getParentFile().mkdirs();
                        Files.write(file.toPath(), held.toByteArray());
                        uploads.remove(key);
                        return ForumProtos.UploadVideoRes.newBuilder().setResult(0).setReceived(held.size())
                                .setUrl(server.fileUrl("videos/" + file.getName())).build();
                    }
                }
                return ForumProtos.UploadVideoRes.newBuilder().setResult(0).setReceived(held.size()).build();
            }
        });
        server.register("postVideo", body -> {
            ForumProtos.PostVideoReq req = ForumProtos.PostVideoReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ForumProtos.PostVideoRes.newBuilder().setResult(AccountCalls.NOT_LOGGED_IN).build();
            }
            ForumProtos.Forum forum = forumById(req.getForumId());
            if (forum == null) {
                return ForumProtos.PostVideoRes.newBuilder().setResult(NO_SUCH_FORUM).build();
            }
            ForumProtos.ForumPost post = ForumProtos.ForumPost.newBuilder().setPostId(nextPostId.getAndIncrement())
                    .setBoard(forum).setAuthor(ForumProtos.User.newBuilder().setUin(uin))
                    .setTitle(req.getName()).setContent(req.getDescription())
                    .setVideo(ForumProtos.Video.newBuilder().setHdFlag(req.getHdFlag())
                            .setVideoInfo(ForumProtos.VideoInfo.newBuilder().setUrl(req.getUrl())))
                    .setTime((int) (System.currentTimeMillis() / 1000)).setStatus(1).build();
            posts.add(post);
            return ForumProtos.PostVideoRes.newBuilder().setResult(0).setPost(post).build();
        });
        server.register("sharedVideos", body -> {
            ForumProtos.SharedVideoReq req = ForumProtos.SharedVideoReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ForumProtos.SharedVideoRes.newBuilder().setResult(AccountCalls.NOT_LOGGED_IN).build();
            }
            ForumProtos.SharedVideoRes.Builder res = ForumProtos.SharedVideoRes.newBuilder().setResult(0);
            List<ForumProtos.ForumPost> newestFirst = new ArrayList<ForumProtos.ForumPost>(posts);
            java.util.Collections.reverse(newestFirst);
            for (ForumProtos.ForumPost post : newestFirst) {
                if (res.getPostCount() < req.getCount() && post.getAuthor().getUin() == uin
                        && (req.getBegin() <= 0 || post.getPostId() < req.getBegin())) {
                    res.addPost(post);
                }
            }
            return res.build();
        });
        server.register("requestForum", body -> {
            ForumProtos.GetForumReq req = ForumProtos.GetForumReq.parseFrom(body);
            ForumProtos.Forum forum = forums.computeIfAbsent(req.getPkgName(), pkg -> ForumProtos.Forum.newBuilder()
                    .setId(nextForumId.getAndIncrement()).setName(req.hasGameName() ? req.getGameName() : pkg).build());
            Long uin = server.accounts.uinOf(req.getLoginKey());
            boolean followed = uin != null && follows.contains(uin + "/" + forum.getId());
            return ForumProtos.GetForumRes.newBuilder().setResult(0)
                    .setForum(forum.toBuilder().setFollowState(followed ? 1 : 0)).build();
        });
        server.register("followForums", body -> {
            ForumProtos.FollowForumReq req = ForumProtos.FollowForumReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ForumProtos.FollowForumRes.newBuilder().setResult(AccountCalls.NOT_LOGGED_IN).build();
            }
            for (int id : req.getForumIdList()) {
                if (forumById(id) == null) {
                    return ForumProtos.FollowForumRes.newBuilder().setResult(NO_SUCH_FORUM).build();
                }
                follows.add(uin + "/" + id);
            }
            return ForumProtos.FollowForumRes.newBuilder().setResult(0).build();
        });
    }

    /** Whether the user of this uin follows the forum. */
    public boolean follows(long uin, int forumId) {
        return follows.contains(uin + "/" + forumId);
    }

    private ForumProtos.Forum forumById(int id) {
        for (ForumProtos.Forum forum : forums.values()) {
            if (forum.getId() == id) {
                return forum;
            }
        }
        return null;
    }
}
