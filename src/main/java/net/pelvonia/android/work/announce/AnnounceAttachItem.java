/*
 * Builds one announcement attachment from a JSONObject, reading each key in its own try block so a
 * bad key only leaves that field unset. Both IDs end up as text whatever the where mode. The byte
 * count in File_Size becomes a readable size string, and fileType is taken from the file name;
 * localFileUrl and downloadState are not set here.
 */
package net.pelvonia.android.work.announce;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附加项目实体类
 */
public class AnnounceAttachItem {
	public String localFileUrl;
	public String downloadState;
	public String ID;
	public String int_AnnounceID;
	public String vc_FileCode;
	public String vc_FileName;
	public String vc_FileUrl;
	public String dat_UpLoadTime;
	public int int_DeptID;
	public String Edit_Man;
	public String LastEditTime;
	public int Edit_Status;
	public String fileType;
	public String fileSize;
	
	/**
	 * 构造方法
	 */
	public AnnounceAttachItem(JSONObject jobj,String where) {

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
			if(where.equals("KmebCloudOASystem")){
				int_AnnounceID = jobj.getString("int_AnnounceID");
	    	}else{
	    		int_AnnounceID = String.valueOf(jobj.getInt("int_AnnounceID"));
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			// fileSize starts at 0K and fileSizeD at 0, so a missing File_Size still formats as
			// 0K. Each step divides by 1024: 1536 bytes gives 1.5K, while 3145728 bytes gives
			// 3072K, which is not under 1024, so it becomes 3M. The number format follows the
			// default locale and keeps at most two decimals.
			fileSize = "0K";
			double fileSizeD = 0;
			try{
				int size = jobj.getInt("File_Size");
				fileSizeD = (double)size / 1024;
			}catch(Exception ex){}
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(2);
			if(fileSizeD < 1024){
				fileSize = nf.format(fileSizeD)+"K";
			}else{
				fileSizeD = fileSizeD/1024;
				if(fileSizeD < 1024){
					fileSize = nf.format(fileSizeD)+"M"; 
				}else{
					fileSizeD = fileSizeD/1024;
					fileSize = nf.format(fileSizeD)+"G"; 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			vc_FileCode = jobj.getString("vc_FileCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			vc_FileName = jobj.getString("vc_FileName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			int_DeptID = jobj.getInt("int_DeptID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			dat_UpLoadTime = jobj.getString("dat_UpLoadTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			Edit_Status = jobj.getInt("Edit_Status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			Edit_Man = jobj.getString("Edit_Man");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			LastEditTime = jobj.getString("LastEditTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			vc_FileUrl = jobj.getString("vc_FileUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String temp = vc_FileName;
		// Takes the text after the last dot, lowercased, so report.PDF gives pdf; with no dot,
		// lastIndexOf returns -1 and the whole name is used. vc_FileName must have been read, or
		// this line throws out of the constructor.
		fileType = temp.substring(temp.lastIndexOf('.')+1,temp.length()).toLowerCase(); 

	}
	
}
