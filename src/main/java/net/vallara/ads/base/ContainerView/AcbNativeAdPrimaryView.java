/*
 * Shows one piece of ad media at a time inside this frame. Each fill method first calls clear,
 * which removes all children and destroys any WebView, then builds a new child. That child is an
 * ImageView loaded through loadImage, a WebView fed HTML with a centred progress image, or a view
 * the caller supplies. loadImage is static and package-visible, so the icon view shares its thread
 * hand-off: the fetch runs on AcbHandlerManager's work handler and the bitmap is set on its main
 * handler.
 */
package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Media slot of a native-ad layout. It holds one of: an image loaded from a URL, ad markup in a
 * WebView (with a progress image until the page has loaded), or a vendor's own view (video).
 */
public class AcbNativeAdPrimaryView extends FrameLayout {
    private static final String TAG = "AcbNativeAdPrimaryView";

    private ImageView normalImageView;
    private WebView webView;
    private ImageView progressBar;
    /**
     * Stays CENTER_CROP until changed; every image view created by fillNormalImageView copies it.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    public AcbNativeAdPrimaryView(Context context) {
        this(context, null);
    }

    public AcbNativeAdPrimaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fillNormalImageView(Context context, String imageUrl) {
        clear();
        normalImageView = new ImageView(context);
        normalImageView.setScaleType(scaleType);
        addView(normalImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        loadImage(normalImageView, imageUrl);
    }

    public void fillWebView(Context context, String adm) {
        clear();
        webView = new WebView(context);
        progressBar = new ImageView(context);
        progressBar.setImageResource(android.R.drawable.progress_indeterminate_horizontal);
        // Captured in a local because clear may null or replace the field before the page finishes
        // loading; the callback then still hides this page's own progress image.
        final ImageView progress = progressBar;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Added after the WebView, so it draws on top of it.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Null markup is loaded as an empty page, with no base URL.
        webView.loadDataWithBaseURL(null, adm == null ? "" : adm, "text/html", "utf-8", null);
    }

    /**
     * Shows a vendor's view (e.g. a video view); it must have no parent.
     */
    public void fillCustomView(View view) {
        clear();
        if (view != null) {
            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Scale type of the image view, applied now and to later images.
     */
    public void setImageViewScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        if (normalImageView != null) {
            normalImageView.setScaleType(scaleType);
        }
    }

    public ImageView getNormalImageView() {
        return normalImageView;
    }

    public WebView getWebView() {
        return webView;
    }

    public ImageView getProgressBar() {
        return progressBar;
    }

    private void clear() {
        removeAllViews();
        if (webView != null) {
            // Destroyed, not just detached, because the field is dropped here and the WebView is
            // never reused.
            webView.destroy();
        }
        normalImageView = null;
        webView = null;
        progressBar = null;
    }

    /**
     * Fetches url on the work thread and sets the bitmap on the main thread, unless the view has
     * been given another URL meanwhile. An empty URL clears the view.
     */
    static void loadImage(final ImageView imageView, final String url) {
        // The tag records which URL the view wants now, and results for any older URL are dropped
        // when they arrive. For example, load A and then B: if A's bitmap comes back last, the tag
        // is B and A's bitmap is ignored.
        imageView.setTag(url);
        // Cleared at once, so the old image is not shown while the new one loads, and nothing is
        // shown for an empty URL.
        imageView.setImageDrawable(null);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetchBitmap(url);
                // A failed fetch or undecodable data leaves the view blank, and nothing is
                // retried.
                if (bitmap == null) {
                    return;
                }
                // Views may only be changed on the main thread, hence this second post.
                AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetchBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds to connect and ten more to read; a timeout ends up in the catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, whether a bad URL, an HTTP error or an I/O error, is only logged at
            // debug level and becomes null.
            AcbLog.d(TAG, "image load failed " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
