/*
 * Base reading screen that shows one page-turning view inside container and swaps it between
 * plain, vertical and horizontal page-turn styles, or wraps it in an auto-scroll or auto-speak
 * view. refreshReaderView is the central step: it builds or replaces readerView, rewires its menu,
 * page-change and controller callbacks, and reattaches it. reinitialize runs it after the
 * subclass's initContent and is called from onCreate, onNewIntent and theme changes. Lifecycle,
 * key and configuration callbacks branch on the runtime type of readerView to pause, resume or
 * leave the auto modes. A wake lock is re-armed on key release, resume and each page change, and
 * released on pause.
 */
package com.zalratec.activity.readview;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalratec.activity.BaseActivity;
import com.zalratec.activity.ContentActivity;
import com.zalratec.control.ThemeManager;
import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.ChapterPageFactory;
import com.zalratec.view.AutoRefreshReaderView;
import com.zalratec.view.AutoSpeakReaderView;
import com.zalratec.view.HorizontalReaderView;
import com.zalratec.view.NoneReaderView;
import com.zalratec.view.ReaderView;
import com.zalratec.view.VerticalReaderView;
import com.zalratec.widget.BannerFrameLayout;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.common2.WakeLockManager;
import app.log.LogHelper;
import app.common.DeviceInfo;
import app.photo.ConfirmDialogs;
import app.ad.feed.KeyHandler;
import app.reader.ui.AutoRefreshDialog;
import app.reader.ui.AutoSpeakDialog;
import app.core.ui.callback.PageReaderCallback;
import app.util.FontManager;
import app.util.StatusBarUtil;

