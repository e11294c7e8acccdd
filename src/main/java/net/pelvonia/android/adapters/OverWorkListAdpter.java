/*
 * Binds a list of row maps to list items that show a duration, an address, a remark, a time, a
 * coloured approval-state badge and a marker that is shown only in some rows. getView inflates the
 * item layout only for a missing convertView, caches its TextViews in an Owork holder kept as the
 * view tag, and then fills them from the map at that position.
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
 * 加班
 *
 */
public class OverWorkListAdpter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> data;
	private LayoutInflater layoutInflater;

	/**
	 * Caches the row's TextViews; it is stored as the row view's tag and read back when the row is
	 * recycled.
	 */
	public final class Owork {
		public TextView tv_soverworktime;/*加班时长*/
		public TextView tv_sapprovestate;/*审批状态*/
		public TextView tv_smonthday;
		public TextView tv_address;/*地址*/
		public TextView tv_remark;/*备注*/
		public TextView tv_isTemporary;/*是不是临时加班*/
	}

	public OverWorkListAdpter(Context context, List<Map<String, Object>> data) {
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
		// The position serves as the id, so an id matches its row only while the list order stays
		// fixed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final Map<String, Object> bean = data.get(position);
		Owork viewHolder = null;
		if (convertView == null) {
			viewHolder = new Owork();
			view = layoutInflater.inflate(
					R.layout.app_overwork_list_item_new, null);

			// The duration field is bound to the tv_owpending view id, and below it is filled from
			// the map key of the same name.
			viewHolder.tv_soverworktime = (TextView) view
					.findViewById(R.id.tv_owpending);
			viewHolder.tv_sapprovestate = (TextView) view
					.findViewById(R.id.tv_sapprovestate);
			viewHolder.tv_address = (TextView) view.findViewById(R.id.tv_address);
			viewHolder.tv_remark = (TextView) view.findViewById(R.id.tv_remark);
			viewHolder.tv_smonthday = (TextView) view
					.findViewById(R.id.tv_smonthday);
			viewHolder.tv_isTemporary = (TextView) view.findViewById(R.id.tv_isTemporary);
			view.setTag(viewHolder);
		} else {
			// A recycled view came from this method, so its tag is always an Owork set a few lines
			// above.
			viewHolder = (Owork) view.getTag();

		}
		// toString is called directly, so every row map needs a non-null tv_sapprovestate value,
		// and likewise a non-null SignInState.
		final String sapprovestate = bean.get("tv_sapprovestate").toString();
		viewHolder.tv_soverworktime.setText((String) bean.get("tv_owpending"));
		viewHolder.tv_address.setText("地址："+(String) bean.get("tv_address"));
		viewHolder.tv_remark.setText("备注："+(String) bean.get("tv_remark"));
		viewHolder.tv_smonthday.setText("时间："+(String) bean.get("tv_smonthday"));
		// Three known states get a short label and a matching colour. Unlike the outing list, any
		// other state shows its raw text on the fallback colour. Every branch sets both text and
		// colour, so recycled rows are overwritten.
		if (sapprovestate.equals("审批不通过")) {
			viewHolder.tv_sapprovestate.setBackgroundColor(view.getResources().getColor(
					R.color.a_oa_round_color_leaveearly));
			viewHolder.tv_sapprovestate.setText("驳回");
		} else if (sapprovestate.equals("审批中")) {
			viewHolder.tv_sapprovestate.setBackgroundColor(view.getResources().getColor(
					R.color.a_oa_round_color_late));
			viewHolder.tv_sapprovestate.setText("待审");
		} else if (sapprovestate.equals("审批通过")) {
			viewHolder.tv_sapprovestate.setBackgroundColor(view.getResources().getColor(
					R.color.a_oa_round_color_punctual));
			viewHolder.tv_sapprovestate.setText("通过");
		} else {
			viewHolder.tv_sapprovestate.setBackgroundColor(view.getResources().getColor(
					R.color.a_oa_main_badgeview_color_b));
			viewHolder.tv_sapprovestate.setText(sapprovestate);
		}
		
		String signInState = bean.get("SignInState").toString();
		// The marker is shown only on an exact match. Setting GONE in the else branch clears a
		// recycled row that showed it before.
		if (signInState.equals("临时")) {
			viewHolder.tv_isTemporary.setVisibility(View.VISIBLE);
		}else {
			viewHolder.tv_isTemporary.setVisibility(View.GONE);
		}
		
		return view;
	}

}
