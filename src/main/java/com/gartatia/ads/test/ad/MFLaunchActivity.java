/*
 * Launcher step that starts MFUnitySplashAdActivity and finishes itself, so it does not stay in
 * the back stack.
 */
package com.gartatia.ads.test.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MFLaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, MFUnitySplashAdActivity.class);
        startActivity(intent);
        this.finish();
    }
}
