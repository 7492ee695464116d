/*
 * Serializable base model that stamps each instance with its creation time in seconds and reports
 * whether a given interval has passed since then.
 */
package com.zalratec.modal;

import app.common2.TimeUtil;

import java.io.Serializable;

/** 基本的数据模型类 */
public class ModelBase implements Serializable {
    public static final long serialVersionUID = 1;

    /** 创建时间 */
    public int mCreateTimestamp = TimeUtil.getCurrentSeconds();

    /** 获得创建时间 */
    public int getCreateTime() {
        return mCreateTimestamp;
    }

    /**
     * 判断当前时间与该数据的创建时间是否超出了所给的时间间隔的值。<br>
     * 如果所给时间为0，则该数据一直为未过期状态。
     *
     * @param interval 过期时间间隔，单位：秒
     */
    public boolean isExpired(int interval) {
        if (interval == 0) {
            return false;
        }

        // Example: created at 1000, now 1060, interval 60 gives expired, because reaching the
        // interval exactly already counts.
        return (TimeUtil.getCurrentSeconds() - mCreateTimestamp >= interval);
    }

    /**
     * 设置该数据的创建时间
     *
     * @param timestamp 创建时间
     */
    public void setCreateTime(int timestamp) {
        mCreateTimestamp = timestamp;
    }

}
