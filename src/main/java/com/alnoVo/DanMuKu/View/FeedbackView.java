/*
 * Shows a feedback form inside the base middle view, with a content field, an optional email field
 * and a loading indicator. The form is prefilled from saved preferences, and pressing Back saves
 * both fields there as a draft. The right action-bar button validates the input and, if it passes,
 * sends it through ApiClient.sendFeedback. The callback handler turns the result into message 100
 * or 101 for resultHandler. resultHandler hides the loading view and then either clears the draft,
 * shows a toast and goes back, or shows a network error.
 */
package com.alnoVo.DanMuKu.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.protocol.model.FeedbackApi;
import com.protocol.model.ProductApi;
import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.Utils.api.ApiClient;
import com.xxlib.utils.NetworkUtils;
import com.xxlib.utils.StringUtils;
import com.xxlib.utils.prefs.PrefsStore;

@SuppressLint({
        "InflateParams", "HandlerLeak"
})
public class FeedbackView extends BaseMiddleView
{
    private EditText feedbackContent;
    private EditText userEmail;
    private View sendLoadingView;

    public FeedbackView(Context c, Object params)
    {
        super(c, params);

        this.setActionBarTitle(getStringRes(R.string.feedback));
        this.showBackButton();
        this.setActionBarRightText(getStringRes(R.string.send));

        // Inflated with a null parent, so the layout root's own layout params are not applied;
        // addContentView places it in the base view afterwards.
        View feedbackContentView = LayoutInflater.from(c).inflate(R.layout.float_view_user_feedback, null);

        bindViews(feedbackContentView);

        // Must run after bindViews, since it writes into the fields bindViews looks up.
        restoreDraft();

        this.addContentView(feedbackContentView);
    }

    private void bindViews(View feedbackContentView)
    {
        feedbackContent = (EditText) feedbackContentView.findViewById(R.id.feedback_content);
        userEmail = (EditText) feedbackContentView.findViewById(R.id.user_email);
        sendLoadingView = feedbackContentView.findViewById(R.id.loading);
    }


    /**
     * 从Value文件里读取缓存的数据
     */
    private void restoreDraft()
    {
        // These two keys must match the ones written in onClickBack and cleared in resultHandler,
        // or drafts will not carry over between openings.
        feedbackContent.setText(PrefsStore.getString("feedback_content", "", PrefsStore.DEFAULT_FILE));
        userEmail.setText(PrefsStore.getString("FEEDBACK_EMAIL", "", PrefsStore.DEFAULT_FILE));
    }

    @Override
    protected void onClickRight()
    {
        submitFeedback();
    }

    @Override
    protected void onClickBack()
    {
        // The draft is saved only on the back-button path; a successful send clears these same
        // keys instead.
        PrefsStore.putString("FEEDBACK_EMAIL", userEmail.getText().toString(), PrefsStore.DEFAULT_FILE);
        PrefsStore.putString("feedback_content", feedbackContent.getText().toString(), PrefsStore.DEFAULT_FILE);
        super.onClickBack();
    }

    /**
     * 意见反馈的接口 检查邮箱和内容是否合法
     */
    @SuppressLint("HandlerLeak")
    private void submitFeedback()
    {
        // A visible loading view means a send is already in progress, so extra taps on Send are
        // ignored until resultHandler hides it again.
        if (sendLoadingView.getVisibility() == View.GONE)
        {
            String content = feedbackContent.getText().toString().trim();

            if (content.equals(""))
            {
                enqueueErrorToastRes(R.string.feedback_no_data);
            }
            else
            {
                String email;
                // The content must reach 30 by StringUtils.getCharLength's count before the email
                // is looked at.
                int numCount = StringUtils.getCharLength(content);
                if (numCount < 30)
                {
                    enqueueErrorToastRes(R.string.feedback_less_30);
                }
                else
                {
                    email = userEmail.getText().toString().trim();

                    // An empty email is allowed; only a non-empty one has to pass isEmail.
                    if (!StringUtils.isEmpty(email) && !StringUtils.isEmail(email))
                    {
                        enqueueErrorToastRes(R.string.feedback_check_email);
                    }
                    else if (!NetworkUtils.isNetworkAvailable(context))
                    {
                        enqueueErrorToastRes(R.string.float_no_net);
                    }
                    else
                    {
                        sendLoadingView.setVisibility(View.VISIBLE);
                        // The inner Handler is bound to the calling thread's looper. A what value
                        // of 0 becomes message 100 and any other value becomes 101 for
                        // resultHandler.
                        ApiClient.sendFeedback(FeedbackApi.FeedbackType.XXFeedBackTypeNone, ProductApi.FeedbackSource.PI_Xmodgames_DanMu, content, "", "", email, "", "", new Handler()
                        {
                            @Override
                            public void handleMessage(Message msg)
                            {
                                super.handleMessage(msg);
                                if (msg.what == 0)
                                {
                                    resultHandler.sendEmptyMessage(100);
                                }
                                else
                                {
                                    resultHandler.sendEmptyMessage(101);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    // Created on the thread that constructs the view, so handleMessage runs there and can touch
    // the views. It hides the loading view first for both outcomes, which lets submitFeedback send
    // again.
    private Handler resultHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            sendLoadingView.setVisibility(View.GONE);
            switch (msg.what)
            {
                // 发送意见反馈成功
                case 100:
                    PrefsStore.putString("FEEDBACK_EMAIL", "", PrefsStore.DEFAULT_FILE);
                    PrefsStore.putString("feedback_content", "", PrefsStore.DEFAULT_FILE);
                    postToastRes(R.string.feedback_send_success);
                    DanMuKuManager.goBack();
                    break;

                // 发送意见反馈失败
                case 101:
                    // A failed send keeps the typed text in the fields and shows the no-network
                    // message for any non-zero result.
                    enqueueErrorToastRes(R.string.float_no_net);
                    break;

                default:
                    break;
            }
        }
    };

}
