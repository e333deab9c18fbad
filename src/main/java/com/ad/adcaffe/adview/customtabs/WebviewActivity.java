/*
 * Shows the URL passed in the launching intent in a full-screen WebView with close, back and
 * forward controls. The shared webViewClient keeps http and https loads inside the WebView and
 * hands any other scheme to an outside activity. After each page load it shows the back or forward
 * button only when history allows. Downloads are not handled in place: the listener reopens the
 * download URL in a Custom Tab and sets shouldCloseWhenResume, so the next onResume finishes this
 * activity when the user comes back.
 */
package com.ad.adcaffe.adview.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.browser.customtabs.CustomTabsIntent;

import com.ad.adcaffe.network.Constant;

import net.vallara.ads.R;

public class WebviewActivity extends Activity {

    /**
     * Callers put the page address under this key; onCreate reads it once and passes it straight
     * to loadUrl.
     */
    public static final String EXTRA_URL = "extra.url";

    /**
     * Kept so the inner download listener can use the activity as the Context for Custom Tab
     * animations and launching.
     */
    private Activity mActivity;

    private AppCompatImageView closeButton;

    private AppCompatImageView backButton;

    private AppCompatImageView forwardButton;

    private WebView webView;

    /**
     * Set only after a download URL has been handed to a Custom Tab; onResume then finishes this
     * activity instead of showing the old page again.
     */
    private boolean shouldCloseWhenResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mActivity=this;

        closeButton=(AppCompatImageView)findViewById(R.id.webview_activity_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url=getIntent().getStringExtra(EXTRA_URL);

        webView = (WebView) findViewById(R.id.webview);
        // The client is attached before loadUrl so the first page's redirects and its finish event
        // already go through it.
        webView.setWebViewClient(webViewClient);
        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode exists only from Lollipop (API 21), hence the version check;
            // compatibility mode lets an https page load some http content.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Links the WebView treats as downloads are routed to the inner listener, which opens them
        // in a Custom Tab.
        webView.setDownloadListener(new AdCaffeWebViewDownLoadListener());
        webView.loadUrl(url);

        backButton = (AppCompatImageView)findViewById(R.id.webview_activity_back_button);
        // Both navigation buttons start hidden; onPageFinished reveals them once there is history
        // to move through.
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no history left, back acts like the close button.
                if(webView.canGoBack())
                    webView.goBack();
                else
                    finish();
            }
        });

        forwardButton=(AppCompatImageView)findViewById(R.id.webview_activity_forward_button);
        forwardButton.setVisibility(View.INVISIBLE);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView.canGoForward()){
                    webView.goForward();
                }
            }
        });

    }

    /**
     * Reads the activity's webView and button fields, so it relies on onCreate having assigned
     * them before the first page finishes.
     */
    private WebViewClient webViewClient=new WebViewClient() {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Context context = view.getContext();
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (!TextUtils.isEmpty(scheme) && !scheme.equals("http") && !scheme.equals("https")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing component and selector leaves the URL alone to decide which
                    // activity receives the intent.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // NEW_TASK is needed because the start goes through the application context,
                    // not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // When no activity can handle the scheme, nothing starts, but true is still
                    // returned so the WebView does not load the URL itself.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.getApplicationContext().startActivity(intent);
                    }
                    return true;
                }
            }catch(Throwable e){
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Visibility is recomputed after every finished page, so the buttons follow history
            // after links, goBack and goForward alike.
            if(webView.canGoBack()){
                backButton.setVisibility(View.VISIBLE);
            }
            else {
                backButton.setVisibility(View.INVISIBLE);
            }
            if(webView.canGoForward()){
                forwardButton.setVisibility(View.VISIBLE);
            }
            else {
                forwardButton.setVisibility(View.INVISIBLE);
            }
            super.onPageFinished(view, url);
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key walks WebView history first; only with none left does default
        // handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // finish is requested before super.onResume, which the lifecycle still requires to be
        // called.
        if(shouldCloseWhenResume)
            finish();
        super.onResume();
    }

    private class AdCaffeWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            try {
                Log.i(Constant.LOG_TAG, "url=" + url);
                Log.i(Constant.LOG_TAG, "userAgent=" + userAgent);
                Log.i(Constant.LOG_TAG, "contentDisposition=" + contentDisposition);
                Log.i(Constant.LOG_TAG, "mimetype=" + mimetype);
                Log.i(Constant.LOG_TAG, "contentLength=" + contentLength);


                Uri uri = Uri.parse(url);

                CustomTabsIntent.Builder builder=new CustomTabsIntent.Builder();
                // The same slide animations are used when the tab opens and when it exits.
                builder.setStartAnimations(mActivity, R.anim.slide_in_right, R.anim.slide_out_left);
                builder.setExitAnimations(mActivity, R.anim.slide_in_right, R.anim.slide_out_left);
                CustomTabsIntent intent = builder.build();
                String packageName = CustomTabsHelper.getPackageNameToUse(mActivity);
                // The tab is pinned to the package the helper returns; with null or an empty name
                // the intent stays unpinned and the system picks the handler.
                if (packageName != null && packageName.length() > 0) {
                    intent.intent.setPackage(packageName);
                }

                intent.launchUrl(mActivity, uri);
                // Set only after launchUrl returns without throwing, so a failed launch leaves
                // this page open.
                shouldCloseWhenResume=true;
            }catch (Exception e){
                e.printStackTrace();
                Log.i(Constant.LOG_TAG, "download failed");
            }
        }
    }
}
