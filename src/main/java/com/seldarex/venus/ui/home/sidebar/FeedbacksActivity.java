/*
 * Collects a feedback text and posts it. Both the toolbar done item and the keyboard's done action
 * go through submitFeedback. That method rejects text that is empty after trimming with a toast,
 * and on success it shows a confirmation toast and closes the screen. Setup focuses the input and
 * opens the keyboard after a 200 ms delay.
 */
package com.seldarex.venus.ui.home.sidebar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.HelpRequest;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.util.HandlerPoster;
import com.seldarex.venus.util.UiUtils;

public class FeedbacksActivity extends BaseActivity implements TextView.OnEditorActionListener {
    private EditText inputEdit;
    // Held here so the delayed task outlives onLoadData: HandlerPoster keeps tasks only through itself.
    private HandlerPoster handler = new HandlerPoster();

    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbacksActivity.class);
        context.startActivity(intent);
    }

    private void submitFeedback() {
        String content;
        // Trimmed first, so whitespace-only input such as "   " becomes empty and gets the toast
        // instead of a request.
        content = inputEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            UiUtils.showToast(getSelf(), getString(R.string.post_content));
        } else {
            HelpRequest helpRequest = new HelpRequest(HelpRequest.USERS_MISCSHELPS_FEEDBACKS);
            helpRequest.setContent(content);
            helpRequest.post(getSelf(), new BaseRequest.SuccessListener() {
                @Override
                public void onSuccess(ApiModels.BaseResponse response) {
                    UiUtils.showToast(getSelf(), getString(R.string.feedback_content_ok));
                    finish();
                }
            }, null, getPageName());
        }
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);
        toolbar.setTitle(getString(R.string.feedback_title));
        toolbar.setNavigationIcon(R.drawable.icon_houtui);
        setSupportActionBar(toolbar);
        inputEdit = (EditText) findViewById(R.id.feedbacks_edit);
        inputEdit.setFocusable(true);
        inputEdit.setFocusableInTouchMode(true);
        inputEdit.requestFocus();
        // The done action combined with single-line text input gives the keyboard a done key,
        // which arrives in onEditorAction.
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        inputEdit.setOnEditorActionListener(this);
        // The keyboard is requested 200 ms after setup, once focus has been requested on the input
        // above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UiUtils.showKeyboard(getSelf(), inputEdit);
            }
        }, 200L);
    }

    @Override
    protected void showEmptyLayout() {
        setContentView(R.layout.activity_feedbacks);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.menu_done) {
            submitFeedback();
        }
        // The superclass still receives every item, including menu_done, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitFeedback();
        }
        // Returning false lets the editor's default done handling run after the submit.
        return false;
    }
}
