/*
 * Gives ListActivity screens the stored text-size theme, using the same key-to-theme mapping as
 * BaseActivity.
 */
package net.pelvonia.android.utilities;

import android.app.ListActivity;
import android.os.Bundle;

import net.pelvonia.oa.R;

public class BaseListActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layouts that subclasses inflate after super.onCreate pick up this theme.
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
