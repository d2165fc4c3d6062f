/*
 * Runs screenrecord under su as a separate process that writes to the given path, and stops it
 * with SIGINT so that it finishes the file. stopRecord relies on the process stored by a
 * successful start.
 */
package com.xxlib.utils.record;

import com.xxlib.utils.log.Logger;

/** Records the screen with the device's own screenrecord command, run as root (before API 21). */
public class RootScreenRecorder {
    private static final String TAG = "RootScreenRecorder";
    private final String path;
    private Process process;

    public RootScreenRecorder(String path) {
        this.path = path;
    }

    public boolean start() {
        try {
            // Returns false only when su cannot be started at all; exec returns before
            // screenrecord begins, so a later refusal does not change the result.
            process = Runtime.getRuntime().exec(new String[]{"su", "-c", "screenrecord " + path});
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    /** Interrupts screenrecord (it then closes the file), waits for it, then calls back. */
    public void stopRecord(final RecordCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Runtime.getRuntime().exec(new String[]{"su", "-c", "pkill -INT screenrecord"}).waitFor();
                    process.waitFor();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                // Called even after an error, so a caller waiting on it is always released.
                callback.onRecordFinished();
            }
        }, TAG).start();
    }
}
