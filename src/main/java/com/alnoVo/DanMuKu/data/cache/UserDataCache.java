package com.alnoVo.DanMuKu.data.cache;

import java.util.HashMap;
import java.util.Map;

/** Data of the logged-in user that the floating pages keep while the window runs; dropped at logout. */
public class UserDataCache {
    private static UserDataCache instance;

    private final Map<String, Object> data = new HashMap<String, Object>();

    public static synchronized UserDataCache getInstance() {
        if (instance == null) {
            instance = new UserDataCache();
        }
        return instance;
    }

    public synchronized void clear() {
        data.clear();
    }
}
