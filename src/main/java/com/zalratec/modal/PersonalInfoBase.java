/*
 * Holds the profile fields and the experience-to-level rules shared by the personal info model.
 * Levels come from a square-root formula, getNextLevelExp inverts it, and getTitle maps levels to
 * a string-array resource. Setters here only change fields; a subclass can override them to
 * persist values as well.
 */
package com.zalratec.modal;

import com.zalratec.ReaderApplication;
import com.shuqi.contq4.R;

import app.util.StringUtils;

public class PersonalInfoBase {
	/**
	 * Upper bound used by getValidExp.
	 */
	public static final int MAX_EXP = 10000000;
	
	public int mExperience = 0;
	public String mHeadImgPath;
	public String mNickName = "";
	public int mSex = 0;
	public String mUserName = "";
	public String mMail;
	public String mPhoneNum;

	/**
	 * Lazily loaded title strings, cached after the first getTitle call.
	 */
	public String[] gTitles;

	public int getExperience() {
		return getValidExp(mExperience);
	}

	public String getHeadImg() {
		return mHeadImgPath;
	}

	public int getLevel() {
		// level = floor(sqrt((4e + 225) / 100) - 0.5); e = 0 gives sqrt(2.25) - 0.5 = 1, and e =
		// 100 gives sqrt(6.25) - 0.5 = 2.
		int level = (int) (Math.sqrt((4 * mExperience + 225) / 100f) - 0.5);
		return level;
	}
	public String getMail() {
		return mMail;
	}

	public int getNextLevelExp() {
		int level = getLevel();
		level++;
		// The inverse of getLevel: level n starts at 25 * (n² + n - 2), so from level 1 the next
		// threshold is 25 * (4 + 2 - 2) = 100.
		int exp = level * level + level - 2;
		exp *= 25;
		return exp;
	}

	public String getPhone() {
		return mPhoneNum;
	}

	public String getSex() {
		// 1 is male, 2 is female, and 0 or any other value is shown as secret.
		switch (mSex) {
		case 1:
			return ReaderApplication.getInstance().getString(R.string.sex_male);
		case 2:
			return ReaderApplication.getInstance().getString(R.string.sex_female);
		case 0:
			return ReaderApplication.getInstance().getString(R.string.sex_secret);
		}
		return ReaderApplication.getInstance().getString(R.string.sex_secret);
	}
	public int getSexInt() {
		if (mSex >=0 && mSex < 3)
			return mSex;
		else
			return 0;
	}

	public String getTitle() {
		if (gTitles == null) {
			gTitles = ReaderApplication.getInstance().getResources().getStringArray(R.array.title_name);
		}
		// Five levels per title: levels 1 to 4 use index 0 and levels 5 to 9 use index 1; higher
		// levels are capped at the last title.
		int index = getLevel() / 5;
		if (index >= gTitles.length) {
			return gTitles[gTitles.length - 1];
		}
		return gTitles[index];
	}
	
	
	public String getUserName() {
		// 昵称优先级高于用户名
		if (!StringUtils.isEmpty(mNickName)) {
			return mNickName;
		}
		return mUserName;
	}
	
	
	public void setExperience(int exp) {
		mExperience = getValidExp(exp);
	}
	
	public void setHeadImg(String imgPath) {
		mHeadImgPath = imgPath;
	}
	public void setMail(String mail) {
		mMail = mail;
	}
	
	public void setNickName(String name) {
		mNickName = name;
	}
	public void setPhone(String phone) {
		mPhoneNum = phone;
	}

	public void setSex(int sex) {
		mSex = sex;
	}
	public void setUserName(String name) {
		mUserName = name;
	}

	/**
	 * Clamps into 0..MAX_EXP, e.g. -5 gives 0 and 20,000,000 gives 10,000,000.
	 */
	public int getValidExp(int exp) {
		if (exp < 0) {
			return 0;
		}
		if (exp > MAX_EXP) {
			return MAX_EXP;
		}
		return exp;
	}

}
