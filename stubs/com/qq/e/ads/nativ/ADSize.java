// Stand-in for the Tencent ad SDK (GDT / 优量汇), which is not served: no ad is ever shown.
package com.qq.e.ads.nativ;

/** Requested size of an express ad. */
public class ADSize {

    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    private final int width;
    private final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
