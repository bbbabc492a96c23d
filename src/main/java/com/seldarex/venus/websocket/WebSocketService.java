/*
 * Runs as a started service that owns at most one socket at a time. An ACTION_CONNECT broadcast
 * with a connect_url extra replaces the current socket. Each text frame is moved to the main
 * thread, parsed, stored with a notification, then re-sent as ACTION_RECEIVE with the raw frame
 * under receive_msg. The connect receiver is registered from onCreate to onDestroy, so connect
 * requests only take effect while the service runs.
 */
package com.seldarex.venus.websocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.common.BaseService;
import com.seldarex.venus.util.UiUtils;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * Keeps the push socket. It connects to the URL that BaseActivity.subscribePush broadcasts,
 * stores each pushed notice through WebSocketClient and re-broadcasts the frame to MsgReceiver.
 */
public class WebSocketService extends BaseService {

    public static final String ACTION_CONNECT = "com.seldarex.venus.websocket.action.connect";
    public static final String ACTION_RECEIVE = "com.seldarex.venus.websocket.action.receive";

    /**
     * A main-thread handler, so parsing, storing and broadcasting all run one after another on a
     * single thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebSocketClient client;
    private org.java_websocket.client.WebSocketClient socket;

    private final BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which connect ignores.
            connect(intent.getStringExtra("connect_url"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        client = new WebSocketClient(this);
        registerReceiver(connectReceiver, new IntentFilter(ACTION_CONNECT));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectReceiver);
        if (socket != null) {
            // Closes the open socket so that no frames arrive after the service ends.
            socket.close();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only ever started.
        return null;
    }

    private void connect(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (socket != null) {
            // The old socket is closed first, so only one connection feeds notices.
            socket.close();
        }
        socket = new org.java_websocket.client.WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                UiUtils.log(getServiceName(), "connected " + getURI());
            }

            @Override
            public void onMessage(final String frame) {
                // Frames arrive on the socket thread; they are handled on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receive(frame);
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // A close is only logged. A new connection needs another ACTION_CONNECT broadcast.
                UiUtils.log(getServiceName(), "closed " + code + " " + reason);
            }

            @Override
            public void onError(Exception e) {
                UiUtils.log(getServiceName(), "error " + e);
            }
        };
        // connect() returns at once. The handshake runs on the library's own thread and ends in
        // onOpen or onError.
        socket.connect();
    }

    private void receive(String frame) {
        ApiModels.MessageWrapper wrapper = new Gson().fromJson(frame, ApiModels.MessageWrapper.class);
        // A frame that carries no message object is dropped without a broadcast.
        if (wrapper == null || wrapper.message == null) {
            return;
        }
        // The message is stored before the broadcast, so receivers can read the new row. A
        // duplicate is not stored again, but its frame is still broadcast.
        client.handleMessage(wrapper.message, true);
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.putExtra("receive_msg", frame);
        sendBroadcast(intent);
    }
}
