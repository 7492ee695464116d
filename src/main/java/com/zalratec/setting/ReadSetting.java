/*
 * Holds the reader's display and speech preferences as one lazily created instance backed by the
 * "read_setting" shared preferences. The constructor loads every field with a default. Each setter
 * updates its field and writes through the single shared editor with an immediate commit. Getters
 * turn levels and dp values into pixels or multipliers and clamp some stored numbers into range.
 * ColorMode and AnimationType are saved by ordinal, so the order of their constants is part of the
 * stored format.
 */
package com.zalratec.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.zalratec.ReaderApplication;
import com.shuqi.contq4.R;

import app.util.PrefsUtils;
import app.util.ScreenUtils;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ReadSetting {
	/**
	 * 颜色模式
	 */
	public enum ColorMode {
		/**
		 * Each mode carries a text color, a background color, the HAndfColor value and the id of
		 * its view; NIGHT has no view and uses -1. setColorMode saves the ordinal and the
		 * constructor indexes values() with it. Adding constants anywhere but the end, or
		 * reordering them, therefore changes which mode a saved value selects.
		 */
		CLASSIC(Color.parseColor("#222222"), Color.parseColor("#f6ece8"), Color.parseColor("#6f564c"),
				R.id.read_mode_classic),SAFE_EYE(Color.parseColor("#354c36"), Color.parseColor("#d4efd0"), Color.parseColor("#89a085"),
				R.id.read_mode_safe_eye),LIGHT(Color.parseColor("#222222"), Color.parseColor("#f7f7ef"), Color.parseColor("#979797"),
				R.id.read_mode_light),
		
		CLEAN(Color.parseColor("#222222"), Color.parseColor("#cbddf2"), Color.parseColor("#979797"),
				R.id.read_mode_clean),SOFT(Color.parseColor("#222222"), Color.parseColor("#f5f5f5"), Color.parseColor("#979797"),
				R.id.read_mode_soft),
		
	    INK(Color.parseColor("#5a5c4e"), Color.parseColor("#dfdfd3"), Color.parseColor("#6c6f61"), R.id.read_mode_ink),
        SHEEPSKIN(Color.parseColor("#5c5c51"), Color.parseColor("#ddcb9d"), Color.parseColor("#626256"), R.id.read_mode_sheepskin),
        BROWN(Color.parseColor("#222222"), Color.parseColor("#faf3e0"), Color.parseColor("#7b5f55"), R.id.read_mode_brown),
        YELLOW(Color.parseColor("#322008"), Color.parseColor("#f7ebd1"), Color.parseColor("#887967"), R.id.read_mode_yellow),
        
        PINK(Color.parseColor("#906074"), Color.parseColor("#fee2f1"), Color.parseColor("#9c6f82"), R.id.read_mode_pink),
        HOTPINK(Color.parseColor("#935972"), Color.parseColor("#efc7d2"), Color.parseColor("#9c6f82"), R.id.read_mode_hotpink),
        
        MOONLIGHT(Color.parseColor("#7c8098"), Color.parseColor("#373e6a"), Color.parseColor("#6c7087"), R.id.read_mode_moonlight),
		
		// 格纹
        LATTICE(Color.parseColor("#222222"), Color.parseColor("#e2e6ef"), Color.parseColor("#979797"),
        		R.id.read_mode_lattice),
        GRASSGREEN(Color.parseColor("#222222"), Color.parseColor("#d1e0cd"), Color.parseColor("#979797"),
        		R.id.read_mode_grassgreen),
        PALE(Color.parseColor("#222222"), Color.parseColor("#ededed"), Color.parseColor("#979797"),
        		R.id.read_mode_pale),
        // 夜间
		NIGHT(Color.parseColor("#4C4C4C"), Color.parseColor("#0d0d0d"), Color.parseColor("#4C4C4C"),
				-1);

		final public int TextColor, BgColor, HAndfColor;
		final public int id;
		private ColorMode(int textColor, int bgColor, int handfColor, int id) {
			this.TextColor = textColor;
			this.BgColor = bgColor;
			this.HAndfColor = handfColor;
			this.id = id;
		}
	}

	/**
	 * 唯一实例
	 */
	public static ReadSetting instance = null;

	/**
	 * 提交设置使用
	 */
	public SharedPreferences.Editor editor;

	/**
	 * 文本颜色
	 */
	public int textColor;

	/**
	 * 阅读页颜色模式
	 */
	public ColorMode colorMode;
	
	/**
	 * 是否为夜间主题
	 */
	public boolean nightTheme = false;
	
	/**
	 * 自动锁屏等待分钟数
	 */
	public int screenOffMinutes = 0;

	/**
	 * 是否启用系统亮度
	 */
	public boolean systemBrightness = true;

	/**
	 * 是否显示阅读界面说明
	 */
	public boolean showReadGuide = true;

	/**
	 * 是否显示缓存界面说明
	 */
	public boolean showCacheGuide = true;

	/**
	 * 是否支持音量切换页
	 */
	public boolean useVolumeKey = true;

	/**
	 * 字体大小等级
	 */
	public int fontSizeLevel;

	/**
	 * 行距等级，从0开始
	 */
	public int fontSpacingLevel;

	/**
	 * 字体字形
	 */
	public String typeface;

	/**
	 * 额外行间距
	 */
	public float spacingAdd = 0.f;

	/**
	 * 横向边距(dp)
	 */
	public float paddingX = 0.f;

	/**
	 * 纵向边距(dp)
	 */
	public float paddingY = 0.f;
	
	/**
	 * 亮度
	 */
	public int brightness;

	/**
	 * 上次阅读的书
	 */
	public Set<String> lastReadBookIds;
	
	/**
	 *  翻页方式
	 */
	public enum AnimationType {
		/**
		 * Saved by ordinal under key_animation_type and read back by indexing values(), so the
		 * same ordering rule as ColorMode applies. A missing key gives ordinal 0, which is Slide.
		 */
		Slide, Fangzhen, Shangxia, None,
	}
	public AnimationType animationType;
	
	/**
	 * 是否竖屏
	 */
	public boolean isPortrait = true;

	/**
	 * 全屏速度刷新
	 */
	public int refreshSpeed = 7;

	/**
	 * 发音情感
	 */
	public int speakRole = 0;

	/**
	 * 朗读的语速
	 */
	public int speakSpeed = 50;
	
	public ReadSetting() {
		Context context = ReaderApplication.getAppContext();
		SharedPreferences pref = context.getSharedPreferences("read_setting", Context.MODE_PRIVATE);
		// All setters share this one editor, so a commit by any of them also writes puts still
		// pending on it, such as the brightness default below.
		editor = pref.edit();
		textColor = pref.getInt("text_color", Color.rgb(51, 51, 51));
		int bgColor = pref.getInt("background_color", Color.rgb(217, 200, 171));
		// The stored int indexes values() directly, so it must be an ordinal from 0 to 15 for the
		// 16 modes; CLASSIC is the default.
		colorMode = ColorMode.values()[pref.getInt("read_mode",ColorMode.CLASSIC.ordinal())];
		nightTheme = pref.getBoolean("night_theme", false);
		systemBrightness = pref.getBoolean("system_brightness", true);
		// Default level 7 gives 21 dp in getFontSizePx, and the default spacing level 2 gives a
		// 1.4 line multiplier.
		fontSizeLevel = pref.getInt("font_size_level", 7);
		fontSpacingLevel = pref.getInt("font_spacing_multi_level", 2);
		typeface = pref.getString("font_typeface_filename", "default");
		float spacingAdd = pref.getFloat("spacing_add", 5.f);
		this.spacingAdd = spacingAdd;
		this.paddingX = pref.getFloat("padding_x", 20.f);
		this.paddingY = pref.getFloat("padding_y", 40.f);
		this.brightness = pref.getInt("brightness", -1);
		// -1 marks a missing value. It becomes 90 and is put into the editor, but it is not
		// written to storage until a later commit on the same editor.
		if (this.brightness == -1){
			this.brightness = 90;
			editor.putInt("brightness", this.brightness);
		}
		this.showReadGuide = pref.getBoolean("show_read_guide_view", true);
		this.showCacheGuide = pref.getBoolean("show_cache_guide_view", true);
		this.useVolumeKey = pref.getBoolean("use_volume_key", true);
		pref.getBoolean("auto_cache_in_wifi", true);
		this.screenOffMinutes = pref.getInt("screen_offtime_in_minute", 1);

		//上次阅读
		lastReadBookIds = PrefsUtils.getStringSet(pref, "key_last_read_book_id_set", new LinkedHashSet<String>());
		// Seeds three fixed ids when nothing is stored, so the set is non-empty after
		// construction; addLastReadBook relies on that when it takes a first element.
		if(lastReadBookIds.isEmpty()){
			lastReadBookIds.add("11068063382886067460");
			lastReadBookIds.add("13332463024155080533");
			lastReadBookIds.add("11358786239094349744");
		}
		
		animationType=AnimationType.values()[pref.getInt("key_animation_type", 0)];
		// Each read falls back to the field's initializer value, for example 7 for refreshSpeed
		// and 50 for speakSpeed.
		isPortrait = pref.getBoolean("key_is_portrait", isPortrait);
		refreshSpeed = pref.getInt("key_refresh_speed",refreshSpeed);
		speakSpeed = pref.getInt("key_speak_speed",speakSpeed);
		speakRole = pref.getInt("key_speak_role",speakRole);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance, which is then kept in
	 * the static instance field.
	 */
	public static synchronized ReadSetting getInstance() {
		if (instance == null) {
			instance = new ReadSetting();
		}
		return instance;
	}

	public void setColorMode(ColorMode colorMode) {
		this.colorMode = colorMode;
		editor.putInt("read_mode", colorMode.ordinal());
		editor.commit();
	}
	
	public void setNightTheme(boolean night) {
		this.nightTheme = night;
		editor.putBoolean("night_theme", night);
		editor.commit();
	}

	public void setShowCacheGuide(boolean showCacheGuide) {
		this.showCacheGuide = showCacheGuide;
		editor.putBoolean("show_cache_guide_view", this.showCacheGuide);
		editor.commit();
	}

	public void setBrightness(int brightness){
		this.brightness = brightness;
		editor.putInt("brightness", brightness);
		editor.commit();
	}

	public void setFontSizeLevel(int level) {
		// Levels outside 0 to 20 are ignored without any change, which matches the cases handled
		// in getFontSizePx.
		if (level <= 20 && level >= 0) {
			this.fontSizeLevel = level;
			editor.putInt("font_size_level", level);
			editor.commit();
        }
    }

    public ColorMode getColorMode() {
		return this.colorMode;
	}

	public void setFontSpacingLevel(int level) {
		// Accepts 0 to 5, which getLineSpacingMultiplier maps to 1.0 through 2.0.
		if (level <= 5 && level >= 0) {
			this.fontSpacingLevel = level;
			editor.putInt("font_spacing_multi_level", level);
			editor.commit();
		}
    }

    public int getPaddingXPx() {
        return ScreenUtils.dpToPx(paddingX);
    }

    public int getPaddingYPx() {
        return ScreenUtils.dpToPx(paddingY);
    }

    public int getFontSizePx() {
        // Levels 0 to 8 step by 1 dp from 14 to 22, and levels 9 to 20 step by 2 dp from 24 to 46;
        // level 12, for example, gives 30 dp before conversion. Any other level falls back to 20
        // dp, and only a stored value can supply one, since the setter rejects it.
        switch (this.getFontSizeLevel()) {
        case 0:
            return ScreenUtils.dpToPx(14);
        case 1:
            return ScreenUtils.dpToPx(15);
        case 2:
            return ScreenUtils.dpToPx(16);
        case 3:
            return ScreenUtils.dpToPx(17);
        case 4:
            return ScreenUtils.dpToPx(18);
        case 5:
            return ScreenUtils.dpToPx(19);
        case 6:
            return ScreenUtils.dpToPx(20);
        case 7:
            return ScreenUtils.dpToPx(21);
        case 8:
            return ScreenUtils.dpToPx(22);
        case 9:
            return ScreenUtils.dpToPx(24);
        case 10:
            return ScreenUtils.dpToPx(26);
        case 11:
            return ScreenUtils.dpToPx(28);
        case 12:
            return ScreenUtils.dpToPx(30);
        case 13:
            return ScreenUtils.dpToPx(32);
        case 14:
            return ScreenUtils.dpToPx(34);
        case 15:
            return ScreenUtils.dpToPx(36);
        case 16:
            return ScreenUtils.dpToPx(38);
        case 17:
            return ScreenUtils.dpToPx(40);
        case 18:
            return ScreenUtils.dpToPx(42);
        case 19:
            return ScreenUtils.dpToPx(44);
        case 20:
            return ScreenUtils.dpToPx(46);
		default:
			return ScreenUtils.dpToPx(20);
        }
    }

	public int getFontSizeLevel() {
        return this.fontSizeLevel;
    }

    public int getScreenOffMinutes(){
    	return screenOffMinutes;
    }
    /**
     * 获取额外行间距
     */
	public float getSpacingAdd() {
        return this.spacingAdd;
    }

	/**
	 * 获取行距倍数
	 */
	public float getLineSpacingMultiplier() {
		// Each spacing level adds 0.2: level 0 gives 1.0, level 2 gives 1.4 and level 5 gives 2.0.
		return 1.f + this.fontSpacingLevel * 0.2f;
	}

	public int getFontSpacingLevel() {
        return this.fontSpacingLevel;
    }

    public int getTextColor() {
        return this.textColor;
    }

	public String getTypeface() {
        return this.typeface;
    }

    public boolean isNightTheme() {
		return this.nightTheme;
	}
    
    public boolean isShowCacheGuide() {
    	return this.showCacheGuide;
    }
    
    public boolean isShowReadGuide() {
    	return this.showReadGuide;
    }
    
    public boolean isSystemBrightness() {
    	return this.systemBrightness;
    }

    public boolean isUseVolumeKey() {
    	return this.useVolumeKey;
    }
    
	public void setScreenOffMinutes(int screenOffMinutes){
		this.screenOffMinutes = screenOffMinutes;
		editor.putInt("screen_offtime_in_minute", this.screenOffMinutes);
		editor.commit();
	}
	
	/**
	 * 保存上次打开的书籍信息，替换最早的一本
	 */
	public void addLastReadBook(String bookId){
		// A null id, or an id already present, leaves the set and storage untouched, so opening
		// the same book again does not move it.
		if(bookId == null || lastReadBookIds.contains(bookId))
			return;
		// Drops the first element in iteration order and appends the new id, so the size stays
		// fixed. With insertion order, as the LinkedHashSet default gives, {A, B, C} plus D
		// becomes {B, C, D}.
		Iterator<String> itor = lastReadBookIds.iterator();
		String first = itor.next();
		lastReadBookIds.remove(first);
		lastReadBookIds.add(bookId);

		PrefsUtils.putSet(editor, "key_last_read_book_id_set", lastReadBookIds);
		editor.commit();
	}

	public void setTypeface(String typeface) {
        this.typeface = typeface;
        editor.putString("font_typeface_filename", this.typeface);
        editor.commit();
    }

	/**
	 * @return 发音情感
	 */
	public int getSpeakRole(){
		// Clamps to 0 or 1 on read only; the field and the stored value keep whatever setSpeakRole
		// was given.
		if(speakRole < 0)
			return 0;
		if(speakRole > 1)
			return 1;
		return speakRole;
	}

	public void setShowReadGuide(boolean showReadGuide) {
		this.showReadGuide = showReadGuide;
		editor.putBoolean("show_read_guide_view", this.showReadGuide);
		editor.commit();
	}

    public void setSystemBrightness(boolean systemBrightness) {
        this.systemBrightness = systemBrightness;
        editor.putBoolean("system_brightness", this.systemBrightness);
        editor.commit();
		
	}
    
    public boolean isPortrait() {
    	return this.isPortrait;
    }

	/**
	 * Stores the speed as given; getSpeakSpeed limits it to 0 to 100 when it is read.
	 */
	public void setSpeakSpeed(int speed) {
		editor.putInt("key_speak_speed", speed);
		editor.commit();
		this.speakSpeed = speed;
	}

	public void setUseVolumeKey(boolean useVolumeKey) {
    	this.useVolumeKey = useVolumeKey;
    	editor.putBoolean("use_volume_key", this.useVolumeKey);
  		editor.commit();
    }
	
	public int getRefreshSpeed(){
		// Clamps to 1 through 20 on read, so a stored 25 reads as 20 and a stored 0 reads as 1.
		if (refreshSpeed < 1)
			return 1;
		if (refreshSpeed > 20)
			return 20;
		return refreshSpeed;
	}
	public int getSpeakSpeed(){
		if(speakSpeed < 0)
			return 0;
		if(speakSpeed > 100)
			return 100;
		return speakSpeed;
	}
	
	public int getBrightness(){
		return this.brightness;
	}

	public void setSpeakRole(int speakRole) {
		editor.putInt("key_speak_role", speakRole);
		editor.commit();
		this.speakRole = speakRole;
	}

	public void setAnimationType(AnimationType animationType) {
		// Writes only when the type actually changes, so selecting the current type commits
		// nothing.
		if(animationType != this.animationType){
			SharedPreferences.Editor e = editor;
			e.putInt("key_animation_type", animationType.ordinal());
			this.animationType = animationType;
			e.commit();
		}
		
	}
	
	public AnimationType getAnimationType() {
		return this.animationType;
	}

    /**
     * Stored as given; getRefreshSpeed applies the 1 to 20 limit when it is read.
     */
    public void setRefreshSpeed(int refreshSpeed) {
		editor.putInt("key_refresh_speed", refreshSpeed);
		editor.commit();
		this.refreshSpeed = refreshSpeed;
    }

    public void setPortrait(boolean isPortrait) {
		editor.putBoolean("key_is_portrait", isPortrait);
		editor.commit();
		this.isPortrait = isPortrait;
    }
	
}
