/*
 * Binds a list of maps to single-text rows, each showing the "tv_monthAttendance" string. The
 * adapter reuses recycled rows through a holder kept as the view tag, and reads the caller's list
 * directly for count and contents.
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

public class AttendanceHistoryListAdpter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;

	public AttendanceHistoryListAdpter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
		this.layoutInflater = LayoutInflater.from(this.context);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Unit unit;
		Map<String, Object> map = data.get(position);
		if (convertView == null) {
			unit = new Unit();
			// Inflation and the one lookup happen only when no recycled row is offered. Later
			// calls get the cached TextView from the tag.
			convertView = layoutInflater.inflate(R.layout.app_attendance_history_list_item, null);
			unit.tv_monthAttendance = (TextView) convertView.findViewById(R.id.tv_monthAttendance);
			convertView.setTag(unit);
		} else {
			unit = (Unit) convertView.getTag();
		}
		// A value that is not a String throws ClassCastException here.
		unit.tv_monthAttendance.setText((String) map.get("tv_monthAttendance"));
		return convertView;
	}

	/**
	 * 缓存控件集合
	 * 
	 */
	static class Unit {
		/**
		 * The only cached view, set once when the row is first inflated.
		 */
		public TextView tv_monthAttendance;
	}

}
