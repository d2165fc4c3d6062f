// The server replacement: the app's backend is not here, so this small JDK HttpServer answers
// the app's calls in the same protobuf messages, from in-memory state that the calls build up.
// Each call is a POST to /<name> of the request message's bytes; files are served from a folder
// under /files/. Start: see README.md; tests start it in-process on a free loopback port.
package xmodserver;

import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ReplacementServer {
    public interface Call {
        Message handle(byte[] body) throws Exception;
    }

    private final HttpServer http;
    private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
    public final File filesDir;
    public final FeedbackCalls feedback = new FeedbackCalls(this);
    public final AdCalls ads = new AdCalls(this);
    public final GameCalls games = new GameCalls(this);
    public final UpdateCalls update = new UpdateCalls(this);
    public final AccountCalls accounts = new AccountCalls(this);
    public final RecommendCalls recommends = new RecommendCalls(this);
    public final ForumCalls forum = new ForumCalls(this);
    public final LaunchCalls launches = new LaunchCalls(this);
    public final VideoCalls videos = new VideoCalls(this);
    public final ChatCalls chat = new ChatCalls(this);
    public final NotificationCalls notifications = new NotificationCalls(this);
    /** Bytes per second at which files are sent (0: no limit), so a run can watch a download go. */
    public volatile int fileRate;

    public ReplacementServer(int port, File filesDir) throws IOException {
        this.filesDir = filesDir;
        filesDir.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    /** Starts on a free loopback port, serving files from a new temporary folder. */
    public static ReplacementServer start() throws IOException {
        return new ReplacementServer(0, Files.createTempDirectory("xmodserver").toFile());
    }

    public void register(String name, Call call) {
        calls.put(name, call);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The URL at which a file of the files folder is served. */
    public String fileUrl(String name) {
        return url() + "files/" + name;
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] answer;
        int status = 200;
        try {
            if (path.startsWith("files/")) {
                File file = new File(filesDir, path.substring("files/".length()));
                if (file.isFile() && file.getCanonicalPath().startsWith(filesDir.getCanonicalPath())) {
                    serveFile(exchange, Files.readAllBytes(file.toPath()));
                    return;
                } else {
                    status = 404;
                    answer = new byte[0];
                }
            } else {
                Call call = calls.get(path);
                if (call == null) {
                    status = 404;
                    answer = new byte[0];
                } else {
                    answer = call.handle(exchange.getRequestBody().readAllBytes()).toByteArray();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** Sends a file, from the start of a "Range: bytes=n-" request if any (206, or 416 past its end). */
    private void serveFile(HttpExchange exchange, byte[] data) throws IOException {
        int start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            start = Integer.parseInt(range.substring(6, range.length() - 1));
            if (start >= data.length) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, data.length == start ? -1 : data.length - start);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int i = start; i < data.length; i += 8192) {
                out.write(data, i, Math.min(8192, data.length - i));
                out.flush();
                if (fileRate > 0) {
                    Thread.sleep(8192L * 1000 / fileRate);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading (a paused download)
        } finally {
            exchange.close();
        }
    }

    /** Runs on the given port (default 8090) with the given files folder until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("xmodserver").toFile();
        ReplacementServer server = new ReplacementServer(port, dir);
        System.out.println("server replacement on " + server.url() + ", files from " + dir);
        Thread.currentThread().join();
    }
}
