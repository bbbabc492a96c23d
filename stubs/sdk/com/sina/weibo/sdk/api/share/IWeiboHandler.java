// Stand-in for the Weibo SDK 3.x, which no package registry serves: only what the app uses.
package com.sina.weibo.sdk.api.share;

/**
 * Receivers of what the Weibo client sends back.
 */
public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse baseResponse);
    }
}
