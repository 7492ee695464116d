/*
 * Reading-page ad hooks for volume keys, taps and new chapters. Both queries always return false
 * and the other calls do nothing, so key handling, menus and paging never change.
 */
package app.ad.feed;

import android.app.Activity;

/**
 * 阅读页的广告钩子: 音量键、点击菜单和翻到新章节时给广告插一次机会.
 * 没有可用的广告 SDK, 所以从不拦截, 阅读照常进行.
 */
public class KeyHandler {

    public KeyHandler() {
    }

    /**
     * 返回 true 表示音量键已被广告处理, 不再翻页.
     */
    public boolean handleVolumeKey(Activity activity) {
        return false;
    }

    /**
     * 返回 true 表示这次点击由广告接管, 不弹菜单也不翻页.
     */
    public boolean isInterceptable(Activity activity) {
        return false;
    }

    /**
     * 翻到新章节后检查网络, 有网时可展示插页广告.
     */
    public void checkNetwork(Activity activity, boolean netAvailable) {
    }

    public void release() {
    }
}
