/*
 * Shows an AlertDialog holding a date picker and a 24-hour time picker, keeps the chosen moment as
 * a "yyyy-MM-dd HH:mm" string, and writes it into a TextView when the user confirms.
 * dateTimePicKDialog inflates the layout, calls init to preset the pickers, registers this object
 * as listener and builds the dialog. After that, each picker change runs onDateChanged, which
 * reformats dateTime and retitles the dialog. When a type was given, either button also calls
 * getTimes on the host activity, cast according to type. A static helper splits a string around a
 * pattern.
 */
package net.pelvonia.android.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.pelvonia.android.main.UserOverWorkAudit;
import net.pelvonia.android.overwork.AppOverWorkTemporaryApply;
import net.pelvonia.oa.R;

// 时间选择对话框
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
	
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog ad;
	private String dateTime;
	private String initDateTime;
	private Activity activity;
	/**
	 * With a null type the buttons only update the TextView. "yes" casts the activity to
	 * AppOverWorkTemporaryApply, and any other value casts it to UserOverWorkAudit.
	 */
	private String type = null;
	
	public DateTimePickDialogUtil(Activity activity, String initDateTime){
		this.activity = activity;
		this.initDateTime = initDateTime;
	}
	
	public DateTimePickDialogUtil(Activity activity, String initDateTime,String type){
		this.activity = activity;
		this.initDateTime = initDateTime;
		this.type=type;
	}	

	public void init(DatePicker datePicker, TimePicker timePicker){
		Calendar calendar = Calendar.getInstance();
		
		// With no initial text, the current time presets the pickers and initDateTime is replaced
		// by a label used as the first dialog title. Otherwise the text is parsed with the same
		// "yyyy-MM-dd HH:mm" pattern that onDateChanged writes.
		if(initDateTime == null || "".equals(initDateTime))
			initDateTime = (calendar.get(Calendar.YEAR)) + "年" + (calendar.get(Calendar.MONTH)) +
					"月" + calendar.get(Calendar.DAY_OF_MONTH) + "日 " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
		else{
			calendar = getCalendarByInintData(initDateTime);
		}
		// Only the date listener is attached here; dateTimePicKDialog attaches the time listener
		// separately.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setIs24HourView(true);
	}
	
	public AlertDialog dateTimePicKDialog(final TextView inputDate){
		LinearLayout dateTimeLayout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.app_choose_datetime, null);
		datePicker = (DatePicker)dateTimeLayout.findViewById(R.id.datepicker);
		timePicker = (TimePicker)dateTimeLayout.findViewById(R.id.timepicker);
		init(datePicker, timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(this);
		ad = new AlertDialog.Builder(activity).setTitle(initDateTime).setView(dateTimeLayout)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					inputDate.setText(dateTime);
					if(type==null){return;}
					if(type.equals("yes")){
						((AppOverWorkTemporaryApply) activity).getTimes();
					} else {
						((UserOverWorkAudit) activity).getTimes();
					}
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					inputDate.setText("");
					if(type==null){return;}
					if(type.equals("yes")){
						((AppOverWorkTemporaryApply) activity).getTimes();
					} else {
						((UserOverWorkAudit) activity).getTimes();
					}
				}
			})
			.show();
		// Formats once by hand so that dateTime and the title hold the preset value even if the
		// user confirms without touching a picker. It must come after show() returns, because
		// onDateChanged uses ad, which is assigned only then.
		onDateChanged(null, 0, 0, 0);
		return ad;
	}
	
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute){
		onDateChanged(null, 0, 0, 0);
	}	
	
	/**
	 * The arguments are ignored and both pickers are read directly, which is why onTimeChanged can
	 * reuse this with null and zeros. For example, month index 0 with hour 9 and minute 7 formats
	 * as "-01-" and "09:07".
	 */
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth){
		Calendar calendar = Calendar.getInstance();
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker
				.getDayOfMonth(), timePicker.getCurrentHour(), timePicker
				.getCurrentMinute());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		dateTime = sdf.format(calendar.getTime());			
		ad.setTitle(dateTime);
	}
	
	private Calendar getCalendarByInintData(String initDateTime){
		Calendar calendar = Calendar.getInstance();
		Date date = strToDate(initDateTime);
		calendar.setTime(date);
		return calendar;
	}
	
	public Date strToDate(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		ParsePosition pos = new ParsePosition(0);
		// The ParsePosition form of parse returns null when the text does not match the pattern,
		// rather than throwing.
		Date strtodate = formatter.parse(strDate, pos);
		return strtodate;
	}
	
	/**
	 * Any indexOfPattern other than "index" (case ignored) uses the last match, and any resultSet
	 * other than "front" returns the text after the match. For example, "a-b-c" with "-", "index",
	 * "front" gives "a", and with "last", "back" it gives "c" (lastIndexOf is 3, substring from
	 * 4). If the pattern is not found, the result is "".
	 */
	public static String spliteString(String srcStr, String pattern, String indexOfPattern, String resultSet) { 	        
		String result = ""; 	    
		int loc = -1;    
		if (indexOfPattern.equalsIgnoreCase("index")) {
			loc = srcStr.indexOf(pattern); 	
		}else {		
			loc = srcStr.lastIndexOf(pattern); 	
		}
		if (resultSet.equalsIgnoreCase("front")) {	
			if (loc != -1) {    		
				result = srcStr.substring(0, loc); 	
			} 	    
		} else {	
			if (loc != -1) { 	
				result = srcStr.substring(loc + pattern.length(), srcStr.length());	   
			} 	    
		}   
		return result; 	
	}	
}
