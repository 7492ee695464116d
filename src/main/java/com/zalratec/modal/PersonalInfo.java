/*
 * Keeps the signed-in user's profile, login credentials and experience in a private
 * SharedPreferences file named "personal-info". The constructor loads every value once into
 * fields. Each setter then updates its field and hands the new value to PrefsUtils.putValue with
 * the one shared editor, so memory and storage change together. update copies a QihooAccount in,
 * toAccount builds one back out, and isLogin and getValidLevel read the combined state.
 */
package com.zalratec.modal;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratec.ReaderApplication;
import com.zalratec.uc.QihooAccount;

import app.download.TaskManager;
import app.util.PrefsUtils;
import app.common2.TimeUtil;
import app.log.LogHelper;
import app.util.StringUtils;

public class PersonalInfo extends PersonalInfoBase {

	public static final String LOG_TAG = PersonalInfo.class.getName();
	/**
	 * Preference keys; every setter and the constructor must use the same key for a field, or a
	 * value written in one session will not be read back in the next.
	 */
	public final String		PERSONALINFO_IS_LOGIN = "personal-is-login";
	public final String 		PERSONALINFO_ID = "personal-user-id";
	
	public final String 		PERSONALINFO_PHONE = "personal-phone";
	public final String 		PERSONALINFO_EMAIL = "personal-email";
	public final String 		PERSONALINFO_EXP = "personal-exp";
	public final String 		PERSONALINFO_HEAD_IMG = "personal-head-img";
	public final String 		PERSONALINFO_NICK_NAME = "personal-nick-name";
	public final String 		PERSONALINFO_LAST_LOGIN_TIMESTAMP = "personal-last-login-timestamp";
	public final String 		PERSONALINFO_LAST_MODIFY_EXP_TIMESTAMP = "personal-last-modify-exp-timestamp";
	public final String 		PERSONALINFO_Q = "personal-last-q";
	public final String 		PERSONALINFO_T = "personal-last-t";
	public final String 		PERSONALINFO_QID = "personal-qid";
	public final String 		PERSONALINFO_SERVER_EXP = "personal-server-exp";
	public final String 		PERSONALINFO_SEX = "personal-sex";
	public final String 		PERSONALINFO_USER_NAME = "personal-user-name";
	
	/**
	 * One editor is created per instance and reused by every setter.
	 */
	public SharedPreferences 	mSharedPreferences;
	public SharedPreferences.Editor 	mEditor;
	public String 				mId;
	public String				mUserId;
	public boolean 			mIsLogin;
	/**
	 * Stored as int seconds from TimeUtil.getCurrentSeconds, like mLastModifyExpTimestamp.
	 */
	public int					mLastLoginTimestamp;
	public int 				mLastModifyExpTimestamp;
	/**
	 * Experience as last reported by the server; getValidLevel measures local experience against
	 * it.
	 */
	public int					mServerExperience;
	public String 				lastQ;
	public String 				lastT;
	
