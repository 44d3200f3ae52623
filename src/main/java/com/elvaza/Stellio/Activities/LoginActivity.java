/*
 * Runs the VK sign-in inside a WebView and returns the outcome to its caller as an activity
 * result. onCreate applies the saved language and clears cookies and cache. It then loads either
 * the auth URL or a URL passed in the valid_error extra. LoginWebViewClient reports each page
 * start to handleAuthRedirect, which turns the redirect into a token and user id result. A
 * pull-to-refresh header reloads the page and shows loading.
 */
package com.elvaza.Stellio.Activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.vk.VkAuth;

import java.util.Locale;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.HeaderVisibilityCallback;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class LoginActivity extends Activity implements uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {
    private WebView webView;
    PullToRefreshAttacher pullToRefreshAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout and title strings load in the chosen language.
        applyLanguage();
        setContentView(R.layout.login);

        //Используем новый экшн бар
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getResources().getString(R.string.authorization));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.icon_vk);


        webView = (WebView) findViewById(R.id.vkontakteview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Cache and cookies are cleared so no earlier VK session is reused and the login form
        // appears fresh.
        webView.clearCache(true);
        webView.setWebViewClient(new LoginWebViewClient(this));
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        String url;
        // When present, this extra is the URL to open instead of building a new auth URL.
        if (getIntent().hasExtra("valid_error")) {
            url = getIntent().getStringExtra("valid_error");
        } else {
            url = VkAuth.buildAuthUrl();
        }
        webView.loadUrl(url);

        //инициализируем пулл ту рифреш плагин
        DefaultHeaderTransformer delegateDefault = new DefaultHeaderTransformer();

        delegateDefault.setVisibilityCallback(new HeaderVisibilityCallback() {
            @Override
            public void onHeaderHidden() {
                getActionBar().show();
            }
        });
        pullToRefreshAttacher = new PullToRefreshAttacher(this, new Options.Builder().headerTransformer(delegateDefault).headerLayout(R.layout.default_header).build(), (FrameLayout) findViewById(R.id.ptr_container));
        PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefresh);
        pullToRefreshAttacher.setOnRefreshListener(this);
        pullToRefreshLayout.setPullToRefreshAttacher(pullToRefreshAttacher);
        pullToRefreshLayout.addAllChildrenAsPullable();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation ends without a token.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void applyLanguage() {
        SharedPreferences preferences = SettingsFragment.getPreferences((Context) this);
        String def = Locale.getDefault().getLanguage();
        // Values in the form "Name - code" keep only the part after " - "; plain values are used
        // as they are.
        String language = preferences.getString("language", def);
        if (language.contains(" - ")) {
            language = language.split(" - ")[1];
        }
        Locale locale = new Locale(language);
        // Both the JVM default and this activity's resources are switched, so later lookups use
        // the same locale.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        this.getResources().updateConfiguration(config, null);
    }

    @Override
    public void onRefreshStarted(View view) {
        webView.reload();
    }

    final void handleAuthRedirect(String url) {
        try {
            // Every page start passes through here; only URLs beginning with the redirect URL are
            // acted on.
            if (url == null || !url.startsWith(VkAuth.redirectUrl)) return;
            // A redirect carrying an error finishes without setResult, so the caller receives the
            // default RESULT_CANCELED.
            if (!url.contains("error=")) {
                // parseRedirect yields the token first and the user id second; the id is passed on
                // as a long.
                String[] vals = VkAuth.parseRedirect(url);
                Intent data = new Intent();
                data.putExtra("token", vals[0]);
                data.putExtra("user_id", Long.parseLong(vals[1]));
                setResult(RESULT_OK, data);
				ToastUtils.showToast(R.string.auth_success,this);
            }
            // A parsing failure jumps past finish, leaving the activity open on the current page.
            finish();
        } catch (Exception e) {
        }
    }
}
