/*
 * Holds one announcement read from a JSONObject, plus plain fields with getters and setters that
 * callers fill in later. The two constructors read different key sets. The two-argument one takes
 * the vc_-prefixed keys and int_DicID, while the three-argument one takes Title, AnnounceContent,
 * AddUserRealName, PublishTime, GroupName and an optional GroupID. Every key is read in its own
 * try block, so a missing or mistyped key only leaves that field at its default and prints a stack
 * trace. The where argument decides whether ID is read as text or as an int turned into text.
 */
package net.pelvonia.android.work.announce;

import org.json.JSONException;
import org.json.JSONObject;

public class Announce {
	private String ID;			//ID		
	public int int_DicID;		//类型ID		
	public String vc_Title;	//标题		
	public String vc_Info;		//内容		
	public String AddUserName;	//发布人
	public String dt_AddTime;	//发布时间
	/**
	 * Starts as the empty string, so it stays empty rather than null when GroupName is missing;
	 * groupId has no such default and stays null.
	 */
	public String groupName = "";
	public String groupId;
	public boolean isAddToFavorites=false;
	public int int_CompanyID;	//公司ID		
	public int int_DepartmentID;	//部门ID		
	public int int_EmployeeID;	//添加人ID		
	public boolean int_IsTop;	//是否置顶		
	private String vc_OrderBy;	//排序		
	public int int_Ispublic;	//是否发布
	public int int_PassState;	//审核状态		
	public String vc_ReadMan;	//已阅读人员列表		
	
	public int int_EventID;	//日常事务ID
	
	public String vc_ShareMan;	//共享人员ID列表(,分隔)		
	public String vc_ShareDept;//共享部门ID列表(,分隔)		
	public int int_IsSend;		//是否下发
	/**
	 * Fills ID, int_DicID, vc_Title, vc_Info, AddUserName and dt_AddTime; the company, department,
	 * state and sharing fields keep their Java defaults until set through setters. where must not
	 * be null, since equals is called on it and only JSONException is caught.
	 */
	public Announce(JSONObject jobj,String where) {
		try {
			if(where.equals("KmebCloudOASystem")){
				ID = jobj.getString("ID");
	    	}else{
	    		// In any other mode ID is read with getInt and converted, so a value of 42 becomes
	    		// the text "42".
	    		ID = String.valueOf(jobj.getInt("ID"));
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			int_DicID = jobj.getInt("int_DicID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			vc_Title = jobj.getString("vc_Title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			vc_Info = jobj.getString("vc_Info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			AddUserName = jobj.getString("AddUserName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			dt_AddTime = jobj.getString("dt_AddTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Handles ID the same way as the first constructor, but reads the other fields from
	 * differently named keys and does not read int_DicID.
	 */
	public Announce(JSONObject jobj,String where,boolean isMyFavorites) {
		try {
			if(where.equals("KmebCloudOASystem")){
				ID = jobj.getString("ID");
	    	}else{
	    		ID = String.valueOf(jobj.getInt("ID"));
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			vc_Title = jobj.getString("Title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			vc_Info = jobj.getString("AnnounceContent");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			AddUserName = jobj.getString("AddUserRealName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			dt_AddTime = jobj.getString("PublishTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			groupName = jobj.getString("GroupName");	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			// Checking has first keeps an absent GroupID from printing a stack trace; groupId then
			// stays null.
			if(jobj.has("GroupID")){
				groupId = jobj.getString("GroupID");	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public String getVc_OrderBy() {
		return vc_OrderBy;
	}

	public void setVc_OrderBy(String vcOrderBy) {
		vc_OrderBy = vcOrderBy;
	}

	public String getVc_Title() {
		return vc_Title;
	}

	public void setVc_Title(String vcTitle) {
		vc_Title = vcTitle;
	}

	public int getInt_DicID() {
		return int_DicID;
	}

	public void setInt_DicID(int intDicID) {
		int_DicID = intDicID;
	}

	public String getVc_Info() {
		return vc_Info;
	}

	public void setVc_Info(String vcInfo) {
		vc_Info = vcInfo;
	}

	public String getDt_AddTime() {
		return dt_AddTime;
	}

	public void setDt_AddTime(String dtAddTime) {
		dt_AddTime = dtAddTime;
	}

	public int getInt_PassState() {
		return int_PassState;
	}

	public void setInt_PassState(int intPassState) {
		int_PassState = intPassState;
	}

	public int getInt_CompanyID() {
		return int_CompanyID;
	}

	public void setInt_CompanyID(int intCompanyID) {
		int_CompanyID = intCompanyID;
	}

	public int getInt_DepartmentID() {
		return int_DepartmentID;
	}

	public void setInt_DepartmentID(int intDepartmentID) {
		int_DepartmentID = intDepartmentID;
	}

	public int getInt_EmployeeID() {
		return int_EmployeeID;
	}

	public void setInt_EmployeeID(int intEmployeeID) {
		int_EmployeeID = intEmployeeID;
	}

	

	public boolean isInt_IsTop() {
		return int_IsTop;
	}

	public void setInt_IsTop(boolean intIsTop) {
		int_IsTop = intIsTop;
	}

	public String getVc_ReadMan() {
		return vc_ReadMan;
	}

	public void setVc_ReadMan(String vcReadMan) {
		vc_ReadMan = vcReadMan;
	}

	public int getInt_EventID() {
		return int_EventID;
	}

	public void setInt_EventID(int intEventID) {
		int_EventID = intEventID;
	}

	public String getVc_ShareMan() {
		return vc_ShareMan;
	}

	public void setVc_ShareMan(String vcShareMan) {
		vc_ShareMan = vcShareMan;
	}

	public String getVc_ShareDept() {
		return vc_ShareDept;
	}

	public void setVc_ShareDept(String vcShareDept) {
		vc_ShareDept = vcShareDept;
	}

	public int getInt_IsSend() {
		return int_IsSend;
	}

	public void setInt_IsSend(int intIsSend) {
		int_IsSend = intIsSend;
	}

	public int getInt_Ispublic() {
		return int_Ispublic;
	}

	public void setInt_Ispublic(int intIspublic) {
		int_Ispublic = intIspublic;
	}
	
	public String getAddUserName() {
		return AddUserName;
	}

	public void setAddUserName(String addUserName) {
		AddUserName = addUserName;
	}
	
	
}
