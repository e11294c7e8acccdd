/*
 * Supplies the detail pager's pages, with a one-tab or two-tab layout chosen from the config flag
 * and the activity's type extra.
 */
package net.pelvonia.android.work.announce;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.pelvonia.android.utilities.ConfigHelper;

public class AnnounceDetailsFragmentPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Static, so each new adapter overwrites the titles seen by every instance.
	 */
	protected static String[] TABNAME;
	protected Fragment[] fragments;
	
	public AnnounceDetailsFragmentPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		// context must be an AnnounceDetails, or this cast throws.
		int type = ((AnnounceDetails)context).getIntent().getIntExtra("type",0);
		if(!ConfigHelper.ANNOUNCE_EVENT_TRACK_ENABLE && type == 0){
			AnnounceDetailsFragmentPagerAdapter.TABNAME = new String[] { "公告板" };
		}else{
			AnnounceDetailsFragmentPagerAdapter.TABNAME = new String[] { "公告板","执行情况" };
		}
		fragments = new Fragment[TABNAME.length];
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment ;
		// Page 0 is the announcement itself; any other position gets an
		// AnnounceDetailsMattersFragment.
		if(position == 0){
			fragment = new AnnounceDetailsFragment();
		}else{
			fragment = new AnnounceDetailsMattersFragment();
		}
		fragments[position] = fragment;
		return fragment;
	}

	@Override
	public int getCount() {
		return TABNAME.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TABNAME[position % TABNAME.length];
	}
}
