/*
 * Keeps the app's per-device settings and login bookkeeping in one private SharedPreferences file,
 * with a static getter and setter for each key. Every getter that reads the file catches any
 * exception and returns a fixed fallback. For all keys except the notes skin color, that fallback
 * equals the default used when the key is absent, so callers never see a read failure. Setters
 * write through an editor and apply(), and report failures through ToolHelper.showErrInfor instead
 * of throwing. Login status lives in CurrentUser, the device id comes from Settings.Secure, and
 * some feature switches are static fields or methods returning constants. setLastLoginUser carries
 * the most logic: on a face login it either merges the new record with the stored one or resets
 * saved choices and cached tables.
 */
package net.pelvonia.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and no instance is ever created, so it is called as
 * ConfigHelper.method(context, ...) with any Context of the app, and the preferences file is
 * looked up again on every call.
 */
public class ConfigHelper
{
    /**
     * Every key in this class is stored under this one file name, so changing it makes all stored
     * settings read back as their defaults.
     */
    private static final String CONFIG_NAME = "KmebLocalProperty";

    /// <summary>
    /// 本地头像缓存文件夹
    /// </summary>
    public static String LOCAL_HEAD_CACHE_FOLDER_NAME="/UserHeadPic/";

    /// <summary>
    /// 本地图片缓存文件夹
    /// </summary>
    public static String LOCAL_BANNER_CACHE_FOLDER_NAME="/BannerCache/";

    /**
     * MODE_PRIVATE limits the file to this app, and because the name is fixed, an Activity, a
     * Service or the application context all reach the same file.
     */
    private static SharedPreferences getSharedPreferences(Context context)
    {
        return context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
    }

