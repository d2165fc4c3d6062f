package com.alnoVo.DanMuKu.Main;

import android.view.View;

import com.proto.forum.ForumProtos;

import java.util.List;

/** Arguments of the floating pages and dialogs. */
public class FloatDialogParams {

    /** A CommonDialogView: title, message, one or two buttons. */
    public static class Params {
        public String title;
        public CharSequence content;
        public String negativeText;
        public String positiveText;
        public boolean singleButton;
        public boolean showTitle;
        public boolean backKeyEnabled;
        public boolean blankClickEnabled;
        public View.OnClickListener negativeListener;
        public View.OnClickListener positiveListener;
    }

    /** The post detail (1202): the post, and the comments to show at once. */
    public static class DetailArgs {
        public ForumProtos.ForumPost post;
        public int postId;
        public boolean fromNotification;
        /** Comments to show at once (ForumProtos.Comment), with a "load all" footer. */
        public List comments;
    }
}
