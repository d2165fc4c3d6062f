package com.alnoVo.DanMuKu.Main;

import android.view.View;

import com.xxlib.utils.record.RootScreenRecorder;
import com.xxlib.utils.record.ScreenRecorder;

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
        public Video video = new Video();
        public boolean useProjection;
        public ScreenRecorder projectionRecorder;
        public RootScreenRecorder rootRecorder;

        public static class Video {
            public String path;
        }
    }
}
