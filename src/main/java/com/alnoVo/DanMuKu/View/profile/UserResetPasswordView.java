/*
 * Validates an old password, a new password and its confirmation, sends the change request through
 * UserApi, and turns the reply into toasts or navigation. onClickRight, run by the action bar's
 * save button, checks the three inputs in order and shows the progress bar before the request. The
 * callback forwards every outcome to messageHandler as a message code: 0, 408, or -1 with the
 * reply code attached. handleMessage then hides the progress bar and picks the toast, the re-login
 * dialog or the return.
 */
package com.alnoVo.DanMuKu.View.profile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.UserApi;
import com.alnoVo.network.callback.ResponseCallback;
import com.xxlib.utils.StringUtils;
import com.xxlib.utils.input.KeyboardUtils;

/**
 * 修改密码界面
 */
public class UserResetPasswordView extends BaseMiddleView {
	private EditText oldPwdInput;
	private EditText newPwdInput;
	private EditText confirmPwdInput;
	private View progressBar;

	/**
	 * Every message hides the progress bar first, so any outcome lifts onClickRight's guard
	 * against repeated taps.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {
				case 0:
					postToastRes(R.string.user_change_pwd_success);
					DanMuKuManager.goBack();
					break;
				// 无网络
				case 408:
					enqueueErrorToastRes(R.string.float_no_net);
					break;
				case -1:
					// obj is the Integer boxed by obtainMessage in onClickRight. Both a nonzero
					// onSuccess code and an onFailure code arrive under -1.
					int code = (Integer) msg.obj;
					// For example, reply code 1026 shows the old-password toast, while 1500 falls
					// to default and shows the save-fail text followed by " 1500".
					switch (code) {
						case 1002:
						case 1004:
							// Pressing the dialog's button sends this view back as well.
							DanMuKuManager.showReLoginDialog(new OnClickListener() {
								@Override
								public void onClick(View v) {
									DanMuKuManager.goBack();
								}
							});
							break;
						case 1026:
							enqueueErrorToastRes(R.string.user_old_password_illegal);
							break;
						default:
							enqueueErrorToast(getStringRes(R.string.user_save_fail) + " " + code);
							break;
					}
					break;
			}
		}
	};

	public UserResetPasswordView(Context context, Object data) {
		super(context, data);
		setActionBarTitle(getStringRes(R.string.float_user_reset_pwd_title));
		showBackButton();
		setActionBarRightText(getStringRes(R.string.save));

		// The layout is inflated with no parent and is added by addContentView only after
		// initViews has captured its inputs.
		View v = LayoutInflater.from(context).inflate(R.layout.float_view_user_reset_password, null);
		initViews(v);
		addContentView(v);
	}

	private void initViews(View v) {
		oldPwdInput = (EditText) v.findViewById(R.id.et_old_pwd);
		newPwdInput = (EditText) v.findViewById(R.id.et_new_pwd);
		confirmPwdInput = (EditText) v.findViewById(R.id.et_new_pwd_confirm);
		progressBar = v.findViewById(R.id.loading);
		View sv_content = v.findViewById(R.id.sv_content);
		// Returning false leaves the touch to the scroll view, so scrolling still works while the
		// keyboard is hidden.
		sv_content.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				KeyboardUtils.hideKeyboard(context, v);
				return false;
			}
		});
	}

	@Override
	protected void onClickRight() {
		// A visible progress bar means a request is in flight, so a second tap is ignored until
		// handleMessage hides it.
		if (progressBar.getVisibility() == View.VISIBLE) {
			return;
		}

		if (!AccountStore.isLoggedIn(context)) {
			DanMuKuManager.showLoginView();
			return;
		}

		// The inputs are trimmed, so surrounding spaces are neither checked nor sent.
		String oldPwd = oldPwdInput.getText().toString().trim();
		String newPwd = newPwdInput.getText().toString().trim();
		String newPwd2 = confirmPwdInput.getText().toString().trim();
		// The checks run in a fixed order and stop at the first failure, so only one toast
		// appears: old empty, old invalid, new empty, new invalid, confirmation empty.
		if (TextUtils.isEmpty(oldPwd)) {
			enqueueErrorToastRes(R.string.user_old_password_null);
			return;
		}
		if (!StringUtils.isValidPassword(oldPwd)) {
			enqueueErrorToastRes(R.string.user_old_password_illegal);
			return;
		}
		if (TextUtils.isEmpty(newPwd)) {
			enqueueErrorToastRes(R.string.user_new_password_null);
			return;
		}
		if (!StringUtils.isValidPassword(newPwd)) {
			enqueueErrorToastRes(R.string.user_password_illegal);
			return;
		}
		if (TextUtils.isEmpty(newPwd2)) {
			enqueueErrorToastRes(R.string.user_confirm_password_null);
			return;
		}

		// Both cases end in the not-match toast: a confirmation that fails isValidPassword, and
		// one that differs from the new password. For example, new "abc123" with confirmation
		// "abc124" fails equals.
		if (StringUtils.isValidPassword(newPwd2) && newPwd.equals(newPwd2)) {
			progressBar.setVisibility(View.VISIBLE);
			UserApi.changePassword(context, oldPwd, newPwd, new ResponseCallback() {
				@Override
				public void onSuccess(int code, Object data) {
					// Only code 0 counts as success; any other code takes the same -1 path as a
					// failure, boxed as the message's obj.
					if (code == 0) {
						messageHandler.sendEmptyMessage(0);
					} else {
						messageHandler.obtainMessage(-1, code).sendToTarget();
					}
				}

				@Override
				public void onNoNetwork() {
					messageHandler.sendEmptyMessage(408);
				}

				@Override
				public void onFailure(int errorCode, Object extra) {
					messageHandler.obtainMessage(-1, errorCode).sendToTarget();
				}
			});
		} else {
			enqueueErrorToastRes(R.string.user_new_password_not_match);
		}
	}
}
