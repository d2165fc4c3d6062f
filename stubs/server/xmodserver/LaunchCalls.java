// Part of the server replacement (see ReplacementServer): the launch packages of multi-launch, one
// per game package, served from the files folder.
package xmodserver;

import com.protocol.model.TaskProtocol;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LaunchCalls {
    private final ReplacementServer server;
    private final Map<String, String> packages = new ConcurrentHashMap<String, String>();

    public LaunchCalls(ReplacementServer server) {
        this.server = server;
        server.register("getLaunchPackage", body -> {
            TaskProtocol.LaunchPackageReq req = TaskProtocol.LaunchPackageReq.parseFrom(body);
            String name = packages.get(req.getPackageName());
            if (name == null) {
                return TaskProtocol.LaunchPackageRes.newBuilder().setResult(1).build();
            }
            return TaskProtocol.LaunchPackageRes.newBuilder().setResult(0).setUrl(server.fileUrl(name)).build();
        });
    }

    /** Publishes the launch package of a game as a file of the files folder. */
    public void addLaunchPackage(String pkg, byte[] content) throws IOException {
        String name = "launch_" + pkg + ".apk";
        Files.write(new File(server.filesDir, name).toPath(), content);
        packages.put(pkg, name);
    }
}
