package com.zalratec.modal;

/**
 * 章节下载任务的基类（CacheDownloadWorker 处理的任务类型）。
 * 持久化的字段在子类 DBCacheJob 中声明。
 */
public abstract class CacheDownloadJob implements CacheJob {
}
