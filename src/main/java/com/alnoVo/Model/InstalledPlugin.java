/*
 * Wraps one installed plugin's Software message, stored as given and never replaced.
 */
package com.alnoVo.Model;

import com.protocol.model.TaskProtocol;

/** A plugin the user installed: the installed version's data. */
public class InstalledPlugin {
    private final TaskProtocol.Software software;

    public InstalledPlugin(TaskProtocol.Software software) {
        this.software = software;
    }

    public TaskProtocol.Software getSoftware() {
        return software;
    }
}
