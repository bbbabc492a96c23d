/*
 * Targets either the websocket navigation endpoint or the push subscription endpoint, chosen by
 * the type given to the constructor. Only the navigate type sets a GET response class,
 * PushTokenResponse. Setters store their values and forward them as request parameters.
 */
package com.seldarex.venus.api.request;

import android.text.TextUtils;

import com.seldarex.venus.api.BaseRequest;

public class PushSubscribeRequest extends BaseRequest {

    public static final int WEBSOCKET_WSNAVIGATE = 0x01;
    public static final int WEBSOCKET_SUBSCRIPTION = 0x02;

    private int key = 0;

    private String pns;
    private String push_token;
    private String udid;

    public PushSubscribeRequest(int type) {
        key = type;
        if (type == WEBSOCKET_WSNAVIGATE) {
            getRspCls = ApiModels.PushTokenResponse.class;
        }
    }

    public void setPns(String pns) {
        this.pns = pns;
        // A null or empty pns is kept in the field but not sent as a parameter; push_token below
        // follows the same rule, while udid is always forwarded.
        if (!TextUtils.isEmpty(pns)) {
            setParam("pns", pns);
        }
    }

    public void setPush_token(String push_token) {
        this.push_token = push_token;
        if (!TextUtils.isEmpty(push_token)) {
            setParam("push_token", push_token);
        }
    }

    public void setUdid(String udid) {
        this.udid = udid;
        setParam("udid", udid);
    }

    @Override
    public String url() {
        // An unknown type returns null here, not an empty string.
        String url = null;
        if (key == WEBSOCKET_WSNAVIGATE) {
            url = "/ws/navigate";
        } else if (key == WEBSOCKET_SUBSCRIPTION) {
            url = "/pns/subscription";
        }
        return url;
    }
}
