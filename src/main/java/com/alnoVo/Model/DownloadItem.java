/*
 * Pairs a game's server data with the file path its APK is written to; both are stored once and
 * never changed.
 */
package com.alnoVo.Model;

import com.protocol.model.TaskProtocol;

/** A row of the download list: the game's data and where its APK goes. */
public class DownloadItem {
    private final TaskProtocol.GameSoftData softData;
    private final String filePath;

    public DownloadItem(TaskProtocol.GameSoftData softData, String filePath) {
        this.softData = softData;
        this.filePath = filePath;
    }

    public TaskProtocol.GameSoftData getSoftData() {
        return softData;
    }

    public String getFilePath() {
        return filePath;
    }
}
