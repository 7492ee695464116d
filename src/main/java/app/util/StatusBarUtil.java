/*
 * Tints and masks the status and navigation bar areas of activity and dialog windows whose system
 * bars are translucent, and records a display-cutout height in shared static state. Each instance
 * serves one window: its constructor reads the translucent settings from the theme and the window
 * flags, measures the bars through NavBarInfo, then adds coloured mask views to the decor view.
 * setStatusBarVisible and setStatusBarBackground act only when translucent status was detected,
 * which is when the status mask is built. Static helpers reach hidden or vendor classes and system
 * properties by reflection, and they return false or leave state unchanged when a step throws.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.common.DeviceInfo;
import app.common2.AppUtil;

import com.utils.config.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class StatusBarUtil {
	/**
	 * 60% opaque black (153 of 255 alpha), the starting colour of both masks.
	 */
	public static final int maskColor = Color.argb(153, 0, 0, 0);
	/**
	 * Null below API 19 or when the reflective read fails. checkNavBarPresent treats "1" as no
	 * navigation bar and "0" as one present.
	 */
	public static String mainKeysProp = null;
	/**
	 * In pixels. 0 means not yet computed; each writer assigns it only while it is still 0, so the
	 * first successful computation stays.
	 */
	public static int notchHeight = 0;

	// Reads qemu.hw.mainkeys, which overrides whether a navigation bar is shown.
	static {
		if (DeviceInfo.sdkVersion() >= 19) {
			try {
				// SystemProperties is a hidden platform class, so it is reached by name. Any
				// Throwable, including a missing method, leaves the value null.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getDeclaredMethod("get", String.class);
				get.setAccessible(true);
				mainKeysProp = (String) get.invoke(null, "qemu.hw.mainkeys");
			} catch (Throwable t) {
				mainKeysProp = null;
			}
		}
	}

	public static String getMainKeysProp() {
		return mainKeysProp;
	}

	/**
	 * Returns false for any other brand or a null window. Returns true only after the reflected
	 * setExtraFlags call returns, with 0 as the first argument and the looked-up flag as the
	 * second. Any exception is swallowed and gives false.
	 */
	public static boolean setMiuiDarkStatusBar(Window window) {
		if (!Build.BRAND.toLowerCase(Locale.getDefault()).equals("xiaomi")) {
			return false;
		}
		boolean result = false;
		if (window != null) {
			try {
				Class clazz = window.getClass();
				Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
				int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
				Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
				extraFlagField.invoke(window, 0, darkModeFlag);
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Reads a flag constant and the window's flag field by reflection, clears that bit and
	 * reapplies the attributes. For example, field 0b1010 with bit 0b0010 becomes 0b1000. Returns
	 * false if either field is missing.
	 */
	public static boolean setMeizuDarkStatusBar(Window window) {
		if (!Build.BRAND.toLowerCase(Locale.getDefault()).equals("meizu")) {
			return false;
		}
		boolean result = false;
		if (window != null) {
			try {
				WindowManager.LayoutParams lp = window.getAttributes();
				Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
				Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
				darkFlag.setAccessible(true);
				meizuFlags.setAccessible(true);
				int bit = darkFlag.getInt(null);
				int value = meizuFlags.getInt(lp);
				value &= ~bit;
				meizuFlags.setInt(lp, value);
				window.setAttributes(lp);
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * Loads a class by name and asks its static method about one fixed feature value. A missing
	 * class, missing method or any throw gives false.
	 */
	public static boolean isFtFeatureSupported(Context context) {
		try {
			ClassLoader mClassLoader = context.getClassLoader();
			Class aClass = mClassLoader.loadClass("android.util.FtFeature");
			Method isFeatureSupported = aClass.getMethod("isFeatureSupport", int.class);
			Object result = isFeatureSupported.invoke(aClass, 0x00000020);
			return (boolean)result;
		} catch (Exception e) {
		}
		return false;
	}


	/**
	 * The translucent flag is set first so the constructor sees FLAG_TRANSLUCENT_STATUS and builds
	 * the status mask. Without that flag the two mask calls below do nothing. The second vendor
	 * call runs only when the first fails, and the visibility reset runs only when both fail on
	 * API 23+.
	 */
	@TargetApi(23)
	public static void applyStatusBarBackground(Activity activity, int bgId) {
		if (DeviceInfo.sdkVersion() >= 19) {
			StatusBarUtil.setTranslucentFlag(activity.getWindow(), true);
		}
		StatusBarUtil statusBar = new StatusBarUtil(activity, true);
		statusBar.setStatusBarVisible(true);
		if (!setMeizuDarkStatusBar(activity.getWindow()) && !setMiuiDarkStatusBar(activity.getWindow())
				&& DeviceInfo.sdkVersion() >= 23) {
			// SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system UI visibility flag on the
			// decor, including a light status bar.
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
		statusBar.setStatusBarBackground(bgId);
	}

	/**
	 * Works like applyStatusBarBackground, but the whole mask step runs only on API 19+. It also
	 * uses the Context/Window constructor, which does not change the content child's
	 * fitsSystemWindows.
	 */
	@TargetApi(23)
	public static void applyDialogStatusBarBackground(Dialog dialog, int bgId, boolean transparentStatus) {
		Window window = dialog.getWindow();
		if (DeviceInfo.sdkVersion() >= 19) {
			StatusBarUtil.setTranslucentFlag(dialog.getWindow(), true);
			StatusBarUtil statusBar = new StatusBarUtil(dialog.getContext(), window);
			statusBar.setStatusBarVisible(true);
			if (!setMeizuDarkStatusBar(dialog.getWindow()) && !setMiuiDarkStatusBar(dialog.getWindow())
					&& DeviceInfo.sdkVersion() >= 23) {
				dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
			statusBar.setStatusBarBackground(bgId);
		}
		// Lays the content out behind a transparent, system-drawn status bar.
		if (DeviceInfo.sdkVersion() >= 21 && transparentStatus) {
			// setStatusBarColor takes effect only without FLAG_TRANSLUCENT_STATUS and with
			// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. This clears the flag set above; the mask view
			// already added stays in the decor.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * Checks a named system feature. Any exception from the package manager gives false.
	 */
	public static boolean hasOppoNotch(Context context) {
		try {
			return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Loads a class by name and invokes its static no-argument method. A missing class or method
	 * gives false.
	 */
	public static boolean hasHuaweiNotch(Context context) {
		try {
			ClassLoader mClassLoader = context.getClassLoader();
			Class aClass = mClassLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method isNotchInScreen = aClass.getMethod("hasNotchInScreen");
			Object result = isNotchInScreen.invoke(aClass);
			return (boolean)result;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Reads an integer property by reflection with default 0. Only a value of exactly 1 counts as
	 * a notch.
	 */
	public static boolean hasMiuiNotch() {
		boolean hasNotch = false;
		try {
			Class systemProperties = Class.forName("android.os.SystemProperties");
			Method getInt = systemProperties.getMethod("getInt", String.class, int.class);
			int result = (int) getInt.invoke(systemProperties, "ro.miui.notch", 0);
			hasNotch = result == 1 ? true : false;
		} catch (Exception e) {
		}
		return hasNotch;
	}
	
	/**
	 * Changes the flag on the window's attribute object. The setAttributes call is what makes the
	 * window apply it.
	 */
	@TargetApi(19)
	public static void setTranslucentFlag(Window mWindow, boolean translucent) {
		WindowManager.LayoutParams winParams = mWindow.getAttributes();
		if (translucent) {
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		} else {
			winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		}
		mWindow.setAttributes(winParams);
	}

	/**
	 * Measured once in the constructor, so its sizes reflect the orientation and configuration at
	 * that moment.
	 */
	public final NavBarInfo navInfo;
	/**
	 * Both masks stay null unless addNavMask or addStatusMask builds them. setStatusBarVisible and
	 * setStatusBarBackground dereference statusBarMask whenever translucentStatus is true.
	 */
	public View navBarMask;
	public View statusBarMask;
	/**
	 * Set when either the theme attribute or the window flag asks for translucency. The
	 * constructor forces translucentNav back to false when no navigation bar is measured.
	 */
	public boolean translucentStatus;
	public boolean translucentNav;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public StatusBarUtil(Activity activity, boolean fitsStatus) {
		Window w = activity.getWindow();
		ViewGroup decor = (ViewGroup) w.getDecorView();

		if (DeviceInfo.sdkVersion() >= 19) {
			// The TypedArray indices 0 and 1 follow this array's order. The window flags read
			// afterwards can only turn the values on, never off.
			int[] styles = new int[] { android.R.attr.windowTranslucentStatus, android.R.attr.windowTranslucentNavigation, };
			TypedArray a = activity.obtainStyledAttributes(styles);
			try {
				translucentStatus = a.getBoolean(0, false);
				translucentNav = a.getBoolean(1, false);
			} finally {
				// A TypedArray must be recycled after use, so this is in finally to run even if a
				// read throws.
				a.recycle();
			}
			WindowManager.LayoutParams winParams = w.getAttributes();
			int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			if ((winParams.flags & bits) != 0) {
				translucentStatus = true;
			}
			bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			if ((winParams.flags & bits) != 0) {
				translucentNav = true;
			}

		}

		// Measured before translucentNav is reset, so a window that asks for a translucent nav bar
		// on a device without one gets no nav mask.
		navInfo = new NavBarInfo(w, translucentStatus, translucentNav);
		if (!navInfo.hasNavBar()) {
			translucentNav = false;
		}
		if (decor == null) {
			return;
		}
		if (translucentStatus) {
			if (fitsStatus) {
				// Walks decor, then child 0 as a LinearLayout, then its child 1 as a FrameLayout,
				// then that frame's first child. Any view tree of another shape throws here, and
				// the exception is ignored.
				try {
					((FrameLayout) ((LinearLayout) decor.getChildAt(0)).getChildAt(1)).getChildAt(0)
							.setFitsSystemWindows(true);
				} catch (Exception e) {
				}
			}
			decor.setFitsSystemWindows(true);
			// The status mask is added before the nav mask, so in the decor's child order the nav
			// mask comes later.
			addStatusMask(activity, decor);
		}
		if (translucentNav) {
			addNavMask(activity, decor);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public StatusBarUtil(Context context, Window w) {
		ViewGroup decor = (ViewGroup) w.getDecorView();

		if (DeviceInfo.sdkVersion() >= 19) {
			int[] styles = new int[] { android.R.attr.windowTranslucentStatus, android.R.attr.windowTranslucentNavigation, };
			TypedArray a = context.obtainStyledAttributes(styles);
			try {
				translucentStatus = a.getBoolean(0, false);
				translucentNav = a.getBoolean(1, false);
			} finally {
				a.recycle();
			}
			WindowManager.LayoutParams winParams = w.getAttributes();
			int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			if ((winParams.flags & bits) != 0) {
				translucentStatus = true;
			}
			bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			if ((winParams.flags & bits) != 0) {
				translucentNav = true;
			}

		}

		navInfo = new NavBarInfo(w, translucentStatus, translucentNav);
		if (!navInfo.hasNavBar()) {
			translucentNav = false;
		}
		if (decor == null) {
			return;
		}
		if (translucentStatus) {
			decor.setFitsSystemWindows(true);
			addStatusMask(context, decor);
		}
		if (translucentNav) {
			addNavMask(context, decor);
		}
	}

	/**
	 * Sized to the status bar height and pinned to the top. It starts GONE until
	 * setStatusBarVisible shows it.
	 */
	public final void addStatusMask(Context context, ViewGroup decor) {
		statusBarMask = new View(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				navInfo.getStatusBarHeight());
		params.gravity = Gravity.TOP;
		// When the nav mask sits at the right edge (isTablet false), the right margin keeps the
		// status mask from reaching under it.
		if (translucentNav && !navInfo.isTablet()) {
			params.rightMargin = navInfo.getNavBarWidth();
		}
		statusBarMask.setLayoutParams(params);
		statusBarMask.setBackgroundColor(maskColor);
		statusBarMask.setVisibility(View.GONE);
		decor.addView(statusBarMask);
	}

	// Adds a mask over the navigation bar, at the bottom or at the right edge.
	public final void addNavMask(Context context, ViewGroup decor) {
		navBarMask = new View(context);
		FrameLayout.LayoutParams params;
		// isTablet is true in portrait or at a smallest width of 600dp or more, which places the
		// mask as a bottom strip of nav bar height. Otherwise it is a right-edge strip of nav bar
		// width; for example, a 411dp phone in landscape gets the right-edge strip.
		if (navInfo.isTablet()) {
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navInfo.getNavBarHeight());
			params.gravity = Gravity.BOTTOM;
		} else {
			params = new FrameLayout.LayoutParams(navInfo.getNavBarWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.RIGHT;
		}
		navBarMask.setLayoutParams(params);
		navBarMask.setBackgroundColor(maskColor);
		navBarMask.setVisibility(View.GONE);
		decor.addView(navBarMask);
	}

	/**
	 * Replaces the mask's flat colour with the drawable resource. Does nothing unless the status
	 * bar is translucent.
	 */
	public void setStatusBarBackground(int resid) {
		if (translucentStatus) {
			statusBarMask.setBackgroundResource(resid);
		}
	}

	public void setStatusBarVisible(boolean show) {
		if (translucentStatus) {
			statusBarMask.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Measures system bars from the platform's own "android" dimen resources, looked up by name.
	 * Every size is in pixels, and a missing resource or absent navigation bar gives 0.
	 */
	public static class NavBarInfo {
		public static final String LANDSCAPE_HEIGHT_KEY;
		public static final String HEIGHT_KEY;
		static {
			LANDSCAPE_HEIGHT_KEY = "navigation_bar_height_landscape";
			HEIGHT_KEY = "navigation_bar_height";
		}

		public final boolean navBarPresent;
		public final int navBarWidth;
		public final int navBarHeight;
		public final float smallestWidthDp;
		public final int statusBarHeight;
		public final boolean portrait;

		public NavBarInfo(Window window, boolean statusVisible, boolean navVisible) {
			Resources res = window.getContext().getResources();
			// Fixed at construction; rotation later does not update it or the sizes chosen from
			// it.
			portrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			smallestWidthDp = getSmallestWidthDp(window);
			statusBarHeight = getDimenPixels(res, "status_bar_height");
			getActionBarHeight(window.getContext());
			// The height resource is chosen by orientation, and it is 0 when checkNavBarPresent
			// says there is no bar.
			navBarHeight = resolveNavBarHeight(window.getContext());
			navBarWidth = resolveNavBarWidth(window.getContext());
			// Derived from the height, so a bar reported present but whose dimen resource is
			// missing counts as absent.
			navBarPresent = navBarHeight > 0;

		}

		public boolean hasNavBar() {
			return navBarPresent;
		}

		public int getNavBarWidth() {
			return navBarWidth;
		}

		public int getNavBarHeight() {
			return navBarHeight;
		}

		public int getStatusBarHeight() {
			return statusBarHeight;
		}

		@TargetApi(14)
		public final int getActionBarHeight(Context context) {
			int result = 0;
			if (DeviceInfo.sdkVersion() >= 14) {
				TypedValue tv = new TypedValue();
				context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
				result = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
			}
			return result;
		}

		@TargetApi(14)
		public final int resolveNavBarHeight(Context context) {
			int result = 0;
			if (DeviceInfo.sdkVersion() >= 14 && checkNavBarPresent(context)) {
				Resources res = context.getResources();
				result = getDimenPixels(res, portrait ? HEIGHT_KEY : LANDSCAPE_HEIGHT_KEY);
			}
			return result;
		}

		@TargetApi(14)
		public final int resolveNavBarWidth(Context context) {
			int result = 0;
			if (DeviceInfo.sdkVersion() >= 14 && checkNavBarPresent(context)) {
				Resources res = context.getResources();
				result = getDimenPixels(res, "navigation_bar_width");
			}
			return result;
		}

		@TargetApi(14)
		public final boolean checkNavBarPresent(Context context) {
			boolean hasNav = false;
			if (DeviceInfo.sdkVersion() >= 14) {
				Resources res = context.getResources();
				int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
				if (id != 0) {
					hasNav = res.getBoolean(id);
					if ("1".equals(getMainKeysProp())) {
						hasNav = false;
					}
					else if ("0".equals(getMainKeysProp())) {
						hasNav = true;
					}
				} else {
					boolean hasMenu = ViewConfiguration.get(context).hasPermanentMenuKey();
					hasNav = !hasMenu;
				}
			}
			return hasNav;
		}

		/**
		 * True in any portrait orientation or at a smallest width of 600dp or more. For example, a
		 * 411dp phone gives true in portrait and false in landscape. The mask placement code uses
		 * it to choose between bottom and right edges.
		 */
		public boolean isTablet() {
			return smallestWidthDp >= 600 || portrait;
		}

		/**
		 * getIdentifier returns 0 for an unknown name, so a missing resource yields 0 pixels.
		 */
		public final int getDimenPixels(Resources res, String name) {
			int result = 0;
			int resId = res.getIdentifier(name, "dimen", "android");
			if (resId > 0) {
				result = res.getDimensionPixelSize(resId);
			}
			return result;
		}

		@TargetApi(17)
		public final float getSmallestWidthDp(Window w) {
			DisplayMetrics metrics = new DisplayMetrics();
			if (DeviceInfo.sdkVersion() >= 17) {
				w.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			} else {
				w.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			}
			float widthDp = metrics.widthPixels / metrics.density;
			float heightDp = metrics.heightPixels / metrics.density;
			return Math.min(widthDp, heightDp);
		}

	}

	public static void setNotchModeForActivity(Activity activity) {
		applyNotchModeToWindow(activity.getWindow());
	}
	
	@TargetApi(17)
	public static void applyNotchModeToWindow(Window window) {
		if (DeviceInfo.sdkVersion() < 27) return;
		
		if (DeviceInfo.sdkVersion() >= 28) {
			try {
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.layoutInDisplayCutoutMode = 1;
				window.setAttributes(lp);
				if (notchHeight == 0) {
					// Derived from the stored status bar height minus 5dp, with a floor of 0. If
					// Config.statusBarHeight is 72 and 5dp converts to 15px, notchHeight becomes
					// 57. The subtraction is skipped if the attribute step threw.
					notchHeight = Config.statusBarHeight - AppUtil.dpToPx(5.0F);
					notchHeight = notchHeight > 0 ? notchHeight : 0;
				}
			} catch (Exception e) {
			}
		}
		else {
			Context context = window.getContext();
			String brand = Build.BRAND.toLowerCase(Locale.getDefault());
			if (brand.equals("huawei")) {
				if (hasHuaweiNotch(context)) {
					// Proceeds only when this secure setting is not 1. A setting that does not
					// exist reads as 0.
					if (Settings.Secure.getInt(context.getContentResolver(), "display_notch_status", 0) != 1) {
						try {
							WindowManager.LayoutParams attrs = window.getAttributes();
							Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
							Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
							Object layoutParamsExObj = con.newInstance(attrs);
							Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
							method.invoke(layoutParamsExObj, 0x00010000);
							// Runs only if the reflective flag call above did not throw, so a
							// failed attempt leaves notchHeight at 0.
							if (notchHeight == 0) {
								notchHeight = getStatusBarHeight(context);
							}
						} catch (Exception e) {
						}
					}
				}
			}
			else if (brand.equals("xiaomi")) {
				if (hasMiuiNotch()) {
					// Proceeds only when this global setting is not 1. A setting that does not
					// exist reads as 0.
					if (Settings.Global.getInt(context.getContentResolver(), "force_black", 0) != 1) {
						try {
							Window.class.getMethod("addExtraFlags", int.class).invoke(window, 0x00000700);
							if (notchHeight == 0) {
								notchHeight = getStatusBarHeight(context);
							}
						} catch (Exception e) {
						}
					}
				}
			}
			else if (brand.equals("oppo")) {
				// For these two brands, only the height is recorded; the window itself is not
				// changed.
				if (hasOppoNotch(context)) {
					if (notchHeight == 0) {
						notchHeight = getStatusBarHeight(context);
					}
				}
			}
			else if (brand.equals("vivo")) {
				if (isFtFeatureSupported(context)) {
					if (notchHeight == 0) {
						notchHeight = getStatusBarHeight(context);
					}
				}
			}
		}
	}

	/**
	 * A missing resource gives 20dp, and a height above 30dp is capped at 25dp. Otherwise the
	 * height is reduced by 5dp; for example, 24dp gives 19dp. A negative result becomes 1, while
	 * an exact 0 stays 0.
	 */
	public static int getStatusBarHeight(Context context) {
		Resources res = context.getResources();
		int resId = res.getIdentifier("status_bar_height", "dimen", "android");
		int statusH = resId > 0 ? res.getDimensionPixelSize(resId) : 0;
		if (statusH == 0) {
			statusH = AppUtil.dpToPx(20.0F);
		}
		else if (statusH > AppUtil.dpToPx(30.0F)) {
			statusH = AppUtil.dpToPx(25.0F);
		}
		else {
			statusH = statusH - AppUtil.dpToPx(5.0F);
			statusH = (statusH >= 0) ? statusH : 1;
		}
		return statusH;
	}
}
