/*
 * Serves two modes, chosen once in onLoadData by whether the session already has a user. Logged
 * out, register() posts the nickname, gender, phone, code and any picked avatar path, applies the
 * login result and goes on through LoginRegisterActivity.openHome. Logged in, the account fields
 * are hidden; updateProfile first uploads a newly picked avatar through ImageUploader, then
 * sendProfile puts the nickname and URL, stores the returned user in the session and closes the
 * screen. The avatar comes from the inherited image picker, whose result arrives in onImagesReady.
 */
package com.seldarex.venus.ui.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.RegisterRequest;
import com.seldarex.venus.api.request.SelfUserUpdateRequest;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.ui.widget.PortraitView;
import com.seldarex.venus.upload.ImageUploader;
import com.seldarex.venus.util.ImagePicker;
import com.seldarex.venus.util.UiUtils;

import java.util.List;

/**
 * Registers a new account while logged out; while logged in it edits the nickname and avatar.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText nicknameEdit;
    private EditText phoneEdit;
    private EditText codeEdit;
    private RadioGroup genderGroup;
    private PortraitView avatarView;
    /**
     * Local file path of the picked image; it stays null until one is picked, which is what lets
     * updateProfile skip the upload.
     */
    private String avatarPath;
    /**
     * Read once in onLoadData; null means register mode for the whole life of the screen.
     */
    private ApiModels.UserBrief user;

    public static void start(Context context) {
        context.startActivity(new Intent(context, RegisterActivity.class));
    }

    @Override
    protected void showEmptyLayout() {
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        user = AppContext.getInstance().getSession().getUser();
        setupToolbar(R.id.actionbar_toolbar, getString(user == null ? R.string.register_title : R.string.profile_title));
        nicknameEdit = (EditText) findViewById(R.id.register_nickname_edit);
        phoneEdit = (EditText) findViewById(R.id.register_phone_edit);
        codeEdit = (EditText) findViewById(R.id.register_code_edit);
        genderGroup = (RadioGroup) findViewById(R.id.register_gender_group);
        avatarView = (PortraitView) findViewById(R.id.register_avatar);
        avatarView.setOnClickListener(this);
        findViewById(R.id.register_submit).setOnClickListener(this);
        if (user != null) {
            avatarView.setAvatar(user);
            nicknameEdit.setText(user.nickname);
            // Phone and code are hidden in edit mode; updateProfile sends only the nickname and
            // avatar.
            findViewById(R.id.register_account_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_avatar:
                // The picker comes from the base class, so single choice and cropping are set here
                // before every pick rather than once.
                imagePicker.setMultiSelect(false);
                imagePicker.setCropEnabled(true);
                showImageSourceDialog();
                break;
            case R.id.register_submit:
                if (user == null) {
                    register();
                } else {
                    updateProfile();
                }
                break;
        }
    }

    @Override
    public void onImagesReady(ImagePicker imagePicker, List<String> paths, List<Bitmap> bitmaps, int requestFrom) {
        super.onImagesReady(imagePicker, paths, bitmaps, requestFrom);
        // Only the first path is kept and decoded from the file for the preview; the passed
        // bitmaps are not used, and a null or empty list keeps the earlier choice.
        if (paths != null && paths.size() > 0) {
            avatarPath = paths.get(0);
            avatarView.setImageBitmap(BitmapFactory.decodeFile(avatarPath));
        }
    }

    /**
     * Falls back to GENDER_SECRET for any other id, including the -1 that getCheckedRadioButtonId
     * gives when nothing is checked.
     */
    private int selectedGender() {
        int checked = genderGroup.getCheckedRadioButtonId();
        if (checked == R.id.register_gender_male) {
            return ApiModels.GENDER_MALE;
        } else if (checked == R.id.register_gender_female) {
            return ApiModels.GENDER_FEMALE;
        }
        return ApiModels.GENDER_SECRET;
    }

    private void register() {
        String nickname = nicknameEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            UiUtils.showToast(this, getString(R.string.register_fields_empty));
            return;
        }
        RegisterRequest request = new RegisterRequest(RegisterRequest.KEY_STATUS_NORMAL);
        request.setNickname(nickname);
        request.setGender(selectedGender());
        request.setPhone(phone);
        request.setCode(code);
        // In this mode the local path itself is handed to the request; no upload step runs here.
        if (avatarPath != null) {
            request.setAvatar(avatarPath);
        }
        request.post(this, new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse response) {
                AppContext.getInstance().applyLoginResult(((ApiModels.UserUpdateResponse) response).data);
                LoginRegisterActivity.openHome(RegisterActivity.this);
            }
        }, null, getPageName());
    }

    private void updateProfile() {
        // Final because the upload callback below still reads it.
        final String nickname = nicknameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            UiUtils.showToast(this, getString(R.string.register_fields_empty));
            return;
        }
        // Nothing new was picked, so the profile goes out at once with a null avatar URL.
        if (avatarPath == null) {
            sendProfile(nickname, null);
            return;
        }
        new ImageUploader(this).uploadFile(avatarPath, new ImageUploader.UploadCallback() {
            @Override
            public void onUploadResult(boolean success, List<String> urls) {
                // Only the first returned URL is used; a failed upload or an empty list shows a
                // network toast, sends nothing and leaves the screen open.
                if (success && urls != null && urls.size() > 0) {
                    sendProfile(nickname, urls.get(0));
                } else {
                    UiUtils.showToast(getSelf(), getString(R.string.err_network));
                }
            }
        });
    }

    private void sendProfile(String nickname, String avatarUrl) {
        SelfUserUpdateRequest request = new SelfUserUpdateRequest();
        request.setNickname(nickname);
        request.setAvatar(avatarUrl);
        request.put(this, new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse response) {
                // The session's user event refreshes the drawer's avatar and name.
                AppContext.getInstance().getSession().setUser(((ApiModels.UserUpdateResponse) response).data.user);
                // The screen closes only after a successful reply has updated the session.
                finish();
            }
        }, null, getPageName());
    }
}
