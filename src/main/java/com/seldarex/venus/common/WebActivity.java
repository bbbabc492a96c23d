/*
 * Hosts a WebView that loads a URL from the intent and shows a toolbar title from the intent. If
 * no title was passed, the first loaded page's title is used. After each page load it runs a
 * script that passes the page's description meta tag back through a JavaScript bridge into a
 * field. When the title matches the qianbao string resource, navigation to the configured login
 * path is intercepted. The URL is then posted as an AuthCodeEvent on EventBus instead of being
 * loaded.
 */
package com.seldarex.venus.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.seldarex.venus.R;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.util.Events;

import de.greenrobot.event.EventBus;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout headerContainer;
    private LinearLayout footerContainer;
    private ProgressBar progressBar;
    private WebView webView;

    private String title = "";
    private String url = "";
    private String pageTitle = "";
    private String description = "";
    private boolean forward = false;

    /**
     * Opens the page with forward set to false.
     */
    public static void start(Context context, String url, String title) {
        launch(context, url, title, false);
    }

    public static void launch(Context context, String url, String title, boolean forward) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("forward", forward);
        context.startActivity(intent);
    }

    /**
     * Stores the URL even when empty, but loads only a non-empty one.
     */
    public void loadUrl(String url) {
        this.url = url;
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Valid only after onLoadData has looked up the containers.
     */
    public void addFooterView(View v) {
        footerContainer.addView(v);
    }

    public void addHeaderView(View v) {
        headerContainer.addView(v);
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            url = intent.getStringExtra("url");
            forward = intent.getBooleanExtra("forward", false);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.icon_houtui);
        setSupportActionBar(toolbar);

        headerContainer = (LinearLayout) findViewById(R.id.web_header_container);
        footerContainer = (LinearLayout) findViewById(R.id.web_footer_container);
        progressBar = (ProgressBar) findViewById(R.id.web_progress);
        webView = (WebView) findViewById(R.id.web_web_view);
        // Hidden until onPageStarted reports a load.
        progressBar.setVisibility(View.GONE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Calls the "handler" bridge with the first description meta tag's content. If a
                // page has no such tag, the script throws before the call and description keeps
                // its previous value.
                view.loadUrl("javascript:window.handler.data(document.getElementsByName('description')[0].getAttribute('content'));");
                progressBar.setVisibility(View.GONE);
                // Fills the title only while it is empty, so later pages do not replace it.
                if (TextUtils.isEmpty(WebActivity.this.title)) {
                    WebActivity.this.title = view.getTitle();
                    WebActivity.this.setTitle(WebActivity.this.title);
                }
                // Unlike title, this is refreshed on every finished page.
                pageTitle = view.getTitle();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                if (getString(R.string.qianbao).equals(title)) {
                    // 拦截钱包登录界面
                    String compareUrl = Uri.parse(url).getPath() + "?code=";
                    if (compareUrl.equals(UrlConstants.qianbaoLoginUrl)) {
                        // On a match, loading stops, the event carries the URL, the cache is
                        // cleared, and returning true keeps the WebView from navigating.
                        webView.stopLoading();
                        Events.AuthCodeEvent event = new Events.AuthCodeEvent();
                        if (AppContext.getInstance().getSettings().getNetPrivate() == 0) {
                            // Only a plain "http://" scheme is upgraded; an https URL is kept as is.
                            event.code = url.replaceFirst("^http://", "https://");
                        } else {
                            event.code = url;
                        }
                        EventBus.getDefault().post(event);
                        webView.clearCache(true);
                        handled = true;
                    } else {
                        // Non-matching URLs fall back to the default handling, which lets the
                        // WebView load them.
                        handled = super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    handled = super.shouldOverrideUrlLoading(view, url);
                }
                return handled;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge name "handler" must match window.handler in the script run in onPageFinished,
        // and it works only because JavaScript is enabled just above.
        webView.addJavascriptInterface(new Handler(), "handler");
        // The user agent comes from app settings, so the server sees the same string for every
        // page in this view.
        webView.getSettings().setUserAgentString(AppContext.getInstance().getSettings().getUserAgent());
        loadUrl(url);
    }

    @Override
    protected void showEmptyLayout() {
        setContentView(R.layout.activity_web);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionBar_back:
                finish();
                break;
            default:
                break;
        }
    }

    public void removeFooterView(View view) {
        footerContainer.removeView(view);
    }

    public void removeHeaderView(View view) {
        headerContainer.removeView(view);
    }

    /**
     * The annotation is what exposes data to page scripts; it is called on the WebView's bridge
     * thread, not the UI thread.
     */
    class Handler {
        @JavascriptInterface
        public void data(String description) {
            WebActivity.this.description = description;
        }
    }
}
