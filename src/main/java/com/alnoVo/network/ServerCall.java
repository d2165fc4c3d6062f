/*
 * Every server request goes through post(), which sends a protobuf body over HTTP and parses the
 * reply with the caller's parser. resultOf() reduces a reply to one int, NO_NETWORK when there is
 * no reply and otherwise the message's result field, so both forms of call() share one rule. One
 * form delivers to a callback on the main thread; the other sends a Message to the caller's
 * Handler. Both run post() on a shared cached thread pool.
 */
package com.alnoVo.network;

import android.os.Handler;
import android.os.Looper;

import com.alnoVo.config.ServerConfig;
import com.alnoVo.network.callback.ResponseCallback;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.xxlib.utils.FileUtil;
import com.xxlib.utils.log.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one transport of every server call: the request message's bytes are posted to the server
 * URL plus the call's name, and the answer is a message whose field "result" is the result code.
 */
public class ServerCall {
    public static final int NO_NETWORK = -1;

    /**
     * A cached pool starts threads as needed and reuses idle ones, so calls do not queue behind
     * each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Posts on the calling thread; null on no network, an unreachable server or a non-200 answer. */
    public static <T extends Message> T post(String name, Message request, Parser<T> parser) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ServerConfig.getServerUrl() + name).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-protobuf");
            OutputStream out = conn.getOutputStream();
            // The body is the raw message bytes with no length prefix.
            request.writeTo(out);
            out.close();
            // Any non-200 status gives null, which resultOf reports as NO_NETWORK, just like a
            // failed connection.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            return parser.parseFrom(FileUtil.readAll(conn.getInputStream()));
        } catch (Exception e) {
            Logger.warn("ServerCall", name + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static int resultOf(Message response) {
        if (response == null) {
            return NO_NETWORK;
        }
        Descriptors.FieldDescriptor field = response.getDescriptorForType().findFieldByName("result");
        // A reply type without a result field counts as 0, which call() treats as success.
        return field == null ? 0 : (Integer) response.getField(field);
    }

    /** Posts in the background and answers the callback on the main thread. */
    public static <T extends Message> void call(final String name, final Message request, final Parser<T> parser,
                                                final ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final T response = post(name, request, parser);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is still fetched and posted when no callback is given; only
                        // the delivery is skipped.
                        if (callback == null) {
                            return;
                        }
                        int result = resultOf(response);
                        if (result == NO_NETWORK) {
                            callback.onNoNetwork();
                        } else if (result == 0) {
                            callback.onSuccess(result, response);
                        } else {
                            // For example, a reply with result 3 goes to onFailure with that 3 and
                            // the parsed reply.
                            callback.onFailure(result, response);
                        }
                    }
                });
            }
        });
    }

    /** Posts in the background and sends the result code to the handler as what, the answer as obj. */
    public static <T extends Message> void call(final String name, final Message request, final Parser<T> parser,
                                                final Handler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T response = post(name, request, parser);
                // On failure the handler sees what = NO_NETWORK and obj = null. The message runs
                // on the handler's own thread, which is not necessarily the main one.
                handler.obtainMessage(resultOf(response), response).sendToTarget();
            }
        });
    }
}