    /// <summary>
    /// //当前App版本号
    /// </summary>
    public static String getCurrentAppVersionName(Context context)
    {
        // The try covers both a null context and a ClassCastException when the key holds a
        // non-string value; either way the caller gets the empty string, the same as when no
        // version has been stored yet.
        try
        {
            return getSharedPreferences(context).getString("CurrentAppVersionName", "");
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /// <summary>
    /// //当前App版本号
    /// </summary>
    public static void setCurrentAppVersionName(Context context,String value)
    {
        try
        {
            // apply() updates the in-memory values at once and writes the file in the background,
            // so a getter called right after sees the new value before the disk write finishes; a
            // failed disk write is not reported here.
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("CurrentAppVersionName",value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            // Only exceptions thrown while building or applying the edit reach this point, such as
            // a null context; the message is shown through ToolHelper and the method returns
            // normally without rethrowing.
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// 第一次进入应用程序
    /// </summary>
    public static Boolean getAppNeedFirstNav(Context context)
    {
        try
        {
            // A fresh install, and any read failure, both count as needing the first-run
            // navigation; the flag stays true until setAppNeedFirstNav(false) is stored.
            return getSharedPreferences(context).getBoolean("appNeedFirstNav", true);
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    /// <summary>
    /// 第一次进入应用程序
    /// </summary>
    public static void setAppNeedFirstNav(Context context,Boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            // The Boolean parameter is unboxed for putBoolean, so passing null throws a
            // NullPointerException that lands in the catch below and nothing is written.
            editor.putBoolean("appNeedFirstNav", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //用户是否已经登录
    /// </summary>
    public static boolean getCurrentUserLoginStatus()
    {
        try
        {
            // Reads the flag held by CurrentUser rather than the preferences file, which is why
            // this is the only getter here without a Context; any exception yields false, the
            // logged-out answer.
            return CurrentUser.getUserLogined();
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /// <summary>
    /// //用户是否已经登录
    /// </summary>
    public static void setCurrentUserLoginStatus(Context context,boolean value)
    {
        try
        {
            // Nothing is written to the preferences file. A login fills CurrentUser from the
            // LastLoginUser record the login page saved just before.
            CurrentUser.setUserLogined(value);
            // Only a true value runs ToolHelper.initialCurrentUser; passing false just changes the
            // flag through setUserLogined and skips that step.
            if (value)
                ToolHelper.initialCurrentUser(context);
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //用户是否选择下次记住密码
    /// </summary>
    public static String getSavePwdSign(Context context)
    {
        try
        {
            // Stored as a string rather than a boolean: setLastLoginUser writes the literal
            // "false" into it, while a key that was never set reads back as the empty string, so a
            // comparison with "false" does not match an unset key.
            return getSharedPreferences(context).getString("savePwdSign", "");
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /// <summary>
    /// //用户是否选择下次记住密码
    /// </summary>
    public static void setSavePwdSign(Context context,String value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("savePwdSign",value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //用户是否选择自动登录
    /// </summary>
    public static String getAutoLoginSign(Context context)
    {
        try
        {
            // Follows the same string convention as savePwdSign: empty when never set, and reset
            // to "false" by setLastLoginUser when a face login brings a user id different from the
            // stored one.
            return getSharedPreferences(context).getString("autoLoginSign", "");
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /// <summary>
    /// //用户是否选择自动登录
    /// </summary>
    public static void setAutoLoginSign(Context context,String value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("autoLoginSign",value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //记录下成功登录的帐号，以方便自动登录
    /// </summary>
    public static String getLastLoginUser(Context context)
    {
        try
        {
            // Returns the JSON array text last saved by setLastLoginUser, or the empty string when
            // none exists; setLastLoginUser reads it back through this method to compare user ids.
            return getSharedPreferences(context).getString("LastLoginUser", "");
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /// <summary>
    /// //记录下成功登录的帐号，以方便自动登录
    /// </summary>
    public static void setLastLoginUser(Context context,String value)
    {
        try
        {
            //空值不保存
            if (TextUtils.isEmpty(value))
            {
                return;
            }
            // The value must be a JSON array whose first element is an object; a malformed string,
            // an empty array or a non-object first element throws into the catch, after which the
            // write block still stores the text unchanged.
            JSONArray jLoginInfoNew = new JSONArray(value);
            JSONObject jINew = jLoginInfoNew.getJSONObject(0);
            //如果是刷脸登录
            if (jINew.has("ISFACELOGIN") && jINew.getBoolean("ISFACELOGIN"))
            {
                //检查刷脸登录用户id是否与之前的一致，不一致清空相关数据。
                JSONArray jLastLoginInfo = new JSONArray(getLastLoginUser(context));
                // When nothing was saved before, getLastLoginUser returns the empty string and the
                // JSONArray constructor throws, so a first face login is stored as given, with
                // neither a merge nor a reset.
                JSONObject jIOld = jLastLoginInfo.getJSONObject(0);
                // Both records must carry USERID, and the old one PASSWORD; a missing key throws
                // and the new text is saved unmerged. Example: stored
                // [{"USERID":"7","PASSWORD":"x"}] and new [{"USERID":"7","ISFACELOGIN":true}]
                // match, so the saved text becomes
                // [{"USERID":"7","ISFACELOGIN":true,"PASSWORD":"x"}].
                if (jINew.getString("USERID").equals(jIOld.getString("USERID")))
                {
                    //用户一致填充密码
                    jINew.put("PASSWORD", jIOld.getString("PASSWORD"));
                    // Reassigning value carries the merged record into the write block after this
                    // try. jINew is the element held inside jLoginInfoNew, so the put above has
                    // already changed the array being serialized.
                    value = jLoginInfoNew.toString();
                }
                else
                {
                    //用户不一致重置保存密码和自动登录
                    ConfigHelper.setSavePwdSign(context, "false");
                    // These two writes go through their own apply() calls before the table
                    // clearing starts, so the remembered-password and auto-login choices are
                    // already reset even if a clear below throws.
                    ConfigHelper.setAutoLoginSign(context, "false");
                    //重置人员数据
                    DBManager.getInstance(context).clearDepartmentTable();
                    DBManager.getInstance(context).clearColleagueTable();
                    DBManager.getInstance(context).clearCustomGroupTable();
                    DBManager.getInstance(context).clearCustomGroupPeopleTable();
                }
            }
        }
        catch (Exception ex)
        {
            //no need to do anythings
        }
        // This write runs whether the merge succeeded, the reset ran or parsing threw, so any
        // non-empty login record is stored in some form unless the write itself fails.
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("LastLoginUser", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //是否提醒消息
    /// </summary>
    public static boolean getMessageSoundNotify(Context context)
    {
        try
        {
            // Notifications count as on both when the key is missing and when reading fails, so a
            // damaged value never silences them.
            return getSharedPreferences(context).getBoolean("MessageSoundNotify", true);
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    /// <summary>
    /// //SignalR连接状态
    /// </summary>
    public static boolean getSignalRStatus(Context context)
    {
        try
        {
            // Defaults to false, so before any setSignalRStatus call the connection reads as down.
            // The value lives in the file, so it shows whatever was last written, possibly in an
            // earlier run of the app.
            return getSharedPreferences(context).getBoolean("SignalRStatus", false);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /// <summary>
    /// //SignalR连接状态
    /// </summary>
    public static void setSignalRStatus(Context context, boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("SignalRStatus", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //是否提醒消息
    /// </summary>
    public static void setMessageSoundNotify(Context context, boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("MessageSoundNotify", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //提醒消息的类型 default-默认
    /// </summary>
    public static String getMessageSoundType(Context context)
    {
        try
        {
            // The text "default" is returned both for a missing key and on failure; any other
            // string is returned exactly as stored, with no check against a list of known types.
            return getSharedPreferences(context).getString("MessageSoundType", "default");
        }
        catch (Exception ex)
        {
            return "default";
        }
    }

    /// <summary>
    /// //提醒消息的类型 default-默认
    /// </summary>
    public static void setMessageSoundType(Context context,String value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("MessageSoundType", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //是否提醒消息+震动
    /// </summary>
    public static boolean getMessageVibrateNotify(Context context)
    {
        try
        {
            // Vibration has its own key, separate from MessageSoundNotify, so either can be on
            // while the other is off; both read true when unset.
            return getSharedPreferences(context).getBoolean("MessageVibrateNotify", true);
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    /// <summary>
    /// //是否提醒消息+震动
    /// </summary>
    public static void setMessageVibrateNotify(Context context,boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("MessageVibrateNotify", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //是否自动启动
    /// </summary>
    public static boolean getAppAutoStart(Context context)
    {
        try
        {
            // Reads true when unset, so auto start is on until setAppAutoStart(false) has been
            // stored.
            return getSharedPreferences(context).getBoolean("AppAutoStart", true);
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    /// <summary>
    /// //是否自动启动
    /// </summary>
    public static void setAppAutoStart(Context context,boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("AppAutoStart", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //是否自动播放语音
    /// </summary>
    public static boolean getIsAutoPlayAudio(Context context)
    {
        try
        {
            // Reads true when unset or on failure, so automatic playback is the starting behaviour
            // on a fresh install.
            return getSharedPreferences(context).getBoolean("IsAutoPlayAudio", true);
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    /// <summary>
    /// //是否自动播放语音
    /// </summary>
    public static void setIsAutoPlayAudio(Context context,boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("IsAutoPlayAudio", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// 折叠内容
    /// </summary>
    public static boolean getCollapseAddress(Context context)
    {
        try
        {
            // Unlike most flags here this one reads false when unset, so content starts expanded
            // until setCollapseAddress(true) is stored.
            return getSharedPreferences(context).getBoolean("CollapseAddress", false);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /// <summary>
    /// 折叠内容
    /// </summary>
    public static void setCollapseAddress(Context context,boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("CollapseAddress", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    public static boolean getNeedAlarmAttendence(Context context)
    {
        try
        {
            // Reads true when unset or on failure, so the reminder stays on until
            // setNeedAlarmAttendence(false) is stored.
            return getSharedPreferences(context).getBoolean("NeedAlarmAttendence", true);
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    public static void setNeedAlarmAttendence(Context context,boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("NeedAlarmAttendence", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //用户分组
    /// </summary>
    public static String getUserGroupNotifyParam(Context context)
    {
        try
        {
            // The string is stored and returned without any parsing or format check, so its
            // structure is entirely up to the callers that write it.
            return getSharedPreferences(context).getString("UserGroupNotifyParam", "");
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /// <summary>
    /// //用户分组
    /// </summary>
    public static void setUserGroupNotifyParam(Context context,String value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("UserGroupNotifyParam", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //是否需要自动登录
    /// </summary>
    public static boolean getNeedAutoLogin(Context context)
    {
        try
        {
            // This real boolean key is separate from the string autoLoginSign: it defaults to
            // false, and setLastLoginUser never resets it.
            return getSharedPreferences(context).getBoolean("NeedAutoLogin", false);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /// <summary>
    /// //是否需要自动登录
    /// </summary>
    public static void setNeedAutoLogin(Context context,boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("NeedAutoLogin", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    public static int getUserSignInWorkPlaceIndex(Context context)
    {
        try
        {
            // -1 means no position has been stored, and it is also what a read failure returns, so
            // the two cases cannot be told apart from the result.
            return getSharedPreferences(context).getInt("UserSignInWorkPlaceIndex", -1);
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    public static void setUserSignInWorkPlaceIndex(Context context,int value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putInt("UserSignInWorkPlaceIndex", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// //加班审批人的inddex
    /// </summary>
    public static int getOverWorkApprovePersonIndex(Context context)
    {
        try
        {
            // Uses the same -1 convention as the sign-in work place index: unset and failed reads
            // both give -1.
            return getSharedPreferences(context).getInt("OverWorkApprovePersonIndex", -1);
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    /// <summary>
    /// //加班审批人的inddex
    /// </summary>
    public static void setOverWorkApprovePersonIndex(Context context,int value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putInt("OverWorkApprovePersonIndex", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }


    public static Set<String> getUserSignInWorkPlaceClocks(Context context)
    {
        try
        {
            // The new HashSet passed as default is returned when the key is absent, and the catch
            // returns another new set, so this method never returns null.
            return getSharedPreferences(context).getStringSet("UserSignInWorkPlaceClocks", new HashSet<String>());
        }
        catch (Exception ex)
        {
            return new HashSet<String>();
        }
    }

    public static void setUserSignInWorkPlaceClocks(Context context,Set<String> value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            // The given set replaces the stored one as a whole; there is no per-item add or
            // remove, so changing an entry means reading the set, building the new contents and
            // writing the full set back.
            editor.putStringSet("UserSignInWorkPlaceClocks", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /**
     * 获取设备的 ANDROID ID
     */
    public static String getCurrentDeviceId(Context context) {
        try
        {
            // ANDROID_ID is read through the application context's content resolver, not the
            // preferences file, so this class neither stores it nor can set it; any failure
            // returns the empty string.
            return Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    //初始化 设置工作计划参数
    public static void initWorkPlanParam(Context context)
    {
        try
        {
            // Builds one JSON string for each view type "2", "4", "8", "1" and "16", each with
            // onlyShowUnRead false and an empty condition, for example
            // {"viewType":"2","onlyShowUnRead":false,"condition":""}, and stores the five strings
            // as one set.
            HashSet<String> lstWorkPlanParam = new HashSet<String>();

            JSONObject jObj2 = new JSONObject();
            jObj2.put("viewType", "2");
            jObj2.put("onlyShowUnRead", false);
            jObj2.put("condition", "");
            JSONObject jObj4 = new JSONObject();
            jObj4.put("viewType", "4");
            jObj4.put("onlyShowUnRead", false);
            jObj4.put("condition", "");
            JSONObject jObj8 = new JSONObject();
            jObj8.put("viewType", "8");
            jObj8.put("onlyShowUnRead", false);
            jObj8.put("condition", "");
            JSONObject jObj1 = new JSONObject();
            jObj1.put("viewType", "1");
            jObj1.put("onlyShowUnRead", false);
            jObj1.put("condition", "");
            JSONObject jObj16 = new JSONObject();
            jObj16.put("viewType", "16");
            jObj16.put("onlyShowUnRead", false);
            jObj16.put("condition", "");

            // A HashSet does not keep insertion order, so code iterating the stored set cannot
            // rely on the order 2, 4, 8, 1, 16 used here.
            lstWorkPlanParam.add(jObj2.toString());
            lstWorkPlanParam.add(jObj4.toString());
            lstWorkPlanParam.add(jObj8.toString());
            lstWorkPlanParam.add(jObj1.toString());
            lstWorkPlanParam.add(jObj16.toString());

            // Each call overwrites the stored work plan set with these defaults, replacing any
            // conditions that had been saved through setUserWorkPlanParam.
            ConfigHelper.setUserWorkPlanParam(context, lstWorkPlanParam);
        }
        catch (JSONException e)
        {
            // JSONObject.put throws only for a null name or a non-finite number, neither of which
            // occurs above; failures inside setUserWorkPlanParam are handled in that method and
            // never arrive here.
            e.printStackTrace();
        }
    }

    /// <summary>
    /// 工作计划参数
    /// </summary>
    public static Set<String> getUserWorkPlanParam(Context context)
    {
        try
        {
            // Empty until initWorkPlanParam or setUserWorkPlanParam has run; after
            // initWorkPlanParam, each element is one JSON object string in the shape that method
            // builds.
            return getSharedPreferences(context).getStringSet("UserWorkPlanParam", new HashSet<String>());
        }
        catch (Exception ex)
        {
            return new HashSet<String>();
        }
    }

    /// <summary>
    /// 工作计划参数
    /// </summary>
    public static void setUserWorkPlanParam(Context context,Set<String> value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putStringSet("UserWorkPlanParam", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }


    //初始化 设置工作审批参数
    public static void initWorkAuditParam(Context context)
    {
        try
        {
            // Follows the same pattern as initWorkPlanParam, but with view types "2", "3", "1" and
            // "4" and no onlyShowUnRead field, for example {"viewType":"3","condition":""}; the
            // four strings differ, so the set holds four entries.
            HashSet<String> lstWorkAuditParam = new HashSet<String>();

            JSONObject jObj2 = new JSONObject();
            jObj2.put("viewType", "2");
            jObj2.put("condition", "");
            JSONObject jObj3 = new JSONObject();
            jObj3.put("viewType", "3");
            jObj3.put("condition", "");
            JSONObject jObj1 = new JSONObject();
            jObj1.put("viewType", "1");
            jObj1.put("condition", "");
            JSONObject jObj4 = new JSONObject();
            jObj4.put("viewType", "4");
            jObj4.put("condition", "");

            lstWorkAuditParam.add(jObj2.toString());
            lstWorkAuditParam.add(jObj3.toString());
            lstWorkAuditParam.add(jObj1.toString());
            lstWorkAuditParam.add(jObj4.toString());

            // Replaces the whole stored audit set, discarding any conditions saved earlier.
            ConfigHelper.setUserWorkAuditParam(context,lstWorkAuditParam);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /// <summary>
    /// 工作审批参数
    /// </summary>
    public static Set<String> getUserWorkAuditParam(Context context)
    {
        try
        {
            return getSharedPreferences(context).getStringSet("UserWorkAuditParam", new HashSet<String>());
        }
        catch (Exception ex)
        {
            return new HashSet<String>();
        }
    }

    /// <summary>
    /// 工作审批参数
    /// </summary>
    public static void setUserWorkAuditParam(Context context,Set<String> value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putStringSet("UserWorkAuditParam", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// 聊天置顶会话参数
    /// </summary>
    public static Set<String> getChatDataTopParam(Context context)
    {
        try
        {
            // Because the value is a set, pinned entries are unique and unordered; storing the
            // same string twice keeps one copy, and any display order must come from elsewhere.
            return getSharedPreferences(context).getStringSet("ChatDataTopParam", new HashSet<String>());
        }
        catch (Exception ex)
        {
            return new HashSet<String>();
        }
    }

    /// <summary>
    /// 聊天置顶会话参数
    /// </summary>
    public static void setChatDataTopParam(Context context,Set<String> value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putStringSet("ChatDataTopParam", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// 笔记置顶会话参数
    /// </summary>
    public static Set<String> getNotesTopParam(Context context)
    {
        try
        {
            // Notes use their own key, separate from ChatDataTopParam, so pinning an item in one
            // place does not affect the other.
            return getSharedPreferences(context).getStringSet("NotesTopParam", new HashSet<String>());
        }
        catch (Exception ex)
        {
            return new HashSet<String>();
        }
    }

    /// <summary>
    /// 笔记置顶会话参数
    /// </summary>
    public static void setNotesTopParam(Context context,Set<String> value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putStringSet("NotesTopParam", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// 笔记皮肤 (面板色)
    /// </summary>
    public static int getNotesSkinColor(Context context)
    {
        try
        {
            // When the key is missing, the default is the nt_blue color resource resolved at call
            // time, but the catch returns -1 instead, so here the missing-key default and the
            // failure value differ.
            return getSharedPreferences(context).getInt("NotesSkinColor", context.getResources().getColor(R.color.nt_blue));
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    /// <summary>
    /// 笔记皮肤 (面板色)
    /// </summary>
    public static void setNotesSkinColor(Context context,int value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putInt("NotesSkinColor", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// 笔记排序 是否降序
    /// </summary>
    public static boolean getNotesSortDesc(Context context)
    {
        try
        {
            // Reads true when unset or on failure, so notes start in descending order.
            return getSharedPreferences(context).getBoolean("NotesSortDesc", true);
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    /// <summary>
    /// 笔记排序 是否降序
    /// </summary>
    public static void setNotesSortDesc(Context context,boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("NotesSortDesc", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// 笔记视图模式 是否缺省(列表模式)
    /// </summary>
    public static boolean getNotesModeList(Context context)
    {
        try
        {
            // Reads true when unset or on failure, so the list view is the starting mode.
            return getSharedPreferences(context).getBoolean("NotesModeList", true);
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    /// <summary>
    /// 笔记视图模式 是否缺省(列表模式)
    /// </summary>
    public static void setNotesModeList(Context context,boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("NotesModeList", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// 获取服务器版本，例oa2000 oa2000net
    /// </summary>
    public static String getServerWebRoot(Context context)
    {
        try
        {
            // Empty until set; the string is returned exactly as stored, with no trimming and no
            // separators added.
            return getSharedPreferences(context).getString("ServerWebRoot", "");
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /// <summary>
    /// 获取服务器版本，例oa2000 oa2000net
    /// </summary>
    public static void setServerWebRoot(Context context,String value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("ServerWebRoot", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }


    /// <summary>
    /// 云OA组织id
    /// </summary>
    public static String getCloudOAOrgId(Context context)
    {
        try
        {
            // Empty until set; an empty result covers both a value that was never stored and a
            // failed read.
            return getSharedPreferences(context).getString("CloudOAOrgId", "");
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /// <summary>
    /// 云OA组织id
    /// </summary>
    public static void setCloudOAOrgId(Context context, String value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("CloudOAOrgId", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// 已下载APP开机画面资源的id
    /// </summary>
    public static Set<String> getAppBannerDownloadState(Context context)
    {
        try
        {
            // Only the ids are kept here; nothing in this class checks that matching files exist
            // under LOCAL_BANNER_CACHE_FOLDER_NAME.
            return getSharedPreferences(context).getStringSet("AppBannerDownloadState",new HashSet<String>());
        }
        catch (Exception ex)
        {
            return new HashSet<String>();
        }
    }

    /// <summary>
    /// 已下载APP开机画面资源的id
    /// </summary>
    public static void setAppBannerDownloadState(Context context,Set<String> bannerIds)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putStringSet("AppBannerDownloadState",bannerIds);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// 客户端访问服务器的认证密钥
    public static String getAppClientAccessServerKey()
    {
        // Returns a constant built into the class rather than a stored preference, so it needs no
        // Context and cannot be changed at run time through this class.
        return "YOUR_APP_CLIENT_ACCESS_SERVER_KEY";
    }

    /// <summary>
    /// 是否为Dx oa
    /// </summary>
    public static boolean getIsDxOA(Context context)
    {
        try
        {
            // IsDxOA, IsCloudOA and IsZxqyfwzxOA are independent keys that all default to false;
            // nothing here stops more than one from being true at the same time.
            return getSharedPreferences(context).getBoolean("IsDxOA", false);
        }
        catch (Exception ex)
        {
            return false;

        }
    }

    /// <summary>
    /// 是否为Dx oa
    /// </summary>
    public static void setIsDxOA(Context context, boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("IsDxOA", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// 是否为云oa
    /// </summary>
    public static boolean getIsCloudOA(Context context)
    {
        try
        {
            return getSharedPreferences(context).getBoolean("IsCloudOA", false);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /// <summary>
    /// 是否为云oa
    /// </summary>
    public static void setIsCloudOA(Context context, boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("IsCloudOA", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// 是否启用https
    /// </summary>
    public static boolean getUseHttps(Context context)
    {
        try
        {
            // Defaults to false, so a fresh install and any read failure both report https as off
            // until setUseHttps(true) is stored.
            return getSharedPreferences(context).getBoolean("UseHttps", false);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /// <summary>
    /// 是否启用https
    /// </summary>
    public static void setUseHttps(Context context, boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("UseHttps", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// 是否为Zxqyfwzx oa
    /// </summary>
    public static boolean getIsZxqyfwzxOA(Context context)
    {
        try
        {
            // Reads false when unset or on failure, like the other deployment-type flags.
            return getSharedPreferences(context).getBoolean("IsZxqyfwzxOA", false);
        }
        catch (Exception ex)
        {
            return false;

        }
    }

    /// <summary>
    /// 是否为Zxqyfwzx oa
    /// </summary>
    public static void setIsZxqyfwzxOA(Context context, boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("IsZxqyfwzxOA", value);
            editor.apply();//提交
        }
        catch (Exception ex)
        {
            ToolHelper.showErrInfor(ex.getMessage(),context);
        }
    }

    /// <summary>
    /// // 是否启用Bdbox
    /// </summary>
    public static boolean isQuaritixEnable()
    {
        // Hard-coded false and independent of the preferences file; this class has no matching
        // setter, so changing the result means changing this method.
        return false;
    }

    /// <summary>
    /// //小视频
    /// </summary>
    public static boolean SMALL_VIDEO_ENABLE = true;

    /// <summary>
    ///  //事件跟踪
    /// </summary>
    public static boolean ANNOUNCE_EVENT_TRACK_ENABLE = false;

    /// <summary>
    ///  //卫星短信
    /// </summary>
    public static boolean SATELITE_SMS_ENABLE = true;

    /// <summary>
    ///  //视频通话
    /// </summary>
    public static boolean VIDEO_TALK_ENABLE = true;

    /// <summary>
    /// FileProvider authorities
    /// </summary>
    public static String FILEPROVIDER_AUTHORITIES = "net.pelvonia.oa.fileprovider";
}
