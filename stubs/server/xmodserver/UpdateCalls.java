// The server replacement's client update record: the newest version and its APK in the files folder.
package xmodserver;

import com.protocol.model.ProductApi;

import java.io.File;

public class UpdateCalls {
    private final ReplacementServer server;
    private String version;
    private String file;

    public UpdateCalls(final ReplacementServer server) {
        this.server = server;
        server.register("checkUpdate", body -> {
            ProductApi.UpdateReq.parseFrom(body);
            return answer();
        });
    }

    /** Makes the given file of the files folder the newest client version. */
    public synchronized void publish(String version, String file) {
        this.version = version;
        this.file = file;
    }

    private synchronized ProductApi.UpdateRes answer() {
        ProductApi.UpdateRes.Builder res = ProductApi.UpdateRes.newBuilder().setResult(0);
        if (version != null) {
            res.setVersion(version)
                    .setUrl(server.fileUrl(file))
                    .setSize((int) new File(server.filesDir, file).length());
        }
        return res.build();
    }
}
