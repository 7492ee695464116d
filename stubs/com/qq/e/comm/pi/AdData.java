// Stand-in for the Tencent ad SDK (GDT / 优量汇), which is not served: no ad is ever shown.
package com.qq.e.comm.pi;

/** Data bound to an express ad view; 2 means a video ad. */
public interface AdData {
    int getAdPatternType();
}
