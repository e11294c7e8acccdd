/*
 * Shows one row per person in the attendance statistics list, with the person's name and a sign-in
 * summary text taken from each map in the caller's list. The two text views are found once per
 * inflated row and reused through the view tag on later calls.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.pelvonia.oa.R;

/**
 * 员工考勤出勤统计列表适配器
 */
public class AttendancePlaceStatisticalListAdpter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private Context context;
	private List<Map<String, Object>> data;
	
	/**
	 * 构造函数
	 * @param context
	 * @param data
	 */
	public AttendancePlaceStatisticalListAdpter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay with a person if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = data.get(position);
		Unit holder = null;
		// A row is inflated only when no recycled view is passed in. Otherwise the cached holder
		// from the tag is reused.
		if (convertView == null) {
			holder = new Unit();
			convertView = layoutInflater.inflate(R.layout.app_attendance_place_statistic_list_item, null);

			holder.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
			holder.tv_sginInInfo = (TextView) convertView.findViewById(R.id.tv_sginInInfo);
			
			convertView.setTag(holder);
			
		} else {
			holder = (Unit) convertView.getTag();
		}
		// Both keys are cast to String, so a value of any other type throws ClassCastException.
		holder.tv_userName.setText((String) map.get("tv_userName"));
		holder.tv_sginInInfo.setText((String) map.get("tv_sginInInfo"));

		return convertView;
	}

	static class Unit {
		public TextView tv_userName,tv_sginInInfo;
	}

}
