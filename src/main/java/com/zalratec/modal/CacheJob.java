/*
 * Defines the contract for offline cache jobs. It includes network types, the status codes stored
 * in the database, priorities and a finish callback, plus the lifecycle operations a job exposes.
 * Status and NetType carry fixed integer values, so stored numbers convert back to constants.
 * Status.valueOf maps any unrecognised number to PAUSE.
 */
package com.zalratec.modal;

import java.util.LinkedList;

/**
 * 离线缓存任务
 */
public interface CacheJob {

    /** 网络类型 */
    enum NetType {
        NONE(0),
        WIFI(1),
        MOBILE(2);

        /**
         * Fixed integer for each network type, independent of the enum's declaration order.
         */
        public final int value;

        NetType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** 任务状态，数值存在数据库的 status 列里（默认 1 = WAITING） */
    enum Status {
        WAITING(1),
        RUNNING(2),
        PAUSE(3),
        DELETED(4),
        REFRESH(5);

        public final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** 未知的数值按 PAUSE 处理 */
        public static Status valueOf(int value) {
            // Linear search over the five constants. A stored 0 or 6 matches none of them and
            // falls through to PAUSE. This int overload sits beside the enum's built-in
            // valueOf(String).
            for (Status s : values()) {
                if (s.value == value) {
                    return s;
                }
            }
            return PAUSE;
        }
    }

    /** 任务优先级 */
    enum Priority {
        /**
         * No numeric values here, so any ordering relies on declaration order: HIGH, NORMAL, LOW.
         */
        HIGH,
        NORMAL,
        LOW
    }

    /** 任务结束通知 */
    interface NotifyJobFinish {
        void notifyJobFinish();
    }

    boolean checkValidAndSetNetType(NetType netType);

    void delete();

    void deleteJob();

    void downloadJobPlus();

    void finish();

    LinkedList<Book.ChapterMeta> getCmetas();

    String getKey();

    Priority getPriority();

    int getProgress();

    String getSrcInfo();

    Status getStatus();

    boolean isContinue();

    boolean isNetAvalid();

    boolean isSucThreshold();

    void pause();

    boolean prepare();

    void restart();

    void run();

    void setFinishNotify(NotifyJobFinish njf);

    void setStatus(Status status);

    void waiting();
}
