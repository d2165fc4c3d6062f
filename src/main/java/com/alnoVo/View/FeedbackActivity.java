/*
 * Collects feedback text and a contact, checks them, and sends them through
 * ApiClient.sendFeedback. The callback passed to that call forwards what 0 to the activity's
 * handler as success and any other value as failure. Drafts live in static fields so they outlive
 * the activity: they are saved in onStop and onDestroy, put back in onStart, and cleared after a
 * successful send. isSending blocks further sends until a result arrives.
 */
package com.alnoVo.View;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.protocol.model.FeedbackApi;
import com.protocol.model.ProductApi;
import com.xmodgamesmax.R;
import com.alnoVo.Utils.EventUtils;
import com.alnoVo.Utils.api.ApiClient;
import com.alnoVo.View.Base.BaseActivity;
import com.xxlib.utils.StringUtils;
import com.xxlib.utils.ToastUtils;

/**
 * [反馈描述界面]
 * 
 */
public class FeedbackActivity extends BaseActivity {
	private EditText contentInput;
	private EditText contactInput;
	private Context context;
	/**
	 * Static so a draft carries over to the next instance of this screen.
	 */
	private static String savedContent = "";
	private static String savedContact = "";
	private boolean isSending = false;
	private ProgressBar sendProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_feedback);

		context = FeedbackActivity.this;
		contentInput = (EditText) findViewById(R.id.content);
		contactInput = (EditText) findViewById(R.id.contact);
		sendProgress = (ProgressBar) findViewById(R.id.progressBar);

	}

	public void clickSend(View view) {
		// A send is already waiting for its result.
		if (isSending)
			return;
		// Logged before validation, so presses that fail the checks are counted too.
		EventUtils.onFeedbackSend(context);

		String content = contentInput.getText().toString().trim();
		if (content.equals("")) {
			ToastUtils.show(this, getString(R.string.feedback_no_data));
			return;
		}
		// Text under 30 as counted by getCharLength is refused.
		if (StringUtils.getCharLength(content) < 30) {
			ToastUtils.show(this, getString(R.string.feedback_less_30));
			return;
		}
		String contact = contactInput.getText().toString().trim();
		// The contact must pass either the email or the phone check.
		if (!StringUtils.isEmail(contact) && !StringUtils.isPhoneNumber(contact)) {
			ToastUtils.show(this, getString(R.string.feedback_check_email));
			return;

		}
		isSending = true;
		sendProgress.setVisibility(View.VISIBLE);
		savedContent = content;
		savedContact = contact;
		// Only content and contact are filled; the empty strings fill the call's other text
		// fields.
		ApiClient.sendFeedback(FeedbackApi.FeedbackType.XXFeedBackTypeNone, ProductApi.FeedbackSource.PI_Xmodgames,
				content, "", "", contact, "", "", new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		});
	}

	/**
	 * Message 0 clears the drafts and closes the screen; message 1 only clears the sending state
	 * and reports failure.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 :
					isSending = false;
					sendProgress.setVisibility(View.GONE);
					savedContent = "";
					savedContact = "";
					// The fields are emptied before finish, so onStop and onDestroy then save
					// empty drafts instead of the sent text.
					contentInput.setText(savedContent);
					contactInput.setText(savedContact);
					showToast(context.getResources().getString(R.string.feedback_send_success));
					finish();
					break;
				case 1 :
					isSending = false;
					sendProgress.setVisibility(View.GONE);
					showToast(context.getResources().getString(R.string.feedback_send_fail));
					break;
			}
		}

	};

	public void back(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the trimmed text; after a successful send both fields are already empty.
		savedContent = contentInput.getText().toString().trim();
		savedContact = contactInput.getText().toString().trim();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// An empty draft leaves the field alone; a restored text puts the cursor at its end.
		if (!savedContent.equals("")) {
			contentInput.setText(savedContent);
			contentInput.setSelection(savedContent.length());
		}
		if (!savedContact.equals("")) {
			contactInput.setText(savedContact);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The drafts follow the fields, so onStart on return puts back what was typed.
		savedContent = contentInput.getText().toString();
		savedContact = contactInput.getText().toString();
	}
}
