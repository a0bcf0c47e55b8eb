package de.quataro.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads the fonts in assets/fonts/ once and hands out the same Typeface afterwards.
 */
public class CustomFontFactory {

	private static final String FONTS_PATH = "fonts/";

	private static CustomFontFactory instance;

	private Context context;
	private Hashtable<String, Typeface> fonts = new Hashtable<String, Typeface>();

	private CustomFontFactory(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized CustomFontFactory getInstance(Context context) {
		if (instance == null) {
			instance = new CustomFontFactory(context);
		}
		return instance;
	}

	/**
	 * Null when there is no such font.
	 */
	public synchronized Typeface getFont(String name) {
		if (!fonts.containsKey(name)) {
			try {
				fonts.put(name, Typeface.createFromAsset(context.getAssets(), FONTS_PATH + name));
			} catch (RuntimeException e) {
				return null;
			}
		}
		return fonts.get(name);
	}
}