	public PersonalInfo() {
		super();
		mSharedPreferences = ReaderApplication.getInstance().getSharedPreferences(
				"personal-info", Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		
		// Each missing key falls back to "", 0 or false, so a fresh install starts logged out with
		// zero experience. Note mHeadImgPath becomes "" here, unlike the base default of null.
		mId = mSharedPreferences.getString(PERSONALINFO_QID,"");
		mIsLogin = mSharedPreferences.getBoolean(PERSONALINFO_IS_LOGIN,false);
		mLastLoginTimestamp = mSharedPreferences.getInt(PERSONALINFO_LAST_LOGIN_TIMESTAMP,0);
		mLastModifyExpTimestamp = mSharedPreferences.getInt(PERSONALINFO_LAST_MODIFY_EXP_TIMESTAMP,0);
		// Server experience is read back from the value stored by setServerExperience.
		mServerExperience = mSharedPreferences.getInt(PERSONALINFO_SERVER_EXP, 0);
		mUserId = mSharedPreferences.getString(PERSONALINFO_ID, "");
		lastQ = mSharedPreferences.getString(PERSONALINFO_Q, "");
		lastT = mSharedPreferences.getString(PERSONALINFO_T, "");
		mUserName = mSharedPreferences.getString(PERSONALINFO_USER_NAME, "");
		mNickName = mSharedPreferences.getString(PERSONALINFO_NICK_NAME, "");
		mHeadImgPath = mSharedPreferences.getString(PERSONALINFO_HEAD_IMG, "");
		mSex = mSharedPreferences.getInt(PERSONALINFO_SEX, 0);
		mMail = mSharedPreferences.getString(PERSONALINFO_EMAIL, "");
		mPhoneNum = mSharedPreferences.getString(PERSONALINFO_PHONE, "");
		mExperience = mSharedPreferences.getInt(PERSONALINFO_EXP, 0);
	}
	
	
	public void addExperience(int e) {
		// A zero change writes nothing and leaves the modify timestamp untouched.
		if (e == 0) {
			return;
		}
		// Negative e is allowed; the result is clamped into 0..MAX_EXP, e.g. 50 + (-80) gives 0.
		mExperience = getValidExp(mExperience + e);
		// Staged on the shared editor; PrefsUtils.putValue commits it.
		PrefsUtils.putValue(mEditor, PERSONALINFO_EXP, mExperience);
		// Only additions stamp the modify time; setExperience does not.
		setLastModifyTime(TimeUtil.getCurrentSeconds());
	}
	
	public String getId() {
		return mId;
	}

	public int getLastLoginTimestamp() {
		return mLastLoginTimestamp;
	}

	public int getLastModifyExpTime() {
		return mLastModifyExpTimestamp;
	}

	public String getNickName() {
		return mNickName;
	}


	public String getQ() {
		return lastQ;
	}

	public String getT() {
		return lastT;
	}
	
	public String getUserId() {
		// Falls back to an empty string whenever StringUtils.isEmpty reports the stored id empty.
		return !StringUtils.isEmpty(mUserId) ? mUserId : "";
	}
	
	/**
	 * Extends the base order of nickname then user name with a last fallback to the user id.
	 */
	@Override
	public String getUserName() {
		// 昵称优先级高于用户名
		if (!StringUtils.isEmpty(mNickName)) {
			return mNickName;
		}
		if (!StringUtils.isEmpty(mUserName)) {
			return mUserName;
		}
		return mUserId;
	}

	public int getValidLevel() {
		// deltaExp is how far local experience runs ahead of the server value.
		int deltaExp = mExperience - mServerExperience;
		int allowAdd = 0;
		// Example: a login 3 days ago and a modify today give dts = 3 - 0 = 3, so allowAdd = (3 +
		// 1) * 160 = 640.
		long dts = TimeUtil.getDaysSince(mLastLoginTimestamp) - TimeUtil.getDaysSince(mLastModifyExpTimestamp);
		allowAdd = (int) (dts + 1);
		// At least one day's allowance of 160 is always granted, even when dts is negative.
		allowAdd = allowAdd < 1 ? 1 : allowAdd;
		allowAdd *= 160;
		if (deltaExp <= allowAdd) {
			return getLevel();
		} else {
			// The same formula as getLevel, applied to server experience when the local lead
			// exceeds the allowance.
			int serverLevel = (int) (Math.sqrt((4 * mServerExperience + 225) / 100f) - 0.5);
			return serverLevel;
		}
	}

	public boolean isLogin() {
		// All four must be set; after logout the id survives, but the emptied q and t make this
		// false.
		if (!mIsLogin || StringUtils.isEmpty(mId) || StringUtils.isEmpty(lastQ) || StringUtils.isEmpty(lastT)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Only the login flag and the q/t tokens are cleared; the ids, profile and experience stay
	 * stored.
	 */
	public void logout() {
		setLogin(false);
		setQ("");
		setT("");
	}
	
	@Override
	public void setExperience(int exp) {
		mExperience = getValidExp(exp);
		PrefsUtils.putValue(mEditor, PERSONALINFO_EXP, mExperience);
	}
	
	@Override
	public void setHeadImg(String imgPath) {
		// An empty path is ignored, so an earlier image is kept.
		if (StringUtils.isEmpty(imgPath)) {
			return;
		}
		mHeadImgPath = imgPath;
		PrefsUtils.putValue(mEditor, PERSONALINFO_HEAD_IMG, mHeadImgPath);
	}
	
	public void setId(String id) {
		mId = id;
		PrefsUtils.putValue(mEditor, PERSONALINFO_QID, mId);
	}
	

	public void setLastModifyTime(int ts) {
		LogHelper.debug(LOG_TAG, "set modify:"+ts);
		mLastModifyExpTimestamp = ts;
		PrefsUtils.putValue(mEditor, PERSONALINFO_LAST_MODIFY_EXP_TIMESTAMP, mLastModifyExpTimestamp);
	}

	public void setLogin(boolean isLogin) {
		// Logging out keeps the previous login timestamp; only a login refreshes it.
		if (isLogin) {
			mLastLoginTimestamp = TimeUtil.getCurrentSeconds();
			PrefsUtils.putValue(mEditor, PERSONALINFO_LAST_LOGIN_TIMESTAMP, mLastLoginTimestamp);
		}
		this.mIsLogin = isLogin;
		PrefsUtils.putValue(mEditor, PERSONALINFO_IS_LOGIN, isLogin);

	}
	
	
	@Override
	public void setMail(String mail) {
		mMail = mail;
		PrefsUtils.putValue(mEditor, PERSONALINFO_EMAIL, mMail);
	}
	
	@Override
	public void setNickName(String name) {
		mNickName = name;
		PrefsUtils.putValue(mEditor, PERSONALINFO_NICK_NAME, mNickName);
	}
	
	
	@Override
	public void setPhone(String phone) {
		mPhoneNum = phone;
		PrefsUtils.putValue(mEditor, PERSONALINFO_PHONE, mPhoneNum);
	}
	
	

	public void setQ(String q) {
		lastQ = q;
		PrefsUtils.putValue(mEditor, PERSONALINFO_Q, q);
	}

	public void setServerExperience(int exp) {
		mServerExperience = getValidExp(exp);
		PrefsUtils.putValue(mEditor, PERSONALINFO_SERVER_EXP, mServerExperience);
	}
	
	@Override
	public void setSex(int sex) {
		this.mSex = sex;
		PrefsUtils.putValue(mEditor, PERSONALINFO_SEX, mSex);
	}
	public void setT(String t) {
		lastT = t;
		PrefsUtils.putValue(mEditor, PERSONALINFO_T, t);
	}
	
	public void setUserId(String userId) {
		mUserId = userId;
		PrefsUtils.putValue(mEditor, PERSONALINFO_ID, mUserId);
	}

	@Override
	public void setUserName(String name) {
		mUserName = name;
		PrefsUtils.putValue(mEditor, PERSONALINFO_USER_NAME, mUserName);
	}
	/**
	 * Needs the user id, qid, q and t all non-empty; otherwise, or if the constructor throws, this
	 * returns null.
	 */
	public QihooAccount toAccount() {
		if (StringUtils.isEmpty(mUserId) || StringUtils.isEmpty(mId)
				|| StringUtils.isEmpty(lastQ) || StringUtils.isEmpty(lastT)) {
			return null;
		} else {
			try {
				return new QihooAccount(mUserId, mId, lastQ, lastT, true, null);
			} catch (Exception e) {
				LogHelper.printStack(LOG_TAG, e);
				return null;
			}
			
		}
	}
	
	/**
	 * Copies the account data into this info; a different account resets the local progress.
	 * @param account
	 */
	public void update(QihooAccount account) {
		// account must be non-null. An empty qid aborts before anything is written.
		if (StringUtils.isEmpty(account.qid)) {
			return;
		}
		// Resets only when a different account replaces a stored, non-empty id; the first login
		// after a logout of the same qid keeps the progress.
		if (!account.qid.equals(mId) && !StringUtils.isEmpty(mId)) {
			setExperience(0);
			setSex(0);
			setLastModifyTime(0);
			// Resets the task list as well, so the new account starts its tasks from scratch.
			TaskManager.getInstance().resetTasks();
		}
		setId(account.qid);
		setUserId(account.userId);
		setUserName(account.getUserName());
		setNickName(account.getNickName());
		setMail(account.getMail());
		setPhone(account.getPhone());
		// An empty head image from the account leaves the previous path in place.
		setHeadImg(account.getHeadImg());
		setQ(account.q);
		setT(account.t);
	}
}
