// Plain stand-in for GDT's (Tencent) ad SDK: result of caching a native video.
package com.qq.e.ads.nativ;

public interface VideoPreloadListener {
    void onVideoCached();

    void onVideoCacheFailed(int errorCode, String msg);
}
