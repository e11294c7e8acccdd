/*
 * Binds a list of row maps to list items that show a date, an address, a reason, a submit date, a
 * coloured approval-state badge and a marker that is shown only in some rows. getView inflates the
 * item layout only when no recycled view is passed in, caches its TextViews in an Owork holder
 * stored as the view's tag, and then fills them from the map at that position. The adapter reads
 * the caller's list directly, so changes to that list appear once the caller notifies the adapter.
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
 * 外出列表
 *
 */
public class OverSeasListAdpter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;

	/**
	 * Holds the item's TextViews so that a recycled row skips the findViewById lookups; it is
	 * attached to the row view as its tag.
	 */
	static class Owork {

		public TextView tv_sapprovestate;
		public TextView tv_smonthday;

		public TextView tv_overseasaddress;
		public TextView tv_reasons;
		public TextView tv_isOver;// 是否出差返回
		public TextView tv_submitDate;
		
	}

	public OverSeasListAdpter(Context context, List<Map<String, Object>> data) {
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
		// The list index doubles as the item id, so an id stays tied to its row only while the
		// list order is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final Map<String, Object> bean = data.get(position);
		Owork viewHolder = null;
		// A null convertView means no recycled row is available. Otherwise the view was built by
		// this method earlier, and its tag already holds an Owork.
		if (convertView == null) {
			viewHolder = new Owork();
			view = layoutInflater.inflate(
					R.layout.app_overseas_list_item_new, null);
			viewHolder.tv_smonthday = (TextView) view
					.findViewById(R.id.tv_smonthday);// 日期
			viewHolder.tv_sapprovestate = (TextView) view
					.findViewById(R.id.tv_sapprovestate);
			viewHolder.tv_overseasaddress = (TextView) view
					.findViewById(R.id.tv_overseasaddress);//地址
			viewHolder.tv_reasons = (TextView) view.findViewById(R.id.tv_reasons);
			viewHolder.tv_submitDate = (TextView) view.findViewById(R.id.tv_submitDate);
			viewHolder.tv_isOver = (TextView) view.findViewById(R.id.tv_isOver);
			view.setTag(viewHolder);
		} else {
			viewHolder = (Owork) view.getTag();

		}
		
		// Both values go through toString with no null check, so each row map must hold non-null
		// values under these two keys.
		final String sapprovestate = bean.get("tv_sapprovestate").toString();
		final String isOver = bean.get("ISOVER").toString();
		// Each value is cast to String, so a value of another type throws ClassCastException. In
		// the prefixed lines, a null value is concatenated as the text "null".
		viewHolder.tv_smonthday.setText((String) bean.get("tv_smonthday"));
		viewHolder.tv_overseasaddress.setText("地点："+(String) bean
				.get("tv_overseasaddress"));
		viewHolder.tv_reasons.setText("事由："+(String) bean.get("tv_reasons"));
		viewHolder.tv_submitDate.setText("申请日期："+(String) bean.get("tv_submitDate"));
		// The state string picks both the badge label and its background colour. Every branch sets
		// both, so a recycled row never keeps the previous row's badge. Any state other than the
		// three compared values, including an unexpected one, falls into the last branch.
		if (sapprovestate.equals("审批不通过")) {
			viewHolder.tv_sapprovestate.setBackgroundColor(view.getResources()
					.getColor(R.color.a_oa_round_color_leaveearly));
			viewHolder.tv_sapprovestate.setText("驳回");
		} else if (sapprovestate.equals("审批中")) {
			viewHolder.tv_sapprovestate.setBackgroundColor(view.getResources()
					.getColor(R.color.a_oa_round_color_late));
			viewHolder.tv_sapprovestate.setText("待审");
		} else if (sapprovestate.equals("审批通过")) {
			viewHolder.tv_sapprovestate.setBackgroundColor(view.getResources()
					.getColor(R.color.a_oa_round_color_punctual));
			viewHolder.tv_sapprovestate.setText("通过");
		} else {
			viewHolder.tv_sapprovestate.setBackgroundColor(view.getResources()
					.getColor(R.color.a_oa_main_badgeview_color_b));
			viewHolder.tv_sapprovestate.setText("完结");
		}
		// The marker is visible only when ISOVER is exactly "0". Both branches set the visibility,
		// so a recycled row is always reset.
		if (isOver.equals("0")) {
			viewHolder.tv_isOver.setVisibility(View.VISIBLE);
		}else {
			viewHolder.tv_isOver.setVisibility(View.GONE);
		}
		return view;
	}

}
