// Stand-in for the Weibo SDK 3.x, which no package registry serves: only what the app uses.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Talks to the Weibo client installed on the device.
 */
public interface IWeiboShareAPI {

    boolean registerApp();

    boolean isWeiboAppInstalled();

    /**
     * Share API level of the Weibo client, -1 without one.
     */
    int getWeiboAppSupportAPI();

    boolean isWeiboAppSupportAPI();

    /**
     * Hands the request to the Weibo client; false when it could not be sent.
     */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

    /**
     * Sends the request, signing in with authInfo first when there is no usable client; the
     * outcome of that goes to listener.
     */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                        String token, WeiboAuthListener listener);
}
