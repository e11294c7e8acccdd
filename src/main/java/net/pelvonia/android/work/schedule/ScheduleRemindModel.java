/*
 * Turns a schedule JSON object into two GMT+8 calendars: the schedule time from ScheduleDateTime,
 * and a reminder time that is RemindTime hours earlier. updateRemindTime compares both with the
 * current time. When the reminder has passed but the schedule has not, it moves the reminder
 * forward by days or by 4-hour steps, keeps its hour between 8 and 22 via setWorkHours, and then
 * caps it at the schedule time. The constructor runs it once with isInit true, which skips the
 * OfflineMsgHelper counter updates, so a null Context is accepted there.
 */
package net.pelvonia.android.work.schedule;

import android.content.Context;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleRemindModel
{
//	ID	主键ID
	public String ID;
//	Title	日程主题
	public String title;
	/**
	 * Both calendars are changed in place by updateRemindTime and setWorkHours, and the public
	 * fields and getters hand out these same objects.
	 */
	public Calendar remindTime;
	public Calendar scheduleTime;
				
// 构造函数
	public ScheduleRemindModel(JSONObject jsonObject, String isRltys)
	{

		if (isRltys.equals("KmebCloudOASystem"))
		{
			try {
				ID = jsonObject.getString("ID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
		{
			try {
				ID = String.valueOf(jsonObject.getInt("ID"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			title = jsonObject.getString("Title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
// RemindTime	范围提醒时间
		int remindIndex = 0;
		try {
			// RemindTime is read as a string and parsed as whole hours. If the key is missing the
			// offset stays 0, and the reminder equals the schedule time.
			remindIndex = Integer.parseInt(jsonObject.getString("RemindTime"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
//	ScheduleDateTime	日程筛选用	
		scheduleTime = Calendar.getInstance(TimeZone
				.getTimeZone("GMT+8:00"));
		try {
			Date date = ToolHelper.dateFormater6.get().parse(
					jsonObject.getString("ScheduleDateTime"));
			scheduleTime.setTime(date);
			remindTime = Calendar.getInstance(TimeZone
					.getTimeZone("GMT+8:00"));
			remindTime.setTime(date);
			// Example: with ScheduleDateTime at 14:00 and RemindTime "2", remindTime becomes 12:00
			// on the same day.
			remindTime.add(Calendar.HOUR_OF_DAY, -remindIndex);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		updateRemindTime(null, true);
	}
	
	public String getID()
	{
		return ID;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public Calendar getRemindTime()
	{
		return remindTime;
	}
	
	/**
	 * 返回日程日期时间点，判断是否过期用
	 */
	public Calendar getScheduleTime()
	{
		return scheduleTime;
	}
	
	/** 根据日程时间与已记录的提醒时间，更新提醒时间
	 * @return true：可进行提醒；false：日程已过期或无法提醒
	 */
	public boolean updateRemindTime(Context context, boolean isInit)
	{
		// Every calendar here uses GMT+8. tomorrow is now plus one day, and dayBeforeSchedule is
		// the schedule time minus one day.
		Calendar nowTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		tomorrow.add(Calendar.DATE, 1);
		Calendar dayBeforeSchedule = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		dayBeforeSchedule.setTime(scheduleTime.getTime());
		dayBeforeSchedule.add(Calendar.DATE, -1);
		Calendar halfHourBeforeSchedule = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		halfHourBeforeSchedule.setTime(scheduleTime.getTime());
		halfHourBeforeSchedule.add(Calendar.MINUTE, -30);
		
		// A schedule at or before now returns false. Outside init, this also bumps two
		// OfflineMsgHelper counters using context.
		if (!scheduleTime.after(nowTime))
		{
			if (!isInit)
			{
				OfflineMsgHelper.updateWorkModuleNum(context, 4, 1);
				OfflineMsgHelper.updateHomePageNum(context, 3, 1);
			}
			return false;
		}
		else if (remindTime.after(nowTime))
		{// 提醒时间还未到
			return true;
		}
		else if (!remindTime.before(scheduleTime) && !isInit)
		{// 提醒时间已过，且不在日程时间前
			OfflineMsgHelper.updateWorkModuleNum(context, 4, 1);
			OfflineMsgHelper.updateHomePageNum(context, 4, 1);
			return false;
		}
		if (remindTime.before(scheduleTime) && !remindTime.after(nowTime))
		{// 提醒时间在日程时间前，且比当前时间早（或与之相等）
			// Example for the day-stepping path: now is day 1 10:00, the schedule is day 3 09:00
			// and the reminder is day 1 09:30. The loop gives day 2 09:30, which is after
			// dayBeforeSchedule (day 2 09:00). So it goes back to day 1 09:30, adds 4 hours to
			// reach day 1 13:30, and because that is before day 2 09:00 it becomes day 2 09:00.
			if (scheduleTime.after(tomorrow))
			{// 日程在一天以后
				while (remindTime.before(nowTime))
				{// 加到当前时间
					remindTime.add(Calendar.DATE, 1);//提醒加1天
				}
				if (remindTime.after(dayBeforeSchedule))
				{// 超过日程前一天的同一时刻，则退回一天并延后4小时
					remindTime.add(Calendar.DATE, -1);
					remindTime.add(Calendar.HOUR_OF_DAY, 4);
					if (remindTime.before(dayBeforeSchedule))
					{
						remindTime.setTime(dayBeforeSchedule.getTime());// 不早于日程前一天的同一时刻
					}
				}
			}
			else if (scheduleTime.after(nowTime))
			{// 日程在一天以内
				// Example: now is 15:00, the schedule is 20:00 and the reminder is 09:00 the same
				// day. Steps of 4 hours give 13:00, then 17:00, which is kept because it is within
				// working hours and before 20:00.
				while (remindTime.before(nowTime))
				{// 加到当前时间
					remindTime.add(Calendar.HOUR_OF_DAY, 4);
				}
			}
			
			// Work-hour shifting can push the reminder past the schedule time, which is why the
			// cap to scheduleTime comes after it.
			setWorkHours();
			if (scheduleTime.before(remindTime))
			{// 提醒时间在日程开始时间以后的，改为日程开始时间
				remindTime.setTime(scheduleTime.getTime());
			}
		}
		return true;
	}

	/**
	 * Only the hour field changes, so the minutes stay: 07:45 becomes 09:45 the same day, 23:10
	 * becomes 09:10 the next day, and hours 8 to 22 are left alone.
	 */
	void setWorkHours()
	{
		// 工作时间内
		if (remindTime.get(Calendar.HOUR_OF_DAY)<8)
		{// 不能在8点以前（改为当天9点）
			remindTime.set(Calendar.HOUR_OF_DAY, 9);
		}
		else if (remindTime.get(Calendar.HOUR_OF_DAY)>22)
		{// 不能在22点以后
			// 直接改为次日9点提醒
			remindTime.add(Calendar.DATE, 1);
			remindTime.set(Calendar.HOUR_OF_DAY, 9);
		}
	}
}
