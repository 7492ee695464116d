/*
 * Static helpers for screen metrics read from the application context: dp-to-pixel conversion,
 * display size, orientation and density. Most methods read the resource DisplayMetrics, which may
 * leave out system bars. getRealDisplayMetrics asks the display for its full size on API 19 and
 * later. getScreenSize instead adds a configured navigation bar height to the long side.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.common.DeviceInfo;

import com.zalratec.ReaderApplication;
import com.utils.config.Config;

public class ScreenUtils {

    /**
     * dp值转像素值
     * 
     * @param dp 待转换dp值
     * 
     * @return px值
     */
    public static int dpToPx(float dp) {
        float density = ReaderApplication.getAppContext().getResources().getDisplayMetrics().density;
        // Rounds half away from zero; for example, 1 dp at density 1.5 gives 1.5 + 0.5 = 2 px, and
        // -1 dp gives -2 px.
        return (int) (dp * density + (dp >= 0 ? 0.5f : -0.5f));
    }

    @TargetApi(19)
    public static DisplayMetrics getRealDisplayMetrics() {
        // getRealMetrics exists only from API 19; older devices use the resource metrics, which
        // may be smaller than the physical screen.
        if (DeviceInfo.sdkVersion() >= Build.VERSION_CODES.KITKAT) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) ReaderApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(metrics);
            return metrics;
        } else {
            return ReaderApplication.getAppContext().getResources().getDisplayMetrics();
        }
    }

    /**
     * Does not depend on orientation, so it pairs with getShorterSide to describe the screen in
     * either rotation.
     */
    public static int getLongerSide() {
        DisplayMetrics dm = ReaderApplication.getAppContext().getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        return Math.max(w, h);
    }

    public static ScreenUtils.Size getScreenSize() {
        DisplayMetrics dm = ReaderApplication.getAppContext().getResources().getDisplayMetrics();
        int navBarHeight = Config.navBarHeight;
        // The bar height goes on height in portrait and on width otherwise; for example, 1080x1920
        // with a 120 px bar gives 1080x2040.
        if(navBarHeight > 0) {
            if(dm.heightPixels > dm.widthPixels) {
                return new Size(dm.widthPixels, dm.heightPixels + navBarHeight);
            } else {
                return new Size(dm.widthPixels + navBarHeight, dm.heightPixels);
            }
        } else {
            return new Size(dm.widthPixels, dm.heightPixels);
        }
    }

    public static int getShorterSide() {
        DisplayMetrics dm = ReaderApplication.getAppContext().getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        return Math.min(w, h);
    }

    public static int getScreenWidth() {
        DisplayMetrics dm = ReaderApplication.getAppContext().getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Compares pixel sizes, while isPortrait reads the configuration, so on a square screen both
     * can return false.
     */
    public static boolean isLandscape() {
        DisplayMetrics dm = ReaderApplication.getAppContext().getResources().getDisplayMetrics();
        return dm.widthPixels > dm.heightPixels;
    }

    public static boolean isPortrait() {
        Configuration cf = ReaderApplication.getAppContext().getResources().getConfiguration();
        return cf.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getDensityDpi() {
        DisplayMetrics dm = ReaderApplication.getAppContext().getResources().getDisplayMetrics();
        return dm.densityDpi;
    }

    public static class Size {
        public int width;
        public int height;

        public Size(int w, int h) {
            this.width = w;
            this.height = h;
        }
    }
}
