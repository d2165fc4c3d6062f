/*
 * Builds the form in the constructor. login() then checks the fields and calls UserApi.login,
 * using the loading view both as a spinner and as a guard against a second submit. Success closes
 * the page through DanMuKuManager.goBack. Failures become error toasts, with known codes mapped to
 * their own messages. The forgot-password link opens view 1806.
 */
package com.alnoVo.DanMuKu.View.profile;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.UserApi;
import com.alnoVo.network.callback.ResponseCallback;
import com.xmodgamesmax.R;
import com.xxlib.utils.input.KeyboardUtils;

/**
 * The login page (view 1801). Its argument is true when an account logged in before: the account
 * field then starts with it. A login stores the session (event 1010) and goes back to the opener.
 */
public class UserLoginView extends BaseMiddleView {
    private EditText accountInput;
    private EditText passwordInput;
    private View loading;

    public UserLoginView(Context context, Object arg) {
        super(context, arg);
        setActionBarTitle(getStringRes(R.string.float_user_login_title));
        showBackButton();

        View view = LayoutInflater.from(context).inflate(R.layout.float_view_user_login, null);
        accountInput = (EditText) view.findViewById(R.id.et_account);
        passwordInput = (EditText) view.findViewById(R.id.et_password);
        loading = view.findViewById(R.id.loading);
        // Boolean.TRUE.equals treats null or any non-Boolean argument as false, so the field then
        // starts empty.
        if (Boolean.TRUE.equals(arg)) {
            accountInput.setText(AccountStore.getLastUserName());
        }
        view.findViewById(R.id.btn_login).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        view.findViewById(R.id.tv_forgot_pwd).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DanMuKuManager.showView(1806, null);
            }
        });
        addContentView(view);
    }

    @Override
    public void initWindowParams() {
        super.initWindowParams();
        windowFlag = true;
    }

    private void login() {
        // A visible spinner means a login is in flight. Further taps are ignored until a callback
        // hides it.
        if (loading.getVisibility() == View.VISIBLE) {
            return;
        }
        KeyboardUtils.hideKeyboard(context, passwordInput);
        // Only the account is trimmed. The password is sent exactly as typed, spaces included.
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // The account is checked first, so with both fields empty only the account message shows
        // and no request goes out.
        if (TextUtils.isEmpty(account)) {
            enqueueErrorToastRes(R.string.user_email_null);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            enqueueErrorToastRes(R.string.user_password_null);
            return;
        }
        // Shown before the call so that the guard holds from this point. Each callback below hides
        // it again.
        loading.setVisibility(View.VISIBLE);
        UserApi.login(context, account, password, new ResponseCallback() {
            @Override
            public void onSuccess(int code, Object data) {
                loading.setVisibility(View.GONE);
                DanMuKuManager.goBack();
            }

            @Override
            public void onFailure(int code, Object data) {
                // On failure the page stays open with the typed fields kept, so the user can
                // retry.
                loading.setVisibility(View.GONE);
                switch (code) {
                    case 1026:
                        enqueueErrorToastRes(R.string.user_password_invalid);
                        break;
                    case 1028:
                        enqueueErrorToastRes(R.string.user_email_invalid);
                        break;
                    default:
                        // Any other code shows the generic notice with the code appended, for
                        // example "... (1030)".
                        enqueueErrorToast(getStringRes(R.string.common_unknown_error_notice) + " (" + code + ")");
                        break;
                }
            }

            @Override
            public void onNoNetwork() {
                loading.setVisibility(View.GONE);
                enqueueErrorToastRes(R.string.float_no_net);
            }
        });
    }
}
