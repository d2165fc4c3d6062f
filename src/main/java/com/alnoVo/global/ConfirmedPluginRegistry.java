/*
 * Two process-wide concurrent maps that any thread, including a download worker, can change
 * without extra locking.
 */
package com.alnoVo.global;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Updates known to be pending: games by package name, plugins by uid. */
public class ConfirmedPluginRegistry {
    public static Map<String, String> gameUpdates = new ConcurrentHashMap<String, String>();
    public static Map<Integer, String> pluginUpdates = new ConcurrentHashMap<Integer, String>();
}
