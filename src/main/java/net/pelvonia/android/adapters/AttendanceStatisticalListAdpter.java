/*
 * Lists the signed-in user's own attendance records using the late-list item layout. Each row
 * shows four text values taken from one map in the caller's list: number, month-day, index and
 * state info. The child views are found once per inflated row and cached in a Unit stored as the
 * view tag.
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
 * 登录者自身考勤统计列表适配器
 */
public class AttendanceStatisticalListAdpter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * The adapter keeps the caller's list reference rather than a copy, so each call reads the
	 * list as it is now.
	 */
	private List<Map<String, Object>> data;
	
	public AttendanceStatisticalListAdpter(Context context, List<Map<String, Object>> data) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = data.get(position);
		Unit holder = null;
		// Inflation and view lookup run only for a new row. Recycled rows take their Unit from the
		// tag.
		if (convertView == null) {
			holder = new Unit();
			convertView = layoutInflater.inflate(R.layout.app_attendance_late_list_item, null);
			
			holder.tv_number = (TextView)convertView.findViewById(R.id.tv_number);
			holder.tv_smonthday = (TextView)convertView.findViewById(R.id.tv_smonthday);
			holder.tv_sindex = (TextView)convertView.findViewById(R.id.tv_sindex);
			holder.tv_stateinfo = (TextView)convertView.findViewById(R.id.tv_stateinfo);
			
			convertView.setTag(holder);
			
		} else {
			holder = (Unit) convertView.getTag();
		}
		// Each of the four values is cast to String, so it must be a String or null.
		holder.tv_number.setText((String) map.get("tv_number"));
		holder.tv_smonthday.setText((String) map.get("tv_smonthday"));
		holder.tv_sindex.setText((String) map.get("tv_sindex"));
		holder.tv_stateinfo.setText((String) map.get("tv_stateinfo"));
	
		return convertView;
	}
	
	/**
	 * Unlike the other holders, this is an inner class rather than a static one, so each Unit also
	 * keeps a reference to its adapter instance.
	 */
	public final class Unit{
		public TextView tv_number;
		public TextView tv_smonthday;
		public TextView tv_sindex;
		public TextView tv_stateinfo;
	}

}
