// Part of the server replacement (see ReplacementServer): games with their plugins, looked up by
// package or name, and each plugin's published versions. Game and plugin files are served from
// the files folder (publishFile).
package xmodserver;

import com.protocol.model.TaskProtocol;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameCalls {
    private final ReplacementServer server;
    private final Map<String, TaskProtocol.GameSoftData> games = new ConcurrentHashMap<String, TaskProtocol.GameSoftData>();
    private final Map<Integer, List<TaskProtocol.Software>> pluginVersions = new ConcurrentHashMap<Integer, List<TaskProtocol.Software>>();

    public GameCalls(ReplacementServer server) {
        this.server = server;
        server.register("loadApp", body -> {
            TaskProtocol.LoadAppReq req = TaskProtocol.LoadAppReq.parseFrom(body);
            TaskProtocol.GameSoftData game = find(req.getPkgName(), req.getAppName());
            TaskProtocol.LoadAppRes.Builder res = TaskProtocol.LoadAppRes.newBuilder().setResult(game == null ? 1 : 0);
            if (game != null) {
                res.setSoft(game);
            }
            return res.build();
        });
        server.register("pluginHistory", body -> {
            int uid = TaskProtocol.PluginHistoryReq.parseFrom(body).getUid();
            List<TaskProtocol.Software> versions = pluginVersions.get(uid);
            if (versions == null) {
                return TaskProtocol.PluginHistoryRes.newBuilder().setResult(1).build();
            }
            TaskProtocol.PluginHistoryRes.Builder res = TaskProtocol.PluginHistoryRes.newBuilder().setResult(0);
            synchronized (versions) {
                // The earlier versions, newest first: all but the current (last published) one.
                for (int i = versions.size() - 2; i >= 0; i--) {
                    res.addPlugin(versions.get(i));
                }
            }
            return res.build();
        });
    }

    /** Publishes a game (or a new version of it); its plugin, if any, joins that plugin's versions. */
    public void addGame(TaskProtocol.GameSoftData game) {
        games.put(game.getPackageName(), game);
        if (game.hasPlugin()) {
            List<TaskProtocol.Software> versions = pluginVersions.computeIfAbsent(game.getPlugin().getUid(),
                    k -> new ArrayList<TaskProtocol.Software>());
            synchronized (versions) {
                versions.add(game.getPlugin());
            }
        }
    }

    /** Puts a file in the files folder and returns its URL. */
    public String publishFile(String name, byte[] content) throws IOException {
        Files.write(new File(server.filesDir, name).toPath(), content);
        return server.fileUrl(name);
    }

    private TaskProtocol.GameSoftData find(String pkg, String name) {
        if (games.containsKey(pkg)) {
            return games.get(pkg);
        }
        for (TaskProtocol.GameSoftData game : games.values()) {
            if (!name.isEmpty() && name.equals(game.getGame().getBase().getName())) {
                return game;
            }
        }
        return null;
    }

    public List<TaskProtocol.GameSoftData> all() {
        return new ArrayList<TaskProtocol.GameSoftData>(games.values());
    }
}
