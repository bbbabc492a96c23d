// Stand-in for the QQ (Tencent Open) SDK, which no package registry serves: only what the app uses.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Holds the QQ session. There is no QQ client behind it, so a share is answered through the
 * listener with an error saying QQ is not installed. Nothing goes over the network.
 */
public class Tencent {

    /** Error code this stand-in reports: the QQ client is missing. */
    private static final int ERROR_QQ_NOT_INSTALLED = -6;

    private String accessToken;
    private String openId;
    /** When the token expires, in milliseconds since the epoch. */
    private long expiresAt;

    /**
     * With no QQ client to register the app id with, every call gets a fresh session.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * @param expiresIn seconds from now until the token expires
     */
    public void setAccessToken(String token, String expiresIn) {
        accessToken = token;
        expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * True while a token is set and not expired.
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken) && System.currentTimeMillis() < expiresAt;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed",
                    "QQ is not installed"));
        }
    }
}
