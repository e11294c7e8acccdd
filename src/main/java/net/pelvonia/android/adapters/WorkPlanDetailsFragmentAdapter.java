/*
 * Supplies a two-page pager for one plan: position 0 shows WorkPlanDetailsFragment and any other
 * position shows WorkPlanAttachFragment. Both pages receive the same planId through their argument
 * bundle.
 */
package net.pelvonia.android.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.pelvonia.android.work.plan.WorkPlanAttachFragment;
import net.pelvonia.android.work.plan.WorkPlanDetailsFragment;

public class WorkPlanDetailsFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * The page count and titles come from this array, so adding a tab means adding a title here
	 * and a case in getItem.
	 */
	protected static final String[] TABNAME = new String[] { "计划内容", "附件列表"};

	private String _planId;

	public WorkPlanDetailsFragmentAdapter(FragmentManager mgr, String planId) {
		super(mgr);
		_planId = planId;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = null;
		switch (position) {
		case 0:
			f = new WorkPlanDetailsFragment();
			break;
		// Every position other than 0 falls here, so with two titles only position 1 reaches this
		// branch.
		default:
			f = new WorkPlanAttachFragment();
			break;
		}
		Bundle bundle = new Bundle();
		bundle.putString("planId", _planId);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo keeps the title lookup in range for any non-negative position.
		return TABNAME[position % TABNAME.length];
	}

	@Override
	public int getCount() {
		return TABNAME.length;
	}

}
