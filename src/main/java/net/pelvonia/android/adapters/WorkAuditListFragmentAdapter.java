/*
 * Supplies a pager of four audit pages, each a new WorkAuditFragment whose arguments carry that
 * tab's code from TABAGRS and the notify user id given to the constructor. FragmentPagerAdapter
 * calls getItem only when it finds no existing fragment for a position.
 */
package net.pelvonia.android.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.pelvonia.android.work.audit.WorkAuditFragment;

public class WorkAuditListFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * The length of this array fixes the page count. TABAGRS is indexed by the same position, so
	 * it needs at least as many entries.
	 */
	protected static final String[] TABNAME = new String[] { "", "", "",
			"" };

	/**
	 * Position maps to code by index; for example, page 0 passes "2" and page 2 passes "1".
	 */
	public final String[] TABAGRS = new String[] { "2", "3", "1", "4" };

	private int _notifyUserId;

	public WorkAuditListFragmentAdapter(FragmentManager mgr, int notifyUserId) {
		super(mgr);
		_notifyUserId = notifyUserId;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = new WorkAuditFragment();
		Bundle bundle = new Bundle();
		bundle.putString("arg", TABAGRS[position]);
		bundle.putInt("notifyUserId", _notifyUserId);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo keeps the index inside the array even for a position beyond getCount.
		return TABNAME[position % TABNAME.length];
	}

	@Override
	public int getCount() {
		return TABNAME.length;
	}

}
