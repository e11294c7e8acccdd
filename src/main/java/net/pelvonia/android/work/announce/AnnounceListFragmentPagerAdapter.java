/*
 * Supplies the announcement list pager, creating one AnnounceListFragment per page and passing the
 * page index in its arguments.
 */
package net.pelvonia.android.work.announce;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * 创建Announce的View的主场景PageView
 */
public class AnnounceListFragmentPagerAdapter extends FragmentPagerAdapter {
	protected static String[] TABNAME_BAK;
	protected static String[] TABNAME;
	protected AnnounceListFragment[] fragments;
	
	public AnnounceListFragmentPagerAdapter(FragmentManager fm,Context context ) {
		super(fm);
		AnnounceListFragmentPagerAdapter.TABNAME_BAK = new String[] { "通知公告"};
		// TABNAME takes only its length from TABNAME_BAK, and that length drives getCount, so the
		// pager has one page.
		AnnounceListFragmentPagerAdapter.TABNAME = new String[AnnounceListFragmentPagerAdapter.TABNAME_BAK.length];
		fragments = new AnnounceListFragment[AnnounceListFragmentPagerAdapter.TABNAME.length];
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new AnnounceListFragment();
		Bundle args = new Bundle();
		// Each fragment gets its position under the "page" key and is recorded in fragments at
		// that index.
		args.putInt("page", position);
		fragment.setArguments(args);
		fragments[position] = (AnnounceListFragment) fragment;
		return fragment;
	}

	@Override
	public int getCount() {
		return AnnounceListFragmentPagerAdapter.TABNAME.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return AnnounceListFragmentPagerAdapter.TABNAME[position % AnnounceListFragmentPagerAdapter.TABNAME.length];
	}
}
