/*
 * Binds one row of an overseas-stay request list for each map in the caller's list, for a list
 * host that calls getCount and getView. The row layout is inflated only when no recycled view is
 * passed in. Its child views are then cached in a Unit stored as the view's tag, so later calls
 * only rebind text. getView turns the request state string into a badge text and color, and
 * switches a group of approver lines and separators on or off. Because views are reused, each
 * state branch sets the visibility of all eight of those views instead of relying on layout
 * defaults.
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
import java.util.Map;

import net.pelvonia.oa.R;

public class AttendanceOverSeaslListAdpter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * Row maps whose keys match the item's view ids, plus ISOVER. The adapter keeps the caller's
	 * list reference, not a copy, so getCount and getView always read the current list.
	 */
	private List<Map<String, Object>> data;

	public AttendanceOverSeaslListAdpter(Context context,
			List<Map<String, Object>> data) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = data.get(position);
		Unit holder = null;
		// A null convertView means no recycled row is available, so the layout is inflated and
		// every child is looked up once. Otherwise the cached Unit is taken from the tag.
		if (convertView == null) {
			holder = new Unit();
			convertView = layoutInflater.inflate(
					R.layout.app_attendance_overseas_list_item, null);

			holder.tv_userName = (TextView) convertView
					.findViewById(R.id.tv_userName);
			holder.tv_startTime = (TextView) convertView
					.findViewById(R.id.tv_startTime);
			holder.tv_userGroup = (TextView) convertView
					.findViewById(R.id.tv_userGroup);
			holder.tv_reasons = (TextView) convertView
					.findViewById(R.id.tv_reasons);
			holder.tv_overSeasAddress = (TextView) convertView
					.findViewById(R.id.tv_overSeasAddress);
			holder.tv_applyState = (TextView) convertView
					.findViewById(R.id.tv_applyState);
			holder.tv_overSeasExpectEndTime = (TextView) convertView
					.findViewById(R.id.tv_overSeasExpectEndTime);
			holder.tv_overseasEndTime = (TextView) convertView
					.findViewById(R.id.tv_overseasEndTime);
			holder.tv_bottomtime = (TextView) convertView
					.findViewById(R.id.tv_bottomtime);
			holder.rl_overSeasEndTime = (RelativeLayout) convertView
					.findViewById(R.id.rl_overSeasEndTime);
			
			holder.tv_approvalGroupName = (TextView) convertView
					.findViewById(R.id.tv_approvalGroupName);
			holder.tv_approvalName = (TextView) convertView
					.findViewById(R.id.tv_approvalName);
			holder.tv_boottom = (TextView) convertView
					.findViewById(R.id.tv_boottom);
			
			holder.tv_approvalNamePass = (TextView) convertView
					.findViewById(R.id.tv_approvalNamePass);
			holder.tv_boottomPass = (TextView) convertView
					.findViewById(R.id.tv_boottomPass);
			
			holder.tv_approvalNameNoPass = (TextView) convertView
					.findViewById(R.id.tv_approvalNameNoPass);
			holder.tv_boottomNoPass = (TextView) convertView
					.findViewById(R.id.tv_boottomNoPass);
			
			holder.tv_boottomlast = (TextView) convertView
					.findViewById(R.id.tv_boottomlast);
			
			holder.tv_isOver = (TextView) convertView
					.findViewById(R.id.tv_isOver);

			// The tag ties the view to its holder, so the else branch can fetch it without any
			// findViewById calls.
			convertView.setTag(holder);
		} else {
			holder = (Unit) convertView.getTag();
		}
		
		// Every row map must hold non-null values for these three keys, since toString is called
		// on them directly.
		String applyState = map.get("tv_applyState").toString();
		String approveG =  map.get("tv_approvalGroupName").toString();
		String approve =  map.get("tv_approvalName").toString();
		
		// Each of these values is cast to String, so it must be a String or null.
		holder.tv_userName.setText((String) map.get("tv_userName"));
		holder.tv_startTime.setText((String) map.get("tv_startTime"));
		holder.tv_userGroup.setText((String) map.get("tv_userGroup"));
		holder.tv_reasons.setText((String) map.get("tv_reasons"));
		holder.tv_overSeasAddress.setText((String) map.get("tv_overSeasAddress"));
		holder.tv_overSeasExpectEndTime.setText((String) map.get("tv_overSeasExpectEndTime"));
		holder.tv_overseasEndTime.setText((String) map.get("tv_overseasEndTime"));
		
		// The approver lines get fixed prefixes, so the row shows the label even when the value is
		// empty.
		holder.tv_approvalGroupName.setText("所选审批人："+ approveG);
		holder.tv_approvalName.setText("已审批人："+ approve);
		holder.tv_approvalNamePass.setText("已通过审批："+ (String) map.get("tv_approvalNamePass"));
		holder.tv_approvalNameNoPass.setText("已驳回审批："+ (String) map.get("tv_approvalNamNoPass"));
		
		// Rejected request: the badge reads 驳回. The selected-approver line and both the passed and
		// rejected approver lines are shown. The plain approved-by line and its separator are
		// hidden.
		if (applyState.equals("审批不通过")) {
			holder.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_leaveearly));
			holder.tv_applyState.setText("驳回");
				
				holder.tv_approvalGroupName.setVisibility(View.VISIBLE);
				holder.tv_boottom.setVisibility(View.VISIBLE);
				
				holder.tv_boottom.setVisibility(View.VISIBLE);
				holder.tv_approvalNameNoPass.setVisibility(View.VISIBLE);
				holder.tv_boottomNoPass.setVisibility(View.VISIBLE);
				
				holder.tv_approvalNamePass.setVisibility(View.VISIBLE);
				holder.tv_boottomPass.setVisibility(View.VISIBLE);
				
				holder.tv_approvalName.setVisibility(View.GONE);
				holder.tv_boottomlast.setVisibility(View.GONE);
			
		} else if (applyState.equals("审批中")) {
			holder.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_late));
			holder.tv_applyState.setText("待审");
			
			holder.tv_approvalGroupName.setVisibility(View.VISIBLE);
			holder.tv_boottom.setVisibility(View.VISIBLE);
			
			
			holder.tv_approvalNameNoPass.setVisibility(View.GONE);
			holder.tv_boottomNoPass.setVisibility(View.GONE);
			
			holder.tv_approvalNamePass.setVisibility(View.GONE);
			holder.tv_boottomPass.setVisibility(View.GONE);
			
			holder.tv_approvalName.setVisibility(View.VISIBLE);
			holder.tv_boottomlast.setVisibility(View.VISIBLE);
			
		} else {
			// Only 审批通过 and 已完结 set the badge. For any other value, neither the badge's text nor
			// its background is set here, so the view keeps what it already showed.
			if (applyState.equals("审批通过")) {
				holder.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_round_color_punctual));
				holder.tv_applyState.setText("通过");
			} else if (applyState.equals("已完结")) {
				holder.tv_applyState.setBackgroundColor(convertView.getResources().getColor(R.color.a_oa_main_badgeview_color_b));
				holder.tv_applyState.setText("完结");
			}
			
			holder.tv_approvalGroupName.setVisibility(View.GONE);
			holder.tv_boottom.setVisibility(View.GONE);
			
			holder.tv_approvalNameNoPass.setVisibility(View.GONE);
			holder.tv_boottomNoPass.setVisibility(View.GONE);
			
			holder.tv_approvalNamePass.setVisibility(View.GONE);
			holder.tv_boottomPass.setVisibility(View.GONE);
			
			holder.tv_approvalName.setVisibility(View.VISIBLE);
			holder.tv_boottomlast.setVisibility(View.VISIBLE);
			holder.tv_approvalGroupName.setText(holder.tv_approvalGroupName.getText().toString().substring(1));
		}
		
		// String.valueOf turns a missing ISOVER into "null", so only a value whose text is 0 (an
		// Integer 0 or the String "0") shows tv_isOver.
		if (String.valueOf(map.get("ISOVER")).equals("0")){
			holder.tv_isOver.setVisibility(View.VISIBLE);
		}else {
			holder.tv_isOver.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * Holder for one row's child views. It is created once per inflated row and kept in the view
	 * tag.
	 */
	static class Unit {
		public TextView tv_userName, tv_userGroup, tv_applyState,
				tv_overSeasAddress, tv_overseasEndTime,
				tv_overSeasExpectEndTime, tv_reasons, tv_startTime,
				tv_bottomtime,tv_boottom,tv_isOver,
				tv_approvalGroupName,tv_approvalName,tv_approvalNamePass,tv_approvalNameNoPass,tv_boottomPass,tv_boottomNoPass,tv_boottomlast;
		public RelativeLayout rl_overSeasEndTime;

	}

}
