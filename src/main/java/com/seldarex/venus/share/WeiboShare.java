/*
 * Shares to Weibo through the Weibo SDK and reports the client's reply to the ShareListener. The
 * constructor sets up the auth info, SSO handler and share API. share builds a multi-message with
 * text and an optional image. sendMessage hands it to the installed client, or, when the client
 * does not support the API, to the SDK overload that takes auth info. onResponse turns the
 * returned error code into a success or error callback.
 */
package com.seldarex.venus.share;

import android.app.Activity;
import android.os.Bundle;

import com.seldarex.venus.R;
import com.seldarex.venus.util.UiUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class WeiboShare extends ShareTarget implements IWeiboHandler.Response, RequestListener {

    private SsoHandler ssoHandler;
    private Activity activity;
    private AuthInfo authInfo;
    private IWeiboShareAPI shareApi;

    public WeiboShare(Activity activity) {
        super(activity, "weibo");
        this.activity = activity;
        // App key, redirect URL and scope; the same authInfo is reused by the fallback path in
        // sendMessage.
        authInfo = new AuthInfo(getContext(), "YOUR_WEIBO_APP_KEY", "https://app.example/oauth/weibo", "ALL");
        ssoHandler = new SsoHandler(activity, authInfo);

        // 创建微博分享接口实例
        shareApi = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY");
        shareApi.registerApp(); // 将应用注册到微博客户端
        // The results of these two calls are discarded; sendMessage queries support again each
        // time it sends.
        shareApi.isWeiboAppInstalled();
        shareApi.getWeiboAppSupportAPI();
    }

    /**
     * 接收微博客户端返回的分享结果。
     *
     * @param baseResponse 微博请求数据对象
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Code 0 fires onShareSuccess and code 2 fires onShareError with the client's message;
        // other codes fire no callback, and nothing fires without a listener.
        switch (baseResponse.errCode) {
            case 0:
                if (getShareListener() != null) {
                    getShareListener().onShareSuccess(this);
                }
                break;
            case 2:
                if (getShareListener() != null) {
                    getShareListener().onShareError(this, "微博分享失败：" + baseResponse.errMsg);
                }
                break;
        }
    }

    /**
     * 发送一个请求，调起微博客户端进行分享。
     */
    private void sendMessage(WeiboMultiMessage weibo) {

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weibo;

        // A supported API level of 10351 or higher sends directly; 10350 or lower only shows a
        // toast and sends nothing.
        if (shareApi.isWeiboAppSupportAPI()) {
            int weiboVersion = shareApi.getWeiboAppSupportAPI();
            if (weiboVersion >= 10351) {
                shareApi.sendRequest(activity, request);
            } else {
                // 开发者提示版本过低
                UiUtils.showToast(activity, R.string.weibosdk_demo_not_support_api_hint);
            }
        } else {
            // When the client does not support the API, the request goes through the overload that
            // takes authInfo, an empty token and an auth callback.
            shareApi.sendRequest(activity, request, authInfo, "", new WeiboAuthCallback());
        }
    }

    private ImageObject buildImageObject(ShareContent content) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(content.getImage());
        return imageObject;
    }

    public void share(ShareContent content) {
        if (content == null) {
            return;
        }
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息

        TextObject textObject = new TextObject();
        // Text is the title, a fixed label, then the url; a null field is joined as the word null,
        // so a null title gives text starting with "null".
        textObject.text = content.getTitle() + "  分享连接：" + content.getUrl();
        weiboMessage.textObject = textObject;

        // Only a non-null image is attached; the thumbnail is not used for Weibo.
        if (content.getImage() != null) {
            weiboMessage.imageObject = buildImageObject(content);
        }
        sendMessage(weiboMessage); // 发送微博消息
    }

    @Override
    public void onWeiboException(WeiboException e) {
    }

    private class WeiboAuthCallback implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle bundle) {
        }

        @Override
        public void onWeiboException(WeiboException e) {
        }

        @Override
        public void onCancel() {
        }
    }

    @Override
    public void onComplete(String response) {
    }
}
