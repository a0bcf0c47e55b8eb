/*
 * Static helpers with no shared state: date formatting in the German locale, a blank-text test,
 * turning base64 text into a Bitmap, and hiding the soft keyboard.
 */
package de.quataro.amedes.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Common {

	public static String convertDateToString(Date date, String format) {
		// Locale.GERMAN fixes month and day names, so a pattern with MMM gives German month names
		// whatever the device language is.
		return new SimpleDateFormat(format, Locale.GERMAN).format(date);
	}

	/**
	 * True for null, "" and white space alone.
	 */
	public static boolean isStringEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Null when the text is no base64 image.
	 */
	public static Bitmap decodeBase64(String input) {
		try {
			byte[] bytes = Base64.decode(input, Base64.DEFAULT);
			// Text that decodes but holds no image makes decodeByteArray return null, so that case
			// also ends in null.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static void hideKeyboardFromWindow(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view only supplies the window token, so it need not be the focused view.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
