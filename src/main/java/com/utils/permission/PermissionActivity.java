/*
 * Takes the PermissionItem list from the launching intent, keeps the items not yet held, lists
 * their names and asks the system for them on first creation. onRequestPermissionsResult re-checks
 * the kept items through pendingNames instead of trusting the result arrays alone. The static
 * callback is set before launch. Whichever of close, end or onDestroy runs first takes it, clears
 * it and sets ended, so it fires at most once.
 */
package com.utils.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuqi.contq4.R;

import app.permission.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the permissions the app asks for and requests them. Every way out ends in one call of
 * the callback: onGranted when all were given, onClose when the user closes or goes back, onFinish
 * when nothing was left to ask; a refusal only reports onDenied and leaves the screen up so the
 * user can ask again or close it.
 */
public class PermissionActivity extends Activity implements View.OnClickListener {

    public static final int REQUEST_CODE = 0x501;

    /**
     * Static because the intent carries only the items; it survives a recreation of the screen,
     * and a later setCallback replaces it.
     */
    public static PermissionCallback callback;

    /**
     * Holds the items missing at onCreate; the list never shrinks, so pendingNames filters it
     * again on each call.
     */
    public List<PermissionItem> permissions = new ArrayList<PermissionItem>();
    public boolean ended = false;

    public static void setCallback(PermissionCallback permissionCallback) {
        callback = permissionCallback;
    }

    /**
     * Install-time and special permissions (wake lock, tasks, install packages) cannot be asked at
     * run time, and the old storage permissions are never granted from API 33 on: those count as
     * held, so they never block the start.
     */
    public static boolean hasPermission(Context context, String permission) {
        // Below API 23 every permission is granted at install, so CAMERA on API 22 returns true
        // unchecked.
        if (Build.VERSION.SDK_INT < 23 || !isRuntimePermission(permission)) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the names listed here count as run-time ones; any other name makes hasPermission return
     * true. WRITE_EXTERNAL_STORAGE on API 33 gives false, so it is never asked.
     */
    public static boolean isRuntimePermission(String permission) {
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return Build.VERSION.SDK_INT < 33;
        }
        return Manifest.permission.READ_PHONE_STATE.equals(permission)
                || Manifest.permission.CAMERA.equals(permission)
                || Manifest.permission.RECORD_AUDIO.equals(permission)
                || Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra or one that is not a List leaves permissions empty, and the screen ends
        // below with onFinish.
        Object data = getIntent().getSerializableExtra("data_permissions");
        if (data instanceof List) {
            for (PermissionItem item : (List<PermissionItem>) data) {
                if (!hasPermission(this, item.Permission)) {
                    permissions.add(item);
                }
            }
        }
        if (permissions.isEmpty()) {
            end(false);
            return;
        }
        setContentView(R.layout.activity_permission);
        LinearLayout list = (LinearLayout) findViewById(R.id.permission_list);
        for (PermissionItem item : permissions) {
            TextView row = new TextView(this);
            row.setText("· " + item.PermissionName);
            row.setTextSize(15);
            row.setTextColor(getResources().getColor(R.color.color_333));
            row.setPadding(0, 8, 0, 8);
            list.addView(row);
        }
        findViewById(R.id.permission_request).setOnClickListener(this);
        findViewById(R.id.permission_close).setOnClickListener(this);
        // The system prompt comes up at once over the list; after a refusal the list stays, with
        // its button to ask again and its close button.
        if (savedInstanceState == null) {
            requestPermissions(pendingNames(), REQUEST_CODE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.permission_request) {
            // pendingNames skips what an earlier round already granted, so only the still missing
            // names are asked again.
            requestPermissions(pendingNames(), REQUEST_CODE);
        } else if (v.getId() == R.id.permission_close) {
            close();
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
        super.onRequestPermissionsResult(requestCode, names, results);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        String denied = null;
        // Finds the first refused name; both lengths bound the loop because an interrupted request
        // can return empty arrays, leaving denied null.
        for (int i = 0; i < names.length && i < results.length; i++) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                denied = names[i];
                break;
            }
        }
        // Ends only when this result refused nothing and a fresh check finds nothing missing.
        // Example: CAMERA granted and RECORD_AUDIO refused gives onDenied(RECORD_AUDIO), and the
        // screen stays.
        if (denied == null && pendingNames().length == 0) {
            end(true);
        } else if (callback != null) {
            // pendingNames()[0] is reached only when denied is null and the branch above was
            // skipped, so the array is not empty; the callback is kept for a later exit.
            callback.onDenied(denied != null ? denied : pendingNames()[0]);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed by the system or the user without a choice: the caller still goes on.
        if (!ended && isFinishing()) {
            ended = true;
            if (callback != null) {
                PermissionCallback cb = callback;
                // Cleared before the call, so a callback the handler sets in turn is not wiped
                // afterwards.
                callback = null;
                cb.onClose();
            }
        }
    }

    public final String[] pendingNames() {
        List<String> names = new ArrayList<String>();
        for (PermissionItem item : permissions) {
            if (!hasPermission(this, item.Permission)) {
                names.add(item.Permission);
            }
        }
        return names.toArray(new String[0]);
    }

    public final void close() {
        if (ended) {
            return;
        }
        ended = true;
        PermissionCallback cb = callback;
        callback = null;
        // finish comes first, so the callback runs while the screen is already finishing; the
        // later onDestroy sees ended and stays quiet.
        finish();
        if (cb != null) {
            cb.onClose();
        }
    }

    /**
     * granted: every asked permission was given (onGranted); otherwise nothing was left to ask
     * (onFinish).
     */
    public final void end(boolean granted) {
        if (ended) {
            return;
        }
        ended = true;
        PermissionCallback cb = callback;
        callback = null;
        finish();
        if (cb != null) {
            if (granted) {
                cb.onGranted();
            } else {
                cb.onFinish();
            }
        }
    }
}
