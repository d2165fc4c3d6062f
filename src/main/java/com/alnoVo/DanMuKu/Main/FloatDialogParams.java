package com.alnoVo.DanMuKu.Main;

import android.view.View;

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
}
