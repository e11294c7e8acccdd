/*
 * Fills the work-place picker list, turning each map in the caller's list into a row that shows a
 * place name and its count. The row's two text views are cached in a Unit on the view tag, so
 * recycled rows only rebind text.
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
 * 员工考勤时间选择工作地点适配器
 * @ClassName: AttendancePlaceListAdpter
 */
public class AttendancePlaceListAdpter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * The adapter keeps the caller's list reference, so getCount and getView always reflect its
	 * current contents.
	 */
	private List<Map<String, Object>> data;

	/**
	 * 构造函数
	 * @param context
	 * @param data
	 */
	public AttendancePlaceListAdpter(Context context, List<Map<String, Object>> data) {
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
		// New rows inflate the place layout and cache both text views. Recycled rows fetch the
		// cached Unit from the tag.
		if (convertView == null) {
			holder = new Unit();
			convertView = layoutInflater.inflate(R.layout.app_attendance_place_list_item, null);

			holder.tv_workPlace = (TextView) convertView.findViewById(R.id.tv_workPlace);
			holder.tv_workPlaceCount = (TextView) convertView.findViewById(R.id.tv_workPlaceCount);

			convertView.setTag(holder);
			
		} else {
			holder = (Unit) convertView.getTag();
		}
		
		// Both values are cast before setText, so each must be a String or null.
		holder.tv_workPlace.setText((String) map.get("tv_workPlace"));
		holder.tv_workPlaceCount.setText((String) map.get("tv_workPlaceCount"));

		return convertView;
	}
	
	static class Unit {
		public TextView tv_workPlace;
		public TextView tv_workPlaceCount;
	}

}
