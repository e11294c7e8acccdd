/*
 * Binds business-trip records, given as string-keyed maps, into rows showing time, place, reason,
 * travel mode, apply date and a state badge. Rows are recycled through a holder kept as the view's
 * tag. getView maps the state text to one of four labels and colours. It also toggles an extra
 * marker from the ISOVER value.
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

public class ListBusinessTripAdpter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<Map<String, Object>> data ;
	private Context context;
	public ListBusinessTripAdpter(Context context,List<Map<String, Object>> data) {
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
			convertView = layoutInflater.inflate(R.layout.app_businesstrip_info_list_item, null);									
			holder.tv_BusinessTripTime = (TextView)convertView.findViewById(R.id.tv_BusinessTripTime);
			holder.tv_BusinessTripState = (TextView)convertView.findViewById(R.id.tv_BusinessTripState);
			holder.tv_BusinessTripAddress =(TextView)convertView.findViewById(R.id.tv_BusinessTripAddress);
			holder.tv_BusinessTripReasons = (TextView)convertView.findViewById(R.id.tv_BusinessTripReasons);
			holder.tv_TripMode=(TextView)convertView.findViewById(R.id.tv_TripMode);
			holder.tv_MonthDay=(TextView)convertView.findViewById(R.id.tv_MonthDay);
			holder.tv_isOver=(TextView)convertView.findViewById(R.id.tv_isOver);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every map must hold all the keys read below, because each value is converted with
		// toString without a null check.
		String state = item.get("tv_BusinessTripState").toString();

		holder.tv_BusinessTripTime.setText(item.get("tv_BusinessTripTime").toString());
		holder.tv_BusinessTripAddress.setText("地点："+item.get("tv_BusinessTripAddress").toString());
		holder.tv_BusinessTripReasons.setText("事由："+item.get("tv_BusinessTripReasons").toString());
		holder.tv_TripMode.setText("出行方式："+item.get("tv_TripMode").toString());
		holder.tv_MonthDay.setText("申请日期："+item.get("tv_MonthDay").toString());
		// Three exact state texts are recognised. Anything else, including an empty string, is
		// treated as approved.
		if(state.equals("审批不通过")){
			holder.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
			holder.tv_BusinessTripState.setText("驳回");		
		}else if (state.equals("审批中")) {
			holder.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			holder.tv_BusinessTripState.setText("待审");
		}else if (state.equals("已完结")) {
			// The finished state uses the badge colour rather than one of the round colours used
			// by the other states.
			holder.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_main_badgeview_color_b));
			holder.tv_BusinessTripState.setText("完结");
		}else{
			holder.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
			holder.tv_BusinessTripState.setText("通过");
		}
		// Only the text "0" shows the marker; for example "1" or "" hides it. Both branches set
		// visibility because a recycled row would otherwise keep the previous item's setting.
		if(item.get("ISOVER").toString().equals("0")){
			holder.tv_isOver.setVisibility(View.VISIBLE);
		}else{
			holder.tv_isOver.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	/**
	 * Holder for one row's views. It is filled once per inflated row and reused across recycling.
	 */
	static class ViewHolder {
		public TextView tv_BusinessTripTime,tv_BusinessTripState,tv_BusinessTripAddress,tv_BusinessTripReasons,tv_TripMode,tv_MonthDay,tv_isOver;

	}
}
