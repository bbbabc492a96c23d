/*
 * Base class for the app's HTTP calls. A subclass supplies its path through url(), fills params
 * and files with the setParam and setFile helpers, and picks the response classes in the four
 * *RspCls fields. A get, post, put or delete call records its owner screen in one weak reference.
 * request() then builds the URL and an optional multipart body, wraps them in a Volley
 * StringRequest and queues it through RequestManager. The response callback parses the JSON with
 * Gson into the class for that method and passes it to the success listener or to the error
 * listener, adding toasts, a logout on code 401 and a one-time update dialog on code 1002.
 */
package com.seldarex.venus.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.seldarex.venus.R;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.ApiModels.AndroidVersion;
import com.seldarex.venus.api.request.ApiModels.AppVersionResponse;
import com.seldarex.venus.api.request.ApiModels.BaseResponse;
import com.seldarex.venus.api.request.ApiModels.ResponseMeta;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.common.BaseFragment;
import com.seldarex.venus.util.PrefsHelper;
import com.seldarex.venus.util.UiUtils;
import com.seldarex.venus.util.UpdateDialog;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

/**
 * 所有http请求类要继承该类
 * 所有post请求，都用form表单方式提交
 *
 */
public abstract class BaseRequest {
    private static final String TAG = BaseRequest.class.getSimpleName();

    private final static String BASE_URL = "https://service.example";            //正式环境
    private final static String BASE_DEV_URL = "http://dev.service.example";      //测试环境
    private final static String BASE_DEBUG = "http://dev.service.example";      //调试环境

    /**
     * Inserted between the base URL and url() only while withVersion is true.
     */
    private static final String URL_VER = "/v1";      //url版本号
    private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
    /**
     * Initial per-attempt timeout in milliseconds, handed to DefaultRetryPolicy in request().
     */
    private static final int REQUEST_TIMEOUT = 10000;   //10秒超时

    /**
     * Compared against meta.code from the JSON body, not the HTTP status; 401 makes request() call
     * logout().
     */
    public static final int ERROR_UNAUTHORIZED = 401;
    /**
     * Meta code for an outdated app version; it suppresses the error toast and can open the update
     * dialog once.
     */
    public static final int ERROR_DEPRECATED = 1002;
    /**
     * The only meta.code value that reaches the success listener.
     */
    public static final int HTTP_OK = 200;

    /**
     * Classes Gson parses the response into, one per HTTP method; each defaults to BaseResponse,
     * and any replacement must extend BaseResponse for the cast in request().
     */
    protected Class getRspCls, postRspCls, deleteRspCls, putRspCls;

    private Gson gson;

    public boolean showWaiting = true; //是否显示等待框,默认显示
    public boolean showErrMsg = true; //是否显示错误信息,默认显示

    /**
     * Values are a String or a List of String; every encoder here skips other types. They form the
     * query for GET, and getBody turns them into form fields or multipart text parts.
     */
    public Map<String, Object> params;
    /**
     * Maps a field name to one file path or a List of paths; any entry switches the body to
     * multipart.
     */
    public Map<String, Object> files;
    /**
     * Seeded with User-Agent and Token in the constructor, and returned as-is by getHeaders.
     */
    public Map<String, String> headers;
    protected boolean withVersion = true; //是否在url中加上版本号

    /**
     * After a call with a non-null owner, only the matching reference is set and the other two are
     * null. The weak references let a closed screen be collected while its response is pending.
     */
    private WeakReference<BaseActivity> mActivity;
    private WeakReference<BaseFragment> mFragment;
    private WeakReference<Context> mContext;

