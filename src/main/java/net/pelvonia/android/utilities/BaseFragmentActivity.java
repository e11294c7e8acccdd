/*
 * Gives FragmentActivity screens the same preference-driven text-size theme as BaseActivity,
 * reusing its getFontScaleType lookup.
 */
package net.pelvonia.android.utilities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.pelvonia.oa.R;

public class BaseFragmentActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unknown keys fall back to the normal theme.
		switch (BaseActivity.getFontScaleType(this)) {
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
}
