/*
 * Lazily built singleton that holds the Typeface picked in ReadSetting and loaded from the
 * reader's fonts directory. changeFont stores the new name and then drops and rebuilds the
 * instance, so getTypeface afterwards reflects the new choice. A null typeface means the system
 * default font.
 */
package app.util;

import android.graphics.Typeface;

import app.log.LogHelper;
import app.storage2.ReaderStorage;

import com.zalratec.setting.ReadSetting;

import java.io.File;

public class FontManager {

	public Typeface typeface = null;
	public static FontManager instance = null;

	public FontManager() {
		typeface = null;
		String fontName = ReadSetting.getInstance().getTypeface();
		// Any failure, including a path that is missing or not a regular file, resets the saved
		// setting to "default", so later constructions do not retry the same bad font.
		if (!"default".equals(fontName)) { // 系统默认字体
			try {
				String fontPath = ReaderStorage.getInstance().getFontsDir();
				fontPath = fontPath + "/" + fontName;

				File file = new File(fontPath);
				if (file.exists() && file.isFile()) {
					typeface = Typeface.createFromFile(fontPath);
				} else {
					// Thrown only to send the missing-file case down the same reset path as a load
					// error.
					throw new Exception();
				}
			} catch (Exception e) {
				typeface = null;
				ReadSetting.getInstance().setTypeface("default"); // 更改字体失败后，将选择的字体恢复成默认。
				LogHelper.error("FontUtil", "change typeface fail!"
						+ e.getMessage());
			}
		}
	}

	/**
	 * Nulling the instance before getInstance forces the constructor to run again with the new
	 * setting.
	 */
	public static void changeFont(String fontName) {
		ReadSetting.getInstance().setTypeface(fontName);
		instance = null;
		getInstance();
	}

	/**
	 * Double-checked locking: the second null test stops two threads from both building an
	 * instance.
	 */
	public static FontManager getInstance() {
		if (instance == null) {
			synchronized (FontManager.class) {
				if (instance == null) {
					instance = new FontManager();
				}
			}
		}
		return instance;
	}

	public Typeface getTypeface() {
		return typeface;
	}

}
