/*
 * Turns one notice into a stored message row and, when it was pushed, a system notification.
 * handleMessage is the single entry point for both the socket and the /messages list; notices
 * without a u are dropped.
 */
package com.seldarex.venus.websocket;

import android.content.Context;
import android.text.TextUtils;

import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.db.table.AvatarTable;
import com.seldarex.venus.db.table.MessageTable;
import com.seldarex.venus.util.NotificationHelper;

/**
 * Stores the notices that reach the app, pushed over the socket or listed by /messages. A notice
 * is stored once by its u, next to its sender, which MsgActivity's cursor joins.
 */
public class WebSocketClient {

    private Context context;

    public WebSocketClient(Context context) {
        // The application context is kept rather than the caller's, because this object lives as
        // long as the service.
        this.context = context.getApplicationContext();
    }

    /**
     * notify is true for a pushed notice, which also raises the notification and the unread
     * refresh and is stored as not browsed; the /messages list is stored silently, as viewed.
     */
    public void handleMessage(ApiModels.Message msg, boolean notify) {
        // A notice that is first pushed and then listed is skipped the second time, so its
        // not-browsed state stays as it was.
        if (msg == null || TextUtils.isEmpty(msg.u) || MessageTable.existsMessage(context, msg.u)) {
            return;
        }
        AvatarTable.insertAvatar(context, msg.s, 0);
        MessageTable.insertMessage(context, msg,
                notify ? ApiModels.MESSAGE_REVIWE_NOT_BROWSE : ApiModels.MESSAGE_REVIWE_VIEWED);
        if (notify) {
            NotificationHelper.getInstance().showNotification(context,
                    context.getString(R.string.app_name), msg.txt, null, msg.s);
        }
    }
}
