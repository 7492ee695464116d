/*
 * Checks whether the system Downloads provider package is enabled and opens its settings page so
 * the user can turn it back on. The check treats the default state as enabled, and the settings
 * call falls back to the general application list when the details screen cannot be opened.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.log.LogHelper;

public class DownloadProviderHelper {
    public static boolean isProviderEnabled(Context context) {
        // Stays at the default, which counts as enabled, when the lookup throws, for example
        // because the package is absent.
        int state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        try {
            state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        }
        catch (Exception e) {
            LogHelper.printStack("DownloadManagerWrapper", e);
        }
        // Only the three disabled states return false; default and enabled both return true.
        return !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) && !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) &&
                !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
    }

    public static void openProviderSettings(Context context) {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:com.android.providers.downloads"));
            context.startActivity(intent);
        }
        catch (Exception ex) {
            LogHelper.printStack("DownloadManagerWrapper", ex);
            // A failure here is not caught and propagates to the caller.
            context.startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
        }
    }
}
