/*
 * Supplies shared setup for the app's activities. onCreate sets a placeholder layout and runs the
 * subclass onInit hook. It then attaches an image picker and a full-screen loading overlay, locks
 * portrait, and runs the onLoadData hook. The picker receives the activity results and
 * camera-permission results routed here, and showImageSourceDialog starts it from a two-item
 * sheet. Back-press exit confirmation, a two-step push subscription and logout to the login screen
 * are also offered to subclasses.
 */
package com.seldarex.venus.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.PushSubscribeRequest;
import com.seldarex.venus.api.request.ApiModels.BaseResponse;
import com.seldarex.venus.api.request.ApiModels.PushTokenResponse;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.ui.login.LoginRegisterActivity;
import com.seldarex.venus.ui.widget.ActionSheet;
import com.seldarex.venus.ui.widget.LoadingHud;
import com.seldarex.venus.util.ImagePicker;
import com.seldarex.venus.util.PrefsHelper;
import com.seldarex.venus.util.UiUtils;

import java.util.List;

public class BaseActivity extends android.support.v7.app.AppCompatActivity implements ImagePicker.OnImagesSelectedListener {

    /**
     * Created in setupWindow during onCreate, so it is null until then; showLoading and
     * hideLoading use it without a null check.
     */
    public LoadingHud hud;
    /**
     * Still null while onInit runs; it is built in setupWindow.
     */
    protected ImagePicker imagePicker;
    private boolean exitConfirmEnabled = false;
    /**
     * Time in milliseconds of the back press that last showed the exit toast; starting at 0 puts
     * the first press outside the 1500 ms window.
     */
    private long lastBackPressTime = 0;

