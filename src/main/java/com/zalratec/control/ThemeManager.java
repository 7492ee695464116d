/*
 * Maps the night-theme flag in ReadSetting to a Theme, and a Theme to the style resource to apply.
 * The shared instance is created lazily by getInstance.
 */
package com.zalratec.control;

import com.zalratec.setting.ReadSetting;
import com.shuqi.contq4.R;

public class ThemeManager {

	public static enum Theme {
		ThemeDay,
		ThemeNight
	}
	
	static public ThemeManager instance = null;
	
	public ThemeManager()
	{
		
	}
	
	static public ThemeManager getInstance()
	{
		if(instance==null){
			instance = new ThemeManager();
		}
		return instance;
	}
	
	public Theme getCurrentTheme()
	{
		if(ReadSetting.getInstance().isNightTheme()){
			return Theme.ThemeNight;
		}
		else{
			return Theme.ThemeDay;
		}
	}
	
	public int getThemeStyle(Theme theme)
	{
		// The day style is set before the switch, so the default branch returns it too.
		int style = R.style.DayDefaultTheme;
		switch (theme) {
		case ThemeDay:
			style = R.style.DayDefaultTheme;
			break;
		case ThemeNight:
			style = R.style.NightDefaultTheme;
			break;
		default:
			break;
		}
		return style;
	}
}
