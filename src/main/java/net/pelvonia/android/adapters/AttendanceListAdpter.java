/*
 * Binds a list of maps to rows that show two strings, "tv_smonth" and "tv_weekday". A Zujian
 * holder, kept as the row's tag, caches both TextViews so recycled rows are rebound without
 * lookups. Count and contents are read from the caller's list directly.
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

public class AttendanceListAdpter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;

	public AttendanceListAdpter(Context context, List<Map<String, Object>> data) {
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
		// The id is only the row position, not a key taken from the item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Zujian zujian;
		Map<String, Object> map = data.get(position);
		// Views are inflated and looked up only for a new row. A recycled row gets its holder back
		// from the tag.
		if (convertView == null) {
			zujian = new Zujian();
			convertView = layoutInflater.inflate(R.layout.app_attendance_list_item, null);
			zujian.tv_smonth = (TextView) convertView.findViewById(R.id.tv_smonth);
			zujian.tv_weekday = (TextView) convertView.findViewById(R.id.tv_weekday);
			convertView.setTag(zujian);
		} else {
			zujian = (Zujian) convertView.getTag();
		}
		// Both values are cast to String, so any other type throws ClassCastException when the row
		// is bound.
		zujian.tv_smonth.setText((String) map.get("tv_smonth"));
		zujian.tv_weekday.setText((String) map.get("tv_weekday"));
		return convertView;
	}

	/**
	 * 组件集合
	 * 
	 */
	static class Zujian {
		/**
		 * Set once at inflation and reused for every later bind of the same row view.
		 */
		public TextView tv_smonth;
		public TextView tv_weekday;
	}
}
