/*
 * Binds a list of leave applications to ListView rows, one inflated row per item, and reuses
 * recycled rows through a ViewHolder stored as the row's tag. getView turns each item's leave
 * state into a coloured badge and a label. For a pending item it shows an audit marker only when
 * the current user's id appears as a whole number in the item's approvalID. getItemById and
 * getItemByState scan the list and return the first match, or null when nothing matches.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Pattern;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.LeaveApplicationItem;
import net.pelvonia.oa.R;

public class ListLeaveApplicationViewAdapter extends BaseAdapter
{
	private static final String TAG = "ListLeaveApplicationViewAdapter";
	/**
	 * Holds the caller's list by reference: getCount, getItem and getView all index it directly,
	 * so changes to that list appear after notifyDataSetChanged.
	 */
	private List<LeaveApplicationItem> coll;
	private LayoutInflater mInflater;
	private Context ctx;
	
	public ListLeaveApplicationViewAdapter(Context ctx, List<LeaveApplicationItem> coll)
	{
		this.ctx = ctx;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(this.ctx);
	}

	@Override
	public int getCount()
	{
		return coll.size();
	}

	@Override
	public LeaveApplicationItem getItem(int position)
	{
		return coll.get(position);
	}
	
	/**
	 * Linear scan that returns the first item whose id equals Id, or null when none does. Every
	 * item's id must be non-null, because equals is called on it.
	 */
	public LeaveApplicationItem getItemById(String Id)
	{
		for (LeaveApplicationItem l : coll)
		{
			if(l.id.equals(Id))
				return l;
		}

		return null;
	}
	
	/**
	 * The first item with an equal leaveState wins, so later duplicates are never returned. Every
	 * leaveState must be non-null.
	 */
	public LeaveApplicationItem getItemByState(String state)
	{
		for (LeaveApplicationItem l : coll)
		{
			if(l.leaveState.equals(state))
				return l;
		}

		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so an id does not follow its item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		LeaveApplicationItem entity = coll.get(position);
		// Only a fresh row pays for inflation and the findViewById lookups; a recycled row gets
		// back the holder set as its tag here.
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.app_leave_audit_info_list_item_new, parent, false);
			holder.userName = (TextView) convertView.findViewById(R.id.tv_userName);
			holder.leaveType = (TextView) convertView.findViewById(R.id.tv_leavetype);
			holder.leaveTime = (TextView) convertView.findViewById(R.id.tv_leavetime);
			holder.applyState = (TextView) convertView.findViewById(R.id.tv_lapprovestate);
			holder.leaveReasons = (TextView) convertView.findViewById(R.id.tv_reasons);
			holder.approvalGroup = (TextView) convertView.findViewById(R.id.tv_approvalGroup);
			holder.monthDay = (TextView) convertView.findViewById(R.id.tv_lmonthday);
			holder.tv_isAudit = (TextView) convertView.findViewById(R.id.tv_isAudit);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		String state = entity.leaveState;
		
		holder.userName.setText(entity.applyUserName);
		holder.leaveType.setText(entity.leaveType);//请假时间、月日、事由、审批人、申请日期
		holder.leaveTime.setText(entity.leaveTime);
		holder.leaveReasons.setText("事由：" + entity.leaveReasons);
		holder.approvalGroup.setText("所选审批人：" + entity.approvalGroup);
		holder.monthDay.setText("申请日期：" + entity.applySubmitTime);
		// Reset on every bind because rows are recycled; only the pending branch can make the
		// marker visible again.
		holder.tv_isAudit.setVisibility(View.GONE);
		
		// State mapping: 审批不通过 (not approved) shows 驳回 (rejected), 审批中 (under approval) shows 待审
		// (pending), and any other value, including unknown ones, shows 通过 (passed). state must be
		// non-null.
		if(state.equals("审批不通过"))
		{
			holder.applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
			holder.applyState.setText("驳回");
		}
		else if(state.equals("审批中"))
		{
			holder.applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			// In the id match below, any non-digit counts as a boundary, so user 12 matches
			// "3,12". Pattern.quote makes the id text match literally.
			holder.applyState.setText("待审");
			// approvalID is matched on whole ids: user id 12 does not match an approvalID of "112".
			if(Pattern.compile("(^|\\D)" + Pattern.quote(String.valueOf(CurrentUser.getUserId())) + "(\\D|$)").matcher(entity.approvalID).find())
				holder.tv_isAudit.setVisibility(View.VISIBLE);
			else
				holder.tv_isAudit.setVisibility(View.GONE);
		}
		else
		{
			holder.applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
			holder.applyState.setText("通过");
		}
		return convertView;
	}

	/**
	 * Caches the row's TextViews so a recycled row can be rebound without calling findViewById
	 * again.
	 */
	static class ViewHolder
	{
		TextView leaveReasons;
		TextView leaveTime;
		TextView leaveType;
		TextView userName;
		TextView monthDay;
		TextView approvalGroup;
		TextView applyState;
		TextView tv_isAudit;
	}
}
