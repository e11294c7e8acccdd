/*
 * Renders each ScheduleModel row of a list with its time, title, place and kind, reusing rows
 * through a ViewHolder kept in the view's tag. The time cell is the involved part: it compares the
 * entry's start and end, parsed with ToolHelper.dateFormater7, against each other and against the
 * day currently picked in ScheduleMainActivity, read from its static lastSelected, month and year
 * fields. Titles of entries started by another user are shown in red.
 */
package net.pelvonia.android.work.schedule;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class ScheduleAdapter extends ArrayAdapter<ScheduleModel> {
	
	/**
	 * Layout inflated for each row; the same ID is also passed to ArrayAdapter as its text view
	 * resource.
	 */
	private int resourceId;

	public ScheduleAdapter(Context context, int textViewResourceId,
			List<ScheduleModel> objects) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
	}
	
	class ViewHolder {
		TextView kindText;
		TextView timeText;
		TextView titleText;
		TextView placeText;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ScheduleModel model = getItem(position); // 获取当前实例
		
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(resourceId
					, null);
			
			holder =  new ViewHolder();
			
			holder.timeText  = (TextView) view.findViewById(R.id.tv_endtime);
			holder.titleText = (TextView) view.findViewById(R.id.tv_title);
			holder.placeText = (TextView) view.findViewById(R.id.tv_place);
			holder.kindText	 = (TextView) view.findViewById(R.id.tv_kind);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		String sdt;
		// A null time or one shorter than 4 characters leaves the time cell empty; a time longer
		// than 5 characters is cut to its first 5, e.g. "09:30:00" becomes "09:30".
		if(model.getScheduleTime() != null && model.getScheduleTime().length() >= 4 )
		{
			if( model.getScheduleTime().length() > 5 )
			{
				sdt = model.getScheduleTime().substring(0, 5);
			}
			else
			{
				sdt = model.getScheduleTime() ;
			}
			
			if( model.getEndTime() != null && !model.getEndTime().isEmpty() )
			{
				Date stime;
				try {
					// The start is parsed from the full schedule date-time, not the short time
					// above; both strings must match dateFormater7, or the catch shows the start
					// time alone.
					stime = ToolHelper.dateFormater7.get().parse(model.getScheduleDateTime());
					Date etime =  ToolHelper.dateFormater7.get().parse(model.getEndTime());
					if( etime.after(stime) )
					{
						// Both calendars use a GMT+8 zone, so their day, month and year fields are
						// compared in that zone.
						Calendar cs = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
						Calendar ce = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
						cs.setTime(stime);
						ce.setTime(etime);
						
						// Branch order matters: a same-day entry shows start and end; otherwise a
						// start on the selected day gets the start label, then an end on the
						// selected day gets the end label. MONTH is zero-based, hence the +1
						// before comparing with the static month.
						if( ce.get(Calendar.DAY_OF_YEAR) == cs.get(Calendar.DAY_OF_YEAR) && ce.get(Calendar.YEAR)==cs.get(Calendar.YEAR))
						{//同一天
							// substring(11) drops the first 11 characters of the end string,
							// leaving its time part when the string opens with a date and a
							// separator.
							holder.timeText.setText(sdt + "-\n" + model.getEndTime().substring(11));
						}
						else if( cs.get(Calendar.DAY_OF_MONTH) == ScheduleMainActivity.lastSelected && cs.get(Calendar.MONTH)+1 == ScheduleMainActivity.month && cs.get(Calendar.YEAR)==ScheduleMainActivity.year )
						{//以点击的那天为参照
							//在起始时间后加“开始”
							holder.timeText.setText(sdt + "\n开始");
						}
						else if( ce.get(Calendar.DAY_OF_MONTH) == ScheduleMainActivity.lastSelected && ce.get(Calendar.MONTH)+1 == ScheduleMainActivity.month && ce.get(Calendar.YEAR)==ScheduleMainActivity.year )
						{
							//在结束时间后加“结束”
							holder.timeText.setText(model.getEndTime().substring(11) + "\n结束");
						}
						else
						{//全天
							// Reached when neither the start nor the end falls on the selected
							// day.
							holder.timeText.setText("全天");
						}
						
					}
					else
					{
						// An end that is not after the start is ignored, and only the start time
						// is shown.
						holder.timeText.setText(sdt);
					}
					} catch (ParseException e) {
						e.printStackTrace();
						holder.timeText.setText(sdt);
					}
				}
			else
			{
				
				holder.timeText.setText(sdt);
			}
		}
		else
		{
			holder.timeText.setText("");
		}
		
		holder.titleText.setText(model.getTitile());
		// A null or empty start user ID counts as the user's own entry and stays black.
		if( model.getStartUserId() != null && !model.getStartUserId().isEmpty() && !model.getStartUserId().equals(CurrentUser.getUserId()) )
		{//共享日程或被邀请的日程标红
			holder.titleText.setTextColor(Color.RED);
		}
		else
		{
			 holder.titleText.setTextColor(Color.BLACK); 
		}
		// Empty address and kind are set to "" explicitly so a recycled row never keeps the
		// previous row's text.
		if( model.getAddress() != null && !model.getAddress().equals("") )
		{
			holder.placeText.setText(model.getAddress());
		}
		else
		{
			holder.placeText.setText("");
		}
		
		if( model.getKind() != null && !model.getKind().equals("") )
		{
			holder.kindText.setText(model.getKind());
		}
		else
		{
			holder.kindText.setText("");
		}
			
		return view;
	}
}
