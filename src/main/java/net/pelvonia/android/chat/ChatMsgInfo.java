/*
 * Models one chat-list notice about a voice call, a video call or a box message. It is built
 * either from a JSON string or from explicit fields. It turns the notice into display text, an
 * icon resource and a decision on whether to notify. InfoType picks the category and Type picks
 * the call outcome, while getInfoContent compares SendUserId with the signed-in user to word that
 * outcome from the user's side. A null or unknown InfoType falls back to the generic notice label
 * and the voicecall icon.
 */
package net.pelvonia.android.chat;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.oa.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgInfo {
    private String InfoType;
    private String SendUserId;
    /**
     * Defaults to -1 when Type is never set, either because the JSON lacked it or because the
     * two-argument constructor was used, so it matches no call-outcome case in getInfoContent.
     */
    private int Type = -1;
    private String Time;
    private String InfoAbstract;

    /**
     * InfoType, SendUserId and Type are required. A missing one throws JSONException at its
     * getter, which is only printed, and that field and every later one stay unset, so Type stays
     * -1. Time and InfoAbstract are optional and become empty strings.
     */
    public ChatMsgInfo(String msg) {
        try {
            JSONObject jsonMsg = new JSONObject(msg);
            InfoType = jsonMsg.getString("InfoType");
            SendUserId = jsonMsg.getString("SendUserId");
            Type = jsonMsg.getInt("Type");
            if (jsonMsg.has("Time"))
                Time = jsonMsg.getString("Time");
            else
                Time = "";
            if (jsonMsg.has("InfoAbstract"))
                InfoAbstract = jsonMsg.getString("InfoAbstract");
            else
                InfoAbstract = "";

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ChatMsgInfo(String InfoType, String InfoAbstract) {
        this.InfoType = InfoType;
        this.InfoAbstract = InfoAbstract;
    }

    public ChatMsgInfo(String InfoType, String UserId, int type, String time) {
        this.InfoType = InfoType;
        this.InfoAbstract = "";
        this.SendUserId = UserId;
        this.Type = type;
        this.Time = time;
    }

    /**
     * Only this constructor passes the abstract through getInfoAbstract, which is why InfoType is
     * assigned first. For QuariTix2Box, for example, the content gets a box-to-box prefix.
     */
    public ChatMsgInfo(String InfoType, String InfoAbstract, String UserId, int type, String time) {
        this.InfoType = InfoType;
        this.InfoAbstract = getInfoAbstract(InfoAbstract);
        this.SendUserId = UserId;
        this.Type = type;
        this.Time = time;
    }

    public String getInfoTypeName() {
        if (InfoType == null)
            return "通知消息";
        switch (InfoType) {
            case "VoiceCall":
                return "语音通话";
            case "VideoCall":
                return "视频通话";
            case "QuariTix2Box":
            case "QuariTix2Phone":
                return "北斗消息";
            default:
                return "通知消息";
        }
    }

    public String getInfoContent() {
        // IsOther is true when someone other than the current user sent the message, and it flips
        // the wording. For example, VideoCall with Type 3 reads as declined by me when IsOther is
        // true, and as declined by the other side when the current user sent it.
        boolean IsOther = CurrentUser.getUserId().equals(SendUserId) == false;


        // Same null guard as getInfoTypeName.
        if (InfoType == null)
            return getInfoTypeName();
        switch (InfoType) {
            case "VoiceCall":
            case "VideoCall":
                // Type 0 shows the call duration taken from Time, and types 1 to 3 are the cancel,
                // no-answer and decline outcomes. Any other value, including the default -1, falls
                // back to the type name.
                switch (Type) {
                    case 0:
                        return "聊天时长 " + Time;
                    case 1:
                        return IsOther == true ? "对方已取消" : "对方无应答";
                    case 2:
                        return IsOther == true ? "对方已取消" : "已取消";
                    case 3:
                        return IsOther == true ? "已拒绝" : "对方已拒绝";
                    default:
                        return getInfoTypeName();
                }
            case "QuariTix2Box":
            case "QuariTix2Phone":
                return InfoAbstract;
            default:
                return getInfoTypeName();
        }

    }

    public boolean sendNotifycation() {
        // Non-call types always notify. Call types notify only for Type 1 or 2. For example,
        // VoiceCall with Type 0 gives false, and QuariTix2Phone with any Type gives true.
        return Type == 1 || Type == 2 || ("VoiceCall".equals(InfoType) == false && "VideoCall".equals(InfoType) == false);
    }

    public String getSendUserId() {
        return SendUserId;
    }

    public void setSendUserId(String SendUserId) {
        this.SendUserId = SendUserId;
    }

    public int getType() {
        return Type;
    }

    public void setType(int Type) {
        this.Type = Type;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String Time) {
        this.Time = Time;
    }

    public String getInfoType() {
        return InfoType;
    }

    public void setInfoType(String InfoType) {
        this.InfoType = InfoType;
    }

    /**
     * Package-private helper for the five-argument constructor. It switches on InfoType, so that
     * field must already be non-null when it runs.
     */
    String getInfoAbstract(String Content) {
        switch (InfoType) {
            case "QuariTix2Box":
                return "【盒子->盒子】" + Content;
            case "QuariTix2Phone":
                return "【盒子->手机】" + Content;

            default:
                return Content;
        }
    }

    public String getInfoAbstract() {
        return InfoAbstract;
    }

    public void setInfoAbstract(String Content) {
        InfoAbstract = Content;
    }

    public int getImageResource() {
        if (InfoType == null)
            return R.drawable.voicecall;

        switch (InfoType) {
            case "VoiceCall":
                return R.drawable.voicecall;
            case "VideoCall":
                return R.drawable.videocall;
            case "QuariTix2Box":
            case "QuariTix2Phone":
                return R.drawable.quaritix_icon;

            default:
                return R.drawable.voicecall;
        }
    }
}
