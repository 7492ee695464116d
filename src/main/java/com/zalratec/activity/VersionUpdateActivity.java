/*
 * Shows the details of an available update, which arrive as intent extras, and lets the user start
 * downloading it through UpdateService. Download progress runs in one direction: the bound service
 * calls callback, callback posts a message to handler, and handler rewrites updateView with the
 * matching text. The connection follows the lifecycle: onResume binds when the service is already
 * running and otherwise enables the update button. A click starts the service and then binds to
 * it. onServiceConnected attaches the listener, and onPause detaches it and unbinds.
 */
package com.zalratec.activity;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.ReaderApplication;
import com.zalratec.service.UpdateService;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.shuqi.contq4.R;

import app.common.DeviceInfo;
import app.download.UpdateManager;
import app.util.StatusBarUtil;

/**
 * 版本升级界面
 */
public class VersionUpdateActivity extends BaseActivity implements View.OnClickListener, FitSystemWindowsLinearLayout.OnFitSystemWindowsListener {
    /**
     * Its height is set to the top system inset in onFitSystemWindows, so the content sits below
     * the status bar.
     */
    @BaseActivity.AutoFind(id = R.id.view_status)
    public View statusView;

    /**
     * Set only in onServiceConnected and cleared in onResume; onPause unbinds only while it is
     * non-null.
     */
    public UpdateService.UpdateBinder binder = null;
    public TextView descView = null;
    public int versionCode = 0;  //版本号
    public String desc = null;   //描述
    public String downloadLink = null; //下载链接
    public String publishDate = null;  //发布时间
    public String versionName = null;  //版本名称
    public TextView versionView, publishTimeView; //版本视图，发布时间视图
    public LinearLayout updateLayout = null;   //更新布局
    public TextView updateView = null; //更新视图
    //处理类
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // The cast needs obj to be an Integer; onProgress supplies one by autoboxing
                    // its int.
                    updateView.setText("下载中..." + (Integer) msg.obj + "%");
                    break;
                case 0:
                    updateView.setText("下载完成");
                    break;
                case -1:
                    updateView.setText("下载失败");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The service can call these methods from any thread, so each one only posts a message and
     * handler makes the view change.
     */
    public UpdateService.UpdateListener callback = new UpdateService.UpdateListener() {
        @Override
        public void onProgress(int progress) {
            android.os.Message msg = handler.obtainMessage(1, progress);
            handler.sendMessage(msg);
        }

        @Override
        public void onFailure() {
            handler.sendEmptyMessage(-1);
        }

        @Override
        public void onSuccess() {
            handler.sendEmptyMessage(0);
        }
    };

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This cast works only when the service runs in this process and returns an
            // UpdateBinder from onBind.
            binder = (UpdateService.UpdateBinder) service;
            binder.setListener(callback);
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_update) {
            startDownload();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
        setContentLayout(R.layout.activity_version_update, false);

        FitSystemWindowsLinearLayout mainLayout = (FitSystemWindowsLinearLayout) findViewById(R.id.main_layout);
        mainLayout.setFitsListener(this);
        //获取intent参数
        versionCode = getIntent().getIntExtra("versioncode", versionCode);
        versionName = getIntent().getStringExtra("versionname");
        publishDate = getIntent().getStringExtra("date");
        downloadLink = getIntent().getStringExtra("link");
        desc = getIntent().getStringExtra("desc");
        initViews();
        showVersionInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceConnection != null) {
            // The connection may already be unbound in onPause or may never have been bound, and
            // unbindService throws in that case, so failures are swallowed.
            try {
                unbindService(serviceConnection);
            } catch (Throwable ex) {
            }
        }
    }

    @Override
    public void onPause() {
        // Detach the listener and unbind while paused so the service holds no reference to this
        // activity's callback; onResume rebinds, and onServiceConnected sets it again.
        if (binder != null) {
            binder.setListener(null);
            unbindService(serviceConnection);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Cleared so that a pause before the new connection arrives does not unbind a stale
        // binder.
        binder = null;
        if (ReaderApplication.isServiceRunning(UpdateService.class.getName())) {
            bindUpdateService();
        } else {
            // Only when no service is running does the update button accept clicks; otherwise it
            // stays disabled and binding shows progress again.
            updateLayout.setOnClickListener(this);
            updateView.setText("更新版本");
        }
        super.onResume();
    }

    public final void initViews() {
        versionView = (TextView) findViewById(R.id.text_view_version);
        publishTimeView = (TextView) findViewById(R.id.text_view_publish_time);
        descView = (TextView) findViewById(R.id.text_view_desc);
        // Lets a long description scroll inside its TextView.
        descView.setMovementMethod(ScrollingMovementMethod.getInstance());
        updateLayout = (LinearLayout) findViewById(R.id.layout_update);
        updateView = (TextView) findViewById(R.id.text_view_update);
    }

    public final void showVersionInfo() {
        versionView.setText("最新版本: " + versionName);
        publishTimeView.setText("发布时间: " + publishDate);
        descView.setText(desc);
    }

    public final void bindUpdateService() {
        // Removes the click listener so repeated taps cannot start a second download while bound.
        updateLayout.setOnClickListener(null);
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra("downloadUrl", downloadLink);
        // BIND_AUTO_CREATE creates the service if it is not running; the download URL goes along
        // in the bind intent too.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    //开始下载
    @TargetApi(Build.VERSION_CODES.O)
    public final void startDownload() {
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra("downloadUrl", downloadLink);
        intent.putExtra("newestVersion", versionCode);
        // On API 26 and above a service started from the app must use startForegroundService,
        // which obliges the service to call startForeground shortly afterwards.
        if (DeviceInfo.sdkVersion() >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Binding right after starting is what lets progress reach updateView.
        bindUpdateService();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void startUpdateService(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        UpdateManager.getInstance(context).putDownloadExtras(intent);
        if (DeviceInfo.sdkVersion() >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public boolean onFitSystemWindows(Rect insets) {
        if (statusView != null) {
            ViewGroup.LayoutParams params = statusView.getLayoutParams();
            if (params != null) {
                params.height = insets.top;
                statusView.setLayoutParams(params);
            }
        }
        return true;
    }
}
