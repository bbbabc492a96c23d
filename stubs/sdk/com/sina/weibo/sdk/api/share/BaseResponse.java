// Stand-in for the Weibo SDK 3.x, which no package registry serves: only what the app uses.
package com.sina.weibo.sdk.api.share;

/**
 * The Weibo client's answer to a request; errCode 0 is success.
 */
public abstract class BaseResponse {

    public int errCode;
    public String errMsg;
}