    /**
     * The title is set before the toolbar becomes the action bar, and the up arrow is enabled only
     * after setSupportActionBar, because getSupportActionBar returns this toolbar only from then
     * on. Pressing the arrow reaches onOptionsItemSelected as android.R.id.home.
     */
    protected Toolbar setupToolbar(int viewId, String subTitle) {
        Toolbar toolbar = (Toolbar) findViewById(viewId);
        toolbar.setTitle(subTitle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return toolbar;
    }

    /**
     * Runs after onInit, once showEmptyLayout has set the layout; addContentView then stacks the
     * hud above that content.
     */
    private void setupWindow() {
        imagePicker = new ImagePicker(this);
        imagePicker.setListener(this);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.background));
        // 显示加载对话框
        createHud(this);
        // 横竖屏切换初始化
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    /**
     * Stores the new overlay in hud as well as returning it, and stretches it over the whole
     * window.
     */
    protected LoadingHud createHud(Context context) {
        hud = new LoadingHud(context);
        addContentView(hud.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return hud;
    }

    protected void onInit(Bundle savedInstanceState) {
    }

    /**
     * Step 1 fetches the push connection info for this device, step 2 posts the received push token.
     */
    protected void subscribePush(int step, String pushToken) {
        PushSubscribeRequest request = new PushSubscribeRequest(step);
        // Both steps run with the waiting and error-message flags off.
        request.showWaiting = false;
        request.showErrMsg = false;
        // Step 1 is sent only when the Android ID is non-empty; without it neither step runs. A
        // step other than 1 or 2 builds the request and sends nothing.
        if (step == 1) {
            String udid = AppContext.getInstance().getDeviceInfo().getAndroidId();
            if (!TextUtils.isEmpty(udid)) {
                request.setWithVersion(false);
                request.setUdid(udid);
                // Sent as a GET without the version; only its success listener leads on to step 2.
                request.get(getSelf(), new BaseRequest.SuccessListener() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        PushTokenResponse subscribeResponse = (PushTokenResponse) response;
                        // Stores the returned data in the session, broadcasts a connect action
                        // carrying data.ws as connect_url, then posts data.push_token as step 2.
                        AppContext.getInstance().getSession().setUpdateInfo(subscribeResponse.data);
                        Intent intent = new Intent("com.seldarex.venus.websocket.action.connect");
                        intent.putExtra("connect_url", subscribeResponse.data.ws);
                        BaseActivity.this.sendBroadcast(intent);
                        BaseActivity.this.subscribePush(2, subscribeResponse.data.push_token);
                    }
                }, null, getPageName());
            }
        } else if (step == 2) {
            request.setPns("wspns");
            request.setPush_token(pushToken);
            request.setWithVersion(true);
            // Posted with no success or error listener, so the outcome of step 2 is not observed
            // here.
            request.post(getSelf(), null, null, getPageName());
        }
    }

    protected void onLoadData(Bundle savedInstanceState) {
    }

    protected void setExitConfirmEnabled(boolean exitConfirmEnabled) {
        this.exitConfirmEnabled = exitConfirmEnabled;
    }

    protected void showEmptyLayout() {
        setContentView(R.layout.activity_empty);
    }

    protected void exitActivity() {
        finish();
    }

    /**
     * Simple class name of the concrete subclass, passed as the page name with each push request.
     */
    protected String getPageName() {
        return this.getClass().getSimpleName();
    }

    protected SharedPreferences getAppPreferences() {
        return PrefsHelper.getPrefs(this, "app");
    }

    /**
     * Logs out through AppContext, then opens the login screen with a slide-up entry and a
     * fade-out exit.
     */
    public void logout() {
        AppContext.getInstance().logout();
        startActivity(new Intent(this, LoginRegisterActivity.class));
        overridePendingTransition(R.anim.startactivity_up_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the picker so camera and gallery returns can reach
        // onImagesReady; a subclass overriding this must call super or the picker sees nothing.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must exist before setupWindow adds the hud over it, and
        // onLoadData is the first hook in which imagePicker and hud are set.
        super.onCreate(savedInstanceState);
        showEmptyLayout();
        onInit(savedInstanceState);
        setupWindow();
        onLoadData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With confirmation on, a press more than 1500 ms after the last counted one shows
                // a toast and is consumed; a press within 1500 ms falls through to the default
                // back handling. Example: presses at 10000 and 11000 give a toast and then the
                // default; presses at 10000 and 12000 toast twice.
                if (exitConfirmEnabled) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastBackPressTime > 1500) {
                        UiUtils.showToast(this, getString(R.string.confirm_exit));
                        lastBackPressTime = currentTime;
                        return true;
                    }
                }
                // fall through
            default:
                return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes through exitActivity, so subclasses can replace the default
                // finish.
                exitActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 101 matches the code sent by requestCameraPermission.
            case 101: {
                boolean permissionGranted = false;
                // Every result must be granted, and the first denial stops the loop. An empty
                // result array leaves the flag false, so the toast shows.
                for (int r:
                        grantResults) {
                    if (r == PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = true;
                    } else {
                        permissionGranted = false;
                        break;
                    }
                }

                if (permissionGranted) {
                    if (imagePicker != null) {
                        // Once granted, the camera capture starts right away.
                        imagePicker.startCameraCapture();
                    }
                } else {
                    Toast.makeText(this, "请打开相机权限!", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void showLoading() {
        hud.show();
    }

    public void hideLoading() {
        hud.hide();
    }

    @Override
    public void onImagesReady(ImagePicker imagePicker, List<String> paths, List<Bitmap> bitmaps, int requestFrom) {}

    public ImagePicker getImagePicker() {
        return imagePicker;
    }

    public void showImageSourceDialog() {
        ActionSheet.builder(this, getSupportFragmentManager())
                .setCancelText(getString(R.string.cancel))
                .setItems(getString(R.string.image_from_camera), getString(R.string.image_from_gallery))
                .setCancelable(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onItemClick(ActionSheet actionSheet, int index) {
                        // Indexes follow the order given to setItems, 0 for camera and 1 for
                        // gallery; any other index does nothing.
                        if (index == 0) {
                            imagePicker.startCameraCapture();
                        } else if (index == 1) {
                            imagePicker.pickPhotos();
                        }
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }
                })
                .show();
    }

    protected BaseActivity getSelf() {
        return this;
    }

    protected void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The answer arrives in onRequestPermissionsResult under code 101.
     */
    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                101);
    }
}
