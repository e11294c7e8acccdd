/*
 * Binds a list of leave requests, each a map of strings keyed by view id name, to rows from one
 * item layout. A Unit holder stored as the view tag caches the row's TextViews. getView fills the
 * text fields, then sets the status badge and which approver lines appear from the "tv_applyState"
 * value. Rows are read from the caller's list on every call, so any change to it shows the next
 * time a row is bound.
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

public class AttendanceLeaveListAdpter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;

	public AttendanceLeaveListAdpter(Context context, List<Map<String, Object>> data) {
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
		// The row index doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Unit unit;
		Map<String, Object> map = data.get(position);
		// Only a fresh row pays for inflation and the fifteen lookups. Recycled rows reuse the
		// cached holder from the tag.
		if (convertView == null) {
			unit = new Unit();
			convertView = layoutInflater.inflate(R.layout.app_attendance_leave_list_item, null);
			unit.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
			unit.tv_sumDay = (TextView) convertView.findViewById(R.id.tv_sumDay);
			unit.tv_leaveType = (TextView) convertView.findViewById(R.id.tv_leaveType);
			unit.tv_userGroup = (TextView) convertView.findViewById(R.id.tv_userGroup);
			unit.tv_reasons = (TextView) convertView.findViewById(R.id.tv_reasons);
			unit.tv_applyState = (TextView) convertView.findViewById(R.id.tv_applyState);
			unit.tv_leaveTime = (TextView) convertView.findViewById(R.id.tv_leaveTime);
			unit.tv_approvalGroupName = (TextView) convertView.findViewById(R.id.tv_approvalGroupName);
			unit.tv_approvalName = (TextView) convertView.findViewById(R.id.tv_approvalName);
			unit.tv_boottom = (TextView) convertView.findViewById(R.id.tv_boottom);
			unit.tv_approvalNamePass = (TextView) convertView.findViewById(R.id.tv_approvalNamePass);
			unit.tv_boottomPass = (TextView) convertView.findViewById(R.id.tv_boottomPass);
			unit.tv_approvalNameNoPass = (TextView) convertView.findViewById(R.id.tv_approvalNameNoPass);
			unit.tv_boottomNoPass = (TextView) convertView.findViewById(R.id.tv_boottomNoPass);
			unit.tv_boottomlast = (TextView) convertView.findViewById(R.id.tv_boottomlast);
			convertView.setTag(unit);
		} else {
			unit = (Unit) convertView.getTag();
		}
		// toString throws NullPointerException if any of these three keys is missing from the map.
		String applyState = map.get("tv_applyState").toString();//申请状态
		String approvalGroupName = map.get("tv_approvalGroupName").toString();//所选审批人姓名
		String approvalName = map.get("tv_approvalName").toString();//已审批人
		unit.tv_userName.setText((String) map.get("tv_userName"));
		unit.tv_sumDay.setText((String) map.get("tv_sumDay"));
		unit.tv_leaveType.setText((String) map.get("tv_leaveType"));
		unit.tv_userGroup.setText((String) map.get("tv_userGroup"));
		unit.tv_reasons.setText((String) map.get("tv_reasons"));
		unit.tv_leaveTime.setText((String) map.get("tv_leaveTime"));
		// Here tv_approvalGroupName carries the "already approved" names and tv_approvalName
		// carries the "selected approvers" names, the reverse of how the trip adapter pairs them.
		unit.tv_approvalGroupName.setText("已审批人：" + approvalName);
		unit.tv_approvalNamePass.setText("已通过审批：" + (String) map.get("tv_approvalNamePass"));
		unit.tv_approvalNameNoPass.setText("已驳回审批：" + (String) map.get("tv_approvalNamNoPass"));
		unit.tv_approvalName.setText("所选审批人：" + approvalGroupName);
		// 如果是审批不通过
		if (applyState.equals("审批不通过")) {
			//设置驳回
			unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
			unit.tv_applyState.setText("驳回");
			unit.tv_approvalGroupName.setVisibility(View.GONE);
			unit.tv_boottom.setVisibility(View.VISIBLE);
			//未通过审批人相关
			unit.tv_approvalNameNoPass.setVisibility(View.VISIBLE);
			unit.tv_boottomNoPass.setVisibility(View.VISIBLE);

			//已通过审批人相关
			unit.tv_approvalNamePass.setVisibility(View.VISIBLE);
			unit.tv_boottomPass.setVisibility(View.VISIBLE);
			//所选审批人相关
			unit.tv_approvalName.setVisibility(View.VISIBLE);
			unit.tv_boottomlast.setVisibility(View.GONE);
		} else if (applyState.equals("审批中")) {
			//设置审批中
			unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			unit.tv_applyState.setText("待审");
			unit.tv_approvalGroupName.setVisibility(View.VISIBLE);//显示已审批人
			unit.tv_boottom.setVisibility(View.VISIBLE);
			//未通过审批人相关
			unit.tv_approvalNameNoPass.setVisibility(View.GONE);
			unit.tv_boottomNoPass.setVisibility(View.GONE);
			//已通过审批人相关
			unit.tv_approvalNamePass.setVisibility(View.GONE);
			unit.tv_boottomPass.setVisibility(View.GONE);
			//所选审批人相关
			unit.tv_approvalName.setVisibility(View.VISIBLE);
			unit.tv_boottomlast.setVisibility(View.VISIBLE);
		} else {
			// 如果是审批通过
			unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
			unit.tv_applyState.setText("通过");
			unit.tv_approvalName.setVisibility(View.GONE);
			unit.tv_approvalGroupName.setVisibility(View.VISIBLE);
			unit.tv_boottom.setVisibility(View.GONE);
			//未通过审批人相关
			unit.tv_approvalNameNoPass.setVisibility(View.GONE);
			unit.tv_boottomNoPass.setVisibility(View.GONE);
			//已通过审批人相关
			unit.tv_approvalNamePass.setVisibility(View.GONE);
			unit.tv_boottomPass.setVisibility(View.GONE);
			// The label was set earlier in this same call, so this drops its first character, for
			// example "已审批人：X" becomes "审批人：X". The fixed prefix keeps substring(1) from running
			// on an empty string.
			unit.tv_approvalGroupName.setText(unit.tv_approvalGroupName.getText().toString().substring(1));//去掉文字的第一个字
			unit.tv_boottomlast.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Caches the row's TextViews so rebinding a recycled row needs no lookups.
	 */
	static class Unit {
		public TextView tv_userName;
		public TextView tv_applyState;
		public TextView tv_sumDay;
		public TextView tv_leaveType;
		public TextView tv_userGroup;
		public TextView tv_reasons;
		public TextView tv_boottom;
		public TextView tv_approvalGroupName;
		public TextView tv_approvalName;
		public TextView tv_leaveTime;
		public TextView tv_approvalNamePass;
		public TextView tv_boottomPass;
		public TextView tv_approvalNameNoPass;
		public TextView tv_boottomNoPass;
		public TextView tv_boottomlast;
	}

}
