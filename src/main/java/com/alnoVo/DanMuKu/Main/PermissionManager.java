/*
 * Caches, per board id, the set of moderator uins from the last board received, and answers rights
 * checks from it. The singleton and every access to the map are synchronized.
 */
package com.alnoVo.DanMuKu.Main;

import android.util.SparseArray;

import com.proto.forum.ForumProtos;

import java.util.HashSet;
import java.util.Set;

/** The forum rights of the user: the moderators of each board, as the server last sent the board. */
public class PermissionManager {
    private static PermissionManager instance;
    private final SparseArray<Set<Long>> moderators = new SparseArray<Set<Long>>();

    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    public synchronized void update(ForumProtos.Forum board) {
        // Replaces the board's whole set, so a moderator the server dropped loses rights at the
        // next update.
        moderators.put(board.getId(), new HashSet<Long>(board.getModeratorList()));
    }

    /** A moderator of the board manages its posts. */
    public synchronized boolean canManage(long uin, int boardId) {
        Set<Long> set = moderators.get(boardId);
        // A board never passed to update has no set, so nobody can manage it.
        return set != null && set.contains(uin);
    }

    public boolean canDelete(long uin, int boardId) {
        return canManage(uin, boardId);
    }

    public boolean canTop(long uin, int boardId) {
        return canManage(uin, boardId);
    }
}
