/*
 * Edits the signed-in user's avatar, nickname and sex, and saves them to the server. The fields
 * are first filled from AccountStore. Edits are tracked three ways: the nickname text against the
 * stored nickname, the sex label against originalSex, and iconChanged, which is set by the image
 * chooser callback. A save validates the nickname, then encodes the avatar if it changed. It then
 * calls UserApi.updateProfile and, when that returns code 0, UserApi.refreshUserInfo. Each outcome
 * is posted to resultHandler, which hides the progress bar and shows a toast or goes back. While
 * the progress bar is visible, clicks and further saves are ignored.
 */
package com.alnoVo.DanMuKu.View.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.image.codec.avatar.BitmapEncoder;
import com.protocol.model.ProductApi;
import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.api.UserApi;
import com.alnoVo.Widget.RoundAngleImageView;
import com.alnoVo.network.callback.ResponseCallback;
import com.xxlib.utils.BitmapUtils;
import com.xxlib.utils.ImageLoader;
import com.xxlib.utils.StringUtils;
import com.xxlib.utils.input.KeyboardUtils;
import com.xxlib.utils.log.Logger;

public class UserProfileView extends BaseMiddleView implements View.OnClickListener {
    protected RoundAngleImageView userIcon;
    protected View addIconView;
    protected EditText nicknameInput;
    protected TextView sexText;
    protected TextView emailText;
    protected View photoChooseLayout;
    protected View chooseFromLibraryButton;
    protected View cancelButton;
    protected View sexDialog;
    protected View noSexButton;
    protected View maleButton;
    protected View femaleButton;
    protected View progressBar;

    /**
     * Set only in the chooser callback and never reset here. It makes hasChanges true and makes
     * the save encode the icon's background bitmap.
     */
    private boolean iconChanged;
    /**
     * The sex label text captured at the end of initUserInfo. Changes are found by comparing label
     * text, not numeric codes.
     */
    private String originalSex;

    public UserProfileView(Context context, Object data) {
        super(context, data);
        setActionBarTitle(getStringRes(R.string.float_user_profile_title));
        showBackButton();
        setActionBarRightText(getStringRes(R.string.done));

        View view = LayoutInflater.from(context).inflate(R.layout.float_view_user_edit_profile, null);
        bindViews(view);
        bindListeners(view);
        initUserInfo();
        addContentView(view);
    }

    private void bindViews(View view) {
        userIcon = (RoundAngleImageView) view.findViewById(R.id.iv_user_icon);
        addIconView = view.findViewById(R.id.iv_add_user_icon);
        nicknameInput = (EditText) view.findViewById(R.id.et_username);
        sexText = (TextView) view.findViewById(R.id.tv_sex);
        emailText = (TextView) view.findViewById(R.id.tv_email);
        photoChooseLayout = view.findViewById(R.id.photo_choose_layout);
        chooseFromLibraryButton = view.findViewById(R.id.choose_from_library);
        cancelButton = view.findViewById(R.id.cancel);
        sexDialog = view.findViewById(R.id.view_dialog);
        noSexButton = view.findViewById(R.id.btn_dialog_no_sex);
        maleButton = view.findViewById(R.id.btn_dialog_male);
        femaleButton = view.findViewById(R.id.btn_dialog_female);
        progressBar = view.findViewById(R.id.loading);
    }

