// Plain stand-in for GDT's (Tencent) ad SDK: one express ad, a solid-colour strip with a close
// button. Exposure is reported once the rendered view is on screen; clicks and close as they come.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

import com.qq.e.comm.managers.GdtSdk;

public class NativeExpressADView extends FrameLayout {
    private final NativeExpressAD.NativeExpressADListener listener;
    private boolean rendered;
    private boolean exposed;
    private boolean destroyed;

    NativeExpressADView(Context context, ADSize size, String text, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new LayoutParams(size.width > 0 ? (int) (size.width * density) : -1,
                size.height > 0 ? (int) (size.height * density) : -2));
        GdtSdk.addPlainAd(this, text, 0xFF1E88E5, "\u00d7", new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    NativeExpressADView.this.listener.onADClicked(NativeExpressADView.this);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    setVisibility(GONE);
                    NativeExpressADView.this.listener.onADClosed(NativeExpressADView.this);
                }
            }
        });
    }

    /**
     * Always succeeds here. In the SDK, rendering can fail and report onRenderFail instead.
     */
    public void render() {
        GdtSdk.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && !rendered) {
                    rendered = true;
                    listener.onRenderSuccess(NativeExpressADView.this);
                    exposeIfShown();
                }
            }
        }, 0);
    }

    /**
     * Only sets a flag that silences later events. The SDK's destroy also releases the ad's
     * resources.
     */
    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        GdtSdk.post(new Runnable() {
            @Override
            public void run() {
                exposeIfShown();
            }
        }, 0);
    }

    private void exposeIfShown() {
        if (rendered && !exposed && !destroyed && isAttachedToWindow() && isShown()) {
            exposed = true;
            listener.onADExposure(this);
        }
    }
}
