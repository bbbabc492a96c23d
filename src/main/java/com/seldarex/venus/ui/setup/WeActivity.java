/*
 * About screen: it shows the app's version name from AppContext settings and two rows that open
 * the terms of service and FAQ pages in WebActivity, titled from string resources. showEmptyLayout
 * sets the layout and toolbar. onLoadData fills the version text and makes this activity the click
 * listener for both rows.
 */
package com.seldarex.venus.ui.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.common.WebActivity;

public class WeActivity extends BaseActivity implements View.OnClickListener {

    public static void start(Context context) {
        context.startActivity(new Intent(context, WeActivity.class));
    }

    @Override
    protected void onLoadData(Bundle bundle) {
        super.onLoadData(bundle);
        TextView txt = (TextView) findViewById(R.id.we_versionname_txt);
        // The version comes from the app settings at display time, prefixed with the version
        // label.
        txt.setText("版本号 " + AppContext.getInstance().getSettings().getVersionName());
        RelativeLayout mPolicy = (RelativeLayout) findViewById(R.id.we_policy_relayout);
        RelativeLayout mCommonProblem = (RelativeLayout) findViewById(R.id.we_common_problem_relayout);
        mPolicy.setOnClickListener(this);
        mCommonProblem.setOnClickListener(this);
    }

    @Override
    protected void showEmptyLayout() {
        // The toolbar is set up together with the layout here, so it is ready before onLoadData
        // runs its lookups.
        setContentView(R.layout.activity_we);
        Toolbar mToolBar = (Toolbar) findViewById(R.id.actionbar_toolbar);
        mToolBar.setTitle(getString(R.string.aboutmy));
        mToolBar.setNavigationIcon(R.drawable.icon_houtui);
        setSupportActionBar(mToolBar);
    }

    @Override
    public void onClick(View v) {
        // Only the two rows are handled; a click from any other view id is ignored.
        if (v.getId() == R.id.we_policy_relayout) {
            // 用户服务条款

            WebActivity.start(getSelf(), "http://site.example/tos.html",
                    getString(R.string.user_protocol));
        } else if (v.getId() == R.id.we_common_problem_relayout) {
            // 常见问题
            WebActivity.start(getSelf(), "http://site.example/faq.html",
                    getString(R.string.we_common_problem));
        }
    }
}
