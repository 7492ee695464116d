/*
 * Asks the user for the app's runtime permissions on Android M and later. requestPermissions
 * builds the list of permission and label pairs once, removes those already granted, and if any
 * remain hands the list and callback to PermissionActivity in a new task. Otherwise, and on older
 * versions, it calls onFinish directly. The pending list stays in a field between calls.
 */
package app.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.utils.permission.PermissionActivity;
import com.utils.permission.PermissionItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionRequester {

    public final Context context;
    public PermissionCallback callback;

    public static PermissionRequester create(Context context) {
        return new PermissionRequester(context);
    }

    public PermissionRequester(Context context) {
        this.context = context;
    }

    /**
     * Built on the first request and narrowed in place on each request, so later calls only
     * re-check what was still missing.
     */
    public List<PermissionItem> pendingPermissions;

    public final void startPermissionActivity() {
        PermissionActivity.setCallback(callback);
        Intent intent = new Intent(context, PermissionActivity.class);
        // The list travels as a Serializable extra under "data_permissions"; the callback goes
        // through PermissionActivity.setCallback before the start, not through the intent.
        intent.putExtra("data_permissions", (Serializable) pendingPermissions);
        // Needed because context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Index-matched with permissionLabels; buildPermissionItems loops over the labels' length, so
     * both arrays must keep the same size and order.
     */
    public String[] permissionNames = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.GET_TASKS,
            Manifest.permission.REQUEST_INSTALL_PACKAGES
    };


    /**
     * User-facing label for each permission, in the same order as permissionNames.
     */
    public String[] permissionLabels = {
            "文件存储",
            "文件读取",
            "读取状态(听书来电暂停需要)",
            "唤醒锁定(听书后台运行需要)",
            "获取任务信息",
            "安装apk(更新需要)"
    };

    /**
     * 获取请求权限的集合
     *
     * @return PermissionItem
     */
    public final ArrayList<PermissionItem> buildPermissionItems() {
        ArrayList<PermissionItem> items = new ArrayList<>();
        for (int index = 0; index < permissionLabels.length; index++) {
            items.add(new PermissionItem(permissionNames[index], permissionLabels[index]));
        }

        return items;
    }


    public void requestPermissions(PermissionCallback callback) {

        // Before M, permissions are granted at install time, so the callback finishes at once with
        // no dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        // 获取请求权限的集合
        if (pendingPermissions == null) {
            pendingPermissions = buildPermissionItems();
        }
        //把同意的权限给去掉
        for (final Iterator<PermissionItem> iter = pendingPermissions.listIterator(); iter.hasNext(); ) {
            if (PermissionActivity.hasPermission(context, iter.next().Permission)) {
                iter.remove();
            }
        }
        // Kept so startPermissionActivity can hand it to PermissionActivity.
        this.callback = callback;
        // E.g. with storage already granted and four others missing, four items go to
        // PermissionActivity; with all six granted, onFinish is called instead.
        if (pendingPermissions.size() > 0) {
            startPermissionActivity();
        } else {
            if (callback != null) {
                callback.onFinish();
            }
        }
    }
}
