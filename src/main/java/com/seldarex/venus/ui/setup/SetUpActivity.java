/*
 * Settings screen: it shows and clears the size of the app's cache directory, keeps the
 * notification sound and vibrate switches in the "app" preferences, opens the about and profile
 * screens, and logs out after a confirm dialog. onLoadData binds the views, measures the cache and
 * loads both toggles. onClick routes the row taps and also the dialog's buttons, because this
 * activity is the dialog's listener too. Logout goes through a server request, and only its
 * success clears the session and posts a LogoutEvent.
 */
package com.seldarex.venus.ui.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.LoginRequest;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.ui.login.RegisterActivity;
import com.seldarex.venus.ui.widget.view.dialog.ConfirmDialog;
import com.seldarex.venus.util.Events;
import com.seldarex.venus.util.FileUtils;
import com.seldarex.venus.util.PrefsHelper;
import com.seldarex.venus.util.UiUtils;
import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

import java.io.File;

public class SetUpActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout aboutRelayout;/** 关于我们 */
    private RelativeLayout modifyProfileRelayout;/** 修改个人信息 */
    private RelativeLayout clearCacheRelayout;/** 清空缓存 */
    private RelativeLayout exitAccountRelayout;/** 退出账号 */
    private TextView clearCacheText;/** 缓存文本 */
    /**
     * Parent of the image cache directory. It is set in onLoadData only when a cache path exists,
     * and it stays null otherwise, in which case the clear-cache row does nothing.
     */
    private File cacheDir;

    /** 进行显示操作 */
    public static void start(Context context) {
        context.startActivity(new Intent(context, SetUpActivity.class));
    }

    private static SharedPreferences getPrefs(Context context) {
        // Every setting on this screen is read and written in the preferences file named "app".
        return PrefsHelper.getPrefs(context, "app");
    }

    private void setNotifySound(boolean on) {
        // Writes the same key that isNotifySound reads back.
        PrefsHelper.putBoolean(getPrefs(this), "notify_sound", on);
    }

    private void setNotifyVibrate(boolean on) {
        PrefsHelper.putBoolean(getPrefs(this), "notify_vibrate", on);
    }

    /** 退出账户 */
    private void requestLogout() {
        // The local session is cleared only after the server accepts the logout. Then a
        // LogoutEvent with type 2 is posted for subscribers and this screen closes. On error
        // nothing happens and the user stays signed in.
        LoginRequest request = new LoginRequest(LoginRequest.KEY_STATUS_LOGOUT);
        request.get(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse baseRespense) {
                logout();
                Events.LogoutEvent event = new Events.LogoutEvent();
                event.type = 2;
                EventBus.getDefault().post(event);
                finish();
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ApiModels.ResponseMeta responseMeta) {

            }
        }, getPageName());
    }

    private boolean isNotifySound() {
        // Defaults to true, so sound is on until the user first turns it off; vibrate uses the
        // same default.
        return getPrefs(this).getBoolean("notify_sound", true);
    }

    private boolean isNotifyVibrate() {
        return getPrefs(this).getBoolean("notify_vibrate", true);
    }

    @Override
    protected void onLoadData(Bundle bundle) {
        super.onLoadData(bundle);
        Toolbar mToolBar = (Toolbar) findViewById(R.id.actionbar_toolbar);
        mToolBar.setTitle(getString(R.string.set_title));
        mToolBar.setNavigationIcon(R.drawable.icon_houtui);
        setSupportActionBar(mToolBar);
        aboutRelayout = (RelativeLayout) findViewById(R.id.set_aboutmy_relayout);
        modifyProfileRelayout = (RelativeLayout) findViewById(R.id.set_modify_profile_relayout);
        clearCacheRelayout = (RelativeLayout) findViewById(R.id.set_clear_cache_relayout);
        exitAccountRelayout = (RelativeLayout) findViewById(R.id.set_exit_current_account_relayout);
        clearCacheText = (TextView) findViewById(R.id.set_clear_cache_txt);
        clearCacheText.setTextColor(getResources().getColor(R.color.gray6));

        aboutRelayout.setOnClickListener(this);
        modifyProfileRelayout.setOnClickListener(this);
        clearCacheRelayout.setOnClickListener(this);
        exitAccountRelayout.setOnClickListener(this);

        String cachePath = FileUtils.getImageCacheDir(getSelf());
        try {
            if (!TextUtils.isEmpty(cachePath)) {
                // The size shown is that of the cache path's parent directory, so it covers more
                // than the image cache alone. ClearCacheTask later deletes this same directory.
                cacheDir = new File(cachePath).getParentFile();
                String formattedSize = FileUtils.formatSize(FileUtils.getDirSize(cacheDir));
                // A formatted size of ".00B" is shown as "0 ", the same text ClearCacheTask sets
                // after clearing.
                if (formattedSize.equals(".00B")) {
                    clearCacheText.setText("0 ");
                } else {
                    clearCacheText.setText(formattedSize);
                }
            }
        } catch (Exception e) {
            // A failure while measuring only leaves the cache text unchanged; cacheDir may already
            // be assigned, so clearing can still run.
            e.printStackTrace();
        }

        //Notification
        //Sound
        CompoundButton mSoundButton = (CompoundButton) findViewById(R.id.setting_notify_sound_toggle);
        // The stored value is applied before the listener is attached, so loading it does not
        // write it back to preferences.
        mSoundButton.setChecked(isNotifySound());
        mSoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setNotifySound(isChecked);
            }
        });

        //Vibrate
        CompoundButton mVibrateButton = (CompoundButton) findViewById(R.id.setting_notify_vibrate_toggle);
        mVibrateButton.setChecked(isNotifyVibrate());
        mVibrateButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setNotifyVibrate(isChecked);
            }
        });
    }

    @Override
    protected void showEmptyLayout() {
        // Only sets the content layout; the toolbar and views are bound in onLoadData.
        setContentView(R.layout.activity_setup);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_aboutmy_relayout:
                WeActivity.start(getSelf());
                break;
            case R.id.set_modify_profile_relayout:
                // Without a session user, profile editing is refused with a toast and the local
                // session is cleared via logout().
                if (AppContext.getInstance().getSession().getUser() != null) {
                    RegisterActivity.start(getSelf());
                } else {
                    UiUtils.showToast(getSelf(), getString(R.string.login_null));
                    logout();
                }
                break;
            case R.id.set_clear_cache_relayout:
                // A null cacheDir means no cache path was found, and the tap is ignored.
                if (cacheDir != null) {
                    new ClearCacheTask().execute(cacheDir);
                }
                break;
            case R.id.set_exit_current_account_relayout:
                // The dialog reports its buttons back to onClick below, where button_accept starts
                // the logout request; any other id falls to default and does nothing.
                ConfirmDialog mConfirm = new ConfirmDialog(getSelf(), "提示", "是否退出当前帐号？");
                mConfirm.setPositiveListener(this);
                mConfirm.setNegativeListener(this);
                mConfirm.show();
                break;
            case R.id.button_accept:
                requestLogout();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes cacheDir and Glide's disk cache on a background thread, with the loading indicator
     * shown for the duration.
     */
    private class ClearCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Void doInBackground(File... params) {
            try {
                FileUtils.deleteDir(params[0]);
                // Glide's disk cache must be cleared off the main thread. Both steps share one
                // try, so an exception from deleteDir skips this call, and errors are only logged.
                Glide.get(SetUpActivity.this).clearDiskCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideLoading();
            // The text is reset to "0 " even if deletion failed, because doInBackground swallows
            // errors.
            clearCacheText.setText("0 ");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }


}
