/*
 * Wraps the account requests of the floating window. Each method builds a protobuf request,
 * attaches ForumApi.loginKey() where a session is needed, and sends the request through
 * ServerCall. login and refreshUserInfo wrap the caller's callback in a ForumApi.Relay that first
 * copies the returned profile into AccountStore, so the stored values are in place when the
 * caller's onSuccess runs. The other calls pass the callback straight through.
 */
package com.alnoVo.Utils.api;

import android.content.Context;

import com.alnoVo.DanMuKu.net.ForumApi;
import com.alnoVo.Model.LoginData;
import com.alnoVo.Model.UserInfo;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.network.ServerCall;
import com.alnoVo.network.callback.ResponseCallback;
import com.protocol.model.ProductApi;

/** The account calls of the floating window. */
public class UserApi {

    /** Logs in; on success the session and the profile are stored (AccountStore) before the callback runs. */
    public static void login(final Context context, String account, String password, final ResponseCallback callback) {
        ProductApi.LoginReq req = ProductApi.LoginReq.newBuilder().setAccount(account).setPassword(password).build();
        // Relay is given the caller's callback; only onSuccess is overridden here, so other
        // outcomes are handled however Relay handles them.
        ServerCall.call("login", req, ProductApi.LoginRes.PARSER, new ForumApi.Relay(callback) {
            @Override
            public void onSuccess(int code, Object data) {
                ProductApi.LoginRes res = (ProductApi.LoginRes) data;
                LoginData loginData = new LoginData();
                loginData.setUin(res.getUser().getUin());
                loginData.setLoginKey(res.getLoginKey());
                // The session (uin and login key) is saved first; then the profile goes to
                // setUserInfo and, with the context, to saveUserInfo.
                AccountStore.saveLoginData(loginData);
                UserInfo info = toUserInfo(res.getUser());
                AccountStore.setUserInfo(info);
                AccountStore.saveUserInfo(context, info);
                callback.onSuccess(code, data);
            }
        });
    }

    /** Reloads the session user's profile into AccountStore. */
    public static void refreshUserInfo(final Context context, final ResponseCallback callback) {
        ProductApi.UserInfoReq.Builder req = ProductApi.UserInfoReq.newBuilder();
        // The key is read from ForumApi at the moment the request is built.
        req.setLoginKey(ForumApi.loginKey());
        ServerCall.call("userInfo", req.build(), ProductApi.UserInfoRes.PARSER, new ForumApi.Relay(callback) {
            @Override
            public void onSuccess(int code, Object data) {
                // Unlike login, only saveUserInfo is called here: setUserInfo is not, and the
                // session is left untouched.
                AccountStore.saveUserInfo(context, toUserInfo(((ProductApi.UserInfoRes) data).getUser()));
                callback.onSuccess(code, data);
            }
        });
    }

    /** Asks the server to mail a password-reset link to the account's email. */
    public static void requestPasswordReset(Context context, String email, ResponseCallback callback) {
        ProductApi.PasswordResetReq req = ProductApi.PasswordResetReq.newBuilder().setEmail(email).build();
        // No login key is attached, so this call does not need a session.
        ServerCall.call("requestPasswordReset", req, ProductApi.PasswordResetRes.PARSER, callback);
    }

    private static UserInfo toUserInfo(ProductApi.UserProfile profile) {
        UserInfo info = new UserInfo();
        // The username is filled from the email, so both fields always hold the same value.
        info.setUsername(profile.getEmail());
        info.setEmail(profile.getEmail());
        info.setNickname(profile.getNickname());
        info.setbHeadImg(profile.getHeadImg());
        info.setSex(profile.getSex());
        return info;
    }

    /** Saves the session user's nickname (null: unchanged), sex and avatar (null: unchanged). */
    public static void updateProfile(Context context, String nickname, ProductApi.SexType sex,
                                     ProductApi.AvatarUpload avatar, ResponseCallback callback) {
        // Sex is always sent; leaving an optional field unset is what marks the nickname or avatar
        // as unchanged.
        ProductApi.UpdateProfileReq.Builder req = ProductApi.UpdateProfileReq.newBuilder().setSex(sex);
        if (nickname != null) {
            req.setNickname(nickname);
        }
        if (avatar != null) {
            req.setAvatar(avatar);
        }
        req.setLoginKey(ForumApi.loginKey());
        ServerCall.call("updateProfile", req.build(), ProductApi.UpdateProfileRes.PARSER, callback);
    }

    /** Changes the session user's password; 1026 when the old one is wrong. */
    public static void changePassword(Context context, String oldPassword, String newPassword, ResponseCallback callback) {
        ProductApi.ChangePasswordReq.Builder req = ProductApi.ChangePasswordReq.newBuilder()
                .setOldPassword(oldPassword).setNewPassword(newPassword);
        req.setLoginKey(ForumApi.loginKey());
        ServerCall.call("changePassword", req.build(), ProductApi.ChangePasswordRes.PARSER, callback);
    }
}
