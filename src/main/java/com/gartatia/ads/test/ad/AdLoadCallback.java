/*
 * Callback reporting an ad load's success, or finishing with a message string.
 */
package com.gartatia.ads.test.ad;

public interface AdLoadCallback {
    void onLoadSuccess();

    void onFinish(String msg);
}
