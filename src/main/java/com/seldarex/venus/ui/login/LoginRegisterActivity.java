/*
 * Drives login and the hand-off to home. onLoadData binds the fields and buttons, then skips the
 * form by calling openHome when a saved token exists. login() checks the phone and code, posts a
 * LoginRequest, applies the result to AppContext and then calls openHome. openHome is shared with
 * RegisterActivity: it fetches the explore feed, stores the user the feed carries, starts
 * HomeActivity with the feed as JSON and finishes the caller.
 */
package com.seldarex.venus.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedExploreListRequest;
import com.seldarex.venus.api.request.LoginRequest;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.share.WechatShare;
import com.seldarex.venus.ui.home.HomeActivity;
import com.seldarex.venus.util.UiUtils;

/**
 * The launcher and login screen. With a saved token it goes straight on to the home feed;
 * otherwise it logs in by phone and code.
 */
public class LoginRegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneEdit;
    private EditText codeEdit;

    /**
     * Loads the first feeds, which also carry the user, and opens home with them. A 401 here
     * logs out through the request's owner.
     */
    static void openHome(final BaseActivity activity) {
        FeedExploreListRequest request = new FeedExploreListRequest(FeedExploreListRequest.FEEDS_EXPLORE_GET);
        request.get(activity, new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse response) {
                ApiModels.FeedListData data = ((ApiModels.FeedListResponse) response).data;
                // The current user is replaced only when the reply carries one; otherwise whatever
                // AppContext already held stays.
                if (data.user != null) {
                    AppContext.getInstance().setCurrentUser(data.user);
                }
                Intent intent = new Intent(activity, HomeActivity.class);
                // The feed travels as a Gson JSON string under home_key_date, so HomeActivity has
                // to read it back into the same model type.
                intent.putExtra("home_key_date", new Gson().toJson(data));
                intent.putExtra("home_key_launcher", true);
                // Home replaces the login screens, including the launcher under RegisterActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        }, null, activity.getClass().getSimpleName());
    }

    @Override
    protected void showEmptyLayout() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        phoneEdit = (EditText) findViewById(R.id.login_phone_edit);
        codeEdit = (EditText) findViewById(R.id.login_code_edit);
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.login_register_button).setOnClickListener(this);
        findViewById(R.id.login_wechat_button).setOnClickListener(this);
        // This runs only after the listeners are set, so the form still works if this automatic
        // feed request fails; a null or empty token leaves the user on the form.
        if (!TextUtils.isEmpty(AppContext.getInstance().getSettings().getToken())) {
            openHome(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                login();
                break;
            case R.id.login_register_button:
                RegisterActivity.start(this);
                break;
            case R.id.login_wechat_button:
                new WechatShare(this).login();
                break;
        }
    }

    private void login() {
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        // Both inputs are trimmed first, so fields holding only spaces count as empty and end here
        // with a toast, before any request is built.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            UiUtils.showToast(this, getString(R.string.login_phone_code_empty));
            return;
        }
        LoginRequest request = new LoginRequest(LoginRequest.KEY_STATUS_NORMAL);
        request.setPhone(phone);
        request.setCode(code);
        request.post(this, new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse response) {
                // The login data is applied before openHome, so the feed request is only sent once
                // the session holds the new login.
                AppContext.getInstance().applyLoginResult(((ApiModels.UserUpdateResponse) response).data);
                openHome(LoginRegisterActivity.this);
            }
        }, null, getPageName());
    }
}
