/*
 * A Button that draws a fading white rectangle over itself on a schedule. startFlash arms a
 * self-reposting runnable; each run stamps litAt and invalidates. onDraw then paints the veil with
 * an alpha that falls from 160 to 0 over FLASH_MILLIS, requesting frames until the veil has faded.
 * Detaching from the window removes the runnable and resets the flag.
 */
package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Call-to-action button that flashes when asked: each flash lights it with a white veil that fades
 * out. startFlash(count, intervalMillis) flashes count times (negative: as long as the button is in
 * a window), one flash every intervalMillis. Asking again while it flashes changes nothing, so the
 * factory may ask on every layout pass.
 */
public class FlashButton extends Button {
    private static final int FLASH_MILLIS = 300;
    private final Paint veil = new Paint();
    private boolean flashing;
    private int remaining;
    private int interval;
    /**
     * Uptime of the latest flash. It is -1 until the first flash, so onDraw draws no veil before
     * then.
     */
    private long litAt = -1;

    private final Runnable flash = new Runnable() {
        @Override
        public void run() {
            litAt = SystemClock.uptimeMillis();
            invalidate();
            // A negative count is never decremented and so never reaches 0, and the flash repeats
            // until the button is detached. With count 3, the runs go 3→2→1→0 and stop after three
            // flashes.
            if (remaining > 0) {
                remaining--;
            }
            if (remaining == 0) {
                flashing = false;
            } else {
                postDelayed(this, interval);
            }
        }
    };

    public FlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        veil.setColor(Color.WHITE);
    }

    public void startFlash(int count, int intervalMillis) {
        if (flashing || count == 0) {
            return;
        }
        flashing = true;
        remaining = count;
        // The interval is at least one flash long, so each veil fades fully before the next: 100
        // ms becomes 300 ms.
        interval = Math.max(intervalMillis, FLASH_MILLIS);
        post(flash);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long age = SystemClock.uptimeMillis() - litAt;
        if (litAt >= 0 && age < FLASH_MILLIS) {
            // Alpha falls linearly from 160 to 0; 150 ms into a flash gives 160 × 150 / 300 = 80.
            veil.setAlpha((int) (160 * (FLASH_MILLIS - age) / FLASH_MILLIS));
            canvas.drawRect(0, 0, getWidth(), getHeight(), veil);
            // Frames keep being requested only while the veil is still visible.
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(flash);
        // Reset so that a startFlash after reattaching is not ignored as already flashing.
        flashing = false;
        super.onDetachedFromWindow();
    }
}
