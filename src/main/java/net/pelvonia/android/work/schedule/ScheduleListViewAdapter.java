/*
 * Binds ScheduleModel rows to list items that show a month header, the day, the title, the time
 * with an optional address, and the kind. getView reuses recycled rows through a ViewHolder stored
 * as the row tag. It picks the header by comparing each row's date with the row above, so headers
 * appear only where the year or month changes.
 */
package net.pelvonia.android.work.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.oa.R;

public class ScheduleListViewAdapter extends ArrayAdapter<ScheduleModel> {

	private int resourceID;

	public ScheduleListViewAdapter(Context context, int resourceID,
			List<ScheduleModel> scheduleList) {
		super(context, resourceID, scheduleList);
		this.resourceID = resourceID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScheduleModel schedule = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resourceID,
					null);
			holder = new ViewHolder();
			holder.monthText = (TextView) convertView.findViewById(R.id.tv_month);
			holder.dayText = (TextView)convertView.findViewById(R.id.tv_day);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
			holder.placeText = (TextView) convertView.findViewById(R.id.tv_place);
			holder.kindText = (TextView) convertView.findViewById(R.id.tv_kind);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The date string is split on '-' into year, month and a third part whose text before the
		// first 'T' is the day; it needs three parts and a 'T' in the third, or the indexing and
		// substring calls throw.
		String[] dates = schedule.getScheduleDate().split("-");
		// The first row shows year and month at size 13 when its year differs from the current
		// year, and otherwise only the month at size 18; both sizes are scaled by the font scale
		// value.
		if(position==0){
			Calendar calendar = Calendar.getInstance();
			int currentYear = calendar.get(Calendar.YEAR);
			if(Integer.parseInt(dates[0]) != currentYear){
				holder.monthText.setText(dates[0] + "年" + "\n" + dates[1] + "月");
				holder.monthText.setTextSize(BaseActivity.getFontScaleValue(getContext()) * 13);
			}else{
				holder.monthText.setText(dates[1] + "月");
				holder.monthText.setTextSize(BaseActivity.getFontScaleValue(getContext()) * 18);
			}
		}else{
			// Later rows compare with the row above: a new year shows year and month, a new month
			// shows the month, and the same month leaves the header empty.
			String[] datesBefore = getItem(position-1).getScheduleDate().split("-");
			if(!dates[0].equals(datesBefore[0])){
				holder.monthText.setText(dates[0] + "年" + "\n" + dates[1] + "月");
				holder.monthText.setTextSize(BaseActivity.getFontScaleValue(getContext()) * 13);
			}else{
				if(!dates[1].equals(datesBefore[1])){
					holder.monthText.setTextSize(BaseActivity.getFontScaleValue(getContext()) * 18);
					holder.monthText.setText(dates[1] + "月");
				}
				else
					holder.monthText.setText("");
			}
		}
		
		holder.dayText.setText(dates[2].substring(0, dates[2].indexOf('T')));
		holder.titleText.setText(schedule.getTitile());
		String timePlace = schedule.getScheduleTime();
		// The address is appended after a comma only when non-empty, so a missing address shows
		// the time alone.
		if(schedule.getAddress()!=null && schedule.getAddress().length() > 0)
			timePlace += "," + schedule.getAddress();
		holder.placeText.setText(timePlace);
		// A null kind is set to empty text, so a recycled row does not keep the previous value.
		if(schedule.getKind()!=null)
			holder.kindText.setText(schedule.getKind());
		else
			holder.kindText.setText("");

		return convertView;
	}	

	/**
	 * Caches the row's five TextViews, so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		TextView monthText;
		TextView dayText;
		TextView titleText;
		TextView placeText;
		TextView kindText;
	}
}
