// Plain stand-in for GDT's (Tencent) ad SDK: the size of an express ad in dp (-1 = full width).
package com.qq.e.ads.nativ;

public class ADSize {
    public static final int AUTO_HEIGHT = -2;
    final int width;
    final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
