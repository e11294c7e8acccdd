package net.pelvonia.android.work.schedule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加（或修改）日程时提交给服务器的数据，toJson()即AddScheduleParam
 */
public class ScheduleAddModel {
    public String ID = "0";// "0"为新日程
    public String name;
    public String date;// yyyy-MM-dd
    public String time;// HH:mm
    public String endTime;// yyyy-MM-dd HH:mm
    public String address;
    public String sharePerson = "";
    public String info;
    public String other = "";
    public String kind;
    public int aheadTime;// 提前提醒的小时数
    public int isRemind;
    public int modifiable = 1;
    private String attendanceID = "";// 请假、出差、外出自动生成的日程对应的申请ID

    public void setAttendanceID(String attendanceID) {
        this.attendanceID = attendanceID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSharePerson(String sharePerson) {
        this.sharePerson = sharePerson;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setIsRemind(int isRemind) {
        this.isRemind = isRemind;
    }

    public void setModifiable(int modifiable) {
        this.modifiable = modifiable;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ID", ID);
        json.put("name", name);
        json.put("date", date);
        json.put("time", time);
        json.put("endTime", endTime);
        json.put("address", address);
        json.put("sharePerson", sharePerson);
        json.put("info", info);
        json.put("other", other);
        json.put("kind", kind);
        json.put("aheadTime", aheadTime);
        json.put("isRemind", isRemind);
        json.put("modifiable", modifiable);
        json.put("attendanceID", attendanceID);
        return json.toString();
    }
}
