// Part of the server replacement (see ReplacementServer): private messages between users, each
// numbered by a sequence that orders them all; a user pulls what was sent to them since a
// sequence, pages the history with one peer, keeps a block list, and reports users or messages.
package xmodserver;

import com.protocol.chat.ChatProtos;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatCalls {
    public static final int NOT_LOGGED_IN = 1001;
    /** The receiver blocked the sender. */
    public static final int BLOCKED = 1003;

    private final List<ChatProtos.ChatMsg> messages = new ArrayList<ChatProtos.ChatMsg>();
    private final Map<Long, Set<Long>> blocked = new ConcurrentHashMap<Long, Set<Long>>();
    /** Reports in order: the reported uin, then the reported message's content or "". */
    public final List<String> reports = new CopyOnWriteArrayList<String>();

    public ChatCalls(final ReplacementServer server) {
        server.register("chatSend", body -> {
            ChatProtos.SendChatReq req = ChatProtos.SendChatReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ChatProtos.SendChatRes.newBuilder().setResult(NOT_LOGGED_IN).build();
            }
            long to = req.getMsg().getToUin();
            if (blockList(to).contains(uin)) {
                return ChatProtos.SendChatRes.newBuilder().setResult(BLOCKED).build();
            }
            ChatProtos.ChatMsg.Builder msg = req.getMsg().toBuilder().setFromUin(uin)
                    .setTime((int) (System.currentTimeMillis() / 1000L));
            if (req.hasImage()) {
                String name = "chat_" + uin + "_" + System.nanoTime() + ".jpg";
                Files.write(new File(server.filesDir, name).toPath(), req.getImage().toByteArray());
                msg.setContent(server.fileUrl(name));
            }
            synchronized (messages) {
                msg.setSeq(messages.size() + 1);
                messages.add(msg.build());
            }
            return ChatProtos.SendChatRes.newBuilder().setResult(0).setMsg(msg).build();
        });
        server.register("chatPull", body -> {
            ChatProtos.PullChatReq req = ChatProtos.PullChatReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ChatProtos.PullChatRes.newBuilder().setResult(NOT_LOGGED_IN).build();
            }
            ChatProtos.PullChatRes.Builder res = ChatProtos.PullChatRes.newBuilder().setResult(0);
            synchronized (messages) {
                for (ChatProtos.ChatMsg msg : messages) {
                    if (msg.getToUin() == uin && msg.getSeq() > req.getSinceSeq()) {
                        res.addMsg(msg);
                    }
                }
            }
            return res.build();
        });
        server.register("chatHistory", body -> {
            ChatProtos.ChatHistoryReq req = ChatProtos.ChatHistoryReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ChatProtos.ChatHistoryRes.newBuilder().setResult(NOT_LOGGED_IN).build();
            }
            List<ChatProtos.ChatMsg> page = new ArrayList<ChatProtos.ChatMsg>();
            synchronized (messages) {
                for (int i = messages.size() - 1; i >= 0 && page.size() < req.getCount(); i--) {
                    ChatProtos.ChatMsg msg = messages.get(i);
                    boolean between = (msg.getFromUin() == uin && msg.getToUin() == req.getPeerUin())
                            || (msg.getFromUin() == req.getPeerUin() && msg.getToUin() == uin);
                    if (between && msg.getTime() < req.getBeforeTime()) {
                        page.add(0, msg);
                    }
                }
            }
            return ChatProtos.ChatHistoryRes.newBuilder().setResult(0).addAllMsg(page).build();
        });
        server.register("chatBlock", body -> {
            ChatProtos.BlockUserReq req = ChatProtos.BlockUserReq.parseFrom(body);
            Long uin = server.accounts.uinOf(req.getLoginKey());
            if (uin == null) {
                return ChatProtos.BlockUserRes.newBuilder().setResult(NOT_LOGGED_IN).build();
            }
            if (req.getBlock()) {
                blockList(uin).add(req.getUin());
            } else {
                blockList(uin).remove(req.getUin());
            }
            return ChatProtos.BlockUserRes.newBuilder().setResult(0).build();
        });
        server.register("chatBlockList", body -> {
            Long uin = server.accounts.uinOf(ChatProtos.BlockListReq.parseFrom(body).getLoginKey());
            if (uin == null) {
                return ChatProtos.BlockListRes.newBuilder().setResult(NOT_LOGGED_IN).build();
            }
            return ChatProtos.BlockListRes.newBuilder().setResult(0).addAllUin(blockList(uin)).build();
        });
        server.register("chatReport", body -> {
            ChatProtos.ReportChatReq req = ChatProtos.ReportChatReq.parseFrom(body);
            if (server.accounts.uinOf(req.getLoginKey()) == null) {
                return ChatProtos.ReportChatRes.newBuilder().setResult(NOT_LOGGED_IN).build();
            }
            reports.add(req.getUin() + " " + (req.hasMsg() ? req.getMsg().getContent() : ""));
            return ChatProtos.ReportChatRes.newBuilder().setResult(0).build();
        });
    }

    private Set<Long> blockList(long uin) {
        return blocked.computeIfAbsent(uin, k -> ConcurrentHashMap.newKeySet());
    }
}
