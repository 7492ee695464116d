/*
 * Process-wide settings kept in plain static fields, with no synchronisation. Each default below
 * holds until startup loading or remote config overwrites it.
 */
package com.utils.config;

import android.util.Log;

/**
 * 全局设置（内存中的值）。持久化的部分由 SettingsStore.loadPrefs() 在启动时读入，
 * 远程配置（AdConfig）会改写 mePriority* 两项。
 */
public class Config {

    /** 搜索入口来源，按序号通过 "search_from" 传递 */
    public enum FROM_ENUM {
        /**
         * The ordinal is what gets passed, so reordering or inserting constants changes what
         * receivers decode.
         */
        FROM_OTHER,
        FROM_COMMUNITY
    }

    /** 调试开关（搜索框输入 ./switchdebug 切换），打开后记录网络请求 */
    public static boolean debug = false;

    /** 日志开关及级别，LogHelper 只输出高于 logLevel 的级别 */
    public static boolean logEnabled = true;
    public static int logLevel = Log.VERBOSE;

    /** 搜索类型 0/1 是否以"书名"优先 */
    public static boolean bookSearchFirst = true;

    /** 主页标签顺序：书城是否排在网页前面 */
    public static boolean storeTabFirst = true;

    /** 书架使用网格显示 ("bookshelf-use-gridview") */
    public static boolean bookshelfUseGridView = true;

    /** 仅在wifi下显示图片 ("show-pic-only-in-wifi") */
    public static boolean showPicOnlyInWifi = false;

    /** 养肥区：自动移出及其章节阈值 (10/20/50/100/500) */
    public static boolean fatAutoRemoveFlag = false;
    /**
     * The default of 50 is one of the listed thresholds.
     */
    public static int fatAutoRemoveChapterNum = 50;

    /** 私密模式 */
    public static boolean secretHideFlag = false;
    public static String secretPasswords = "";

    /** 首次安装（隐私提示） */
    public static boolean isFirstInstall = true;

    /** 远程配置：标签/搜索时优先使用自有数据源 */
    public static boolean mePriorityTag = false;
    public static boolean mePrioritySearch = false;

    /** 设置页显示网络信息入口 */
    public static boolean showNetInfo = true;

    /** 书架容量上限 */
    public static int shelfCapacity = 500;

    /** 屏幕参数，启动时由 Application 写入 */
    public static boolean hasNotch = false;
    /**
     * Both stay 0 until the Application writes them, so any layout computed earlier gets no inset.
     */
    public static int statusBarHeight = 0;
    public static int navBarHeight = 0;
}
