/*
 * Shows the static contact layout; the screen does nothing beyond inflating activity_contact.
 */
package com.alnoVo.View;

import android.os.Bundle;

import com.alnoVo.View.Base.BaseActivity;
import com.xmodgamesmax.R;

/** How to reach the makers. */
public class ContactActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
    }
}
