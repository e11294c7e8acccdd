/*
 * Shows work-audit items in a ListView, each row giving the work name, initiator, current step,
 * current state and start date. getView inflates a row only when no recycled view is offered, and
 * caches that row's views in a ViewHolder tag. It then stamps the item's listViewPosition and
 * leaves the binding to setValueToViewHolder. getItemById returns the first item whose id matches,
 * or null.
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

import net.pelvonia.android.domain.WorkAuditListItem;
import net.pelvonia.oa.R;

public class ListWorkAuditDataItemViewAdapter extends BaseAdapter
{
	private static final String TAG = "ListWorkAuditDataItemViewAdapter";
	private List<WorkAuditListItem> coll;
	private LayoutInflater mInflater;
	private Context ctx;
	
	public ListWorkAuditDataItemViewAdapter(Context ctx, List<WorkAuditListItem> coll)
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
	public WorkAuditListItem getItem(int position)
	{
		return coll.get(position);
	}

	/**
	 * Every item's id must be non-null, or equals throws. Returns null when no item matches.
	 */
	public WorkAuditListItem getItemById(String Id)
	{
		for (WorkAuditListItem f : coll)
		{
			if(f.id.equals(Id))
				return f;
		}
		
		return null;
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int listViewPosition, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		WorkAuditListItem entity = coll.get(listViewPosition);
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.menu3_workaudit_list_data_item, parent, false);
			holder = new ViewHolder();
			// listViewPosition is written in both branches, so it always holds the position the
			// item was last drawn at.
			entity.listViewPosition = listViewPosition;

			holder.rl_WorkAuditItem = (RelativeLayout) convertView.findViewById(R.id.rl_WorkAuditItem);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.startUser = (TextView) convertView.findViewById(R.id.tv_startUser);
			holder.stepName = (TextView) convertView.findViewById(R.id.tv_stepName);
			holder.workState = (TextView) convertView.findViewById(R.id.tv_workState);
			holder.startDate = (TextView) convertView.findViewById(R.id.tv_startDate);
			
			convertView.setTag(holder);
		}
		else
		{
			entity.listViewPosition = listViewPosition;
			holder = (ViewHolder) convertView.getTag();
		}

		// Binding is kept apart from view creation, so fresh and recycled rows receive the same
		// text.
		setValueToViewHolder(holder, entity);
		
		return convertView;
	}

	private void setValueToViewHolder(ViewHolder holder, WorkAuditListItem entity)
	{
		// Every field is rewritten on each call, so a recycled row keeps none of its earlier
		// item's text.
		holder.title.setText(entity.workName);
        holder.startUser.setText("发起人："+entity.addUserName);
		holder.stepName.setText("当前步骤："+ entity.stepName);
		holder.workState.setText("当前状态："+ entity.workState);
		holder.startDate.setText(entity.startDate);
	}
	
	static class ViewHolder
	{
		
		RelativeLayout rl_WorkAuditItem;
		TextView title;
		TextView startUser;
		TextView stepName;
		TextView workState;
		TextView startDate;
	}
}
