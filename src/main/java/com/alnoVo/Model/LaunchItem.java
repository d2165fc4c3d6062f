/*
 * Holds a My Games row for multi-launch: a fixed package name and title in Info, plus two progress
 * counters updated in place.
 */
package com.alnoVo.Model;

/** A row of multi-launch: a game of My Games and how far fetching its launch package got. */
public class LaunchItem {
    private final Info info;
    /**
     * Public and volatile, so one thread can write progress that another reads without locking;
     * the two are written separately, so a reader can see one updated before the other.
     */
    public volatile int currentLength;
    public volatile int totalLength;

    public LaunchItem(String packageName, String title) {
        info = new Info(packageName, title);
    }

    public Info getInfo() {
        return info;
    }

    public static class Info {
        private final String packageName;
        private final String title;

        Info(String packageName, String title) {
            this.packageName = packageName;
            this.title = title;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getTitle() {
            return title;
        }
    }
}
