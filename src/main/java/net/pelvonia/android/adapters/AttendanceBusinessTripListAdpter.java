/*
 * Binds a list of business-trip requests, each a map of display strings keyed by view id name, to
 * rows inflated from one item layout. getView reuses recycled rows through a Unit holder stored as
 * the view tag. It fills the text fields, then picks a status badge and shows or hides approver
 * lines from the "tv_applyState" value. It also shows the "tv_isOver" marker only when "ISOVER"
 * equals "0". The adapter holds the caller's list and reads it on every call, so rows reflect that
 * list as it stands when the ListView asks for them.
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

public class AttendanceBusinessTripListAdpter extends BaseAdapter {
	private Context context;
	/**
	 * The caller's list is stored by reference, not copied, so count and row contents always come
	 * from its current state.
	 */
	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;

	public AttendanceBusinessTripListAdpter(Context context, List<Map<String, Object>> data) {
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
		// The id is just the row index, so it does not follow an item if the list is reordered or
		// trimmed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Unit unit;
		Map<String, Object> map = data.get(position);
		// A null convertView means the ListView has no recycled row to offer, so the row is
		// inflated once and its sixteen TextViews are looked up and cached together.
		if (convertView == null) {
			unit = new Unit();
			convertView = layoutInflater.inflate(R.layout.app_attendance_businesstrip_list_item, null);
			unit.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
			unit.tv_sumDay = (TextView) convertView.findViewById(R.id.tv_sumDay);
			unit.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			unit.tv_userGroup = (TextView) convertView.findViewById(R.id.tv_userGroup);
			unit.tv_reasons = (TextView) convertView.findViewById(R.id.tv_reasons);
			unit.tv_applyState = (TextView) convertView.findViewById(R.id.tv_applyState);
			unit.tv_approvalGroupName = (TextView) convertView.findViewById(R.id.tv_approvalGroupName);
			unit.tv_approvalName = (TextView) convertView.findViewById(R.id.tv_approvalName);
			unit.tv_boottom = (TextView) convertView.findViewById(R.id.tv_boottom);
			unit.tv_BusinessTripTime = (TextView) convertView.findViewById(R.id.tv_BusinessTripTime);
			unit.tv_approvalNamePass = (TextView) convertView.findViewById(R.id.tv_approvalNamePass);
			unit.tv_boottomPass = (TextView) convertView.findViewById(R.id.tv_boottomPass);
			unit.tv_approvalNameNoPass = (TextView) convertView.findViewById(R.id.tv_approvalNameNoPass);
			unit.tv_boottomNoPass = (TextView) convertView.findViewById(R.id.tv_boottomNoPass);
			unit.tv_boottomlast = (TextView) convertView.findViewById(R.id.tv_boottomlast);
			unit.tv_isOver = (TextView) convertView.findViewById(R.id.tv_isOver);
			// The holder travels with the view as its tag, so the else branch can recover all
			// lookups from a recycled row without calling findViewById again.
			convertView.setTag(unit);
		} else {
			unit = (Unit) convertView.getTag();
		}
		// These three values use toString, so a missing key throws NullPointerException, while the
		// fields below use casts and fail only if a value is not a String.
		String applyState = map.get("tv_applyState").toString();//申请状态
		String approvalGroupName = map.get("tv_approvalGroupName").toString();//所选审批人姓名
		String approvalName = map.get("tv_approvalName").toString();//已审批人
		unit.tv_userName.setText((String) map.get("tv_userName"));
		unit.tv_sumDay.setText((String) map.get("tv_sumDay"));
		unit.tv_userGroup.setText((String) map.get("tv_userGroup"));
		unit.tv_reasons.setText((String) map.get("tv_reasons"));
		unit.tv_address.setText((String) map.get("tv_address"));
		// The two approver lines get fixed Chinese prefixes, "selected approvers" and "already
		// approved", before the names.
		unit.tv_approvalGroupName.setText("所选审批人：" + approvalGroupName);
		unit.tv_approvalName.setText("已审批人：" + approvalName);
		unit.tv_BusinessTripTime.setText((String) map.get("tv_BusinessTripTime"));
		unit.tv_approvalNamePass.setText("已通过审批：" + (String) map.get("tv_approvalNamePass"));
		unit.tv_approvalNameNoPass.setText("已驳回审批：" + (String) map.get("tv_approvalNamNoPass"));
		// A recycled row may still show another state's badge and visibility, so every branch sets
		// all the approver views it controls. This branch, for the rejected state "审批不通过", shows
		// the badge "驳回" and the passed and rejected approver lines, and hides the
		// already-approved line.
		if (applyState.equals("审批不通过")) {
			//设置驳回
			unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
			unit.tv_applyState.setText("驳回");
			unit.tv_approvalGroupName.setVisibility(View.VISIBLE);
			unit.tv_boottom.setVisibility(View.VISIBLE);
			unit.tv_boottom.setVisibility(View.VISIBLE);
			unit.tv_approvalNameNoPass.setVisibility(View.VISIBLE);
			unit.tv_boottomNoPass.setVisibility(View.VISIBLE);
			unit.tv_approvalNamePass.setVisibility(View.VISIBLE);
			unit.tv_boottomPass.setVisibility(View.VISIBLE);
			unit.tv_approvalName.setVisibility(View.GONE);
			unit.tv_boottomlast.setVisibility(View.GONE);
		} else if (applyState.equals("审批中")) {
			unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			unit.tv_applyState.setText("待审");
			unit.tv_approvalGroupName.setVisibility(View.VISIBLE);
			unit.tv_boottom.setVisibility(View.VISIBLE);
			unit.tv_approvalNameNoPass.setVisibility(View.GONE);
			unit.tv_boottomNoPass.setVisibility(View.GONE);
			unit.tv_approvalNamePass.setVisibility(View.GONE);
			unit.tv_boottomPass.setVisibility(View.GONE);
			unit.tv_approvalName.setVisibility(View.VISIBLE);//显示已审批人
			unit.tv_boottomlast.setVisibility(View.VISIBLE);
		} else {
			if (applyState.equals("审批通过")) {
				unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
				unit.tv_applyState.setText("通过");
			} else if (applyState.equals("已完结")) {
				unit.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_main_badgeview_color_b));
				unit.tv_applyState.setText("完结");
			}
			unit.tv_approvalGroupName.setVisibility(View.GONE);
			unit.tv_boottom.setVisibility(View.GONE);
			unit.tv_approvalNameNoPass.setVisibility(View.GONE);
			unit.tv_boottomNoPass.setVisibility(View.GONE);
			unit.tv_approvalNamePass.setVisibility(View.GONE);
			unit.tv_boottomPass.setVisibility(View.GONE);
			unit.tv_approvalName.setVisibility(View.VISIBLE);//显示已审批人
			unit.tv_boottomlast.setVisibility(View.VISIBLE);
			// The text was set earlier in this call, so this removes its first character, for
			// example "所选审批人：X" becomes "选审批人：X". The prefix keeps the text from being empty, so
			// substring(1) does not throw.
			unit.tv_approvalGroupName.setText(unit.tv_approvalGroupName.getText().toString().substring(1));//去掉文字的第一个字
		}
		// String.valueOf turns a missing key into "null" and an Integer 0 into "0", so the marker
		// shows for 0 in either form and hides when the key is absent.
		if (String.valueOf(map.get("ISOVER")).equals("0")) {
			unit.tv_isOver.setVisibility(View.VISIBLE);
		} else {
			unit.tv_isOver.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches the row's TextViews so a recycled row can be rebound without any lookups.
	 */
	static class Unit {
		public TextView tv_userName;
		public TextView tv_applyState;
		public TextView tv_sumDay;
		public TextView tv_address;
		public TextView tv_userGroup;
		public TextView tv_reasons;
		public TextView tv_boottom;
		public TextView tv_approvalGroupName;
		public TextView tv_approvalName;
		public TextView tv_BusinessTripTime;
		public TextView tv_approvalNamePass;
		public TextView tv_boottomPass;
		public TextView tv_approvalNameNoPass;
		public TextView tv_boottomNoPass;
		public TextView tv_boottomlast;
		public TextView tv_isOver;
	}

}
