/*
 * A Button that animates a light band purely from onDraw. startFlash records a start time. Each
 * draw finds its phase in a 2000 ms cycle of 800 ms sweep and 1200 ms pause, paints a gradient
 * band during the sweep and schedules the next frame. No runnable is kept; clearing the flag on
 * detach makes later draws stop scheduling frames.
 */
package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The EFFECT_7 call to action: once startFlash() is called, a band of light sweeps across the
 * button, then pauses, again and again while the button is in a window. Asking again while it
 * flashes changes nothing.
 */
public class FlashButtonForEffect7 extends Button {
    private static final int SWEEP_MILLIS = 800;
    private static final int PAUSE_MILLIS = 1200;
    private final Paint band = new Paint();
    private boolean flashing;
    private long startedAt;

    public FlashButtonForEffect7(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startFlash() {
        if (flashing) {
            return;
        }
        flashing = true;
        startedAt = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!flashing) {
            return;
        }
        // Phase within one cycle of 800 + 1200 = 2000 ms, counted from startFlash.
        long t = (SystemClock.uptimeMillis() - startedAt) % (SWEEP_MILLIS + PAUSE_MILLIS);
        if (t >= SWEEP_MILLIS) {
            // During the pause nothing is drawn, and a single redraw is scheduled for the start of
            // the next sweep; t = 1500 waits 500 ms.
            postInvalidateDelayed(SWEEP_MILLIS + PAUSE_MILLIS - t);
            return;
        }
        float bandWidth = getWidth() / 3f;
        // The band, a third of the width, moves from just off the left edge to just off the right.
        // For width 300 at t = 400, left = -100 + 400 × 400 / 800 = 100.
        float left = -bandWidth + (getWidth() + bandWidth) * t / SWEEP_MILLIS;
        band.setShader(new LinearGradient(left, 0, left + bandWidth, 0, new int[]{0x00FFFFFF, 0x99FFFFFF, 0x00FFFFFF},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(left, 0, left + bandWidth, getHeight(), band);
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared so startFlash works again after reattaching; until it is called, draws schedule
        // no frames.
        flashing = false;
        super.onDetachedFromWindow();
    }
}
