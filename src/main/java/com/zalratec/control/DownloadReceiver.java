package com.zalratec.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zalratec.modal.CacheJob;

import app.util.StringUtils;

/**
 * Subclasses only get the progress and finish callbacks, because onReceive is final and does the
 * filtering. Override accepts to limit which book ids reach those callbacks.
 */
abstract public class DownloadReceiver extends BroadcastReceiver {

	public static IntentFilter filter = null;
	public DownloadReceiver(){
	}
	
	public static IntentFilter getIntentFilter(){
		// The filter is built once and shared by every caller. The null check is not synchronized.
		if(filter==null){
			filter = new IntentFilter();
			filter.addAction("DOWNLOAD_PROGRESS");
			filter.addAction("DOWNLOAD_FINISH");
		}
		return filter;
	}
	
	/**
	 * Registers the receiver for the app's own download broadcasts. From Android 13 a receiver
	 * registered at run time must say whether other apps may reach it (required when targeting
	 * 34), and these broadcasts come only from CacheDownloadWorker, so it is not exported.
	 */
	public static void register(Context context, DownloadReceiver receiver){
		if(Build.VERSION.SDK_INT >= 33){
			context.registerReceiver(receiver, getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		}else{
			context.registerReceiver(receiver, getIntentFilter());
		}
	}
	
	public boolean accepts(String bookid){
		return true;
	}
	
	@Override
	final public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Intents with an empty action or no DOWNLOAD_BOOKID extra are dropped before accepts is
		// ever called.
		if(StringUtils.isEmpty((CharSequence) action))
			return;
		if(!intent.hasExtra("DOWNLOAD_BOOKID"))
			return;
		String bookid = intent.getStringExtra("DOWNLOAD_BOOKID");
		if(!accepts(bookid))
			return;
				
		if(action.equals("DOWNLOAD_PROGRESS")){
			int progress = intent.getIntExtra("DOWNLOAD_PROGRESS", 0);
			onDownloadProgress(bookid,progress);

		}else if(action.equals("DOWNLOAD_FINISH")){
			boolean succ = intent.getBooleanExtra("DOWNLOAD_RESULT", false);
			// A finish intent with no DOWNLOAD_STATUS extra is reported as PAUSE.
			int extra = intent.getIntExtra("DOWNLOAD_STATUS", CacheJob.Status.PAUSE.getValue());
			CacheJob.Status status = CacheJob.Status.valueOf(extra);
			onDownloadFinish(bookid,succ,status);
		}
	}
	
	abstract public void onDownloadProgress(String bookid,int progress);
	
	abstract public void onDownloadFinish(String bookid,boolean succ,CacheJob.Status status);
}
