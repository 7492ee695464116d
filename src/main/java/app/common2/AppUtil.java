/*
 * Static helpers for the reader app: simple integer expression parsing, MD5 and SHA-1 hex digests,
 * byte-size and percent formatting, screen brightness and dp conversion, AsyncTask control,
 * activity transitions, URL and APK intents, and parsing of ad id strings. Its only shared state
 * is the two DecimalFormat fields and the density cached by dpToPx. Several methods use
 * ReaderApplication.getAppContext() instead of a context from the caller, so the application must
 * already be created. Most helpers catch their exceptions and report failure as null, an empty
 * string or a default value.
 */
package app.common2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.qq.e.comm.managers.GDTADManager;
import com.zalratec.ReaderApplication;
import com.shuqi.contq4.R;

import app.common.DeviceInfo;
import app.log.LogHelper;
import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Locale;

public class AppUtil {

    /**
     * The % suffix makes DecimalFormat multiply by 100 and keep two decimals, so 0.1234 formats as
     * "12.34%"; formatPercent uses it.
     */
    public static DecimalFormat percentFormat = new DecimalFormat("#0.00%");
    /**
     * Pattern "#" rounds to a whole number with DecimalFormat's default half-even rounding, so 2.5
     * gives "2" and 1.5 also gives "2".
     */
    public static DecimalFormat integerFormat = new DecimalFormat("#");

    /**
     * Cached display density; 0 means not read yet, and the first dpToPx call fills it from
     * whatever context that call receives.
     */
    public static float density = 0;

    /**
     * Locale.CHINA fixes number formatting, such as the decimal point, whatever the device locale
     * is.
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.CHINA, format, args);
    }

    /**
     * 解析简单的二元整数表达式（/、%、+、-、*），无运算符时解析为整数，失败返回 null
     */
    public static Integer evaluateExpression(String exp){

        // Operators are tried in the fixed order / % + - *, and the text is split only at the
        // first occurrence of the first operator found, so "3-4*2" splits at "-" and then fails on
        // "4*2". Any exception (null input, a bad number, division or modulo by zero) leaves this
        // null.
        Integer result = null;

        try{
            //解析除法
            int dividedIndex = exp.indexOf("/");

            if (dividedIndex != -1){

                int a = Integer.valueOf(exp.substring(0, dividedIndex).trim());
                int b = Integer.valueOf(exp.substring(dividedIndex + 1, exp.length()).trim());
                // Integer division truncates toward zero, so "-7/2" gives -3.
                return a/b;
            }

            //解析求余
            int moduloIndex = exp.indexOf("%");

            if (moduloIndex != -1){

                int c = Integer.valueOf(exp.substring(0, moduloIndex).trim());
                int d = Integer.valueOf(exp.substring(moduloIndex + 1, exp.length()).trim());
                return c%d;
            }

            //解析加法
            int addIndex = exp.indexOf("+");

            if (addIndex != -1){

                int c = Integer.valueOf(exp.substring(0, addIndex).trim());
                int d = Integer.valueOf(exp.substring(addIndex + 1, exp.length()).trim());
                return c+d;
            }

            //解析减法
            int subtractionIndex = exp.indexOf("-");

            // A leading minus sign is found here too, so a negative literal such as "-5" splits
            // into an empty left side, throws, and yields null.
            if (subtractionIndex != -1){

                int c = Integer.valueOf(exp.substring(0, subtractionIndex).trim());
                int d = Integer.valueOf(exp.substring(subtractionIndex + 1, exp.length()).trim());
                return c-d;
            }

            //解析乘法
            int multiplicationIndex = exp.indexOf("*");

            if (multiplicationIndex != -1){

                int c = Integer.valueOf(exp.substring(0, multiplicationIndex).trim());
                int d = Integer.valueOf(exp.substring(multiplicationIndex + 1, exp.length()).trim());
                return c*d;
            }

            // No operator was found, so the whole trimmed text must be a plain integer: " 42 "
            // gives 42.
            result = Integer.valueOf(exp.trim());

        }catch(Exception e){
        }

        return result;
    }

    public static String md5HexOfString(String str) {
        // getBytes() uses the platform default charset, so non-ASCII text is hashed in that
        // encoding.
        return md5Hex(str.getBytes());
    }

    public static String md5Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte[] tmpdata = md.digest();

