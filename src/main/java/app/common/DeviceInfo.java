/*
 * Gives the device's Android SDK level and holds one shared, app-wide user info object.
 */
package app.common;

import android.os.Build;

import com.zalratec.modal.UserInfo;

public class DeviceInfo {
	public static int sdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static UserInfo userInfo = new UserInfo();
}
