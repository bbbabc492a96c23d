/*
 * Base class for the platform share classes. It keeps the context and platform name passed by each
 * subclass, plus the optional auth and share listeners that subclasses call back. Both listener
 * getters may return null, and the callers here check for that before each call.
 */
package com.seldarex.venus.share;

import android.content.Context;

public abstract class ShareTarget {

    public interface AuthListener {
        /**
         * expiresAt is in epoch seconds, as QqTokenListener computes it from expires_in.
         */
        void onAuthSuccess(ShareTarget sharable, String accessToken, String uid, long expiresAt);
        void onAuthError(ShareTarget sharable, String error);
    }

    public interface ShareListener {
        void onShareSuccess(ShareTarget sharable);
        void onShareError(ShareTarget sharable, String error);
    }

    private Context context;
    private String platformName;
    public String wechatPackage = "com.tencent.mm";
    public String weiboPackage = "com.sina.weibo";
    private AuthListener authListener;
    private ShareListener shareListener;


    public ShareTarget(Context context, String platformName) {
        this.context = context;
        this.platformName = platformName;
    }

    public Context getContext() {
        return context;
    }

    public AuthListener getAuthListener() {
        return authListener;
    }

    public ShareListener getShareListener() {
        return shareListener;
    }
}
