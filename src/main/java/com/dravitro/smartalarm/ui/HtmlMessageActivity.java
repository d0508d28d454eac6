/*
 * createIntent stores the page URI as the intent data and the message id as an extra. onCreate
 * loads that URI in a WebView that fills the screen, routes every link through a LinkHandler, and
 * finishes when the handler calls onLinkFinished.
 */
package com.dravitro.smartalarm.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravitro.backend.settings.AppMessageManager;
import com.dravitro.smartalarm.ui.widget.MainMenuController;

/**
 * Shows an offer's downloaded HTML page. Its links go to the app's link handler, and the offer
 * counts as seen once shown.
 */
public class HtmlMessageActivity extends BaseActivity implements MainMenuController.LinkHandler.LinkFinishListener {

    public static Intent createIntent(Activity activity, String appMsgId, String htmlUri) {
        return new Intent(activity, HtmlMessageActivity.class).setData(Uri.parse(htmlUri))
                .putExtra("app_msg_id", appMsgId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MainMenuController.LinkHandler linkHandler =
                new MainMenuController.LinkHandler(this, this, getSessionManager(), this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True keeps the WebView from loading the link itself; false lets it open the link
                // in place.
                return linkHandler.handleLink(url);
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getDataString());
        // Only on first creation, so recreating the activity does not mark the message again.
        if (savedInstanceState == null) {
            new AppMessageManager(this).setSeen(getIntent().getStringExtra("app_msg_id"), true, false);
        }
    }

    @Override
    public void onLinkFinished() {
        finish();
    }

    @Override
    public void onHostRefresh() {
    }
}