    private void bindListeners(View view) {
        userIcon.setOnClickListener(this);
        addIconView.setOnClickListener(this);
        nicknameInput.setOnClickListener(this);
        sexText.setOnClickListener(this);
        noSexButton.setOnClickListener(this);
        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        chooseFromLibraryButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Returns false so the scroll view still gets the touch. Any touch on the content hides
        // the keyboard and both overlays.
        view.findViewById(R.id.sv_content).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 点击时隐藏键盘
                KeyboardUtils.hideKeyboard(context, v);
                sexDialog.setVisibility(View.GONE);
                photoChooseLayout.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /**
     * 初始化信息
     */
    private void initUserInfo() {
        // 用户头像
        if (!TextUtils.isEmpty(AccountStore.getUserInfo().getbHeadImg())) {
            ImageLoader.getInstance().displayImage(AccountStore.getUserInfo().getbHeadImg(), userIcon, R.drawable.float_user_add_photo);
            userIcon.setVisibility(View.VISIBLE);
            addIconView.setVisibility(View.GONE);
        } else {
            userIcon.setVisibility(View.GONE);
            addIconView.setVisibility(View.VISIBLE);
        }
        // 用户邮箱
        emailText.setText(AccountStore.getUserInfo().getEmail());
        // 用户昵称
        nicknameInput.setText(AccountStore.getUserInfo().getNickname());
        // 用户性别
        switch (AccountStore.getUserInfo().getSex()) {
            // For a sex value other than 1, 2 or 3, sexText keeps its text from the inflated
            // layout, and originalSex holds that text.
            case 1:
                sexText.setText(R.string.dialog_sex_male);
                break;
            case 2:
                sexText.setText(R.string.dialog_sex_female);
                break;
            case 3:
                sexText.setText(R.string.dialog_sex_no_specified);
                break;
        }
        originalSex = sexText.getText().toString();
    }

    /**
     * True when the trimmed nickname input differs from the stored nickname, the sex label differs
     * from originalSex, or a new icon was chosen.
     */
    private boolean hasChanges() {
        if(AccountStore.getUserInfo() == null ||
                !AccountStore.getUserInfo().getNickname().equals(nicknameInput.getText().toString().trim())
                || !originalSex.equals(sexText.getText().toString().trim())
                || iconChanged){
            return true;
        }else{
            return  false;
        }
    }

    @Override
    protected void onClickRight() {
        // A visible progress bar means a save is in progress, so a second press sends no second
        // request.
        if(progressBar.getVisibility() == View.VISIBLE){
            return;
        }

        if(hasChanges()){
            // A user who is not logged in is sent to the login view and nothing is saved.
            if(!AccountStore.isLoggedIn(context)){
                DanMuKuManager.showLoginView();
                return;
            }

            final String userName = nicknameInput.getText().toString().trim();
            if (TextUtils.isEmpty(userName)) {
                enqueueErrorToastRes(R.string.user_nickname_null);
                return;
            } else if (!StringUtils.isLegalNickname(userName)) {
                enqueueErrorToastRes(R.string.user_nickname_illegal);
                return;
            }

            // Shown only after validation passes. The encode-failure path and every resultHandler
            // message hide it again.
            progressBar.setVisibility(View.VISIBLE);

            // 获取性别
            ProductApi.SexType sex = ProductApi.SexType.XXSex_None;
            // The enum is taken by matching the label against the three string resources. For
            // example, a label equal to dialog_sex_male gives XXSex_Boy. A label matching none of
            // them stays XXSex_None.
            if (sexText.getText().equals(getStringRes(R.string.dialog_sex_no_specified))) {
                sex = ProductApi.SexType.XXSex_NotSpecified;
            } else if (sexText.getText().equals(getStringRes(R.string.dialog_sex_male))) {
                sex = ProductApi.SexType.XXSex_Boy;
            } else if (sexText.getText().equals(getStringRes(R.string.dialog_sex_female))) {
                sex = ProductApi.SexType.XXSex_Girl;
            }

            // 获取头像
            ProductApi.AvatarUpload avatarUpload = null;
            // A failed avatar encoding stops the save, so the new picture is not lost silently.
            try {
                if(iconChanged){
                    // Encodes the bitmap that openIconChooser set as the icon's background; when
                    // the icon has not changed, avatarUpload stays null.
                    avatarUpload = BitmapEncoder.encode(0, userIcon.getBackgroundBitmap());
                }
            } catch (Exception e) {
                Logger.error("dev", "err:"+e);
                progressBar.setVisibility(View.GONE);
                enqueueErrorToastRes(R.string.user_avatar_save_fail);
                return;
            }

            // The nickname is sent only if it differs from the stored one; otherwise null is
            // passed.
            String nicknameToUpdate = null;
            if(!userName.equals(AccountStore.getUserInfo().getNickname())){
                nicknameToUpdate = userName;
            }else{
                nicknameToUpdate = null;
            }

            // Every outcome becomes a resultHandler message: what 0 for success, 408 for no
            // network, and -1 with the server code in obj.
            UserApi.updateProfile(context, nicknameToUpdate, sex, avatarUpload, new ResponseCallback() {
                @Override
                public void onFailure(final int errCode, Object data) {
                    resultHandler.obtainMessage(-1, errCode).sendToTarget();
                }

                @Override
                public void onSuccess(int errCode, Object data) {
                    // 获取最新的用户信息（包括头像等）
                    if(errCode == 0){
                        // Success is reported only when this second call also returns 0. A nonzero
                        // code from either call goes to the -1 branch.
                        UserApi.refreshUserInfo(context, new ResponseCallback() {
                            @Override
                            public void onFailure(int errCode, Object data) {
                                resultHandler.obtainMessage(-1, errCode).sendToTarget();
                            }

                            @Override
                            public void onSuccess(int errCode, Object data) {
                                if(errCode == 0){
                                    resultHandler.sendEmptyMessage(0);
                                }else{
                                    resultHandler.obtainMessage(-1, errCode).sendToTarget();
                                }
                            }

                            @Override
                            public void onNoNetwork() {
                                resultHandler.sendEmptyMessage(408);
                            }
                        });
                    }else{
                        resultHandler.obtainMessage(-1, errCode).sendToTarget();
                    }

                }

                @Override
                public void onNoNetwork() {
                    resultHandler.sendEmptyMessage(408);
                }
            });
        }else{
            DanMuKuManager.goBack();
        }
    }

    /**
     * Created with the no-argument Handler constructor, so handleMessage runs on the Looper of the
     * thread that built this view, and view changes happen there.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    postToastRes(R.string.user_save_success);
                    DanMuKuManager.goBack();
                    break;
                case 408:
                    enqueueErrorToastRes(R.string.float_no_net);
                    break;
                case -1:
                    // obtainMessage(-1, errCode) boxed the int into an Integer, so this unboxing
                    // gets back the server code.
                    int errCode = (Integer) msg.obj;
                    switch (errCode) {
                        case 1001:
                        case 1003:
                            enqueueErrorToastRes(R.string.user_email_exists);
                            break;
                        case 1002:
                        case 1004:
                            // For these codes, the re-login dialog's click goes back from this
                            // view.
                            DanMuKuManager.showReLoginDialog(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DanMuKuManager.goBack();
                                }
                            });
                            break;
                        case 1005:
                        case 1007:
                            enqueueErrorToastRes(R.string.user_nickname_invalid);
                            break;
                        case 1006:
                            enqueueErrorToastRes(R.string.user_email_no_verify);
                            break;
                        case 1026:
                            enqueueErrorToastRes(R.string.user_password_invalid);
                            break;
                        case 1028:
                            enqueueErrorToastRes(R.string.user_email_invalid);
                            break;
                        case 1029:
                            enqueueErrorToastRes(R.string.login_fail_account_block);
                            break;
                        case 1030:
                            enqueueErrorToastRes(R.string.login_fail_confined_ip);
                            break;
                        case 1031:
                            enqueueErrorToastRes(R.string.login_fail_account_black);
                            break;
                        case 1032:
                            enqueueErrorToastRes(R.string.login_fail_out_of_date);
                            break;
                        case 1033:
                            enqueueErrorToastRes(R.string.login_fail_confined_device);
                            break;
                        default:
                            // Unlisted codes are appended to the generic failure text; for
                            // example, code 1500 shows that text followed by 1500.
                            enqueueErrorToast(getStringRes(R.string.user_save_fail) + errCode);
                            break;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onClickBack() {
        // 如果各种dialog正在显示，不关闭整个界面，只要关闭各种dialog
        if (photoChooseLayout.getVisibility() == View.VISIBLE) {
            photoChooseLayout.setVisibility(View.GONE);
            return;
        }
        if (sexDialog.getVisibility() == View.VISIBLE) {
            sexDialog.setVisibility(View.GONE);
            return;
        }

        // With unsaved edits, a dialog asks first; of the two listeners it gets, only the second
        // is non-null, and it goes back.
        if(hasChanges()){
            DanMuKuManager.showDialog(getStringRes(R.string.dialog_edit_profile_title),
                    getStringRes(R.string.dialog_edit_profile_content),
                    getStringRes(R.string.no), getStringRes(R.string.yes),
                    null, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DanMuKuManager.goBack();
                        }
                    },
                    false, false, true, false);
        }else{
            super.onClickBack();
        }
    }

    /**
     * Follows the same order as onClickBack: close an open overlay, then ask before discarding
     * edits.
     */
    @Override
    protected void onBackKey() {
        // 如果各种dialog正在显示，不关闭整个界面，只要关闭各种dialog
        if (photoChooseLayout.getVisibility() == View.VISIBLE) {
            photoChooseLayout.setVisibility(View.GONE);
            return;
        }
        if (sexDialog.getVisibility() == View.VISIBLE) {
            sexDialog.setVisibility(View.GONE);
            return;
        }

        if(hasChanges()){
            DanMuKuManager.showDialog(getStringRes(R.string.dialog_edit_profile_title),
                    getStringRes(R.string.dialog_edit_profile_content),
                    getStringRes(R.string.no), getStringRes(R.string.yes),
                    null, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DanMuKuManager.goBack();
                        }
                    },
                    false, false, true, false);
        }else{
            super.onClickBack();
        }
    }

    @Override
    protected void onClickBlank() {
        // Both overlays are hidden before the base handling runs.
        photoChooseLayout.setVisibility(View.GONE);
        sexDialog.setVisibility(View.GONE);
        super.onClickBlank();
    }

    private void openIconChooser() {
        // The Callback is passed as the new view's data; UserIconChooseView casts its data to this
        // type and calls it with the cropped bitmap.
        DanMuKuManager.showView(1802, new UserIconChooseView.Callback() {
            @Override
            public void onBitmapChosen(Bitmap bitmap){
                if (bitmap != null) {
                    // The bitmap is rescaled before display. Clearing the image drawable lets the
                    // background bitmap show, and onClickRight later encodes that same background
                    // bitmap.
                    bitmap = BitmapUtils.getInstance().scale(null, bitmap, 480);
                    iconChanged = true;
                    userIcon.setImageDrawable(null);
                    userIcon.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    userIcon.setVisibility(View.VISIBLE);
                    addIconView.setVisibility(View.GONE);
                    Logger.debug("BaseMiddleView", "width: " + bitmap.getWidth());
                    Logger.debug("BaseMiddleView", "height: " + bitmap.getHeight());
                }
            }
        });

        // Hides the photo chooser once the chooser view has been requested.
        photoChooseLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // 正在保存用户信息
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }

        // Both overlays are hidden first, so after the switch at most the one this click opens is
        // visible.
        sexDialog.setVisibility(View.GONE);
        photoChooseLayout.setVisibility(View.GONE);

        switch (view.getId()) {
            case R.id.iv_user_icon:
            case R.id.iv_add_user_icon:
                photoChooseLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.choose_from_library:
                openIconChooser();
                break;
            case R.id.cancel:
                sexDialog.setVisibility(View.GONE);
                break;
            case R.id.tv_sex:
                sexDialog.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_dialog_no_sex:
                sexText.setText(R.string.dialog_sex_no_specified);
                sexDialog.setVisibility(View.GONE);
                break;
            case R.id.btn_dialog_male:
                sexText.setText(R.string.dialog_sex_male);
                sexDialog.setVisibility(View.GONE);
                break;
            case R.id.btn_dialog_female:
                sexText.setText(R.string.dialog_sex_female);
                sexDialog.setVisibility(View.GONE);
                break;
        }
    }
}
