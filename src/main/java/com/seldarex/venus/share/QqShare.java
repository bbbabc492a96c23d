/*
 * Shares a link to QQ through the Tencent SDK and defines the listener base for QQ login
 * responses. share reads a ShareContent and fills in a default title and thumbnail when they are
 * missing. It then writes the thumbnail to a PNG file and passes that file path in the parameter
 * Bundle to shareToQQ. QqAuthListener turns null, empty or failed login responses into onAuthError
 * calls on the inherited AuthListener. It hands any non-empty JSON to its onAuthJson hook, which
 * QqTokenListener overrides.
 */
package com.seldarex.venus.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.seldarex.venus.R;
import com.seldarex.venus.util.FileUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class QqShare extends ShareTarget {

    private Fragment fragment;
    private Activity activity;
    /**
     * Built with this instance as its enclosing QqShare, so the token listener writes into this
     * object's tencent session.
     */
    private IUiListener authCallback = new QqTokenListener(this);
    Tencent tencent;

    public QqShare(Fragment fragment) {
        super(fragment.getActivity(), "qq");
        this.fragment = fragment;
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", fragment.getActivity().getApplicationContext());
    }

    /**
     * Inner (non-static) class, so each instance belongs to one QqShare; a subclass outside this
     * file has to supply that QqShare explicitly in its constructor.
     */
    class QqAuthListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            if (response == null) {
                if (getAuthListener() != null) {
                    getAuthListener().onAuthError(QqShare.this, "返回为空，登录失败");
                }
            } else {
                // The cast assumes the SDK hands back a JSONObject; an empty object such as {} is
                // reported the same way as a null response.
                JSONObject jsonResponse = (JSONObject) response;
                if (jsonResponse != null && jsonResponse.length() == 0) {
                    if (getAuthListener() != null) {
                        getAuthListener().onAuthError(QqShare.this, "返回为空，登录失败");
                    }
                } else {
                    onAuthJson(jsonResponse);
                }
            }
        }

        protected void onAuthJson(JSONObject json) {
        }

        @Override
        public void onError(UiError e) {
            if (getAuthListener() != null) {
                getAuthListener().onAuthError(QqShare.this, "onError: " + e.errorDetail);
            }
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Returns false only when the file cannot be opened; once it opens, the bitmap is written as
     * PNG, where the quality value has no effect, and true is returned.
     */
    private boolean saveBitmap(Bitmap bitmap, String path) {
        boolean result = false;
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != fOut) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            result = true;
            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Prefers the stored activity and otherwise asks the fragment on every call, which gives null
     * once the fragment is detached, so share then does nothing.
     */
    private Activity getActivity() {
        if (activity != null) {
            return activity;
        } else if (fragment != null) {
            return fragment.getActivity();
        } else {
            return null;
        }
    }

    public void share(ShareContent content) {
        if (getActivity() == null || content == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        if (TextUtils.isEmpty(content.getTitle())) {
            params.putString("title", getContext().getResources().getString(R.string.app_name));
        } else {
            params.putString("title", content.getTitle());
        }
        params.putString("targetUrl", content.getUrl());
        params.putString("summary", content.getSummary());

        // The launcher icon is stored into content itself, so later shares of the same content see
        // it as the thumbnail too.
        if (content.getThumbnail() == null) {
            content.setThumbnail(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher));
        }
        String path = FileUtils.createFilePath(getContext(), "png");
        saveBitmap(content.getThumbnail(), path);
        params.putString("imageUrl", path);
        tencent.shareToQQ(getActivity(), params, null);
    }
}
