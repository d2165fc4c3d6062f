/*
 * One static, unsynchronized field shared by every screen; the last write wins.
 */
package com.alnoVo.config;

/** The guide text of the game the detail screen shows, for its guide tab. */
public class StrategyConfig {
    public static String strategy;
}