public abstract class BaseReadViewActivity extends BaseActivity
		implements ReaderView.PageController, AutoRefreshDialog.Listener, AutoSpeakDialog.Listener,
		PageReaderCallback {

	public static final String TAG = BaseReadViewActivity.class.getName();

	/**
	 * Non-null only while the tap guide overlay is attached to rootView; both its click handler
	 * and the back key remove the overlay and null this.
	 */
	public DrawerLayout drawerLayout;
	/**
	 * Gets the first chance at every menu request from the reader view; when it is null or returns
	 * false, the built-in handling runs.
	 */
	public OnMenuRequestListener menuRequestListener;

	public ImageView guideImage = null;
	public BannerFrameLayout bannerLayout;

	/**
	 * Built on first AUTO_REFRESH menu request and reused; reinitialize nulls both dialogs so the
	 * next request builds new ones.
	 */
	public AutoRefreshDialog autoRefreshDialog = null;
	public AutoSpeakDialog autoSpeakDialog = null;

	public ViewGroup rootView;
	public ReaderView readerView;
	public ChapterPageFactory chapterPageFactory;
	public WakeLockManager screenOffTimer;
	public FrameLayout container;

	public KeyHandler keyHandler;
	public ChangePageEvent changePageEvent;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		setupWindow();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		LogHelper.debug(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		this.chapterPageFactory.updateContentSize();
		applyConfiguration(newConfig);
		if (readerView instanceof VerticalReaderView) {
			readerView.relayout();
		} else if (readerView instanceof AutoRefreshReaderView) {
			onExit2();
		} else if (readerView instanceof AutoSpeakReaderView) {
			onExit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		StatusBarUtil.setNotchModeForActivity(this);
		this.screenOffTimer = new WakeLockManager(getApplicationContext(), getClass().getName());
		this.keyHandler = new KeyHandler();
		// screenOffTimer and keyHandler are created first because later callbacks use them without
		// a null check.
		reinitialize();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (readerView != null) {
			readerView.destory();
		}
		if (bannerLayout != null) {
			bannerLayout.release();
		}
		if (autoRefreshDialog != null) {
			autoRefreshDialog.dismiss();
		}
		if (autoSpeakDialog != null) {
			autoSpeakDialog.dismiss();
		}
		if (keyHandler != null) {
			keyHandler.release();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		LogHelper.debug(TAG, "onKeyDown");
		// Back is always consumed, with a fixed priority: an open guide overlay is closed first,
		// otherwise an auto mode is left, and only in neither case does the activity finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (guideImage != null) {
				rootView.removeView(guideImage);
				guideImage = null;
			} else if (isAutoMode()) {
				if (readerView instanceof AutoRefreshReaderView) {
					onExit2();
				} else if (readerView instanceof AutoSpeakReaderView) {
					onExit();
				}
			} else {
				exitActivity();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (canTurnPageByVolumeKey()) {
				// Volume-down turns forward only when the key handler is missing or does not
				// handle the key; volume-up turns back.
				if (keyHandler == null || !keyHandler.handleVolumeKey(this)) {
					nextPage();
				}
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (canTurnPageByVolumeKey()) {
				prevPage();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		// Any key release re-arms the screen-off timer. Volume releases are also consumed whenever
		// they turned a page on key down, so both halves of the key press stay inside the reader.
		resetScreenOffTimer();
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (canTurnPageByVolumeKey()) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		reinitialize();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Released here and re-acquired in onResume through resetScreenOffTimer.
		screenOffTimer.release();
		if (readerView != null && readerView instanceof AutoRefreshReaderView) {
			// Auto-scroll is paused while the activity is in the background; onResume restarts it.
			onShown2();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		resetScreenOffTimer();
		refreshReaderView(false);
		applyOrientation();

		if (readerView != null && readerView instanceof AutoRefreshReaderView) {
			// Scrolling restarts only when the auto-refresh dialog is not on screen, so an open
			// dialog keeps the scroll paused after returning.
			if (autoRefreshDialog == null || !autoRefreshDialog.isShowing()) {
				onHidden2();
			}
		}

		// Typefaces are compared by reference. When the shared font has changed, both the page
		// factory's paint and the view's draw-helper paint are updated, so measuring and drawing
		// use the same font before the relayout.
		if (this.chapterPageFactory.getTextPaint().getTypeface() != FontManager.getInstance().getTypeface()) {
			this.chapterPageFactory.getTextPaint().setTypeface(FontManager.getInstance().getTypeface());
			this.readerView.getDrawHelper().getTextPaint().setTypeface(FontManager.getInstance().getTypeface());
		}
		this.readerView.relayout();
	}

	/**
	 * Leaves whichever auto mode is active through its exit routine; nothing happens in plain mode
	 * or when there is no view.
	 */
	public void stopAutoMode() {
		if (this.readerView != null) {
			if (this.readerView instanceof AutoRefreshReaderView) {
				onExit2();
			} else if (this.readerView instanceof AutoSpeakReaderView) {
				onExit();
			}
		}
	}

	@Override
	public void onHidden2() {
		if (this.readerView != null && this.readerView instanceof AutoRefreshReaderView) {
			((AutoRefreshReaderView) this.readerView).resumeScroll();
		}
	}

	@Override
	public void onExit2() {
		if (this.readerView != null && this.readerView instanceof AutoRefreshReaderView) {
			// refreshReaderView(true) forces a switch even in auto mode, so the auto-scroll view
			// is replaced by the view for the configured animation.
			logEvent("yuedu018");
			refreshReaderView(true);
			Dialog dialog = this.autoRefreshDialog;
			if (dialog != null && dialog.isShowing()) {
				this.autoRefreshDialog.dismiss();
			}
			showMessage(R.string.exit_auto_refresh);
		}
	}

	@Override
	public void onShown2() {
		if (this.readerView != null && this.readerView instanceof AutoRefreshReaderView) {
			((AutoRefreshReaderView) this.readerView).pauseScroll();
		}
	}

	@Override
	public void onShown() {
		if (this.readerView != null && this.readerView instanceof AutoSpeakReaderView) {
			((AutoSpeakReaderView) this.readerView).pauseSpeak();
		}
	}

	@Override
	public void onHidden() {
		if (this.readerView != null && this.readerView instanceof AutoSpeakReaderView) {
			((AutoSpeakReaderView) this.readerView).onSettingsChanged();
		}
	}

	@Override
	public void onExit() {
		if (this.readerView != null && this.readerView instanceof AutoSpeakReaderView) {
			logEvent("yuedu024");
			refreshReaderView(true);
			Dialog dialog = this.autoSpeakDialog;
			if (dialog != null && dialog.isShowing()) {
				this.autoSpeakDialog.dismiss();
			}
			showMessage(R.string.exit_auto_speek);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// While the activity is stopped an auto-speak view keeps a foreground notice; it is
		// started in onStop and stopped again here.
		if (this.readerView instanceof AutoSpeakReaderView) {
			((AutoSpeakReaderView) this.readerView).stopForegroundNotice();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (this.readerView != null && this.readerView instanceof AutoSpeakReaderView) {
			((AutoSpeakReaderView) this.readerView).startForegroundNotice();
		}
	}

	@Override
	@TargetApi(21)
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			applyFullScreen();
		} else {
			final Window window = getWindow();
			// Only when focus is lost: on API 21 and up the system-bar background flag is cleared,
			// and on API 30 and up the decor view also gets immersive-sticky full-screen layout
			// flags.
			if (window != null && DeviceInfo.sdkVersion() >= 21) {
				if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0) {
					window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				}
				if (DeviceInfo.sdkVersion() >= 30) {
					final View view = window.getDecorView();
					if (view != null) {
						view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
								View.SYSTEM_UI_FLAG_FULLSCREEN |
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
								View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
					}
				}
			}
		}
	}

	public void resetScreenOffTimer() {
		// A positive minute count arms a timed lock, e.g. 5 minutes gives 5 * 60 * 1000 = 300000
		// ms; zero or a negative value acquires with no timeout.
		int m = ReadSetting.getInstance().getScreenOffMinutes();
		if (m > 0) {
			screenOffTimer.acquireTimed(m * 60 * 1000L);
		} else {
			screenOffTimer.acquire();
		}
	}

	public abstract void onPageChanged(int chapters, int pages);

	public abstract void applyConfiguration(Configuration newConfig);

	public void enterAutoRefresh() {
		// Only a view of the same auto kind is skipped, so entering auto-refresh while auto-speak
		// is active wraps the auto-speak view. refreshReaderView(false) then keeps the new wrapper
		// because auto mode is on, and just rewires and reattaches it.
		if (this.readerView != null && !(this.readerView instanceof AutoRefreshReaderView)) {
			logEvent("yuedu015");
			this.readerView = new AutoRefreshReaderView(this, this.readerView);
			refreshReaderView(false);
			showMessage(R.string.enter_auto_refresh);
		}
	}

	public void enterAutoSpeak() {
		if (this.readerView != null && !(this.readerView instanceof AutoSpeakReaderView)) {
			logEvent("yuedu020");
			this.readerView = new AutoSpeakReaderView(this, this.readerView);
			refreshReaderView(false);
			showMessage(R.string.enter_auto_speek);
		}
	}

	/**
	 * The order matters: initContent must have set container before refreshReaderView adds the
	 * view to it. Forcing the switch also leaves any auto mode.
	 */
	public final void reinitialize() {
		applyFullScreen();
		initContent();
		refreshReaderView(true);
		if (ReadSetting.getInstance().isSystemBrightness()) {
			AppUtil.resetScreenBrightness(this);
		} else {
			AppUtil.setScreenBrightness(this, ReadSetting.getInstance().getBrightness());
		}
		showGuideImage();
		autoRefreshDialog = null;
		autoSpeakDialog = null;
	}

	public final void showGuideImage() {
		// The overlay appears once: the setting is turned off right after the overlay is added,
		// and it is skipped entirely in landscape.
		if (ReadSetting.getInstance().isShowReadGuide() &&
				getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			this.guideImage = new ImageView(this);
			this.guideImage.setImageResource(R.drawable.novel_click_guide);
			this.guideImage.setBackgroundResource(R.color.translucent);
			this.guideImage.setScaleType(ImageView.ScaleType.FIT_XY);
			this.guideImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rootView.removeView(v);
					guideImage = null;
					if (BaseReadViewActivity.this instanceof ContentActivity) {
						ConfirmDialogs.showColoredAlert(BaseReadViewActivity.this, R.string.client_tips);
					}
				}
			});
			rootView.addView(this.guideImage,
					new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			ReadSetting.getInstance().setShowReadGuide(false);
		}
	}

	/**
	 * Always leaves readerView non-null. A null view is created from the animation setting. An
	 * existing view is replaced only when forced or not in auto mode, and only if its type
	 * differs; the old view is passed to the new one. Either way the listeners are set again and
	 * the view is reattached.
	 */
	public final void refreshReaderView(boolean forceSwitch) {
		ReadSetting.AnimationType anim = ReadSetting.getInstance().getAnimationType();
		if (this.readerView == null) {
			switch (anim) {
				case None:
					this.readerView = new NoneReaderView(this);
					break;
				case Shangxia:
					this.readerView = new VerticalReaderView(this);
					break;
				default:
					this.readerView = new HorizontalReaderView(this);
					break;
			}
		} else if (forceSwitch || !isAutoMode()) {
			switch (anim) {
				case Shangxia:
					if (!(this.readerView instanceof VerticalReaderView)) {
						this.readerView = new VerticalReaderView(this, this.readerView);
					}
					break;
				case None:
					if (!(this.readerView instanceof NoneReaderView)) {
						this.readerView = new NoneReaderView(this, this.readerView);
					}
					break;
				default:
					if (!(this.readerView instanceof HorizontalReaderView)) {
						this.readerView = new HorizontalReaderView(this, this.readerView);
					}
			}
		}
		this.readerView.setMenuRequestListener(new OnMenuRequestListener() {

			@Override
			public boolean onMenuRequest(MenuPannelType type) {
				// Unhandled types other than the two auto dialogs still return true. Each dialog
				// request toggles its dialog, and the dialog is built lazily with this activity as
				// its listener.
				if (menuRequestListener != null && menuRequestListener.onMenuRequest(type)) {
					return true;
				} else {
					switch (type) {
						case AUTO_REFRESH:
							if (autoRefreshDialog == null) {
								autoRefreshDialog = new AutoRefreshDialog(BaseReadViewActivity.this);
								autoRefreshDialog.setListener(BaseReadViewActivity.this);
							}
							if (autoRefreshDialog.isShowing()) {
								autoRefreshDialog.dismiss();
							} else {
								autoRefreshDialog.show();
							}
							break;
						case AUTO_SPEEK:
							if (autoSpeakDialog == null) {
								autoSpeakDialog = new AutoSpeakDialog(BaseReadViewActivity.this);
								autoSpeakDialog.setListener(BaseReadViewActivity.this);
							}
							if (autoSpeakDialog.isShowing()) {
								autoSpeakDialog.dismiss();
							} else {
								autoSpeakDialog.show();
							}
							break;
					}
					return true;
				}
			}

			@Override
			public boolean isMenuInterceptable() {
				if (menuRequestListener != null) {
					return menuRequestListener.isMenuInterceptable();
				} else {
					return false;
				}
			}

		});
		this.readerView.setOnPageChangedListener(new PageChangeListener() {

			@Override
			public void onPageChanged(int chapters, int pages) {
				// Every page turn re-arms the screen-off timer before the subclass is told about
				// the new chapter and page.
				resetScreenOffTimer();
				BaseReadViewActivity.this.onPageChanged(chapters, pages);
			}
		});
		this.readerView.setPageController(this);
		// A view that is already attached is first detached by clearing its current parent,
		// because Android rejects adding a view that still has a parent.
		if (((View) this.readerView).getParent() != null) {
			((ViewGroup) ((View) this.readerView).getParent()).removeAllViews();
		}

		container.removeAllViews();
		container.addView((View) this.readerView);
		this.readerView.refreshView();
	}

	public abstract void initContent();

	public abstract void loadContent();

	public boolean canTurnPageByVolumeKey() {
		// Volume keys turn pages only when the setting allows it and no auto mode is running; in
		// auto mode this is always false.
		return this.readerView == null || !isAutoMode()
				? (ReadSetting.getInstance().isUseVolumeKey()) : false;
	}

	public boolean isAutoMode() {
		return this.readerView != null && (this.readerView instanceof AutoRefreshReaderView ||
				this.readerView instanceof AutoSpeakReaderView);
	}

	@Override
	public boolean canChangeTheme(ThemeManager.Theme theme) {
		return true;
	}

	/**
	 * Rebuilds the whole screen so new views and dialogs pick up the new theme.
	 */
	public boolean onThemeChanged(ThemeManager.Theme currentTheme) {
		reinitialize();
		autoRefreshDialog = null;
		autoSpeakDialog = null;
		return true;
	}

	public void onReaderIdle() {

	}

	public void exitActivity() {
		this.finish();
	}

	public void applyOrientation() {
		if (ReadSetting.getInstance().isPortrait()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	public void adjustFontSize(boolean increase) {
		// Levels are bounded to 0..20: at 20 an increase returns with no change, while at 7 it
		// stores 8 and then moves the view with prevChapter.
		int level = ReadSetting.getInstance().getFontSizeLevel();
		if (!increase && level == 0 || increase && level == 20) {
			return;
		}
		ReadSetting.getInstance().setFontSizeLevel(increase ? level + 1 : level - 1);
		this.readerView.prevChapter();
	}

	public void adjustPadding(boolean increase) {
		// Same pattern as adjustFontSize with spacing bounded to 0..5, e.g. level 0 ignores a
		// decrease.
		int level = ReadSetting.getInstance().getFontSpacingLevel();
		if (!increase && level == 0 || increase && level == 5) {
			return;
		}
		ReadSetting.getInstance().setFontSpacingLevel(increase ? level + 1 : level - 1);
		this.readerView.prevChapter();
	}

	public void setMenuRequestListener(OnMenuRequestListener listener) {
		this.menuRequestListener = listener;
	}

	public enum ChangePageEvent {
		GO_TO_CHAPTER_LIST, GO_TO_ANOTHER_SOURCE, FIRST_LOAD, GO_TO_LAST_CHAPTER, GO_TO_NEXT_CHAPTER, GO_TO_LAST_PAGE, GO_TO_NEXT_PAGE, GO_TO_BOOKMARK
	}

	public interface PageChangeListener {
		void onPageChanged(int chapters, int pages);
	}

	public interface OnMenuRequestListener {

		enum MenuPannelType {
			Menu, AUTO_REFRESH, AUTO_SPEEK, EXIT_AUTO_SPEEK, CHANGE_SOURCE
		}

		boolean onMenuRequest(MenuPannelType menuType);

		boolean isMenuInterceptable();
	}

	@Override
	public void showMessage(int msgId) {
		// A Toast is created once per message id and kept in toastCache, so repeating a message
		// shows the same Toast instance again rather than a new one.
		Toast toast = toastCache.get(msgId);
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT);
			toastCache.put(msgId, toast);
		}
		toast.show();
	}

	@Override
	public void showMessage(String msg) {
		// Same caching as the id variant, keyed by the message text.
		Toast toast = toastCache.get(msg);
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			toastCache.put(msg, toast);
		}
		toast.show();
	}
}
