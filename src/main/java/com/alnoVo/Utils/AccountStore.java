/*
 * Keeps the signed-in account's LoginData (login key, uin and per-email salts) and UserInfo in
 * static fields, each backed by a file in the app's data folder. Saving runs Java serialization,
 * then ByteCodec.encode, then FileUtil.write; loading runs the reverse through ByteCodec.decode
 * and deserialize. Most getters and setters first load accounts.plist when the cached LoginData is
 * null, and fall back to an empty LoginData if that fails. Setters change the cached object in
 * place and write the whole LoginData again.
 */
package com.alnoVo.Utils;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.Model.LoginData;
import com.alnoVo.Model.UserInfo;
import com.alnoVo.View.xxApplication;
import com.alnoVo.config.ServerConfig;
import com.xxlib.utils.FileUtil;
import com.xxlib.utils.log.Logger;
import com.xxlib.utils.prefs.PrefsStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AccountStore {
    /**
     * Shared by every accessor; null means nothing has been loaded or set yet.
     */
    private static LoginData loginData;
    /**
     * Filled by getUserInfo from userinfo.plist or by a successful saveUserInfo; logout resets it
     * to null.
     */
    private static UserInfo userInfo;

    /**
     * Replaces only the cached object; nothing reaches accounts.plist until a later save.
     */
    public static void setLoginData(LoginData data) {
        loginData = data;
    }

    public static void setUserInfo(UserInfo info) {
        userInfo = info;
    }

    /**
     * Any failure along the read chain is logged and swallowed, so loginData can still be null
     * afterwards and callers must check it.
     */
    private static void loadLoginDataFromFile() {
        try {
            Logger.info("LoginDataUtility", "init");
            Logger.info("LoginDataUtility", "Process ID :" + Process.myPid());
            // A cached object that already has a key is kept, so a file read cannot overwrite
            // newer in-memory state.
            if(loginData != null && !TextUtils.isEmpty(loginData.getLoginKey())) {
                Logger.info("LoginDataUtility", "has loginData.getLoginKey()");
            } else {
                Logger.warn("LoginDataUtility", "init start");
                byte[] data = FileUtil.read(dataFile("accounts.plist"));
                if(data != null) {
                    byte[] deObj = ByteCodec.decode(data);
                    if(deObj != null) {
                        Object obj = deserialize(deObj);
                        // Anything that is not a LoginData, including null from a failed
                        // deserialize, leaves the cache unchanged.
                        if(obj instanceof LoginData) {
                            loginData = (LoginData)obj;
                            // Only whether the key is empty is logged; its value is masked as
                            // "***".
                            Logger.info("LoginDataUtility", "from file loginData.getLoginKey(): "
                                    + (TextUtils.isEmpty(loginData.getLoginKey()) ? "empty" : "***"));
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            Logger.error("LoginDataUtility", throwable);
        }

    }

    public static boolean saveLoginData(LoginData data) {
        boolean saveOk = false;
        byte[] ens = serialize(data);
        ens = ByteCodec.encode(ens);
        if(ens != null) {
            InputStream in = new ByteArrayInputStream(ens);
            Boolean saved = false;

            try {
                // FileUtil.write can throw IOException, which leaves saved false and the method
                // returning false.
                saved = FileUtil.write(dataFile("accounts.plist"), in);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.e("saveFile", "" + saved);
            if(saved) {
                // Callers such as setLoginKey have already changed the cached object in place, so
                // that change stays in memory even when the write fails.
                loginData = data;
            }

            saveOk = saved;
        }

        return saveOk;
    }

    private static byte[] serialize(Object obj) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] byts = null;

        try {
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(obj);
            // ObjectOutputStream buffers block data, so it must be flushed before toByteArray or
            // the copied bytes can be cut short.
            objectOut.flush();
            byts = out.toByteArray();
            objectOut.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byts;
    }

    /**
     * Returns null on IO or ClassNotFound errors; both callers catch Throwable around it.
     */
    private static Object deserialize(byte[] byts) {
        Object obj = null;

        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(byts);
            ObjectInputStream in = new ObjectInputStream(byteIn);
            obj = in.readObject();
            in.close();
            byteIn.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return obj;
    }

    private static boolean deleteUserInfoFile() {
        return FileUtil.delete(dataFile("userinfo.plist"));
    }

    /**
     * Loads the file first so the salts stored in the same LoginData survive the rewrite.
     * Afterwards getUin returns -1 and getLoginKey null, so isLoggedIn is false.
     */
    private static void clearLoginKey() {
        if(loginData == null) {
            loadLoginDataFromFile();
        }

        if(loginData != null) {
            loginData.setLoginKey(null);
            loginData.setUin(-1L);
            saveLoginData(loginData);
        }

    }

    /**
     * On a missing file, a failed decode or a wrong type it returns null without caching, so the
     * next call tries the file again.
     */
    public static UserInfo getUserInfo() {
        if(userInfo != null) {
            return userInfo;
        } else {
            try {
                byte[] data = FileUtil.read(dataFile("userinfo.plist"));
                if(data == null) {
                    return null;
                }

                byte[] decoded = ByteCodec.decode(data);
                if(decoded == null) {
                    return null;
                }

                Object obj = deserialize(decoded);
                if(!(obj instanceof UserInfo)) {
                    return null;
                }

                userInfo = (UserInfo)obj;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            return userInfo;
        }
    }

    public static boolean isLoggedIn(Context context) {
        Logger.info("dev", "uin:" + getUin() + "," + (TextUtils.isEmpty(getLoginKey()) ? "no key" : "has key"));
        // getUin never returns null, since it maps a missing uin to 0; a uin of 0 or a null or
        // empty key counts as logged out.
        return getUin() != null && getUin().longValue() != 0L && getLoginKey() != null && !getLoginKey().equals("");
    }

    public static boolean saveUserInfo(Context context, UserInfo userinfo) {
        byte[] ens = serialize(userinfo);
        ens = ByteCodec.encode(ens);
        if(ens == null) {
            return false;
        } else {
            InputStream in = new ByteArrayInputStream(ens);
            Boolean saveOK = false;

            try {
                saveOK = FileUtil.write(dataFile("userinfo.plist"), in);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(saveOK) {
                userInfo = userinfo;
            }

            // The last user name and events 1010 and 1018 are set and sent even when the write
            // failed.
            setLastUserName(userinfo.getEmail());
            EventManager.getInstance().sendEvent(1010, new Object[0]);
            EventManager.getInstance().sendEvent(1018, new Object[0]);
            return saveOK;
        }
    }

    /**
     * The order matters: the user info goes first, then clearLoginKey loads and rewrites
     * accounts.plist, then the stored base URL is reset and the server URL applied again.
     */
    public static void logout(Context context) {
        userInfo = null;
        deleteUserInfoFile();
        clearLoginKey();
        PrefsStore.putString("BASE_USER_URL_BY_SERVER", PrefsStore.DEFAULT_BASE_URL);
        ServerConfig.applyServerUrl(ServerConfig.getServerUrl());
        EventManager.getInstance().sendEvent(1010, new Object[0]);
    }

    public static void putSaveSalt(String email, String salt) {
        if(loginData == null) {
            loadLoginDataFromFile();
            if(loginData == null) {
                loginData = new LoginData();
            }
        }

        // The salt is written to disk at once through saveLoginData.
        loginData.getSaveSalt().put(email, salt);
        saveLoginData(loginData);
    }

    public static String getSaveSalt(String email) {
        if(loginData == null) {
            loadLoginDataFromFile();
            if(loginData == null) {
                // This fallback LoginData lives only in memory; nothing is saved on a read.
                loginData = new LoginData();
            }
        }

        return loginData.getSaveSalt().get(email);
    }

    public static void setLoginKey(String loginKey) {
        if(loginData == null) {
            loadLoginDataFromFile();
            if(loginData == null) {
                loginData = new LoginData();
            }
        }

        loginData.setLoginKey(loginKey);
        saveLoginData(loginData);
    }

    public static String getLoginKey() {
        // Unlike the other getters, this one also reloads when the cached key is empty. A file
        // copy can then replace an object set through setLoginData.
        if(loginData == null || TextUtils.isEmpty(loginData.getLoginKey())) {
            loadLoginDataFromFile();
            if(loginData == null) {
                loginData = new LoginData();
            }
        }

        return loginData.getLoginKey();
    }

    public static void setUin(Long uin) {
        if(loginData == null) {
            loadLoginDataFromFile();
            if(loginData == null) {
                loginData = new LoginData();
            }
        }

        loginData.setUin(uin);
        saveLoginData(loginData);
    }

    public static Long getUin() {
        if(loginData == null) {
            loadLoginDataFromFile();
            if(loginData == null) {
                loginData = new LoginData();
            }
        }

        // A null uin reads as 0, so an account that never stored one looks logged out.
        return loginData.getUin() == null ? 0L : loginData.getUin();
    }

    public static String getUsername() {
        return getUserInfo() != null?getUserInfo().getUsername():"";
    }

    public static String getLastUserName() {
        return PrefsStore.getString("last_user_name", "");
    }

    public static void setLastUserName(String userName) {
        if(userName == null) {
            // null is stored as "", which matches getLastUserName's default.
            userName = "";
        }

        PrefsStore.putString("last_user_name", userName);
    }

    /** A file of the app's data folder (/data/data/com.xmodgamesmax on a device). */
    private static String dataFile(String name) {
        return xxApplication.appContext.getFilesDir().getParent() + "/" + name;
    }
}
