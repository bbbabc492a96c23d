/*
 * Uploads one or more local files to Qiniu storage in two stages. First it posts an
 * UploadTokenRequest with the filenames. For the tokens returned, an AsyncTask then puts each file
 * with its key and token in turn. The caller's UploadCallback gets a success flag and the URLs
 * from the token response. Those URLs are gathered before any upload starts, so they are handed
 * over even when a put fails. Requests run against the constructor's activity, or else a
 * fragment's activity.
 */
package com.seldarex.venus.upload;

import android.app.Activity;
import android.os.AsyncTask;

import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels.BaseResponse;
import com.seldarex.venus.api.request.ApiModels.UploadToken;
import com.seldarex.venus.api.request.ApiModels.UploadTokenData;
import com.seldarex.venus.api.request.ApiModels.UploadTokenResponse;
import com.seldarex.venus.api.request.UploadTokenRequest;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.common.BaseFragment;
import com.seldarex.venus.util.UiUtils;
import com.qiniu.common.QiniuException;
import com.qiniu.http.Response;
import com.qiniu.storage.UploadManager;

import java.util.ArrayList;
import java.util.List;

public class ImageUploader {

    private final static String TAG = ImageUploader.class.getSimpleName();
    public static String CDN_URL = "http://images.example";

    private BaseActivity activity;
    private BaseFragment fragment;

    public ImageUploader(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The public entry points pass exactly one of filename and filenames as non-null, and each
     * goes to its own setFilenames overload.
     */
    private void requestUploadTokens(final String filename, List<String> filenames, final UploadCallback callback) {

        final List<String> urls = new ArrayList<>();
        UploadTokenRequest request = new UploadTokenRequest();
        if (filename != null) {
            request.setFilenames(filename);
        }
        if (filenames != null) {
            request.setFilenames(filenames);
        }
        // No error listener is passed; callback is invoked only from the success listener below.
        request.post(resolveActivity(),
                new BaseRequest.SuccessListener() {
                    @Override
                    public void onSuccess(BaseResponse baseResponse) {
                        UploadTokenResponse response = (UploadTokenResponse) baseResponse;
                        // A missing or empty token list reports failure with null URLs and starts
                        // no upload.
                        if (response.data.tokens == null || response.data.tokens.size() == 0) {
                            callback.onUploadResult(false, null);
                        } else {
                            // URLs are gathered in token order before uploading, so the full list
                            // reaches the caller whether the puts succeed or not.
                            for (int i = 0; i < response.data.tokens.size(); i++) {
                                urls.add(response.data.tokens.get(i).url);
                            }
                            startUpload(response.data, new PutCallback() {
                                @Override
                                public void onPutResult(String key, Response response) {
                                    // a failed put leaves no response
                                    callback.onUploadResult(response != null && response.isOK(), urls);
                                }
                            });
                        }
                    }
                },
                null,
                this.getClass().getSimpleName()
        );
    }

    /**
     * Returns null when neither an activity nor a fragment is set; that null is then handed to
     * request.post.
     */
    private Activity resolveActivity() {
        if (this.activity != null) {
            return this.activity;
        }
        if (this.fragment != null) {
            return this.fragment.getActivity();
        }
        return null;
    }

    public void startUpload(final UploadTokenData data, final PutCallback callback) {
        // An exception thrown while starting the task is caught and ignored; in that case the
        // PutCallback is not called.
        try {
            new UploadTask(callback).execute(data);
        } catch (final Exception ee) {

        }
    }

    public void uploadFile(String filename, UploadCallback callback) {
        requestUploadTokens(filename, null, callback);
    }

    public void uploadFiles(List<String> filenames, UploadCallback callback) {
        requestUploadTokens(null, filenames, callback);
    }

    public interface PutCallback {
        /**
         * Receives the response of the last put attempted, which is null when that put threw.
         */
        void onPutResult(String key, Response response);
    }

    public interface UploadCallback {
        void onUploadResult(boolean success, List<String> urls);
    }

    /**
     * The uploads run on the AsyncTask background thread, and the result is delivered on the main
     * thread through onPostExecute.
     */
    private class UploadTask extends AsyncTask<UploadTokenData, Integer, Response> {

        private PutCallback callback;

        public UploadTask(PutCallback callback) {
            this.callback = callback;
        }

        /**
         * A new UploadManager is created for each file. A QiniuException yields a null response,
         * which uploadAll counts as a failure.
         */
        private synchronized Response putFile(String filename, String key, String token) {
            Response response = null;
            try {
                UploadManager uploadManager = new UploadManager();
                response = uploadManager.put(filename, key, token);
            } catch (QiniuException e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Puts the files one after another. The first failed put stops the loop and its response
         * is returned, so the reported result holds only when every file was put.
         */
        protected Response uploadAll(UploadTokenData... params) {
            // Only params[0] is read, matching the single UploadTokenData passed to execute; an
            // empty list returns null.
            List<UploadToken> list = params[0].tokens;
            Response response = null;
            for(int i = 0; i < list.size(); i++ ){
                String filename = list.get(i).filename;
                String key = list.get(i).key;
                String url = list.get(i).url;
                String token = list.get(i).token;
                response = putFile(filename, key, token);
                if (response == null || !response.isOK()) {
                    break;
                }
            }
            return response;
        }

        protected void notifyResult(Response result) {
            super.onPostExecute(result);
            // The literal "key" is passed here, not the key of any uploaded file.
            callback.onPutResult("key", result);
        }

        protected void reportProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected Response doInBackground(UploadTokenData... params) {
            return uploadAll(params);
        }

        @Override
        protected void onPostExecute(Response result) {
            notifyResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UiUtils.log(TAG, "onPreExecute 上传图片..");
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            reportProgress(progress);
        }
    }

}
