/*
 * Sends shares and login requests to WeChat through the Open SDK. share picks one message form
 * from the content, in this order: a webpage when url is set, otherwise an image, otherwise plain
 * text from the title. Each builder fills a WXMediaMessage, and sendMessage wraps it in a request
 * with a fresh transaction id and the chosen scene, chat or timeline. Thumbnails travel as PNG
 * bytes from compressBitmap.
 */
package com.seldarex.venus.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.seldarex.venus.R;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.util.UiUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WechatShare extends ShareTarget {

    private IWXAPI api;

    public WechatShare(Activity activity) {
        super(activity, "wechat");
        // The true argument asks the SDK to check the app signature; registerApp runs once here,
        // before share or login can send a request.
        api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * 纯文本模式分享
     */
    private WXMediaMessage buildTextMessage(ShareContent content) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = content.getTitle();
        WXMediaMessage msg = new WXMediaMessage(textObj);
        msg.description = content.getTitle();
        return msg;
    }

    /**
     * With a null type the id is the current time in ms, e.g. "1234"; with type "img" it is
     * "img1234". Two calls in the same millisecond give the same id.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 发送消息到微信
     */
    private void sendMessage(WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = newTransaction();
        req.message = msg;
        req.scene = scene;

        api.sendReq(req);
    }

    /**
     * Encodes as PNG, which is lossless whatever the quality. With recycleSource true the source
     * bitmap is recycled and must not be drawn again.
     */
    private static byte[] compressBitmap(Bitmap srcBitmap, boolean recycleSource) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        srcBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (recycleSource) {
            srcBitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 图片分享
     */
    private WXMediaMessage buildImageMessage(ShareContent content) {
        WXImageObject imageObj = new WXImageObject(content.getImage());
        // 150×150 thumbnail; the source's aspect ratio is not kept. An image already that size
        // comes back as itself and is the caller's, so only a new copy is recycled.
        Bitmap bmp = Bitmap.createScaledBitmap(content.getImage(), 150, 150, true);
        WXMediaMessage msg = new WXMediaMessage(imageObj);
        msg.thumbData = compressBitmap(bmp, bmp != content.getImage());
        return msg;
    }

    /**
     * 网页分享
     */
    private WXMediaMessage buildWebpageMessage(ShareContent content) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = content.getUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = content.getTitle();
        msg.description = content.getSummary();
        // The default icon is written back into content, the same way QqShare does it.
        if (content.getThumbnail() == null) {
            content.setThumbnail(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher));
        }
        // The thumbnail stored in content stays the caller's, so it is not recycled here.
        msg.thumbData = compressBitmap(content.getThumbnail(), false);
        return msg;
    }

    private String newTransaction() {
        return buildTransaction(null);
    }

    public void login() {
        // Session state 1 is set before the request is sent; the login result is not handled in
        // this class.
        AppContext.getInstance().getSession().setState(1);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // state is sent with the request and comes back with WeChat's response, so a receiver can
        // match the two.
        req.state = "wechat_sdk_demo_test_venus";
        api.sendReq(req);
    }

    public void share(ShareContent content, int shareTo) {
        // The install check comes before the null check, so a missing app shows the toast even for
        // null content.
        if (!api.isWXAppInstalled()) {
            UiUtils.showToast(getContext(), "未安装微信!");
            return;
        }

        if (content == null) {
            return;
        }

        WXMediaMessage msg = null;
        // Example: content with both a url and an image becomes a webpage message and the image is
        // ignored; with no url, no image and no title, nothing is sent.
        if (!TextUtils.isEmpty(content.getUrl())) {
            // 网页
            msg = buildWebpageMessage(content);
        } else if (content.getImage() != null) {
            // 图片
            msg = buildImageMessage(content);
        } else if (!TextUtils.isEmpty(content.getTitle())) {
            // 文字
            msg = buildTextMessage(content);
        }

        if (msg != null) {
            sendMessage(msg, shareTo);
        }
    }
}
