/*
 * Links the login WebView to LoginActivity: the refresh indicator shows while a page loads, and
 * each starting URL is checked by handleAuthRedirect.
 */
package com.elvaza.Stellio.Activities;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class LoginWebViewClient extends WebViewClient {
    final LoginActivity activity;

    LoginWebViewClient(LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
        super.onPageStarted(view, url, favicon);

        activity.pullToRefreshAttacher.setRefreshing(true);
        // Checking at page start lets the redirect be handled before its page finishes loading.
        activity.handleAuthRedirect(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        activity.pullToRefreshAttacher.setRefreshing(false);
    }

}
