/*
 * Base of the app's screens: a FragmentActivity with a one-call toast helper.
 */
package com.alnoVo.View.Base;

import android.support.v4.app.FragmentActivity;

import com.xxlib.utils.ToastUtils;

public class BaseActivity extends FragmentActivity {
    public void showToast(String text) {
        ToastUtils.show(this, text);
    }
}
