/*
 * Holds one check record for a schedule, built from a server JSON object, from a ScheduleDetail
 * plus the current user, or as a name-only placeholder, and serialised back to a JSON string for
 * submission.
 */
package net.pelvonia.android.work.schedule;

import net.pelvonia.android.domain.CurrentUser;

import org.json.JSONException;
import org.json.JSONObject;

class CheckEntity {
	
	
	
	public CheckEntity(JSONObject jsonObject, String type) {
		try {
			// For this one type value the ID is read as a string; for any other type it is read as
			// an int and converted, so scheduleID is a String either way.
			if (type.equals("KmebCloudOASystem")) {
				this.scheduleID = jsonObject.getString("int_ScheduleID");
			} else {
				this.scheduleID = String.valueOf(jsonObject.getInt("int_ScheduleID"));
			}
			
			this.employeeID = jsonObject.getInt("int_EmployeeID");
			this.checkInfo = jsonObject.getString("vc_CheckInfo");
			this.dicID      = jsonObject.getString("int_DicID");
			this.checkStatus = jsonObject.getInt("CheckStatus");
			this.addTime    = jsonObject.getString("dt_AddTime");
			this.employeeName = jsonObject.getString("EmployeeName");
			// Keeps the first 19 characters and swaps the 'T' separator for a space; a shorter
			// string throws, and the catch leaves the unformatted value.
			this.addTime = addTime.substring(0,19).replace('T', ' ');
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public CheckEntity(ScheduleDetail _schedule, int type, String checkInfo) {
		this.scheduleID = _schedule.getID();
		// Integer.parseInt throws on a non-numeric user ID, and this constructor does not catch
		// it.
		employeeID = Integer.parseInt(CurrentUser.getUserId());
		dicID = _schedule.getDicID();
		checkStatus = type;
		this.checkInfo = checkInfo;
	}


	public CheckEntity(String employeeName) {
		this.employeeName = employeeName;
		// -1 marks an entry that carries only a name.
		this.checkStatus = -1;
	}


	/**
	 * addTime and employeeName are not sent; the fixed type field tags the payload.
	 */
	public String toJson() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("scheduleID", scheduleID);
			jo.put("employeeID", employeeID);
			jo.put("checkInfo", checkInfo);
			jo.put("dicID", dicID);
			jo.put("checkStatus", checkStatus);
			jo.put("type", "AddSPYJ");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
	String scheduleID;
	int employeeID;
	String checkInfo;
	String dicID;
	int checkStatus;
	String addTime;
	String employeeName;
}
