/*
 * Downloads an app update package and hands it to the installer. onStartCommand reads the download
 * URL and the target version code from the intent and works on a fixed new.apk in the download
 * directory. If that file already holds a version at least as new as the target, it is installed
 * at once; otherwise a download is queued with downloadCallback. When the download finishes, the
 * callback checks the file again and tells any listener bound through UpdateBinder. It then posts
 * the result to handler, which shows a toast and installs on success, and the service stops
 * itself.
 */
package com.zalratec.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.zalratec.ReaderApplication;
import com.shuqi.contq4.R;

import app.common.DeviceInfo;
import app.download.DownloadManagerCompat;
import app.common2.AppUtil;
import app.log.LogHelper;
import app.storage2.DownloadStorage;

import java.io.File;

public class UpdateService extends Service {
	
	public interface UpdateListener {
		void onProgress(int progress);		
		void onSuccess();		
		void onFailure();
	}
		
    /**
     * Returned from onBind. setListener stores the listener in the service field, and the progress
     * and finish callbacks check that field for null before using it.
     */
    public class UpdateBinder extends Binder {
        public void setListener(UpdateListener li) {        	
        	listener = li;
        }
    }
	
	public static final String TAG = UpdateService.class.getName();
	
	public UpdateListener listener = null;
	
	public DownloadManagerCompat.DownloadListenerCompat downloadCallback = new DownloadManagerCompat.DownloadListenerCompat(){

		@Override
		public void onProgress(int progress) {
			if (null != listener) {
                listener.onProgress(progress);				
			}
		}

		@Override
		public void onItemDone(int succuess, String savePath) {
			
		}

		@Override
		public void onFinished(boolean success) {
            Message msg = handler.obtainMessage();
            // A success flag from the download manager is not enough: the file must also exist, be
            // a regular file and carry a version code of at least newestVersion.
            if(success && apkFile.exists() && apkFile.isFile() && isPackageNewer(apkFile.getPath(),newestVersion)) {
				//下载的apk版本不低于目标版本
				msg.what = 0;
				if (null != listener) {
					listener.onSuccess();
				}
            } else {
                msg.what = -1;
                if (null != listener) {
                    listener.onFailure();
                }
            }
            // The result goes through handler, so the toast and the install run on the thread
            // handler was created with rather than on the callback's thread.
            handler.sendMessage(msg);
            stopSelf();
		}

		@Override
		public void onError(int item, int error) {
		}
		
	};
	
	public int currentVersionCode = 0;
	
	public File apkFile = null;
	public String downloadUrl = null;

    /**
     * Message code 0 shows the success toast and installs apkFile, and -1 shows the failure toast;
     * other codes do nothing.
     */
    public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int code = msg.what;
			switch(code) {
			case 0:
                Toast.makeText(getApplicationContext(),
                        R.string.download_success, Toast.LENGTH_LONG).show();
                AppUtil.installApk(UpdateService.this, apkFile);
				break;
			case -1:
                Toast.makeText(getApplicationContext(),R.string.download_fail_apk_file, Toast.LENGTH_LONG).show();
				break;
			}
		}
    };

    public int newestVersion = 0;

    @Override
    public IBinder onBind(Intent intent) {
    	return new UpdateBinder();
    }
    
	/**
	 * Reads the archive's package info without installing it and compares version codes: an
	 * archive at 42 against a target of 42 passes, and one at 41 fails. Any exception is logged
	 * and yields false.
	 */
	public boolean isPackageNewer(String apkPath, int versionCode) {
		PackageManager mgr = getPackageManager();
		try {
			PackageInfo info = mgr.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			LogHelper.debug(TAG, "exist"+info.versionName+":"+info.versionCode+"vs"+versionCode);
			return ((null == info)?0:info.versionCode)>=versionCode;
		} catch (Exception e) {			
			LogHelper.error(TAG, e.getMessage());
		}
		return false;
	}
    
	@TargetApi(Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (DeviceInfo.sdkVersion() >= Build.VERSION_CODES.O) {
			// A foreground notice without a small icon is refused by the system.
			Notification notification = new Notification.Builder(this, getPackageName() + ".app_service")
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getString(R.string.app_name)).build();
			startForeground(-789, notification);
		}

        if (null == intent) {
            stopSelf();
            return START_NOT_STICKY;
        }
        currentVersionCode = ReaderApplication.getPackageInfo().versionCode;	     
        downloadUrl = intent.getStringExtra("downloadUrl");        
        // Without the extra, the target defaults to the installed version code, so any package at
        // least as new as the running app is accepted.
        newestVersion = intent.getIntExtra("newestVersion", currentVersionCode);
        apkFile = new File(DownloadStorage.getInstance().getDownloadDir(), "new.apk");
        if(apkFile.exists() && apkFile.isFile() && isPackageNewer(apkFile.getPath(),newestVersion)) {
			//已下载的apk版本不低于目标版本
     		AppUtil.installApk(UpdateService.this, apkFile);	
     		stopSelf();
     	} else {
        	DownloadManagerCompat.DownloadItemCompat item = new DownloadManagerCompat.DownloadItemCompat(downloadUrl,apkFile.getAbsolutePath());
        	DownloadManagerCompat.getInstance().enqueue("package update", item, downloadCallback);
     	}
    	// A restart that passes a null intent stops the service before the extras are read.
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
