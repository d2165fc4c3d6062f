/*
 * Builds a plain-text ACTION_SEND from its starting extras, opens the system chooser titled with
 * the link title and finishes at once. The activity never shows anything of its own.
 */
package com.alnoVo.DanMuKu.View;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shares a link (extras SHARE_TO_FACEBOOK_LINK_*) through Android's share sheet, where the
 * Facebook app, when installed, takes it; there is no Facebook SDK.
 */
public class ShareFacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, in.getStringExtra("SHARE_TO_FACEBOOK_LINK_TITLE"));
        // Content and URL are joined by a newline. A missing extra appears as the word null,
        // because string concatenation turns null into that text.
        send.putExtra(Intent.EXTRA_TEXT, in.getStringExtra("SHARE_TO_FACEBOOK_LINK_CONTENT") + "\n"
                + in.getStringExtra("SHARE_TO_FACEBOOK_LINK_URL"));
        startActivity(Intent.createChooser(send, in.getStringExtra("SHARE_TO_FACEBOOK_LINK_TITLE")));
        // Finishing right after starting the chooser leaves no empty activity behind once the
        // sheet closes.
        finish();
    }
}
