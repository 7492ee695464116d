/*
 * Keeps app data flushed to storage and passes connectivity changes to the cache manager.
 * startManageThread runs a DiskManageThread, which flushes on its first pass and then about once a
 * minute, and it also starts the cache thread. unregisterNetworkReceiver also sets released, which
 * ends the disk loop after one final flush.
 */
package com.zalratec.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.download.BookCacheManager;
import app.download.BookshelfManager;
import app.download.CacheManager;
import app.download.SettingsStore;
import app.common2.NetworkUtil;
import app.common2.TimeUtil;
import app.log.LogHelper;

public class MainService
{
	public static final String TAG = MainService.class.getName();

	public boolean released = false;

	public DiskManageThread manageThread = null;

	public int lastCheckTime = 0;


	public class DiskManageThread extends Thread{

		@Override
		public void run() {
			LogHelper.info("main service","start manage disk");
			while(!released){
				int current = TimeUtil.getCurrentSeconds();
				// Flushes when no flush has run yet or when more than 60 seconds have passed:
				// after a flush at 1000, a check at 1060 skips and a check at 1061 flushes.
				if(lastCheckTime == 0 || (current - lastCheckTime > 60)){ //1分钟重新check一次
					flushData();
					lastCheckTime = current;
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					LogHelper.error(MainService.TAG, e.getMessage());
				}
			}
			// Final flush after released is set, so changes made since the last periodic flush are
			// still written.
			flushData();
			LogHelper.info("main service","stop manage disk");
		}

	}

	public static void flushData() {
		dumpData();
	}

	public static void dumpData() {
		LogHelper.debug(TAG, "dump data");
		SettingsStore.commitEditor();
		BookCacheManager.getInstance().flush();
		BookshelfManager.getInstance().release();
	}


	//network changing
	public BroadcastReceiver connectivityReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			 if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				 LogHelper.debug(MainService.TAG, "net changed");
				 CacheManager.getInstance().onNetChanged(NetworkUtil.getNetType());
			 }
		}

	};

	public void registerNetworkReceiver(Context context){
		//register receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(connectivityReceiver, filter);
	}

	public void unregisterNetworkReceiver(Context context){
		released = true;
		context.unregisterReceiver(connectivityReceiver);
	}

	public void startManageThread(){
		released = false;
		// A terminated Thread cannot be started again, so it is replaced with a new instance.
		// released is cleared first so the new loop does not exit at once.
		if(manageThread == null || manageThread.getState() == Thread.State.TERMINATED){
			manageThread = new DiskManageThread();
		}
		if(!manageThread.isAlive()){
			manageThread.start();
		}
		Thread cacheThread = app.download.CacheManager.startThread();
		if(!cacheThread.isAlive()){
			cacheThread.start();
		}
	}

}
