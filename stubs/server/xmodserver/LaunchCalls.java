// Part of the server replacement (see ReplacementServer): the launch packages of multi-launch. A
// game's launch package is the file launch_<package>.apk of the files folder, served from there.
package xmodserver;

import com.protocol.model.TaskProtocol;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class LaunchCalls {
    private final ReplacementServer server;

    public LaunchCalls(ReplacementServer server) {
        this.server = server;
        server.register("getLaunchPackage", body -> {
            String pkg = TaskProtocol.LaunchPackageReq.parseFrom(body).getPackageName();
            if (!pkg.matches("[A-Za-z0-9_.]+") || !new File(server.filesDir, fileName(pkg)).isFile()) {
                return TaskProtocol.LaunchPackageRes.newBuilder().setResult(1).build();
            }
            return TaskProtocol.LaunchPackageRes.newBuilder().setResult(0).setUrl(server.fileUrl(fileName(pkg))).build();
        });
    }

    private static String fileName(String pkg) {
        return "launch_" + pkg + ".apk";
    }

    /** Publishes the launch package of a game. */
    public void addLaunchPackage(String pkg, byte[] content) throws IOException {
        Files.write(new File(server.filesDir, fileName(pkg)).toPath(), content);
    }
}
