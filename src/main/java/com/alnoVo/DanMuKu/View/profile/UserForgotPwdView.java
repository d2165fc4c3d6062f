/*
 * Lets a user request a password-reset email. The send button validates the typed address and
 * calls UserApi.requestPasswordReset. Its callbacks post a code to handler, which hides the
 * progress bar and then either swaps the send layout for the end layout or shows an error toast.
 * The visible progress bar doubles as the in-flight flag that blocks a second send.
 */
package com.alnoVo.DanMuKu.View.profile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.Utils.api.UserApi;
import com.alnoVo.network.callback.ResponseCallback;
import com.xxlib.utils.StringUtils;
import com.xxlib.utils.input.KeyboardUtils;

public class UserForgotPwdView extends BaseMiddleView {
    private EditText emailInput;
    private View sendLayout;
    private View endLayout;
    private View sendEmailButton;
    private TextView endContentView;
    private View progressBar;
    // what: 0 = sent, -1 = error code in obj, 408 = no network
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The bar is hidden first, for every outcome, which lets sendResetEmail run again.
            progressBar.setVisibility(View.GONE);
            switch (msg.what) {
                case -1:
                    // Both a non-zero response code and an onFailure code arrive here boxed as an
                    // Integer.
                    int errCode = (Integer) msg.obj;
                    switch (errCode) {
                        case 1006:
                            enqueueErrorToastRes(R.string.user_email_no_verify);
                            break;
                        case 1028:
                            enqueueErrorToastRes(R.string.user_email_invalid);
                            break;
                        default:
                            String err = getStringRes(R.string.common_unknown_error_notice);
                            enqueueErrorToast(err);
                            break;
                    }
                    break;
                // Only a response code of 0 reaches this case.
                case 0:
                    showEndState();
                    break;
                case 408:
                    enqueueErrorToastRes(R.string.float_no_net);
            }
        }
    };

    public UserForgotPwdView(Context context, Object arg) {
        super(context, arg);
        setActionBarTitle(getStringRes(R.string.float_user_forgot_pwd_title));
        showBackButton();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.float_view_user_forgot_pwd, null);
        bindViews(view);
        addContentView(view);
    }

    private void bindViews(View view) {

        emailInput = (EditText) view.findViewById(R.id.email);
        sendLayout = view.findViewById(R.id.send_layout);
        endLayout = view.findViewById(R.id.end_layout);
        sendEmailButton = view.findViewById(R.id.send_email);
        endContentView = (TextView) view.findViewById(R.id.tv_end_content);
        // The end message is built as HTML so that the trailing address part is drawn in blue
        // after the plain sentence.
        String contentStr = getStringRes(R.string.float_show_after_email_send) + " " +
                "<font color='#2b98de'>" + getStringRes(R.string.float_own_email_address) + ".</font>";
        endContentView.setText(Html.fromHtml(contentStr));
        progressBar = view.findViewById(R.id.loading);

        // Starts in the input state; showEndState swaps the two layouts after a successful send.
        sendLayout.setVisibility(View.VISIBLE);
        endLayout.setVisibility(View.GONE);

        sendEmailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResetEmail();
            }
        });
    }

    @Override
    public void initWindowParams() {
        super.initWindowParams();
        windowFlag = true;
    }

    private void sendResetEmail() {
        // Ignores the tap while a request is still outstanding.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        // Empty input is checked before format, so a blank field gets the user_email_null message
        // rather than user_email_illegal.
        KeyboardUtils.hideKeyboard(context, emailInput);
        String email = emailInput.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            enqueueErrorToastRes(R.string.user_email_null);
        } else if (!StringUtils.isEmail(email)) {
            enqueueErrorToastRes(R.string.user_email_illegal);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            UserApi.requestPasswordReset(context, email, new ResponseCallback() {
                @Override
                public void onSuccess(int code, Object data) {
                    if (code == 0) {
                        handler.sendEmptyMessage(code);
                    } else {
                        // The non-zero code is boxed into obj for the -1 case, which maps 1006 and
                        // 1028 to their own messages and any other code to a generic error.
                        handler.obtainMessage(-1, code).sendToTarget();
                    }
                }

                @Override
                public void onFailure(int code, Object data) {
                    handler.obtainMessage(-1, code).sendToTarget();
                }

                @Override
                public void onNoNetwork() {
                    handler.sendEmptyMessage(408);
                }
            });
        }
    }

    private void showEndState() {
        sendLayout.setVisibility(View.GONE);
        endLayout.setVisibility(View.VISIBLE);
    }
}
