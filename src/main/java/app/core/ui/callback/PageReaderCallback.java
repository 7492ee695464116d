/*
 * Callbacks from the reading page to its host: show a message given as a resource id or as text,
 * and ask whether a theme switch may apply.
 */
package app.core.ui.callback;

import com.zalratec.control.ThemeManager;

/**
 * 阅读页面对外提供的回调: 提示消息, 以及是否跟随主题切换.
 */
public interface PageReaderCallback {

    void showMessage(int msgId);

    void showMessage(String msg);

    boolean canChangeTheme(ThemeManager.Theme theme);
}
