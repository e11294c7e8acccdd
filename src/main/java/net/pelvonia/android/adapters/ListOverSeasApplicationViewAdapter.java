/*
 * Lists overseas applications as ListView rows, reusing recycled rows through a ViewHolder kept in
 * each row's tag. getView derives a display state, which becomes 审批中 whenever ApprovalSlef
 * contains that text. It maps that state to a badge: rejected, pending, passed, or 完结 (finished)
 * for any other value. Pending rows show an audit marker only when the current user's id appears
 * as a whole id in ApprovalID. tv_isOver is shown when IsOver reads as 0. getItemById and
 * getItemByState scan the list and return the first match, or null.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Pattern;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.OverSeasApplicationItem;
import net.pelvonia.oa.R;

public class ListOverSeasApplicationViewAdapter extends BaseAdapter
{
	private static final String TAG = "ListOverSeasApplicationViewAdapter";
	private List<OverSeasApplicationItem> coll;
	private LayoutInflater mInflater;
	private Context ctx;
	
	public ListOverSeasApplicationViewAdapter(Context ctx, List<OverSeasApplicationItem> coll)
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
	public OverSeasApplicationItem getItem(int position)
	{
		return coll.get(position);
	}
	
	/**
	 * Returns the first item with an equal id, or null. Every item's id must be non-null, because
	 * equals is called on it.
	 */
	public OverSeasApplicationItem getItemById(String Id)
	{
		for (OverSeasApplicationItem m : coll)
		{
			if(m.id.equals(Id))
				return m;
		}
		
		return null;
	}
	
	/**
	 * Compares the raw overSeasState only, not the derived state that getView displays.
	 */
	public OverSeasApplicationItem getItemByState(String state)
	{
		for (OverSeasApplicationItem l : coll)
		{
			if(l.overSeasState.equals(state))
				return l;
		}

		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		OverSeasApplicationItem entity = coll.get(position);
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.app_overseas_audit_info_list_item_new, parent, false);
			holder.applyUser = (TextView) convertView.findViewById(R.id.tv_userName);
			holder.applySate = (TextView)convertView.findViewById(R.id.tv_applyState);
			holder.location = (TextView) convertView.findViewById(R.id.tv_overseasaddress);
			holder.reasons = (TextView) convertView.findViewById(R.id.tv_reasons);
			holder.applyDate =(TextView) convertView.findViewById(R.id.tv_submitDate);
			holder.tv_isOver =(TextView) convertView.findViewById(R.id.tv_isOver);
			holder.tv_isAudit =(TextView) convertView.findViewById(R.id.tv_isAudit);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		String state = entity.overSeasState;
        // An item whose ApprovalSlef contains 审批中 is shown as pending even if overSeasState says
        // otherwise. For example, an overSeasState of 审批通过 is still shown as 待审.
        if(entity.ApprovalSlef.contains("审批中"))
        	state = "审批中";
		
		holder.applyUser.setText(entity.applyUserName);
		holder.location.setText("地点："+entity.overSeasAddress);
		holder.reasons.setText("事由："+entity.overSeasReasons);
		holder.applyDate.setText("申请日期："+entity.applyDate);
		
		// Reset on every bind because rows are recycled; only the pending branch can make the
		// marker visible again.
		holder.tv_isAudit.setVisibility(View.GONE);
		if(state.equals("审批不通过"))
		{
			holder.applySate.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
			holder.applySate.setText("驳回");
		}
		else if(state.equals("审批中"))
		{
			holder.applySate.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			// matches needs the whole string to match, so the optional groups take up the text
			// around the id, and (?s) lets them cross line breaks. For user 7, "3,7" matches while
			// "17" does not.
			holder.applySate.setText("待审");
			// ApprovalID is matched on whole ids only: user id 12 does not match "112".
			if(entity.ApprovalID.matches("(?s)(.*\\D)?" + Pattern.quote(String.valueOf(CurrentUser.getUserId())) + "(\\D.*)?"))
				holder.tv_isAudit.setVisibility(View.VISIBLE);
			else
				holder.tv_isAudit.setVisibility(View.GONE);
		}
		else if(state.equals("审批通过"))
		{
			holder.applySate.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
			holder.applySate.setText("通过");
		}
		else
		{
			// Any state other than the three named ones, including an empty one, is shown as 完结
			// (finished).
			holder.applySate.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_main_badgeview_color_b));
			holder.applySate.setText("完结");
		}	
		// IsOver is compared through String.valueOf, so the marker appears only when the value's
		// text form is exactly "0".
		if(String.valueOf(entity.IsOver).equals("0"))
		{
			holder.tv_isOver.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.tv_isOver.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder
	{
		TextView applyUser;
		TextView applySate;
		TextView location;
		TextView reasons;
		RelativeLayout rl_OverSeasApplicationItem;
		TextView applyDate;
		TextView tv_isOver;
		TextView tv_isAudit;
	}
}
