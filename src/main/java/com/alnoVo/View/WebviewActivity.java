/*
 * Opens a page in a WebView with JavaScript enabled, titles it from the intent, and swaps the
 * WebView for an error view when the page itself fails to load.
 */
package com.alnoVo.View;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alnoVo.View.Base.BaseActivity;
import com.xmodgamesmax.R;

/** A web page: shows the "title" extra and loads the "url" extra; a page that fails to load shows web_error. */
public class WebviewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ((TextView) findViewById(R.id.webview_title)).setText(getIntent().getStringExtra("title"));
        final View errorView = findViewById(R.id.webview_error);
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failing main page hides the WebView; a failing image or script inside a
                // loaded page does not.
                if (request.isForMainFrame()) {
                    errorView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
