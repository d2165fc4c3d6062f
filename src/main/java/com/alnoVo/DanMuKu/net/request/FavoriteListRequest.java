/*
 * Holds the result type of the favourites list call: one page of posts, plus the cursor that asks
 * for the next page.
 */
package com.alnoVo.DanMuKu.net.request;

import com.proto.forum.ForumProtos;

import java.util.List;

/** The user's favourites list call (see FavoriteLoader): its pages. */
public class FavoriteListRequest {
    /** A page of favourite posts and the cursor of the page after it. */
    public static class FavoritePage {
        private final List<ForumProtos.ForumPost> items;
        private final int cursor;

        public FavoritePage(List<ForumProtos.ForumPost> items, int cursor) {
            // The list is kept as given, not copied, so later changes to it show through getItems.
            this.items = items;
            this.cursor = cursor;
        }

        public List<ForumProtos.ForumPost> getItems() {
            return items;
        }

        public int getCursor() {
            return cursor;
        }
    }
}
