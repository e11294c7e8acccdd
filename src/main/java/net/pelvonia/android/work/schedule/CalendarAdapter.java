/*
 * Supplies the cells of a month grid: each DateInfo in the list becomes one recycled grid item
 * showing the day number and its nongliDate text. The list is held by reference and exposed
 * through getList, so changes made to it elsewhere show on the next redraw. setSelectedPosition
 * records one highlighted index, and getView combines that index with each entry's schedule flags
 * to pick a background, then sets the text colours and sizes.
 */
package net.pelvonia.android.work.schedule;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.oa.R;

public class CalendarAdapter extends BaseAdapter{ 
	private List<DateInfo> list = null;
	
	public List<DateInfo> getList() {
		return list;
	}

	private Context context = null;
	/**
	 * -1 means no cell is selected, since no grid position equals it.
	 */
	private int selectedPosition = -1;
	private class ViewHolder{
		public TextView date;
		public ImageView pointImage;
		public TextView nongliDate;
		/**
		 * Pixel size of the nongliDate text as inflated from the layout, kept so a recycled cell
		 * can be restored after its text was shrunk.
		 */
		public float nongliSize;
	}
	
	ScheduleMainActivity activity;
	public CalendarAdapter(ScheduleMainActivity context,List<DateInfo> list){
		this.context=context;
		this.list = list;
		activity = context;
	}
	@Override
	public int getCount() {
		return list.size();
	}
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Only stores the index; nothing here triggers a redraw, so the highlight appears when getView
	 * next runs for that cell.
	 */
	public void setSelectedPosition(int position){ 
        selectedPosition = position;
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if(convertView == null){
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.menu3_schedule_gridview_item, null);
			holder.date = (TextView) view.findViewById(R.id.item_date);
			
			holder.nongliDate = (TextView) view.findViewById(R.id.item_nongli_date);
			holder.nongliSize = holder.nongliDate.getTextSize();
			view.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		// A date of -1 marks a padding cell with no day, which the else branch blanks.
		if(list.get(position).getDate() != -1){
			holder.date.setText(list.get(position).getDate()+"");
			
			holder.nongliDate.setText(list.get(position).getNongliDate());
			// Backgrounds follow a precedence: selected with a shared schedule, selected with a
			// schedule, selected alone, then shared, then any schedule, else plain white; e.g. a
			// selected cell with both flags gets schedule_4.
			if( (selectedPosition == position) && list.get(position).getHasSharedSchedule() ){
				holder.date.setBackgroundResource(R.drawable.schedule_4);
			}			
			else if( (selectedPosition == position) && list.get(position).getHasSchedule() ){
			 	holder.date.setBackgroundResource(R.drawable.schedule_3);
		    }else if(selectedPosition == position){
			 	holder.date.setBackgroundResource(R.drawable.schedule_5);	
		    }
			else if( list.get(position).getHasSharedSchedule() ){
			 	holder.date.setBackgroundResource(R.drawable.schedule_2);
			}
			else if(list.get(position).getHasSchedule()) {
				holder.date.setBackgroundResource(R.drawable.schedule_1);
			}
			else{
				holder.date.setBackgroundColor(Color.WHITE); 
			}
			
			if(list.get(position).isWeekend()){
				holder.date.setTextColor(Color.rgb(0xff, 0x61, 0x0));	 //周六周日设为橙色			
			}else{
				holder.date.setTextColor(Color.BLACK); 
			}
			if(list.get(position).isHoliday()){ 
				holder.nongliDate.setTextColor(Color.BLUE);	  //节假日设为蓝色			
			}else{
				holder.nongliDate.setTextColor(Color.BLACK); 
			}
			//农历文字较长时显示在阳历下方有点拥挤，缩小字号
			if (list.get(position).getNongliDate().length() > 3)
			{
				// setTextSize(float) takes scaled-pixel units, so the 8 is multiplied by the app's
				// font scale value.
				holder.nongliDate.setTextSize(8 * BaseActivity.getFontScaleValue(context));
			}
			else
			{
				// Restores the original pixel size because a recycled view may still carry a
				// shrunk size from another cell.
				holder.nongliDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.nongliSize);
			}
			//更长的文字进一步缩小
			if (list.get(position).getNongliDate().length() > 5)
			{				
				// This overrides the size set above: a 6-character text is first set to 8 and then
				// to 6 times the font scale.
				holder.nongliDate.setTextSize(6 * BaseActivity.getFontScaleValue(context));
			}
		}else{ 
			holder.date.setText("");
			holder.nongliDate.setText("");
			
			holder.date.setBackgroundColor(Color.WHITE); 
		}
		return view;
	}
}
