/*
 * Lists business-trip requests for review, one BusinessTripItem per row, with user name, time,
 * place, reason, mode, apply date and a state badge. Rows are recycled through a holder stored as
 * the view's tag. getView maps the state text to a label and colour. A review mark is shown only
 * on pending items whose approvalID names the current user. getItemById finds an item by its ID in
 * the same list.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.pelvonia.android.domain.BusinessTripItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.oa.R;

/*
 * 外出审核adapter
 */
public class ListBusinessTripAuditAdpter extends BaseAdapter {
	private List<BusinessTripItem> coll;
	private LayoutInflater mInflater;
	private Context ctx;

	private static final String TAG = "ListBusinessTripAuditAdpter";

	public ListBusinessTripAuditAdpter(Context context, List<BusinessTripItem> coll) {
		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);

	}

	public int getCount() {
		return coll.size();
	}

	public BusinessTripItem getItem(int position) {
		return coll.get(position);
	}

	/**
	 * Linear scan that returns the first item whose ID equals the argument, or null when none
	 * matches.
	 */
	public BusinessTripItem getItemById(String detailnumber) {
		for (BusinessTripItem li : coll)
			if (li.ID.equals(detailnumber))
				return li;
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		BusinessTripItem item = coll.get(position);
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.app_businesstrip_audit_list_item, null);
			holder.tv_UserName = (TextView) convertView.findViewById(R.id.tv_UserName);
			holder.tv_BusinessTripTime = (TextView) convertView.findViewById(R.id.tv_BusinessTripTime);
			holder.tv_BusinessTripState = (TextView) convertView.findViewById(R.id.tv_BusinessTripState);
			holder.tv_BusinessTripAddress = (TextView) convertView.findViewById(R.id.tv_BusinessTripAddress);
			holder.tv_BusinessTripReasons = (TextView) convertView.findViewById(R.id.tv_BusinessTripReasons);
			holder.tv_TripMode = (TextView) convertView.findViewById(R.id.tv_TripMode);
			holder.tv_MonthDay = (TextView) convertView.findViewById(R.id.tv_MonthDay);
			holder.tv_isOver = (TextView) convertView.findViewById(R.id.tv_isOver);
			holder.tv_isAudit = (TextView) convertView.findViewById(R.id.tv_isAudit);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The state must be non-null, since equals is called on it below.
		String state = item.BusinessTripState;
		holder.tv_UserName.setText(item.UserName);
		holder.tv_BusinessTripTime.setText(item.BusinessTripTime);
		holder.tv_BusinessTripAddress.setText("地点：" + item.BusinessTripAddress);
		holder.tv_BusinessTripReasons.setText("事由：" + item.BusinessTripReasons);
		holder.tv_TripMode.setText("出行方式：" + item.TripMode);
		// The apply date shows the first ten characters of ApplySubmitTime. A value shorter than
		// ten characters makes substring throw.
		holder.tv_MonthDay.setText("申请日期：" + item.ApplySubmitTime.substring(0, 10));
		// The review mark is hidden before branching. A recycled row from a pending item would
		// otherwise keep it, and only the pending branch may show it again.
		holder.tv_isAudit.setVisibility(View.GONE);
		if (state.equals("审批不通过")) {
			holder.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(
					R.color.a_oa_round_color_leaveearly));
			holder.tv_BusinessTripState.setText("驳回");
		} else if (state.equals("审批中")) {
			holder.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(
					R.color.a_oa_round_color_late));
			holder.tv_BusinessTripState.setText("待审");
			// Whole-entry test: the mark shows when the current user's id is one of the
			// pipe-wrapped entries in approvalID, e.g. id 12 inside "|5|,|12|,|40|".
			if(item.approvalID.contains("|" + CurrentUser.getUserId() + "|"))
				holder.tv_isAudit.setVisibility(View.VISIBLE);
			else holder.tv_isAudit.setVisibility(View.GONE);

		} else if (state.equals("已完结")) {
			holder.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(
					R.color.a_oa_main_badgeview_color_b));
			holder.tv_BusinessTripState.setText("完结");
		} else {
			holder.tv_BusinessTripState.setBackgroundColor(convertView.getResources().getColor(
					R.color.a_oa_round_color_punctual));
			holder.tv_BusinessTripState.setText("通过");
		}
		// String.valueOf turns whatever IsOver holds into text, so a numeric 0 and the string "0"
		// both show the marker. Any other value hides it, and both branches run so recycled rows
		// are reset.
		if (String.valueOf(item.IsOver).equals("0")) {
			holder.tv_isOver.setVisibility(View.VISIBLE);
		} else {
			holder.tv_isOver.setVisibility(View.GONE);
		}

		return convertView;
	}

	static class ViewHolder {
		public TextView tv_UserName, tv_BusinessTripTime, tv_BusinessTripState, tv_BusinessTripAddress,
				tv_BusinessTripReasons, tv_TripMode, tv_MonthDay, tv_isOver,tv_isAudit;
	}
}
