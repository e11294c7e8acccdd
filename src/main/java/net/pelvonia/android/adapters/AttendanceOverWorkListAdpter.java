/*
 * Binds overtime records to rows of the overwork item layout, one row per map in the caller's
 * list. Child views are looked up once per inflated row and cached in a Unit kept as the view tag.
 * getView checks OWSTATE first. The value "0" shows an in-progress badge and hides every
 * end-of-overtime detail. Any other value takes the badge from ApproveState and shows the end
 * time, the duration and the approver, plus a temporary marker when SignInState is 临时.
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
 * 员工考勤中的加班适配器
 * @ClassName: AttendanceOverWorkListAdpter
 */
public class AttendanceOverWorkListAdpter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * The adapter keeps the caller's list reference rather than a copy, so each call reads the
	 * list as it is now.
	 */
	private List<Map<String, Object>> data;

	/**
	 * 构造函数
	 * @param context
	 * @param data
	 */
	public AttendanceOverWorkListAdpter(Context context, List<Map<String, Object>> data) {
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
		// The id is just the position, so it does not stay with a record if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = data.get(position);
		Unit holder = null;
		// New rows inflate the layout and cache all thirteen views. Recycled rows reuse the Unit
		// from the tag.
		if (convertView == null) {
			holder = new Unit();
			convertView = layoutInflater.inflate(R.layout.app_attendance_overwork_list_item, null);
			holder.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
			holder.tv_unitName = (TextView) convertView.findViewById(R.id.tv_unitName);
			holder.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
			holder.tv_userGroup = (TextView) convertView.findViewById(R.id.tv_userGroup);
			holder.tv_applyState = (TextView) convertView.findViewById(R.id.tv_applyState);
			holder.tv_startTime = (TextView) convertView.findViewById(R.id.tv_startTime);
			holder.tv_endTime = (TextView) convertView.findViewById(R.id.tv_endTime);
			holder.tv_OverWorkTime = (TextView) convertView.findViewById(R.id.tv_OverWorkTime);
			holder.tv_boottomA = (TextView) convertView.findViewById(R.id.tv_boottomA);
			holder.tv_boottomB = (TextView) convertView.findViewById(R.id.tv_boottomB);
			holder.tv_boottomlast = (TextView) convertView.findViewById(R.id.tv_boottomlast);
			holder.tv_isTemporary = (TextView) convertView.findViewById(R.id.tv_isTemporary);
			holder.tv_ApproveUser = (TextView) convertView.findViewById(R.id.tv_ApproveUser);
			
			convertView.setTag(holder);
		} else {
			holder = (Unit) convertView.getTag();
		}

		// OWSTATE must be non-null in every row, because toString is called on it before it is
		// compared with "0".
		String applyState = map.get("OWSTATE").toString();

		// These five fields are set for every row. The end time, duration and approver texts are
		// set only once the overtime has ended.
		holder.tv_userName.setText((String) map.get("tv_userName"));
		holder.tv_userGroup.setText((String) map.get("tv_userGroup"));
		holder.tv_unitName.setText((String) map.get("tv_unitName"));
		holder.tv_remark.setText((String) map.get("tv_remark"));
		holder.tv_startTime.setText((String) map.get("tv_startTime"));
		
		// Overtime still running: the end time, duration, approver, separators and temporary flag
		// are all hidden, so a recycled row from a finished record shows none of them. Their texts
		// are not updated here because they stay hidden.
		if (applyState.equals("0")){
			holder.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			holder.tv_applyState.setText("加班中");	
			
			holder.tv_endTime.setVisibility(View.GONE);
			holder.tv_boottomA.setVisibility(View.GONE);
			holder.tv_boottomB.setVisibility(View.GONE);
			holder.tv_boottomlast.setVisibility(View.GONE);
			holder.tv_ApproveUser.setVisibility(View.GONE);
			holder.tv_OverWorkTime.setVisibility(View.GONE);
			holder.tv_isTemporary.setVisibility(View.GONE);
			
		}else {
			// ApproveState is read only for rows whose OWSTATE is not "0", so only those rows need
			// it non-null.
			String as = map.get("ApproveState").toString();
			
			if (as.equals("审批中")) {
				holder.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
				holder.tv_applyState.setText("待审");	
			
			} else if (as.equals("审批通过") || as.equals("无需审批")) {
				holder.tv_applyState
						.setBackgroundColor(convertView.getResources()
								.getColor(R.color.a_oa_round_color_punctual));
				holder.tv_applyState.setText("完结");
			
			} else {
				holder.tv_applyState
						.setBackgroundColor(convertView.getResources()
								.getColor(R.color.a_oa_round_color_leaveearly));
				holder.tv_applyState.setText("驳回");
			
			}
			
			String sinInState = map.get("SignInState").toString();
			
			// Only the exact value 临时 shows the temporary marker. SignInState must be non-null
			// here because toString is called on it.
			if (sinInState.equals("临时")) {
				holder.tv_isTemporary.setVisibility(View.VISIBLE);
			}else {
				holder.tv_isTemporary.setVisibility(View.GONE);
			}
			
			
			holder.tv_endTime.setText((String) map.get("tv_endTime"));
			holder.tv_OverWorkTime.setText((String) map.get("tv_OverWorkTime"));
			holder.tv_boottomA.setVisibility(View.VISIBLE);
			holder.tv_boottomB.setVisibility(View.VISIBLE);
			holder.tv_boottomlast.setVisibility(View.VISIBLE);
			// String concatenation turns a null ApproveUser into the text null after the 审批人：
			// prefix.
			holder.tv_ApproveUser.setText("审批人："+(String) map.get("ApproveUser"));
			holder.tv_ApproveUser.setVisibility(View.VISIBLE);
			holder.tv_OverWorkTime.setVisibility(View.VISIBLE);
			holder.tv_endTime.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Holder for one row's child views, found once per inflated row and reused through the view
	 * tag.
	 */
	static class Unit {
		public TextView tv_userName;
		public TextView tv_userGroup;
		public TextView tv_applyState;
		public TextView tv_startTime;
		public TextView tv_endTime;
		public TextView tv_unitName;
		public TextView tv_OverWorkTime;
		public TextView tv_remark;
		
		public TextView tv_boottomA;
		public TextView tv_boottomB;
		public TextView tv_boottomlast;
		public TextView tv_isTemporary;
		public TextView tv_ApproveUser;
	}

}
