/*
 * Picks a text-size theme from a stored preference: getFontScaleType reads the "FontScale" key
 * through a statically cached default SharedPreferences, falling back to "normal", and onCreate
 * maps that key to one of three themes. Static tables give each key a label, a scale and 18 times
 * that scale.
 */
package net.pelvonia.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import net.pelvonia.oa.R;

public class BaseActivity extends Activity {

	/**
	 * Set once from the first Context passed in; later callers reuse it whatever context they
	 * pass.
	 */
	private static SharedPreferences mSharedPreferences;
	public static final String[] fontSizeKey = { "huge", "large", "normal" };
	public static final Map fontSizeName = new HashMap<String, String>() {
		{
			put("huge", "特大");
			put("large", "大号");
			put("normal", "标准");
		}
	};
	public static final Map fontSizeScale = new HashMap<String, Float>() {
		{
			put("huge", 1.5f);
			put("large", 1.2f);
			put("normal", 1f);
		}
	};
	public static final int baseTextSize = 18;
	/**
	 * Relies on fontSizeScale being initialised above it: 18 × 1.2 gives 21.6 for "large", 18 ×
	 * 1.5 gives 27 for "huge".
	 */
	public static final Map fontSizeValue = new HashMap<String, Float>() {
		{
			put("huge", baseTextSize * (Float) fontSizeScale.get("huge"));
			put("large", baseTextSize * (Float) fontSizeScale.get("large"));
			put("normal", baseTextSize * (Float) fontSizeScale.get("normal"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any unrecognised stored key falls through to the normal theme.
		switch (getFontScaleType(this)) {
		case "huge":
			setTheme(R.style.textsize_huge);
			break;
		case "large":
			setTheme(R.style.textsize_large);
			break;
		case "normal":
		default:
			setTheme(R.style.textsize_normal);
			break;
		}
	}

	public static int getStringArrayIndex(String[] array, String target) {
		for (int i = 0; i < array.length; i++) {
			// The first match wins; for example, "large" in fontSizeKey gives 1.
			if (array[i].equals(target)) {
				return i;
			}
		}
		return -1;
	}

	public static SharedPreferences getSharedPreferencesInstance(Context context) {
		if (mSharedPreferences == null) {
			mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
		}
		return mSharedPreferences;
	}

	public static String getFontScaleType(Context context) {
		String fontScaleKey = "FontScale";
		String fontScale = "normal";// Default
		// Any failure, such as a non-string value stored under the key, keeps the "normal"
		// default.
		try {
			fontScale = getSharedPreferencesInstance(context).getString(
					fontScaleKey, "normal");
		} catch (Exception e) {
		}
		return fontScale;
	}

	public static float getFontScaleValue(Context context) {
		// The stored key must be one in this table, since a missing entry has no Float to unbox.
		return (Float) fontSizeScale.get(getFontScaleType(context));
	}
}
