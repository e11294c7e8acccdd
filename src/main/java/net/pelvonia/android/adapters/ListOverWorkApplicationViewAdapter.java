/*
 * Binds overtime applications to ListView rows through a ViewHolder cached in each row's tag.
 * getView fills in the user, overtime description, place, remark and application date. It maps
 * approveState to a rejected, pending or passed badge, and shows tv_isTemporary when signInState
 * is 临时 (temporary). getItemById returns the first item with a matching id, or null.
 */
package net.pelvonia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.pelvonia.android.domain.OverWorkApplicationItem;
import net.pelvonia.oa.R;

public class ListOverWorkApplicationViewAdapter extends BaseAdapter
{
	private static final String TAG = "ListOverWorkApplicationViewAdapter";
	private List<OverWorkApplicationItem> coll;
	private LayoutInflater mInflater;
	private Context ctx;
	
	public ListOverWorkApplicationViewAdapter(Context ctx, List<OverWorkApplicationItem> coll)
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
	public OverWorkApplicationItem getItem(int position)
	{
		return coll.get(position);
	}
	
	/**
	 * Linear scan; every item's id must be non-null, because equals is called on it.
	 */
	public OverWorkApplicationItem getItemById(String Id)
	{
		for (OverWorkApplicationItem f : coll)
		{
			if(f.id.equals(Id))
				return f;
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
		OverWorkApplicationItem entity = coll.get(position);
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.app_overwork_audit_info_list_item_new, parent, false);
			holder.applyDes = (TextView) convertView.findViewById(R.id.tv_overworkTimeDes);
			holder.location = (TextView)convertView.findViewById(R.id.tv_location);
			holder.applyUser = (TextView) convertView.findViewById(R.id.tv_userName);
			holder.applyState = (TextView) convertView.findViewById(R.id.tv_applyState);
			holder.remark = (TextView) convertView.findViewById(R.id.tv_remark);
			holder.applyDate = (TextView) convertView.findViewById(R.id.tv_applyDate);
			holder.tv_isTemporary =(TextView) convertView.findViewById(R.id.tv_isTemporary);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		// approveState and signInState must both be non-null, because equals is called on each of
		// them below.
		String state = entity.approveState;
		
		holder.applyUser.setText(entity.applyUserName);
		holder.applyDes.setText(entity.overWorkTime);
		holder.location.setText("地点："+entity.signOutPlace);
		holder.remark.setText("备注："+entity.Remark);
		// Keeps the first ten characters of signInDate. A value shorter than ten characters throws
		// StringIndexOutOfBoundsException.
		holder.applyDate.setText("申请日期："+entity.signInDate.substring(0,10));
		
		if(state.equals("审批不通过"))
		{
			holder.applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
			holder.applyState.setText("驳回");
		}
		else if(state.equals("审批中"))
		{
			holder.applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			holder.applyState.setText("待审");
		}
		else
		{
			// Any state other than the two named ones, including unknown values, is shown as 通过
			// (passed).
			holder.applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
			holder.applyState.setText("通过");
		}
		// Visibility is set in both branches, so a recycled row never keeps the previous item's
		// marker.
		if(entity.signInState.equals("临时"))
		{
			holder.tv_isTemporary.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.tv_isTemporary.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder
	{
		TextView applyDes;
		TextView applyUser;
		TextView applyState;
		TextView location;
		TextView remark;
		TextView applyDate;
		TextView tv_isTemporary;
	}
}
