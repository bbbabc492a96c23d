/*
 * Handles broadcasts that carry a received websocket message. For the matching action it reads the
 * JSON text from the "receive_msg" extra and parses it with Gson into a message wrapper. It then
 * checks that the wrapper, its message and the message text are all present.
 */
package com.seldarex.venus.ui.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.seldarex.venus.api.request.ApiModels;
import com.google.gson.Gson;

public class MsgReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.seldarex.venus.websocket.action.receive")) {

            String msgText = intent.getStringExtra("receive_msg");
            // Null or empty text is skipped before parsing, so Gson only ever gets real content.
            if (!TextUtils.isEmpty(msgText)) {
                Gson gson = new Gson();
                ApiModels.MessageWrapper msg = gson.fromJson(msgText, ApiModels.MessageWrapper.class);
                if (msg != null && msg.message != null && !TextUtils.isEmpty(msg.message.txt)) {
                    // 暂未处理收到的消息
                }
            }
        }
    }
}
