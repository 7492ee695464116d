/*
 * Keeps the signed-in user's PersonalInfo and a preferences editor, builds a device identifier
 * hash, and sends nickname changes to the server. The constructor opens the SettingsStore
 * preferences and creates one editor. The save methods only stage counts and timestamps in that
 * editor, so the values persist only after commit. updateNickName posts the account's tokens on a
 * background thread, then maps the server's reply code to a ResultCode through a LoginCallback.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.zalratec.ReaderApplication;
import com.zalratec.modal.PersonalInfo;

import app.common2.AppUtil;
import app.config.UrlManager;
import app.download.SettingsStore;
import app.log.LogHelper;
import app.network.HttpUtils;
import app.util.StringUtils;

import java.lang.reflect.Method;

import proto.MemberResult;

public class UCManager {
	public static final String TAG = UCManager.class.getName();
	public static UCManager ucInstance = null;
	public PersonalInfo personalInfo;
	public static String uniqueId = null;
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;

	/**
	 * Any exception, such as a refused permission, and a null id both become "", so getUniqueId
	 * can always concatenate the result.
	 */
	public static String getDeviceId2(){
		String deviceId = null;
        try
        {
             
            TelephonyManager tm = (TelephonyManager) ReaderApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            
            deviceId = tm.getDeviceId();
        }
        catch (Exception e)
        {
        	LogHelper.error(TAG, e.getMessage());
        	deviceId = "";
        }
        return deviceId==null?"":deviceId;
	}
	
	/**
	 * synchronized so that concurrent first calls build only one instance.
	 */
	public synchronized static UCManager getInstance() {
		if (ucInstance == null)
			ucInstance = new UCManager();
		return ucInstance;
	}
	
	/**
	 * Reads ro.serialno by calling the static SystemProperties.get(key, default) through
	 * reflection; the object passed to invoke is ignored for a static method, and any failure or
	 * null result gives "".
	 */
	public static String getSerialNumber()
	{
		String serial = null;
		try {
			 Class<?> c =Class.forName("android.os.SystemProperties");
			        if(c!=null)
			        {
			            Method get =c.getMethod("get",String.class, String.class );
			            if(get!=null)
			            {
			                serial =(String)(get.invoke(c, "ro.serialno", ""));
			            }
			        } 
		    } 
			catch (Exception e) {
				LogHelper.error(TAG, e.getMessage());
		    }

		return serial==null?"":serial;
	}
	  
	/**
	 * Hashes the device id, ANDROID_ID and serial, joined in that order, only once; later calls
	 * return the cached static value until it is empty again.
	 */
	public static String getUniqueId() {
		if (StringUtils.isEmpty((CharSequence) uniqueId)) {
			uniqueId = AppUtil.md5HexOfString(getDeviceId2()
										+ android.provider.Settings.System.getString(
												ReaderApplication.getInstance().getContentResolver(), 
												android.provider.Settings.Secure.ANDROID_ID)
										+ getSerialNumber());
		}
		return uniqueId;
	}
	
	public UCManager() {
		super();
		personalInfo = new PersonalInfo();
		this.prefs = SettingsStore.getPrefs();
		this.prefsEditor = prefs.edit();
	}


	public PersonalInfo getPersonalInfo() {
		return personalInfo;
	}
	
	public static enum ResultCode{
		SUCC,
		NET_ERR,
		OUTOFDATE,
		SERVER_ERR,
		DUPED_ERR,
		OTHER_ERR
	}
	
	public interface LoginCallback {
		void onSuccess();
		void onFailure(ResultCode errno, String errMsg);
	}

	/**
	 * With nobody logged in, calls onFailure(OUTOFDATE) at once and returns null; otherwise
	 * returns the task it has already started.
	 */
	public AsyncTask<Object, Object, MemberResult.Member> updateNickName(final String nickName,final LoginCallback callback) {
		if (!personalInfo.isLogin()) {
			callback.onFailure(ResultCode.OUTOFDATE,null);
			return null;
		}

		AsyncTask<Object, Object, MemberResult.Member> task = new AsyncTask<Object, Object, MemberResult.Member>() {

			@Override
			public void onPostExecute(MemberResult.Member result) {
				// A null reply (network or parse failure) gives NET_ERR, code 1 gives OUTOFDATE,
				// code 100 gives OTHER_ERR with the server's message, and any other non-zero code
				// gives SERVER_ERR; only code 0 stores the new nickname locally and calls
				// onSuccess.
				if (result == null) {
					callback.onFailure(ResultCode.NET_ERR,null);
					return;
				}
				if (result.getRescode() == 1) {
					callback.onFailure(ResultCode.OUTOFDATE,null);
					return;
				}
				if (result.getRescode() == 100) {
					callback.onFailure(ResultCode.OTHER_ERR,result.getErrorMessage());
					return;
				}
				if (result.getRescode() != 0) {
					callback.onFailure(ResultCode.SERVER_ERR,null);
					return;
				}
				personalInfo.setNickName(nickName);
				callback.onSuccess();
				return;
			}

			@Override
			public MemberResult.Member doInBackground(Object... arg0) {
				// The account's ids and q/t tokens go with the new name; the answer is a Member.
				try {
					// Each value is URL-encoded so an & or = in the nickname cannot split the form
					// fields.
					String form = "qid=" + StringUtils.encodeUrl(personalInfo.getId())
							+ "&userid=" + StringUtils.encodeUrl(personalInfo.getUserId())
							+ "&q=" + StringUtils.encodeUrl(personalInfo.getQ())
							+ "&t=" + StringUtils.encodeUrl(personalInfo.getT())
							+ "&nickname=" + StringUtils.encodeUrl(nickName);
					byte[] bs = HttpUtils.postBytes(UrlManager.getInstance().getFullUrl("NICKNAME_URL"),
							form.getBytes("UTF-8"), 8000);
					return MemberResult.Member.parseFrom(bs);
				} catch (Exception e) {
					LogHelper.error(TAG, e.getMessage());
					return null;
				}
			}
		};
		AppUtil.executeParallel(task);
		return task;
	}
	
	/**
	 * Staged only; WorkPool's community handler calls commit right after each of these save
	 * methods.
	 */
	public void saveCollectNum(int newNum,int ts){
		prefsEditor.putInt("collect-new-num", newNum);
		prefsEditor.putInt("last-view-collect-timestamp", ts);
	}
	public void saveMessageNum(int newNum,int ts){
		prefsEditor.putInt("post-msg-num", newNum);
		prefsEditor.putInt("last-view-msg-timestamp", ts);
	}
	public void savePostNum(int newNum,int ts){
		prefsEditor.putInt("post-new-num", newNum);
		prefsEditor.putInt("last-view-post-timestamp", ts);
	}
	public void commit(){
		prefsEditor.commit();
	}
}
