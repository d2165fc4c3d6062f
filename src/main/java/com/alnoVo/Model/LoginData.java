/*
 * Serializable login record with a mutable uin and login key, both null until set, and a map of
 * salts by email.
 */
package com.alnoVo.Model;

import java.io.Serializable;
import java.util.HashMap;

/** The login record kept by AccountStore: the user's uin, the session's login key, the password salts by email. */
public class LoginData implements Serializable {
    /**
     * Fixed, so records serialized earlier still read back while the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long uin;
    private String loginKey;
    private HashMap<String, String> saveSalt = new HashMap<String, String>();

    public Long getUin() {
        return uin;
    }

    public void setUin(Long uin) {
        this.uin = uin;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public void setLoginKey(String loginKey) {
        this.loginKey = loginKey;
    }

    /**
     * Returns the live map, which starts empty and is never null; salts put into it are saved with
     * the record.
     */
    public HashMap<String, String> getSaveSalt() {
        return saveSalt;
    }
}
