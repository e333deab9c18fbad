// Plain stand-in for GDT's (Tencent) ad SDK: where a native video plays (a solid-colour area).
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
