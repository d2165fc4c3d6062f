/*
 * Opens the page's URL in a WebView with JavaScript on and keeps navigation inside the view. A
 * plain WebViewClient keeps link taps in place, back walks the page history first, and detaching
 * destroys the WebView.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnoVo.DanMuKu.Main.model.WebPageData;
import com.xmodgamesmax.R;

/** A web page in the floating window (view 1805): the title and URL of its WebPageData. */
public class WebPageView extends BaseMiddleView {
    private WebView webView;

    public WebPageView(Context context, Object arg) {
        super(context, arg);
        WebPageData page = (WebPageData) arg;
        setActionBarTitle(page.title);
        showBackButton();

        View view = LayoutInflater.from(context).inflate(R.layout.float_view_web_page, null);
        webView = (WebView) view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a client, link taps would leave for another app. The default WebViewClient loads
        // them here.
        webView.setWebViewClient(new WebViewClient());
        addContentView(view);
        webView.loadUrl(page.url);
    }

    @Override
    protected void onBackKey() {
        // Back steps through the WebView's history first. Only on the first page does it fall
        // through to close the floating page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackKey();
        }
    }

    @Override
    public void onDetach() {
        // Destroyed on detach, so this view can't load anything afterwards.
        webView.destroy();
    }
}
