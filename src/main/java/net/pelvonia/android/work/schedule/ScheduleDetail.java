/*
 * Holds one schedule record parsed from the server's JSON, keeps the raw JSON text alongside it,
 * and can be turned into a string and back with Java serialization. The JSON constructor reads
 * each field in its own try block, so a missing or mistyped key leaves only that field at its
 * default (null, 0, or 1 for modifiable) and the rest still load. The no-arg constructor instead
 * marks a record with ID "-1" and modifiable 0. writeObject and readObject are static helpers that
 * work on any Serializable object, not only this class.
 */
package net.pelvonia.android.work.schedule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDetail implements Serializable {
    /**
     * The JSON constructor keeps this 1 when int_Modifiable is absent; the no-arg constructor
     * replaces it with 0.
     */
    int modifiable = 1;
    String ID;
    String title;
    String startUserId;
    int checkStatus;
    /**
     * The whole source JSON as text, taken before any field is parsed, so it is set even when
     * every key is missing.
     */
    String jsonStr;
    String date;
    String dicID;
    String address;
    String scheduleTime;
    String remindTime;
    int isRemind;
    int mobileRemind;
    String info;
    String companyID;
    String departmentID;
    String employeeID;
    String addTime;
    int scheduleType;
    int meetingID;
    String sharedPersons;
    String sharedPersonIDs;
    String attendanceID;
    String endTime;

    public ScheduleDetail() {
        ID = "-1";
        modifiable = 0;
    }

    public ScheduleDetail(JSONObject jsonObject, String version) {
        jsonStr=jsonObject.toString();
        try {
            // One version value reads ID as a string; any other reads it as an int and converts
            // it, e.g. 42 becomes "42", and a non-numeric ID there leaves ID null. version must
            // not be null: the NullPointerException from equals is not caught by these
            // JSONException handlers.
            if (version.equals("KmebCloudOASystem")) {
                ID = jsonObject.getString("ID");//接口
            }else{
                int ID2 = jsonObject.getInt("ID");
                ID = String.valueOf(ID2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            startUserId = jsonObject.getString("AddUserId");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // A missing CheckStatus leaves 0, the same value a stored 0 would give.
            checkStatus = jsonObject.getInt("CheckStatus");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            title = jsonObject.getString("vc_Title");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            date = jsonObject.getString("dt_Date");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            dicID = jsonObject.getString("int_DicID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            address = jsonObject.getString("vc_Address");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            scheduleTime = jsonObject.getString("vc_ScheduleTime");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            remindTime = jsonObject.getString("vc_RemindTime");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            isRemind = jsonObject.getInt("int_IsRemind");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            mobileRemind = jsonObject.getInt("int_MobileRemind");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            info = jsonObject.getString("vc_Info");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // getString also accepts numeric values and returns their text, so IDs the server
            // sends as numbers still load into these String fields.
            companyID = jsonObject.getString("int_CompanyID");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            departmentID = jsonObject.getString("int_DepartmentID");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            employeeID = jsonObject.getString("int_EmployeeID");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            addTime = jsonObject.getString("dt_AddTime");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            scheduleType = jsonObject.getInt("int_ScheduleType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            meetingID = jsonObject.getInt("int_MeetingID");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            sharedPersons = jsonObject.getString("SharedPersons");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            sharedPersonIDs = jsonObject.getString("SharedPersonIds");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            attendanceID = jsonObject.getString("vc_AttendanceID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            modifiable = jsonObject.getInt("int_Modifiable");//接口
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            endTime = jsonObject.getString("dt_EndTime");//接口
            // Parsed with the helper format and rewritten below as yyyy-MM-dd HH:mm, which drops
            // any seconds. If parsing fails, endTime keeps the raw server string; if the key is
            // missing, it stays null.
            Date endTime2 = ToolHelper.dateFormater6.get().parse(endTime);
            endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(endTime2);
        }  catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(int checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getStartUserId() {
        return startUserId;
    }

    public void setStartUserId(String startUserId) {
        this.startUserId = startUserId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getModifiable() {
        return modifiable;
    }

    public void setModifiable(int modifiable) {
        this.modifiable = modifiable;
    }

    public String getDicID() {
        return dicID;
    }

    public void setDicID(String dicID) {
        this.dicID = dicID;
    }

    public String getAddress() {
        return address;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getRemindTime() {
        return remindTime;
    }

    public void setRemindTime(String remindTime) {
        this.remindTime = remindTime;
    }

    public int getIsRemind() {
        return isRemind;
    }

    public void setIsRemind(int isRemind) {
        this.isRemind = isRemind;
    }

    public int getMobileRemind() {
        return mobileRemind;
    }

    public void setMobileRemind(int mobileRemind) {
        this.mobileRemind = mobileRemind;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getCompanyID() {
        return companyID;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }

    public String getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(String departmentID) {
        this.departmentID = departmentID;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String employeeID) {
        this.employeeID = employeeID;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public int getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(int scheduleType) {
        this.scheduleType = scheduleType;
    }

    public int getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(int meetingID) {
        this.meetingID = meetingID;
    }

    public String getSharedPersons() {
        return sharedPersons;
    }

    public String getAttendanceID() {
        return attendanceID;
    }

    public void setAttendanceID(String attendanceID) {
        this.attendanceID = attendanceID;
    }

    public String getSharedPersonIDs() {
        return sharedPersonIDs;
    }

    public void setSharedPersonIDs(String sharedPersonIDs) {
        this.sharedPersonIDs = sharedPersonIDs;
    }

    public void setSharedPersons(String sharedPersons) {
        this.sharedPersons = sharedPersons;
    }

    /**
     * Serialization object.
     *
     * @param obj the passed in object
     * @return serialization data of the object
     */
    public static String writeObject(Object obj) {

        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            // Throws, and the method returns null, if obj or anything it refers to is not
            // Serializable.
            oo.writeObject(obj);
            oo.flush();
            oo.close();
            // Closing a ByteArrayOutputStream does not clear it, so toByteArray still returns the
            // full data afterward.
            bo.close();
            // ISO-8859-1 maps each byte value 0 to 255 to exactly one char and back, so readObject
            // can recover the identical bytes; a multi-byte charset such as UTF-8 would not
            // round-trip arbitrary bytes.
            return new String(bo.toByteArray(), "ISO-8859-1");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inverse sequence of objects.
     *
     * @param str serialized object string
     * @return Inverse sequence of objects
     */
    public static Object readObject(String str) {
        try {
            Object tempObj = null;
            ByteArrayInputStream bi = new ByteArrayInputStream(
                    str.getBytes("ISO-8859-1"));
            // The constructor reads the stream header at once, so text not produced by writeObject
            // usually fails here and falls to the outer catch.
            ObjectInputStream oi = new ObjectInputStream(bi);
            try {
                // An EOFException means the stream ended before a whole object; tempObj stays null
                // and null is returned after the streams are closed.
                tempObj = oi.readObject();
            } catch (EOFException e) {
                System.err.print("read finished");
            }
            bi.close();
            oi.close();
            return tempObj;

        } catch (Exception e) {
            // Any other failure, such as an unknown class or a corrupt stream, also returns null,
            // so callers cannot tell a failed read from a stored null.
            e.printStackTrace();

            return null;
        }
    }
}
