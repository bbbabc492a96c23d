// Stand-in for the push channel: the websocket server that GET /ws/navigate points the app at
// (ws://127.0.0.1:<port>/ws/<push_token>). Each notice created for a user is sent to that user's
// open sockets as {"message": <Message>}.
package com.seldarex.venus.stub;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

final class PushServer extends WebSocketServer {

    private final Function<String, String> userOfPushToken;
    private final Map<String, Set<WebSocket>> byUser = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    PushServer(Function<String, String> userOfPushToken) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.userOfPushToken = userOfPushToken;
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts the server thread and waits until the socket is bound. */
    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("websocket server did not start", startError);
        }
        if (startError != null) {
            throw startError;
        }
    }

    /** The url a user's client connects to. */
    String urlFor(String pushToken) {
        return "ws://127.0.0.1:" + getPort() + "/ws/" + pushToken;
    }

    /** Sends a text frame to every open socket of a user; returns how many got it. */
    int send(String userUid, String text) {
        int n = 0;
        Set<WebSocket> set = byUser.get(userUid);
        if (set != null) {
            for (WebSocket ws : set) {
                if (ws.isOpen()) {
                    ws.send(text);
                    n++;
                }
            }
        }
        return n;
    }

    int openSockets(String userUid) {
        Set<WebSocket> set = byUser.get(userUid);
        int n = 0;
        if (set != null) {
            for (WebSocket ws : set) {
                if (ws.isOpen()) {
                    n++;
                }
            }
        }
        return n;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String res = handshake.getResourceDescriptor();
        int q = res.indexOf('?');
        if (q >= 0) {
            res = res.substring(0, q);
        }
        String token = res.startsWith("/ws/") ? res.substring("/ws/".length()) : "";
        String uid = token.isEmpty() ? null : userOfPushToken.apply(token);
        if (uid == null) {
            conn.close(CloseFrame.POLICY_VALIDATION, "unknown push token");
            return;
        }
        conn.setAttachment(uid);
        byUser.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet()).add(conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Object uid = conn.getAttachment();
        if (uid != null) {
            Set<WebSocket> set = byUser.get(uid.toString());
            if (set != null) {
                set.remove(conn);
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // The app only listens on this channel.
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
