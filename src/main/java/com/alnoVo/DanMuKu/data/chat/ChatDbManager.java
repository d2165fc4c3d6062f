/*
 * Keeps private chats in SQLite in three tables: messages, conversations keyed by owner and peer,
 * and sync with one last-pulled sequence per owner. Every query and write is scoped to the current
 * account through owner(), so switching accounts switches the rows seen. Messages are stored by
 * insertMessage or insertReceived, moved through send states by the update methods and read back
 * by loadMessages, while updateConversation and saveDraft keep the conversation row in step.
 * getInstance holds one helper per application context.
 */
package com.alnoVo.DanMuKu.data.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnoVo.Utils.AccountStore;
import com.alnoVo.View.xxApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored private chats of the accounts used on this device: messages, one conversation per
 * peer (last message, unread count, draft), and the last server sequence pulled. Rows belong to
 * the logged-in account (owner).
 */
public class ChatDbManager extends SQLiteOpenHelper {
    private static ChatDbManager instance;
    private final Context context;

    private ChatDbManager(Context context) {
        super(context, "chat.db", null, 1);
        this.context = context;
    }

    public static synchronized ChatDbManager getInstance() {
        // A new instance is made whenever the application context has changed, so the helper never
        // keeps an older context.
        if (instance == null || instance.context != xxApplication.appContext) {
            instance = new ChatDbManager(xxApplication.appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner INTEGER, peer INTEGER, seq INTEGER,"
                + " outgoing INTEGER, type INTEGER, content TEXT, sticker_id INTEGER, time INTEGER, state INTEGER)");
        // Serves loadMessages, which filters on owner and peer and orders by time.
        db.execSQL("CREATE INDEX messages_peer ON messages (owner, peer, time)");
        // The (owner, peer) primary key lets INSERT OR IGNORE create a conversation row only once.
        db.execSQL("CREATE TABLE conversations (owner INTEGER, peer INTEGER, last_type INTEGER, last_content TEXT,"
                + " last_time INTEGER, unread INTEGER DEFAULT 0, draft TEXT, PRIMARY KEY (owner, peer))");
        db.execSQL("CREATE TABLE sync (owner INTEGER PRIMARY KEY, seq INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static long owner() {
        Long uin = AccountStore.getUin();
        // A logged-out session stores and reads its rows under owner 0.
        return uin == null ? 0 : uin;
    }

    /** Stores a new message and returns it with its row id as localId. */
    public ChatMessage insertMessage(ChatMessage msg) {
        ContentValues values = new ContentValues();
        values.put("owner", owner());
        values.put("peer", msg.getTargetUin());
        values.put("seq", msg.getSeq());
        values.put("outgoing", msg.getOutgoing());
        values.put("type", msg.getType());
        values.put("content", msg.getContent());
        values.put("sticker_id", msg.getStickerId());
        values.put("time", msg.getTime());
        values.put("state", msg.getSendState());
        // insert returns the new _id, or -1 when the row couldn't be written; that value becomes
        // localId.
        msg.setLocalId(getWritableDatabase().insert("messages", null, values));
        return msg;
    }

    /** Stores a message from the server unless its seq is stored already; false when it was. */
    public synchronized boolean insertReceived(ChatMessage msg) {
        // Received messages are deduplicated by owner and seq, so a message pulled twice is stored
        // once; synchronized so two calls on this instance can't both pass the check.
        Cursor c = getReadableDatabase().rawQuery("SELECT _id FROM messages WHERE owner = ? AND seq = ?",
                new String[]{String.valueOf(owner()), String.valueOf(msg.getSeq())});
        boolean stored = c.moveToFirst();
        c.close();
        if (!stored) {
            insertMessage(msg);
        }
        return !stored;
    }

    /** The conversation with the message's peer now ends with it; a received one counts as unread. */
    public void updateConversation(ChatMessage msg) {
        SQLiteDatabase db = getWritableDatabase();
        String[] key = {String.valueOf(owner()), String.valueOf(msg.getTargetUin())};
        // Creates the row with unread 0 and null fields when it is missing, so the update below
        // always finds one.
        db.execSQL("INSERT OR IGNORE INTO conversations (owner, peer) VALUES (?, ?)", key);
        // Outgoing messages add 0 to unread and all others add 1. Example: with unread at 2, a
        // received message gives 3, while a sent one leaves 2.
        db.execSQL("UPDATE conversations SET last_type = ?, last_content = ?, last_time = ?, unread = unread + ? WHERE owner = ? AND peer = ?",
                new Object[]{msg.getType(), msg.getContent(), msg.getTime(), msg.getOutgoing() == 1 ? 0 : 1, key[0], key[1]});
    }

    public void updateMessageTime(ChatMessage msg, int time) {
        update(msg.getLocalId(), "time", time);
    }

    public void updateMessageState(long localId, int state) {
        update(localId, "state", state);
    }

    /** The server took the message: its seq, and its content as the server keeps it. */
    public void updateMessageSent(long localId, long seq, String content) {
        ContentValues values = new ContentValues();
        // State 0 marks the message as sent.
        values.put("state", 0);
        values.put("seq", seq);
        values.put("content", content);
        getWritableDatabase().update("messages", values, "_id = ?", new String[]{String.valueOf(localId)});
    }

    private void update(long localId, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update("messages", values, "_id = ?", new String[]{String.valueOf(localId)});
    }

    /** Messages left sending by an earlier run never got an answer: they failed. */
    public void failUnanswered(long peer) {
        // Moves state 1 (sending) to 2 (failed) for every message of this owner with the peer.
        getWritableDatabase().execSQL("UPDATE messages SET state = 2 WHERE owner = ? AND peer = ? AND state = 1",
                new Object[]{owner(), peer});
    }

    /** The newest count messages with the peer, oldest first. */
    public List<ChatMessage> loadMessages(long peer, int count) {
        // DESC with LIMIT picks the newest count rows, with _id breaking ties within the same
        // second; inserting each at index 0 reverses them. Example: times 10, 20, 30 with count 2
        // read 30, 20 and return [20, 30].
        Cursor c = getReadableDatabase().rawQuery("SELECT _id, seq, outgoing, type, content, sticker_id, time, state FROM messages"
                        + " WHERE owner = ? AND peer = ? ORDER BY time DESC, _id DESC LIMIT ?",
                new String[]{String.valueOf(owner()), String.valueOf(peer), String.valueOf(count)});
        List<ChatMessage> list = new ArrayList<ChatMessage>();
        while (c.moveToNext()) {
            ChatMessage msg = new ChatMessage();
            msg.setLocalId(c.getLong(0));
            msg.setSeq(c.getLong(1));
            msg.setOutgoing(c.getInt(2));
            msg.setType(c.getInt(3));
            msg.setContent(c.getString(4));
            msg.setStickerId(c.getInt(5));
            msg.setTime(c.getInt(6));
            msg.setSendState(c.getInt(7));
            // The row holds no peer in this select; the argument fills it.
            msg.setTargetUin(peer);
            list.add(0, msg);
        }
        c.close();
        return list;
    }

    public String getDraft(long peer) {
        // Returns null when the conversation has no row or no draft.
        return queryString("SELECT draft FROM conversations WHERE owner = ? AND peer = ?", peer);
    }

    /** Keeps the text as the draft of the conversation; an empty one clears it. */
    public void saveDraft(long peer, String draft) {
        SQLiteDatabase db = getWritableDatabase();
        String[] key = {String.valueOf(owner()), String.valueOf(peer)};
        // Same create-then-update pattern as updateConversation, so a draft can be saved before
        // any message exists.
        db.execSQL("INSERT OR IGNORE INTO conversations (owner, peer) VALUES (?, ?)", key);
        db.execSQL("UPDATE conversations SET draft = ? WHERE owner = ? AND peer = ?", new Object[]{draft, key[0], key[1]});
    }

    public void clearUnread(long peer) {
        // Only the stored count is reset; the messages are left as they are.
        getWritableDatabase().execSQL("UPDATE conversations SET unread = 0 WHERE owner = ? AND peer = ?", new Object[]{owner(), peer});
    }

    /** The highest server sequence pulled for the account. */
    public long getLastSeq() {
        Cursor c = getReadableDatabase().rawQuery("SELECT seq FROM sync WHERE owner = ?", new String[]{String.valueOf(owner())});
        // 0 when the account has never pulled.
        long seq = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return seq;
    }

    public void setLastSeq(long seq) {
        // REPLACE overwrites the owner's single row, so the last call wins even with a lower seq.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO sync (owner, seq) VALUES (?, ?)", new Object[]{owner(), seq});
    }

    private String queryString(String sql, long peer) {
        Cursor c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(owner()), String.valueOf(peer)});
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }
}
