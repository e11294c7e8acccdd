/*
 * Holds one schedule entry built from a JSON object. Each field is read in its own try block, so a
 * missing or mistyped key only leaves that field at its default, and the error is printed rather
 * than thrown. Two date fields, ScheduleDateTime and dt_EndTime, are parsed with the shared
 * ToolHelper formatter and rewritten as "yyyy-MM-dd HH:mm". Most text getters pass through getStr,
 * so callers get "" instead of null, and the input JSON text is kept for getJson. The no-argument
 * constructor makes a placeholder entry with ID "-1".
 */
package net.pelvonia.android.work.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleModel
{
//	ID	主键 ID
	private String ID;
	
//	StartUserId	发起人 Id
	private String startUserId;
	
//	StartUser	发起人
	private String startUser;
	
//	ScheduleKind	日程种类
	private String kind;
	
//	Title	日程主题
	private String titile;
	
//	ScheduleDate	约定日期
	private String scheduleDate;
	
//	Address	约定地点
	private String address;
	
//	ScheduleTime	约定时间
	private String scheduleTime;
	
//	ScheduleDateTime	日程筛选用
	private String scheduleDateTime;
	
//	RemindTime	范围提醒时间
	private String remindTime;
	
//	ScheduleDay     验证日前期间用
	private int scheduleDay;

//	dt_EndTime  结束时间
	private String endTime;
	/**
	 * Text of the source JSON object, taken at the end of the JSON constructor; it stays null for
	 * the placeholder made by the no-argument constructor.
	 */
	private String json;

	public String getJson(){
		return json;
	}

	// 构造函数
	public ScheduleModel(JSONObject jsonObject, String isRltys)
	{
		// Only the literal value "KmebCloudOASystem" reads ID as a string. Any other value reads
		// it as an int and converts it, so a non-numeric ID on that path leaves ID null. A null
		// isRltys throws NullPointerException before any field is read.
		if (isRltys.equals("KmebCloudOASystem")) {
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
			titile = jsonObject.getString("Title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			startUserId = jsonObject.getString("StartUserId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			startUser = jsonObject.getString("StartUser");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			scheduleDate = jsonObject.getString("ScheduleDate");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			address = jsonObject.getString("Address");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			scheduleTime = jsonObject.getString("ScheduleTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			scheduleDateTime = jsonObject.getString("ScheduleDateTime");
			// If the value does not match the ToolHelper format, the ParseException leaves
			// scheduleDateTime holding the raw JSON string rather than the reformatted one.
			Date tmpdate = ToolHelper.dateFormater6.get().parse(scheduleDateTime);
			SimpleDateFormat dateFormater8 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
			scheduleDateTime = dateFormater8.format(tmpdate);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			remindTime = jsonObject.getString("RemindTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// ScheduleDay is read as an int; if the key is missing the field stays 0.
			scheduleDay = jsonObject.getInt("ScheduleDay");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 日程种类
		try {
			kind = jsonObject.getString("ScheduleKind");
		} catch (JSONException e) {
			e.printStackTrace();
		}

//		dt_EndTime  结束时间
		try {
			endTime = jsonObject.getString("dt_EndTime");
			// As with ScheduleDateTime, an unparsable value leaves the raw string. A missing key
			// leaves endTime null.
			Date tmpdate = ToolHelper.dateFormater6.get().parse(endTime);
			SimpleDateFormat dateFormater8 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
			endTime = dateFormater8.format(tmpdate);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Taken after all reads, so it reflects the input object and not the reformatted date
		// fields.
		json = jsonObject.toString();
	}

	// ID
	public String getID() {
		// Returned without getStr, so this can be null when the ID read failed.
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	// 主题
	public String getTitile() {
		return getStr(titile);
	}

	public void setTitile(String titile) {
		this.titile = titile;
	}


	/**
	 * getStartUserId, getKind and getEndTime also return the raw field, so each may be null,
	 * unlike the getters that use getStr.
	 */
	public String getStartUserId(){return startUserId;}
	public void setStartUserId(String startUserId){this.startUserId = startUserId;}

	// 日程种类
	public String getKind(){return kind;}
	public void setKind(String Kind){this.kind = Kind;}

	public String getEndTime(){return endTime;}
	public void setEndTime(String EndTime){this.endTime = EndTime;}
	public String getStartUser() {
		return getStr(startUser);
	}

	public void setStartUser(String startUser) {
		this.startUser = startUser;
	}

	public String getScheduleDate() {
		return getStr(scheduleDate);
	}

	public void setScheduleDate(String scheduleDate) {
		this.scheduleDate = scheduleDate;
	}

	public String getAddress() {
		return getStr(address);
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getScheduleTime() {
		return getStr(scheduleTime);
	}

	public void setScheduleTime(String scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public String getScheduleDateTime() {
		return getStr(scheduleDateTime);
	}

	public void setScheduleDateTime(String scheduleDateTime) {
		this.scheduleDateTime = scheduleDateTime;
	}

	public String getRemindTime() {
		return getStr(remindTime);
	}

	public void setRemindTime(String remindTime) {
		this.remindTime = remindTime;
	}

	public int getScheduleDay() {
		return scheduleDay;
	}

	public void setScheduleDay(int scheduleDay) {
		this.scheduleDay = scheduleDay;
	}

	/**
	 * Maps null to "" and returns any other value as it is.
	 */
	private String getStr(String s)
	{
		if(s==null)
			return "";
		return s;
	}

	/**
	 * Placeholder entry with ID "-1" and the title "无日程". Every other field stays null or 0, so
	 * getters that use getStr return "".
	 */
	public ScheduleModel()
	{
		ID = "-1";
		titile = "无日程";
	}

}
