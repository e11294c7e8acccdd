/*
 * Shows a list of leave types, one text row per map. Rows are recycled through a holder stored as
 * the view's tag. Each map must carry a tv_leavetype value, since its toString result becomes the
 * row text.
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

public class LeaveTypeListAdpter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<Map<String, Object>> data ;
	private Context context;
	public LeaveTypeListAdpter(Context context,List<Map<String, Object>> data) {
		this.context=context;
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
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
		ViewHolder holder = null;
		Map<String, Object> item = data.get(position);
		
		if (convertView == null) {			
			holder = new ViewHolder();	
			// A new row is inflated only when no recycled view is passed in; otherwise the cached
			// holder is reused.
			convertView = layoutInflater.inflate(R.layout.app_leavetype_list_item, null);
			holder.tv_leavetype = (TextView)convertView.findViewById(R.id.tv_leavetype);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// toString accepts any value type, unlike a String cast, but a missing key makes it fail.
		String leaveType = item.get("tv_leavetype").toString();
		holder.tv_leavetype.setText(leaveType);
		
		return convertView;
	}
	static class ViewHolder {
		public TextView tv_leavetype;
	}
}
