/*
 * Binds a caller-supplied list of string-keyed maps, one per leave request, into list rows. Each
 * row is inflated once and its text views are cached in a holder kept as the view's tag, so
 * recycled rows skip the lookups. getView reads the map at the position and fills the labelled
 * text fields. It turns the approval-state text into a short label and background colour. Count
 * and items are read from the same list object on every call.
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

public class LeaveListAdpter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<Map<String, Object>> data ;
	private Context context;
	public LeaveListAdpter(Context context,List<Map<String, Object>> data) {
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
		// The map is fetched before the recycle check because both branches fill the row from it.
		Map<String, Object> item = data.get(position);
		
		if (convertView == null) {			
			holder = new ViewHolder();	
			// Inflation happens only when the list offers no recycled row.
			convertView = layoutInflater.inflate(R.layout.app_leave_list_item_new, null);									
			holder.tv_leavetype = (TextView)convertView.findViewById(R.id.tv_leavetype);
			holder.tv_leavetime = (TextView)convertView.findViewById(R.id.tv_leavetime);
			holder.tv_lapprovestate =(TextView)convertView.findViewById(R.id.tv_lapprovestate);
			holder.tv_reasons = (TextView)convertView.findViewById(R.id.tv_reasons);
			holder.tv_approvalGroup=(TextView)convertView.findViewById(R.id.tv_approvalGroup);
			holder.tv_lmonthday=(TextView)convertView.findViewById(R.id.tv_lmonthday);
			
			// Storing the holder as the tag lets a later call recover the cached views with getTag
			// instead of repeating findViewById.
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every map must hold a tv_lapprovestate value, since toString is called on it directly.
		String state = item.get("tv_lapprovestate").toString();

		// The values are cast to String, so a map holding another type under these keys fails with
		// ClassCastException.
		holder.tv_leavetype.setText((String)item.get("tv_leavetype"));
		holder.tv_leavetime.setText((String)item.get("tv_leavetime"));
		holder.tv_reasons.setText("事由："+(String)item.get("tv_reasons"));
		holder.tv_approvalGroup.setText("所选审批人："+(String)item.get("tv_approvalGroup"));
		holder.tv_lmonthday.setText("申请日期："+(String)item.get("tv_lmonthday"));
		// Only two exact texts are recognised; any other state, including an empty one, falls to
		// the last branch and is shown with the punctual colour and its label.
		if(state.equals("审批不通过")){
			holder.tv_lapprovestate.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
			holder.tv_lapprovestate.setText("驳回");		
		}else if (state.equals("审批中")) {
			holder.tv_lapprovestate.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			holder.tv_lapprovestate.setText("待审");
		}else{
			holder.tv_lapprovestate.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
			holder.tv_lapprovestate.setText("通过");
		}
		return convertView;
	}
	/**
	 * Holder for one row's views, created once per inflated row and reused while that row is
	 * recycled.
	 */
	static class ViewHolder {
		
		public TextView tv_number,tv_leavetype,tv_leavetime,tv_lapprovestate,tv_reasons,tv_approvalGroup,tv_lmonthday;

	}
}
