// Part of the server replacement (see ReplacementServer): recorded videos uploaded in parts and then
// served from the files folder by URL, and a user's shared videos (their video posts in the games'
// forums, which ForumCalls keeps).
package xmodserver;

import com.proto.forum.ForumProtos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoCalls {
    private final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<String, ByteArrayOutputStream>();
    /** Milliseconds each uploaded part takes (0: none), so a run can watch an upload go. */
    public volatile int partDelay;

    public VideoCalls(final ReplacementServer server) {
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
        server.register("sharedVideos", body -> {
            ForumProtos.SharedVideoReq req = ForumProtos.SharedVideoReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ForumProtos.SharedVideoRes.newBuilder().setResult(AccountCalls.NOT_LOGGED_IN).build();
            }
            ForumProtos.SharedVideoRes.Builder res = ForumProtos.SharedVideoRes.newBuilder().setResult(0);
            for (ForumProtos.ForumPost post : server.forum.videoPostsOf(uin)) {
                if (res.getPostCount() < req.getCount() && (req.getBegin() <= 0 || post.getPostId() < req.getBegin())) {
                    res.addPost(post);
                }
            }
            return res.build();
        });
    }
}
