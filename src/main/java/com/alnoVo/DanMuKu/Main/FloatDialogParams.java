/*
 * Plain argument holders for the floating pages and dialogs, each filled by the opener and read by
 * the page it opens; none of them checks its fields.
 */
package com.alnoVo.DanMuKu.Main;

import android.view.View;

import com.xxlib.utils.record.RootScreenRecorder;
import com.xxlib.utils.record.ScreenRecorder;
import com.alnoVo.DanMuKu.View.Forum.PhotoCallbacks;
import com.proto.forum.ForumProtos;

import java.util.ArrayList;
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

    /** A running recording, handed to the processing overlay that stops it. */
    public static class RecordInfo {
        /**
         * Created with the holder so an opener can set video.path at once without making a Video
         * first.
         */
        public Video video = new Video();
        public boolean useProjection;
        public ScreenRecorder projectionRecorder;
        public RootScreenRecorder rootRecorder;

        public static class Video {
            public String path;
        }
    }

    /** The post detail (1202): the post, and what the page keeps of its draft when it closes. */
    public static class DetailArgs {
        public ForumProtos.ForumPost post;
        public int postId;
        /** Its row in the list that opened it (My favourites updates that row on event 1021). */
        public int position;
        public boolean fromNotification;
        public int boardId;
        /** The post's board when the opener knows it; else the post's own, else the current game's. */
        public ForumProtos.Forum board;
        /** Comments to show at once (ForumProtos.Comment), with a "load all" footer. */
        public List comments;
        /** Opens the comment input at once. */
        public boolean autoOpen;
        /**
         * The draft kept when the page closes: the typed text, inputTarget as given, and the
         * comment it replies to, if any.
         */
        public CharSequence inputContent;
        public int inputTarget;
        public ForumProtos.Comment replyTo;
    }

    /** The photo chooser (1207): the photos chosen already, how many in all, and who gets the choice. */
    public static class ChooserArgs {
        /**
         * ChatBaseView passes an empty list with maxCount 9, so a chat starts the chooser with
         * nothing picked.
         */
        public ArrayList<String> selectedPaths;
        public int maxCount;
        /**
         * Receives the chosen paths through onPhotosSelected.
         */
        public PhotoCallbacks.OnPhotoSelected callback;
    }

    /** The publish page (1203): mode 1 edits post, mode 3 shares the screenshot at imagePath; none: a new post. */
    public static class EditArgs {
        public ForumProtos.ForumPost post;
        public int mode;
        public String imagePath;
    }
}
