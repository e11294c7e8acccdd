/*
 * Supplies a five-page pager of WorkPlanFragment pages. Each fragment's arguments carry that tab's
 * code from TABAGRS, together with the planId and notify user id passed to the constructor. The
 * fragment class is the same on every page, so the "arg" code is the only value that differs from
 * one page to the next.
 */
package net.pelvonia.android.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.pelvonia.android.work.plan.WorkPlanFragment;

public class WorkPlanListFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * The page count comes from this array's length; it must not exceed the length of TABAGRS.
	 */
	protected static final String[] TABNAME = new String[] { "", "",
			"", "", "" };

	/**
	 * Indexed by position; for example, page 1 passes "4" and page 4 passes "16".
	 */
	public final String[] TABAGRS = new String[] { "2", "4", "8", "1", "16" };

	private String _planId;
	private int _notifyUserId;
	
	public WorkPlanListFragmentAdapter(FragmentManager mgr, String planId, int notifyUserId) {
		super(mgr);
		_planId = planId;
		_notifyUserId = notifyUserId;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = new WorkPlanFragment();
		Bundle bundle = new Bundle();
		// The plan id and user id are shared by all pages, so only "arg" tells the pages apart.
		bundle.putString("arg", TABAGRS[position]);
		bundle.putString("planId", _planId);
		bundle.putInt("notifyUserId", _notifyUserId);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TABNAME[position % TABNAME.length];
	}

	@Override
	public int getCount() {
		return TABNAME.length;
	}

}
