/*
 * Fills the history dialog list. Each row shows a month label and an audit-count badge taken from
 * one map in the caller's list. The badge is hidden when the count text is "0". Otherwise caseType
 * picks one of two badge styles, and the padding is reapplied afterwards. Views are cached in a
 * ViewHolder kept on the row's tag.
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
 * 
 *日志  
 */
public class DialogHistoryListAdpter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private Context context;
	private List<Map<String, Object>> data;
	
	public DialogHistoryListAdpter(Context context, List<Map<String, Object>> data) {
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.app_dialog_history_list_item, null);
			
			holder.tv_monthAttendance = (TextView)convertView.findViewById(R.id.tv_monthAttendance);
			holder.tv_auditCount = (TextView)convertView.findViewById(R.id.tv_auditCount);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// tv_auditCount must be a non-null String, and caseType must hold an integer in text form,
		// or parseInt throws NumberFormatException.
		String auditCount = (String)map.get("tv_auditCount");
		int caseType = Integer.parseInt(map.get("caseType").toString());
		
		holder.tv_monthAttendance.setText((String) map.get("tv_monthAttendance"));
		holder.tv_auditCount.setText(auditCount);
		
		// The test compares text, so a count such as "00" still shows the badge.
		if (!auditCount.equals("0")){
			
			// caseType 1, 2 or 3 gets the waiting style. For example, 3 gives round_wait_audit,
			// while 0 or 4 gives round_audit with white text.
			if ((caseType > 0 && caseType < 4)){
				holder.tv_auditCount.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.round_wait_audit));
				holder.tv_auditCount.setTextColor(convertView.getResources().getColor(R.color.a_oa_main_badgeview_color_c));
			}else {
				holder.tv_auditCount.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.round_audit));
				holder.tv_auditCount.setTextColor(convertView.getResources().getColor(R.color.a_oa_white));
			}
			
			// Horizontal padding is applied after the background, because setting a background
			// drawable can replace the view's padding with the drawable's own.
			holder.tv_auditCount.setPadding((int)convertView.getResources().getDimension(R.dimen.padding_medium), 0, (int)convertView.getResources().getDimension(R.dimen.padding_medium), 0);
			holder.tv_auditCount.setVisibility(View.VISIBLE);
		}else {
			// The badge is hidden explicitly because a recycled row may have shown it before.
			holder.tv_auditCount.setVisibility(View.GONE);
		}
		
		
		return convertView;
	}
	
	static class ViewHolder {
		public TextView tv_auditCount,tv_monthAttendance;
	}

}