    /**
     * A null value removes the key, so it undoes an earlier file; an empty key is ignored.
     */
    protected void setFile(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            if (value != null) {
                files.put(key, value);
            } else {
                files.remove(key);
            }
        }
    }

    /**
     * The List form becomes one file part per path, all under the same field name.
     */
    protected void setFile(String key, List<String> value) {
        if (!TextUtils.isEmpty(key)) {
            if (value != null) {
                files.put(key, value);
            } else {
                files.remove(key);
            }
        }
    }

    /**
     * Stores the int as its decimal String so the encoders, which accept only String or List,
     * include it; 5 becomes "5".
     */
    protected void setParam(String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            params.put(key, String.valueOf(value));
        }
    }

    /**
     * Null removes the key instead of storing null, which keeps every stored value a String or
     * List.
     */
    protected void setParam(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            if (value != null) {
                params.put(key, value);
            } else {
                params.remove(key);
            }
        }
    }

    /**
     * Each element becomes its own pair with the key repeated, so tags with [a, b] encodes as
     * tags=a&tags=b.
     */
    protected void setParam(String key, List<String> value) {
        if (!TextUtils.isEmpty(key)) {
            if (value != null) {
                params.put(key, value);
            } else {
                params.remove(key);
            }
        }
    }

    /**
     * User agent and token are read from the settings once, so a later token change is not sent
     * unless headers is updated.
     */
    public BaseRequest() {
        params = new HashMap<>();
        files = new HashMap<>();

        headers = new HashMap<>();
        headers.put("User-Agent", AppContext.getInstance().getSettings().getUserAgent());
        headers.put("Token", AppContext.getInstance().getSettings().getToken());

        getRspCls = ApiModels.BaseResponse.class;
        postRspCls = ApiModels.BaseResponse.class;
        putRspCls = ApiModels.BaseResponse.class;
        deleteRspCls = ApiModels.BaseResponse.class;

        gson = new Gson();
    }

    /**
     * Receives the parsed body, an instance of the method's response class, when meta.code equals
     * HTTP_OK.
     */
    public interface SuccessListener {
        void onSuccess(BaseResponse result);
    }

    /**
     * Receives the body's meta for a non-OK code, or a fresh meta carrying the err_data or
     * err_network text.
     */
    public interface ErrorListener {
        void onError(ResponseMeta meta);
    }

    /**
     * A null owner sends nothing and calls no listener. The other owner references are cleared so
     * getContext reports this one.
     */
    public void get(BaseActivity activity, final SuccessListener successListener, final ErrorListener errorListener, String tag) {
        if (activity != null) {
            mActivity = new WeakReference<>(activity);
            mFragment = null;
            mContext = null;
            request(Request.Method.GET, successListener, errorListener, tag);
        }
    }

    /**
     * A fragment owner's context is its getBaseActivity(), as getContext resolves it.
     */
    public void get(BaseFragment fragment, final SuccessListener successListener, final ErrorListener errorListener, String tag) {
        if (fragment != null) {
            mFragment = new WeakReference<>(fragment);
            mActivity = null;
            mContext = null;
            request(Request.Method.GET, successListener, errorListener, tag);
        }
    }

    public void get(Context context, SuccessListener successListener, ErrorListener errorListener, String tag) {
        if (context != null) {
            mContext = new WeakReference<>(context);
            mActivity = null;
            mFragment = null;
            request(Request.Method.GET, successListener, errorListener, tag);
        }
    }

    /**
     * Same null-owner and reference rules as get().
     */
    public void post(BaseActivity activity, final SuccessListener successListener, final ErrorListener errorListener, String tag) {
        if (activity != null) {
            mActivity = new WeakReference<>(activity);
            mFragment = null;
            mContext = null;
            request(Request.Method.POST, successListener, errorListener, tag);
        }
    }

    public void post(BaseFragment fragment, final SuccessListener successListener, final ErrorListener errorListener, String tag) {
        if (fragment != null) {
            mFragment = new WeakReference<>(fragment);
            mActivity = null;
            mContext = null;
            request(Request.Method.POST, successListener, errorListener, tag);
        }
    }

    public void post(Context context, SuccessListener successListener, ErrorListener errorListener, String tag) {
        if (context != null) {
            mContext = new WeakReference<>(context);
            mActivity = null;
            mFragment = null;
            request(Request.Method.POST, successListener, errorListener, tag);
        }
    }

    /**
     * Same null-owner and reference rules as get().
     */
    public void delete(BaseActivity activity, final SuccessListener successListener, final ErrorListener errorListener, String tag) {
        if (activity != null) {
            mActivity = new WeakReference<>(activity);
            mFragment = null;
            mContext = null;
            request(Request.Method.DELETE, successListener, errorListener, tag);
        }
    }

    public void delete(BaseFragment fragment, final SuccessListener successListener, final ErrorListener errorListener, String tag) {
        if (fragment != null) {
            mFragment = new WeakReference<>(fragment);
            mActivity = null;
            mContext = null;
            request(Request.Method.DELETE, successListener, errorListener, tag);
        }
    }

    public void delete(Context context, SuccessListener successListener, ErrorListener errorListener, String tag) {
        if (context != null) {
            mContext = new WeakReference<>(context);
            mActivity = null;
            mFragment = null;
            request(Request.Method.DELETE, successListener, errorListener, tag);
        }
    }

    /**
     * Same null-owner and reference rules as get().
     */
    public void put(BaseActivity activity, final SuccessListener successListener, final ErrorListener errorListener, String tag) {
        if (activity != null) {
            mActivity = new WeakReference<>(activity);
            mFragment = null;
            mContext = null;
            request(Request.Method.PUT, successListener, errorListener, tag);
        }
    }

    public void put(BaseFragment fragment, final SuccessListener successListener, final ErrorListener errorListener, String tag) {
        if (fragment != null) {
            mFragment = new WeakReference<>(fragment);
            mActivity = null;
            mContext = null;
            request(Request.Method.PUT, successListener, errorListener, tag);
        }
    }

    public void put(Context context, SuccessListener successListener, ErrorListener errorListener, String tag) {
        if (context != null) {
            mContext = new WeakReference<>(context);
            mActivity = null;
            mFragment = null;
            request(Request.Method.PUT, successListener, errorListener, tag);
        }
    }

    /**
     * Checks activity, then fragment, then plain context; a fragment yields its base activity.
     * Returns null once the owner has been collected, and the callbacks use that to drop late
     * responses.
     */
    private Context getContext() {
        if (mActivity != null && mActivity.get() != null) {
            return mActivity.get();
        } else if (mFragment != null && mFragment.get() != null) {
            return mFragment.get().getBaseActivity();
        } else if(mContext != null && mContext.get() != null) {
            return mContext.get();
        } else {
            return null;
        }
    }

    /**
     * A plain Context owner has no loading UI, so nothing is hidden for it; showProgress follows
     * the same rule.
     */
    private void hideProgress() {
        if (mActivity != null && mActivity.get() != null) {
            mActivity.get().hideLoading();
        } else if (mFragment != null && mFragment.get() != null) {
            mFragment.get().hideLoading();
        }
    }

    private void showProgress() {
        if (mActivity != null && mActivity.get() != null) {
            mActivity.get().showLoading();
        } else if (mFragment != null && mFragment.get() != null) {
            mFragment.get().showLoading();
        }
    }

    /**
     * Only activity or fragment owners can log out; a Context owner gets no logout on 401.
     */
    private void logout() {
        if (mActivity != null && mActivity.get() != null) {
            mActivity.get().logout();
        } else if (mFragment != null && mFragment.get() != null) {
            mFragment.get().logout();
        }
    }

    /**
     * Form-encodes as UTF-8, so "a b&c" becomes "a+b%26c"; returns null if the encoder throws.
     */
    private String encode(String s) {
        String result = null;
        try {
            result = URLEncoder.encode(s, DEFAULT_PARAMS_ENCODING);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the form-urlencoded body, and every pair ends with '&': {q="x"} gives "q=x&". Other
     * value types are skipped, an empty map gives zero bytes, and an unsupported charset gives
     * null.
     */
    private byte[] encodeParameters(Map<String, Object> params) {
        StringBuilder encodedParams = new StringBuilder();

        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if (value instanceof String) {
                    encodedParams.append(encode(key));
                    encodedParams.append('=');
                    encodedParams.append(encode((String) value));
                    encodedParams.append('&');
                } else if (value instanceof List) {
                    List<String> list = (List<String>) value;
                    for (String str : list) {
                        encodedParams.append(encode(key));
                        encodedParams.append('=');
                        encodedParams.append(encode(str));
                        encodedParams.append('&');
                    }
                }
            }
            return encodedParams.toString().getBytes(DEFAULT_PARAMS_ENCODING);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Used only for the log line; any other method prints "-->".
     */
    private static String getMethodStr(int method) {
        String m ;
        switch (method) {
            case Request.Method.GET:
                m = "GET";
                break;
            case Request.Method.POST:
                m = "POST";
                break;
            case Request.Method.PUT:
                m = "PUT";
                break;
            case Request.Method.DELETE:
                m = "DELETE";
                break;
            default:
                m = "-->";
                break;
        }
        return m;
    }

    /**
     * 构建MultipartEntity，只有在有文件时才构建，否则返回null
     */
    protected HttpEntity buildMultiPartEntity() {
        // Returns null when files is empty, so getBody falls back to the form encoding.
        HttpEntity entity = null;

        if (files.entrySet().size() > 0) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Text parts come before file parts, and each List element becomes a repeated part
            // under the same name.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() instanceof String) {
                    builder.addTextBody(entry.getKey(), (String)entry.getValue(), ContentType.create("text/plain", MIME.UTF8_CHARSET));
                } else if (entry.getValue() instanceof List) {
                    List<String> list = (List<String>) entry.getValue();
                    for (String str : list) {
                        builder.addTextBody(entry.getKey(), str, ContentType.create("text/plain", MIME.UTF8_CHARSET));
                    }
                }
            }

            for (Map.Entry<String, Object> entry : files.entrySet()) {
                if (entry.getValue() instanceof String) {
                    // FileBody only wraps the path; the file is read when getBody writes the
                    // entity.
                    builder.addPart(entry.getKey(), new FileBody(new File((String)entry.getValue())));
                } else if (entry.getValue() instanceof List) {
                    List<String> list = (List<String>) entry.getValue();
                    for (String str : list) {
                        builder.addPart(entry.getKey(), new FileBody(new File(str)));
                    }
                }
            }
            entity = builder.build();
        }
        return entity;
    }

    public static String getUrlVer() {
        return URL_VER;
    }

    public void setWithVersion(boolean withVersion) {
        this.withVersion = withVersion;
    }

    /**
     * Reads getNetPrivate on every call: 0 picks BASE_URL, 1 BASE_DEV_URL, 2 BASE_DEBUG, and any
     * other value returns null.
     */
    public static String getBaseUrl() {
        String url = null;

        switch (AppContext.getInstance().getSettings().getNetPrivate()) {
            case 0:
                url = BASE_URL;
                break;
            case 1:
                url = BASE_DEV_URL;
                break;
            case 2:
                url = BASE_DEBUG;
                break;
            default:
                break;
        }

        return url;
    }

    /**
     * True for 401 and 1002, the two codes request() acts on beyond calling the error listener.
     */
    public static boolean isSystemError(int code) {
        if (code == ERROR_UNAUTHORIZED || code == ERROR_DEPRECATED) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 获取URL，GET请求时把参数拼接到url上
     */
    public String getUrl(final int method) {
        String baseUrl;
        // With url() returning "/user", the result is getBaseUrl() + "/v1" + "/user".
        if (withVersion) baseUrl = getBaseUrl() + getUrlVer() + url();
        else baseUrl = getBaseUrl() + url();

        // Counts appended pairs, so the first gets '?' and later ones '&'. {id="7", tags=[a,b]}
        // gives ?id=7&tags=a&tags=b, in HashMap iteration order.
        int index = 0;
        // Query parameters are added for GET only; other methods leave the URL without params.
        if (method == Request.Method.GET) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() instanceof String) {
                    String key = encode(entry.getKey());
                    String value = encode((String) entry.getValue());
                    // A pair whose key or value fails to encode is dropped and does not advance
                    // index.
                    if (key == null || value == null) continue;
                    baseUrl += (index == 0 ? "?" : "&") + key + "=" + value;
                    index ++;
                } else if (entry.getValue() instanceof List) {
                    for (String str : (List<String>) entry.getValue()) {
                        String key = encode(entry.getKey());
                        String value = encode(str);
                        if (key == null || value == null) continue;
                        baseUrl += (index == 0 ? "?" : "&") + key + "=" + value;
                        index ++;
                    }
                }
            }
        }
        return baseUrl;
    }


    private void request(final int method, final SuccessListener successListener, final ErrorListener errorListener, String tag) {
        // The callbacks hide the indicator again only while the owner is still reachable.
        if (showWaiting) showProgress();

        // Built once, so getBodyContentType and getBody share one entity and the same multipart
        // boundary.
        final HttpEntity entity = buildMultiPartEntity();

        // getUrl runs here, so the GET query reflects params at the moment request() is called.
        StringRequest request = new StringRequest(method, getUrl(method),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Logs the URL alone for GET; other methods log the URL, the method name
                        // and every param and file entry.
                        if (method == Request.Method.GET) {
                            UiUtils.logInfo(TAG, getUrl(method));
                        } else {
                            String info = getUrl(method) + " " + getMethodStr(method);
                            for (Map.Entry<String, Object> entry : params.entrySet()) {
                                info = info + " " + entry.getKey() + ":" + entry.getValue().toString();
                            }
                            for (Map.Entry<String, Object> entry : files.entrySet()) {
                                info = info + " (file)" + entry.getKey() + ":" + entry.getValue().toString();
                            }
                            UiUtils.logInfo(TAG, info);
                        }
                        UiUtils.log(TAG, response.toString());

                        if (getContext() == null) return; //有时候activity已经被清除也会回调到这

                        if (showWaiting) hideProgress();

                        // Stays null when parsing throws or the method is none of the four, which
                        // sends the response down the err_data branch below.
                        BaseResponse baseRsp = null;
                        // Gson's result is cast to BaseResponse; a class that does not extend it
                        // throws here, which is caught and handled as bad data.
                        try {
                            switch (method) {
                                case Request.Method.GET:
                                    baseRsp = (BaseResponse) gson.fromJson(response, getRspCls);
                                    break;
                                case Request.Method.POST:
                                    baseRsp = (BaseResponse) gson.fromJson(response, postRspCls);
                                    break;
                                case Request.Method.PUT:
                                    baseRsp = (BaseResponse) gson.fromJson(response, putRspCls);
                                    break;
                                case Request.Method.DELETE:
                                    baseRsp= (BaseResponse) gson.fromJson(response, deleteRspCls);
                                    break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (null != baseRsp) {
                            //判断返回数据是否是ok
                            if (baseRsp.meta == null) {
                                // A missing meta gets a fresh ResponseMeta, so the code check
                                // below always has an object.
                                baseRsp.meta = new ResponseMeta();
                            }
                            if (baseRsp.meta.code == HTTP_OK) {
                                if (successListener != null) successListener.onSuccess(baseRsp);
                            } else {

                                // Outdated-version errors get no toast; the update dialog below
                                // can appear instead.
                                if (showErrMsg && baseRsp.meta.code != ERROR_DEPRECATED)
                                    UiUtils.showToast(getContext(), baseRsp.meta.message);
                                // The error listener runs before logout or the update dialog.
                                if (errorListener != null) errorListener.onError(baseRsp.meta);

                                if (baseRsp.meta.code == ERROR_UNAUTHORIZED) {
                                    logout();
                                } else if (baseRsp.meta.code == ERROR_DEPRECATED
                                        && PrefsHelper.getPrefs(getContext(), "app").getBoolean("update", true)) {
                                    //如果版本过期了，每个界面都执行这段代码，实际只显示一次
                                    AppVersionResponse versionResponse = gson.fromJson(response, AppVersionResponse.class);
                                    // The same body is parsed again as AppVersionResponse to reach
                                    // data.version.android.
                                    AndroidVersion verInfo = versionResponse.data.version.android;   //更新对话框
                                    new UpdateDialog(getContext(), verInfo.url, verInfo.message, 0L, null, verInfo.force).show();
                                    //设置不再提示更新，避免更新窗口重复显示
                                    PrefsHelper.putBoolean(PrefsHelper.getPrefs(getContext(), "app"), "update", false);
                                }
                            }
                        } else {

                            if (showWaiting) hideProgress();

                            if (showErrMsg) UiUtils.showToast(getContext(), R.string.err_data);
                            // This fresh meta carries only the err_data message for the listener.
                            ResponseMeta rsp = new ResponseMeta();
                            rsp.message = getContext().getString(R.string.err_data);
                            if (errorListener != null) errorListener.onError(rsp);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                if (getContext() == null) return; //有时候activity已经被清除也会回调到这

                if (showWaiting) hideProgress();

                // Network failures, including a timeout after the one retry, arrive here with the
                // err_network message.
                if (showErrMsg) UiUtils.showToast(getContext(), R.string.err_network);
                ResponseMeta rsp = new ResponseMeta();
                rsp.message = getContext().getString(R.string.err_network);
                if (errorListener != null) errorListener.onError(rsp);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Returning null keeps Volley's own parameter encoding out of the body; getBody
                // builds it instead.
                return null;
            }

            @Override
            public String getBodyContentType() {
                // A multipart entity reports its own content type with the boundary; otherwise
                // Volley's default form type is used.
                return entity == null ? super.getBodyContentType() : entity.getContentType().getValue();
            }

            @Override
            public byte[] getBody() {
                if (entity == null) {
                    return encodeParameters(params);
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        // An IOException, such as an unreadable file, is logged, and whatever
                        // bytes were written so far are sent.
                        entity.writeTo(out);
                    } catch (IOException e) {
                        UiUtils.logInfo(TAG, e.toString());
                    }
                    return out.toByteArray();
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                // Returns the live map, so edits to headers made before Volley reads it are sent.
                return BaseRequest.this.headers;
            }

            @Override
            public Request.Priority getPriority() {
                // Volley's queue ranks HIGH-priority requests ahead of normal ones.
                return Request.Priority.HIGH;
            }
        };
        // Allows one retry; Volley grows the timeout by the 1.0 multiplier, giving 10 s and then
        // 20 s.
        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, 1, 1.0f));
        // The tag lets callers cancel by tag on the shared queue; an empty tag falls back to
        // RequestManager's TAG.
        RequestManager.getInstance().addToRequestQueue(request, tag);
    }

    // 子类要覆盖此方法返回url
    public String url() {
        // The empty default sends requests to the base URL plus the optional version prefix.
        return "";
    }
}