            StringBuffer tmpstr = new StringBuffer("");
            // Each signed byte is mapped to 0..255 and zero-padded to two hex digits, giving 32
            // lowercase characters: byte -1 becomes 255, "ff", and 5 becomes "05".
            for (int i = 0; i < tmpdata.length; i++) {
                int tmp = tmpdata[i];
                if (tmp < 0) {
                    tmp += 256;
                }
                if (tmp < 16) {
                    tmpstr.append("0");
                }
                tmpstr.append(Integer.toHexString(tmp));
            }
            return tmpstr.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only if getting the digest or encoding it throws.
        return null;
    }

    public static String getFileMd5Default(String fileName) {
        return getFileMd5(fileName, 0);
    }

    /**
     * Hashes the file from byte offset to its end; returns "" when the path is not a regular file
     * or when opening, skipping or reading throws.
     */
    public static String getFileMd5(String fileName, int offset) {
        byte[] res = null;
        File file = new File(fileName);
        if (!file.isFile()) {
            return "";
        }
        int hashReadLen = 1024;
        try {
            byte[] buffer = new byte[hashReadLen];
            int len;
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            FileInputStream in = new FileInputStream(file);
            if (offset != 0) {
                in.skip(offset);
            }

            // Reads 1024-byte chunks and feeds only the len bytes actually read, so a short last
            // chunk adds nothing extra.
            while ((len = in.read(buffer, 0, hashReadLen)) != -1) {
                md5.update(buffer, 0, len);
            }
            in.close();
            res = md5.digest();
        } catch (Exception e) {
            LogHelper.printStack("utils", e);
        }
        if (null == res) {
            return "";
        }

        // Same two-digit hex encoding as md5Hex.
        StringBuffer tmpstr = new StringBuffer("");
        for (int i = 0; i < res.length; i++) {
            int tmp = res[i];
            if (tmp < 0) {
                tmp += 256;
            }
            if (tmp < 16) {
                tmpstr.append("0");
            }
            tmpstr.append(Integer.toHexString(tmp));
        }

        return tmpstr.toString();
    }

    // Shifts every byte by one and encodes it as URL-safe Base64
    public static String encodeString(String str) {
        try {
            byte[] b = str.getBytes();
            for (int i = 0; i < b.length; i++) {
                // Byte addition wraps, so 0x7F becomes -0x80; "a" (0x61) becomes 0x62.
                b[i] += 1;
            }
            // URL_SAFE uses '-' and '_', while NO_PADDING and NO_WRAP drop trailing '=' and line
            // breaks, so the output can go straight into a URL.
            return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING
                    | Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Below 1024 the raw count is kept. The KB branch uses long division, which truncates, while
     * larger units divide as doubles and round through integerFormat: 1536 gives "1KB", but
     * 1572864 (1.5 MB) gives "2MB".
     */
    public static String formatFileSizeCompact(long totalFileLen) {
        if (totalFileLen < 0) {
            // Negative lengths land here instead of throwing.
            return "0Byte";
        } else if (totalFileLen < 1024) {
            return "" + totalFileLen + "字节";
        } else if (totalFileLen < Math.pow(1024, 2)) {
            return integerFormat.format(totalFileLen / 1024) + "KB";
        } else if (totalFileLen < Math.pow(1024, 3)) {
            return integerFormat.format(totalFileLen / Math.pow(1024, 2)) + "MB";
        } else if (totalFileLen < Math.pow(1024, 4)) {
            return integerFormat.format(totalFileLen / Math.pow(1024, 3)) + "GB";
        } else {
            return integerFormat.format(totalFileLen / Math.pow(1024, 4)) + "TB";
        }
    }

    /**
     * Same unit thresholds as formatFileSizeCompact but with two decimals, so 1536 gives "1.50KB".
     * String.format here uses the device's default locale, so the decimal separator can differ
     * from format().
     */
    public static String formatFileSize(long totalFileLen) {
        if (totalFileLen < 0) {
            return "0Byte";
        } else if (totalFileLen < 1024) {
            return "" + totalFileLen + "字节";
        } else if (totalFileLen < Math.pow(1024, 2)) {
            return String.format("%.2f", totalFileLen / 1024d) + "KB";
        } else if (totalFileLen < Math.pow(1024, 3)) {
            return String.format("%.2f", totalFileLen / Math.pow(1024, 2)) + "MB";
        } else if (totalFileLen < Math.pow(1024, 4)) {
            return String.format("%.2f", totalFileLen / Math.pow(1024, 3)) + "GB";
        } else {
            return String.format("%.2f", totalFileLen / Math.pow(1024, 4)) + "TB";
        }
    }

    /**
     * Returns null for empty input, for text Base64 cannot decode (the exception is caught) and
     * for bytes BitmapFactory cannot turn into an image.
     */
    public static Bitmap decodeBase64Bitmap(String photoData) {
        Bitmap photo = null;
        try {
            if (!StringUtils.isEmpty((CharSequence) photoData)) {
                byte[] data = Base64.decode(photoData, Base64.DEFAULT);
                photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
        }
        return photo;
    }

    // Maps progress 0..255 to a window brightness of 0.05..1
    public static void setScreenBrightness(Activity act, int progress) {
        // Negative progress leaves the current window brightness unchanged.
        if (progress < 0) {
            return;
        }
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        // Float division keeps fractions: progress 0 gives 0.05, 127 gives about 0.523 and 255
        // gives 1.0; values above 255 are clamped to 1 below.
        lp.screenBrightness = Float.valueOf(progress) / 255 * 0.95f;
        lp.screenBrightness += 0.05f;
        if (lp.screenBrightness > 1) {
            lp.screenBrightness = 1;
        }
        act.getWindow().setAttributes(lp);
    }

    public static void resetScreenBrightness(Activity act) {
        Window localWindow = act.getWindow();
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        // -1 is BRIGHTNESS_OVERRIDE_NONE, which hands brightness back to the system setting.
        localLayoutParams.screenBrightness = -1.0F;
        localWindow.setAttributes(localLayoutParams);
    }

    public static int dpToPx(float dpValue) {
        // Uses the application context, so it works without a view or activity at hand.
        return dpToPx(dpValue, ReaderApplication.getAppContext());
    }

    public static int dpToPx(float dpValue, Context context) {
        // Density is read only once; later calls reuse it whatever context they pass.
        if (0 == density) {
            density = context.getResources().getDisplayMetrics().density;
        }

        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel: 10dp at
        // density 2.75 is 27.5 + 0.5, so 28.
        return (int) (dpValue * density + 0.5f);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String[] getSupportedAbis() {
        // Before API 21 only the primary and secondary ABI exist, and CPU_ABI2 can be empty, which
        // hasAbi skips.
        if (DeviceInfo.sdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS;
        } else {
            return new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        }
    }

    public static boolean hasAbi(String abi) {
        String[] list = getSupportedAbis();

        for (int i = 0; i < list.length; i++) {
            if (StringUtils.isEmpty((CharSequence) list[i])) {
                continue;
            }

            // This is a substring match, so asking for "armeabi" also matches "armeabi-v7a".
            if (list[i].contains(abi)) {
                return true;
            }
        }

        return false;
    }

    public static String formatPercent(double value) {
        return percentFormat.format(value);
    }

    public static void executeParallel(AsyncTask asyncTask) {
        if (null == asyncTask) {
            return;
        }
        // Runs on the shared thread pool, so the task does not wait behind others on AsyncTask's
        // default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean isTaskFinished(AsyncTask task) {
        // A null task counts as finished, which lets cancelTask accept null.
        return null == task
                || task.isCancelled()
                || AsyncTask.Status.FINISHED == task.getStatus();
    }

    public static void cancelTask(AsyncTask task) {
        if (!isTaskFinished(task)) {
            // Passing true interrupts the worker thread if the task is already running.
            task.cancel(true);
        }
    }

    public static void startActivityWithAnimation(Activity activity, Class<?> cls) {

        Intent intent = new Intent(activity, cls);
        activity.startActivity(intent);
        // overridePendingTransition must come right after startActivity to replace the default
        // transition animation.
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    public static void startActivityWithAnimation(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    public static void startActivityForResultWithAnimation(Activity activity, Intent intent,
            int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    public static void finishWithAnimation(Activity activity) {
        activity.finish();
        // Called after finish, it sets the animation for this activity's exit instead of the
        // default one.
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    public static void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
    }

    public static String getAppSignatureSha1(Context context) {
        byte[] signs = null;
        try {
            PackageInfo pk = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is hashed.
            signs = pk.signatures[0].toByteArray();
        } catch (Exception e) {
            LogHelper.error("signs error!", e.getMessage());
            return null;
        }

        if (signs == null) {
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            if (messageDigest != null) {
                byte[] digestSha1 = messageDigest.digest(signs);
                StringBuilder MD5sb = new StringBuilder();
                for (byte b : digestSha1) {
                    // OR-ing 0x100 forces three hex digits, so substring(1, 3) keeps a zero-padded
                    // pair: byte 0x0A gives "10a", then "0a". The result is 40 lowercase hex
                    // characters.
                    MD5sb.append(Integer.toHexString(((int) b) & 0xff | 0x100).substring(1, 3));
                }
                return MD5sb.toString();
            }
        } catch (Exception e) {
            LogHelper.error("signs SHA1 error!", e.getMessage());
        }
        // Null means the package lookup, the signature read or the digest failed.
        return null;
    }

    public static String truncate(String str, int len) {
        if (str == null) {
            return null;
        }
        // Uses >=, so a string exactly len long still gets "...": truncate("abcde", 5) gives
        // "abcde...". A negative len makes substring throw.
        if (str.length() >= len) {
            str = str.substring(0, len) + "...";
        }
        return str;
    }

    public static void openUrl(Context context, String url) {
        try {
            // An empty URL shows an error toast through the application context, not the context
            // that was passed in.
            if (StringUtils.isEmpty((CharSequence) url)) {
                AppUtil.showToast(ReaderApplication.getAppContext(), R.string.err_load);
                return;
            }
            Intent intent = new Intent();
            Uri content_url = Uri.parse(url.trim());
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(content_url);
            // Any failure to start a viewer, such as no app handling the URI, is caught and
            // ignored.
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Returns only the host part parsed by java.net.URL; empty or malformed input yields null.
     */
    public static String getUrlHost(String url) {
        try {
            if (StringUtils.isEmpty((CharSequence) url)) {
                return null;
            }
            URL u = new URL(url);
            return u.getHost();
        } catch (Exception e) {
        }
        return null;
    }

    public static int getStatusBarHeight(Activity activity) {
        Rect rect = new Rect();
        View decorView = activity.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(rect);
        // The top of the visible display frame equals the status bar inset when the window is
        // drawn below the bar.
        int statusBarHeight = rect.top;
        // When that is zero or negative, the height comes from the internal dimen resource id
        // found by reflection; if that throws, the original value is returned.
        if (statusBarHeight <= 0) {
            // Fall back to the system status bar dimension
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Field field = c.getField("status_bar_height");
                Object o = c.newInstance();
                int x = Integer.parseInt(field.get(o).toString());
                statusBarHeight = activity.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    public static Uri getFileUri(File file, Intent intent) {
        Uri apkURI;
        // Up to API 23 a plain file URI is used; from API 24 file URIs cannot be passed to other
        // apps, so a FileProvider content URI is built instead.
        if (DeviceInfo.sdkVersion() <= Build.VERSION_CODES.M) {
            apkURI = Uri.fromFile(file);
        } else {
            // The grant flags go on the caller's intent, so that same intent must be the one
            // launched for the receiving app to read the file.
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The authority is the package name plus ".provider"; getUriForFile needs a provider
            // declared with that authority whose paths cover the file.
            apkURI = FileProvider.getUriForFile(ReaderApplication.getAppContext(),
                    ReaderApplication.getAppContext().getPackageName() + ".provider",
                    file);
        }
        return apkURI;
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces all flags, so it must run before getFileUri adds the URI grant flags;
        // the other order would drop the grants. NEW_TASK allows starting from a non-activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(AppUtil.getFileUri(file, intent),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 获取腾讯广告app id
     */
    public static String getTencentAppId(String param) {
        if (null == param) return null;
        // Takes the part before the first '|', so "123|abc" gives "123"; with no '|' the id comes
        // from a string resource.
        int index = param.indexOf('|');
        String appId;
        if (-1 == index) {
            appId = ReaderApplication.getAppContext().getString(R.string.tencent_appkey);
        } else {
            appId = param.substring(0, index);
        }
        return appId;
    }

    /**
     * 获取当前广告app id之后、下一个':'之前的参数部分
     */
    public static String extractAppPart(String param) {
        // The parameter is read as id|part entries separated by ':'. It comes back unchanged when
        // it has no '|', and null is returned when the ad SDK is not initialized or its app id is
        // absent.
        if (null == param) return null;
        if (-1 == param.indexOf('|')) return param;
        if (!GDTADManager.getInstance()
                .isInitialized()) return null;
        String id = GDTADManager.getInstance()
                .getAppStatus()
                .getAPPID() + "|";
        // Example: with app id "B" and param "A|x:B|y:C|z", id is "B|" at index 4, the part starts
        // at 6 and ends at the ':' at 7, giving "y"; for the last entry it runs to the end.
        int idx = param.indexOf(id);
        if (idx == -1) return null;
        int next = param.indexOf(':', idx + id.length());
        if (next == -1) return param.substring(idx + id.length(), param.length());
        return param.substring(idx + id.length(), next);
    }
}
