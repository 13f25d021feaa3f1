package com.lorrefen.chargingpile;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra (agreement, about us, comment notice).
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        // Only a WebViewClient is set, so every other setting, JavaScript included, keeps the
        // WebView default.
        WebView webView = (WebView) findViewById(R.id.wv_content);
        // Links are followed inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
