/*
 * Static helpers that send and show short messages through a Beidou box. Outgoing messages are
 * built as UserMessage objects, converted to a CardMessageDto by BoxMethod and handed to
 * BeidouHandler. After each send, MainApp starts a status timer keyed by the message id and a new
 * send-wait timer. Shared state is read from the MainApp singleton: the connection flag, the three
 * signal values, GPS fields, the box serial and sentWaitSec, which gates sending. Received
 * messages are shown in a system-level alert, and known box ids are mapped to display names.
 */
package com.quaritix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.quaritix.MainApp;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.BeidouHandler;
import com.quaritix.view.SafetyPopuWindow;
import com.valledex.dto.CardMessageDto;
import com.valledex.util.CommonMethod;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvonia.android.chat.ChatMsgDispose;
import net.pelvonia.android.chat.ChatMsgInfo;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.oa.R;

public class QuariTixUtil {

    /**
     * requestMsg compares the sum of the three beidouSignalCmp values against this. For example,
     * 2+2+2=6 is rejected and 3+2+2=7 passes. It is public and not final, so other code can change
     * the threshold at run time.
     */
    public static int minSignal = 7;


    /**
     * Dims the activity window to alpha 0.5 while the SafetyPopuWindow is shown centred over the
     * given view, with selectedIndex passed to its list. The dismiss listener sets alpha back to
     * 1.0.
     */
    public static void showSafetyPopuWindow(final Activity context, View view, int selectedIndex)
    {
        SafetyPopuWindow popuWindow = new SafetyPopuWindow(context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        popuWindow.setListView(selectedIndex);

        // The attributes object must be written back with setAttributes; changing alpha alone does
        // not repaint the window.
        final WindowManager.LayoutParams params = context.getWindow().getAttributes();
        params.alpha = 0.5f;
        context.getWindow().setAttributes(params);
        popuWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        popuWindow.update();
        popuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = context.getWindow().getAttributes();
                params.alpha = 1.0f;
                context.getWindow().setAttributes(params);
            }
        });
    }

    /**
     * Returns the cell phone of the colleague in the current chat, looked up by user id in the
     * local database. A null or empty id, or a missing colleague, gives null. Any exception also
     * gives null, including a non-numeric id that fails parseInt.
     */
    public static String getConstactsPhone(Context context)
    {
        try
        {
            if(CurrentChatToUser.getUserId() != null && CurrentChatToUser.getUserId().length() > 0)
            {
                int userId = Integer.parseInt(CurrentChatToUser.getUserId());
                ColleagueInfo colleague = DBManager.getInstance(context).queryColleagueByUserId(userId);
                return colleague != null ? colleague.cellPhone : null;
            }
        }
        catch (Exception e)
        {

        }
        return null;
    }

    /**
     * Returns the partner box id. If the own serial contains "101036", the result is "101045". Any
     * other non-null serial, including an unrelated one, gives "101036". A null serial gives null.
     */
    public static String getConstactsBoxId()
    {
        String boxSerialNumber = MainApp.getInstance().boxSerialNumber;
        if(boxSerialNumber == null) return null;
        if(boxSerialNumber.contains("101036")) return "101045";
        else return "101036";
    }

    /**
     * True only for exactly six ASCII digits. "123456" passes, while "12345" and "1234567" fail. A
     * null boxId makes Pattern.matcher throw NullPointerException.
     */
    public static boolean isBoxIdLegal(String boxId)
    {
        Pattern p = Pattern.compile("^[0-9]{6}$");
        Matcher m = p.matcher(boxId);
        return m.matches();
    }

    /**
     * Returns true as soon as the background task is started, not after any message is delivered.
     * It returns false only if setting up throws, for example when list is null and addAll fails.
     * It also clears MainApp's new-message flag and marks this outgoing message as read.
     */
    public static boolean sendFreeUserMessage(final Activity context, final String content, boolean isWithLocationInfo, ArrayList list)
    {
        try
        {

            final UserMessage userMessage = new UserMessage();
            userMessage.setContent(content);
            userMessage.setCreatedTime(CommonMethod.CalendarToString(Calendar.getInstance(), null));
            userMessage.setMsgType(MsgType.MSG_SAFE);
            userMessage.setDataStatusType(DataStatusType.SENT);
            userMessage.setIoType(IOType.OUT);
            MainApp.getInstance().setHasNewMessage(false);
            userMessage.setIsRead(true);

            // Location fields are copied once, at call time. Every recipient gets the same
            // position even if the sends are spread out by waiting.
            if(isWithLocationInfo)
            {
                userMessage.setLatitude(MainApp.getInstance().gpsLatitude);
                userMessage.setLongitude(MainApp.getInstance().gpsLongitude);
                userMessage.setAltitude(MainApp.getInstance().gpsAltitude);
                userMessage.setDirection(MainApp.getInstance().gpsDirection);
                userMessage.setSpeed(MainApp.getInstance().gpsSpeed);
            }

            // The deque is filled before the task starts and is then touched only by the
            // background thread, which pops one number per loop pass.
            final ArrayDeque<String> numberQueue = new ArrayDeque<>();
            numberQueue.addAll(list);

            AsyncTask<String, Integer, String> a = new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... params) {
                    // For each number, the loop polls every 3 seconds until sentWaitSec reaches 0.
                    // It then reuses the same UserMessage, setting a new send number and a fresh
                    // auto-increment id, and sends it. Each later number waits on sentWaitSec
                    // again before its own send.
                    while(numberQueue.size()>0) {
                        try
                        {
                            final String finalNumber = numberQueue.pop();
                            while (MainApp.getInstance().sentWaitSec > 0)
                            {
                                Thread.sleep(3000);
                            }
                            userMessage.setSendNumber(finalNumber);
                            userMessage.setMsgId(MainApp.getInstance().getAutoIncreaseMsgID());
                            CardMessageDto dto = BoxMethod.getInstance().castFreeUserMessageToCardMessageDto(userMessage);
                            BeidouHandler.getInstance().sendCardMessage(dto);
                            // The status timer is started with the id just assigned, so each
                            // recipient's send is tracked under its own id.
                            MainApp.getInstance().startSentStatusWaitSecTimer(userMessage.getMsgId());
                            MainApp.getInstance().startNewSentWaitSecTimer();

                            // The chat record must be written on the UI thread. The number's
                            // length picks the info type there.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    QuariTixUtil.sendMsg(context, getInfoType(finalNumber), content);
                                }
                            });
                        }
                        catch (InterruptedException e)
                        {
                            CrashReport.postCatchedException(e);
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            };
            // THREAD_POOL_EXECUTOR lets this long, blocking loop run in parallel instead of
            // queuing behind other serially executed AsyncTasks.
            a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return  true;
        }
        catch (Exception ex)
        {
            CrashReport.postCatchedException(ex);
            return false;
        }
    }

    /**
     * Both ids are parsed with Integer.valueOf, so a non-numeric current user or chat partner id
     * throws NumberFormatException. The record is filed from the current user to the current chat
     * partner with FLAG_ALL.
     */
    private static void sendMsg(Context context, String bDinfoType, String content)
    {
        int uid = Integer.valueOf(CurrentUser.getUserId()).intValue();
        int localChatColleaguersId = Integer.valueOf(CurrentChatToUser.getUserId()).intValue();
        ChatMsgInfo info = new ChatMsgInfo(bDinfoType, content, String.valueOf(uid), 0, null);
        ChatMsgDispose.disposeInfo(context, info, uid, localChatColleaguersId, ChatMsgDispose.FLAG_ALL);
    }

    // Numbers shorter than 8 characters are box ids, longer ones are phone numbers
    private static String getInfoType(String number)
    {
        // For example, "123456" (6 characters) gives the box type, and "12345678" (8 characters)
        // gives the phone type.
        if(number.length() < 8) return "QuariTix2Box";
        else return "QuariTix2Phone";
    }

    /**
     * The dialog is built on the application context and given type TYPE_SYSTEM_ALERT, so it can
     * appear without a foreground activity. Android requires the system-alert-window permission
     * for that window type. The positive button has no listener and only closes the dialog.
     */
    public static void receiveBDMsg(UserMessage message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainApp.getInstance().getApplicationContext(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getBoxName(message.getFromNumber()));
        builder.setPositiveButton("确定", null);
        builder.setIcon(R.drawable.quaritix_icon);
        builder.setMessage(getBDMsgContent(message));
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    public static String getBoxName(String boxId)
    {
        // A switch on a String throws NullPointerException for null. Any id other than the three
        // listed falls through to the generic label.
        switch (boxId)
        {
            case "100001" :
                return "指挥调度中心";
            case "101036" :
                return "盒子1（101036）";
            case "101045" :
                return "盒子2（101045）";
        }
        return "盒子号码:" + boxId;
    }

    /**
     * Reduces any string containing one of the two known ids to that bare id. For example,
     * "x101045y" gives "101045". 101036 is checked first, and any other string comes back
     * unchanged.
     */
    public static String getBoxNumber(String boxId)
    {
        if(boxId.contains("101036")) return "101036";
        else if(boxId.contains("101045")) return "101045";
        return boxId;
    }

    private static String getBDMsgContent(UserMessage message)
    {
        StringBuilder builder = new StringBuilder();

        // A position of exactly 0/0 is treated as having no fix. If either coordinate is nonzero,
        // both are printed in sexagesimal form.
        if(message.getLatitude() != 0 || message.getLongitude() != 0)
        {
            builder.append("东经:");
            builder.append(String.valueOf(CommonMethod.convertToSexagesimal(message.getLongitude())));
            builder.append("\t");
            builder.append("北纬:");
            builder.append(String.valueOf(CommonMethod.convertToSexagesimal(message.getLatitude())));
            builder.append("\n\n");
        }
        builder.append(message.getContent());
        builder.append("\n\n");

        builder.append(message.getSendTime());

        builder.append("\n");
        return builder.toString();
    }

    /**
     * The checks run in order: connection, summed signal against minSignal, then the send-wait
     * countdown. A request is sent only when all three pass. Otherwise the user gets a message or
     * a dialog.
     */
    public static void requestMsg(Context context)
    {
        if(!MainApp.getInstance().isBeidouConnectNormal)
        {
            MainApp.getInstance().showMsg("请先连接北斗盒子");
            return;
        }
        if(MainApp.getInstance().beidouSignalCmp1 + MainApp.getInstance().beidouSignalCmp2 + MainApp.getInstance().beidouSignalCmp3 < QuariTixUtil.minSignal)
        {
            MainApp.getInstance().showMsg("北斗信号太弱，请移动北斗盒子");
            return;
        }
        if(MainApp.getInstance().sentWaitSec > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("未到发射频度，请稍后");
            builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        else
        {
            sendYunMsg();
        }
    }

    /**
     * Builds a request message with no content. Its location is attached only when both longitude
     * and latitude are nonzero, which is stricter than the either-nonzero test in getBDMsgContent.
     */
    private static void sendYunMsg()
    {
        UserMessage userMessage = new UserMessage();
        userMessage.setMsgId(MainApp.getInstance().getAutoIncreaseMsgID());
        userMessage.setIoType(IOType.OUT);
        userMessage.setMsgType(MsgType.MSG_SAFE);
        userMessage.setDataStatusType(DataStatusType.SENT);
        userMessage.setCreatedTime(CommonMethod.CalendarToString(Calendar.getInstance(), null));

        if(MainApp.getInstance().gpsLongitude != 0 && MainApp.getInstance().gpsLatitude != 0)
        {
            userMessage.setLongitude(MainApp.getInstance().gpsLongitude);
            userMessage.setLatitude(MainApp.getInstance().gpsLatitude);
            userMessage.setAltitude(MainApp.getInstance().gpsAltitude);
            userMessage.setSpeed(MainApp.getInstance().gpsSpeed);
            userMessage.setDirection(MainApp.getInstance().gpsDirection);
        }
        CardMessageDto dto = BoxMethod.getInstance().castUserMessageRequestToCardMessageDto(userMessage);
        BeidouHandler.getInstance().sendCardMessage(dto);
        // Both timers start only after sendCardMessage returns, using the id set at the top of
        // this method.
        MainApp.getInstance().startSentStatusWaitSecTimer(userMessage.getMsgId());
        MainApp.getInstance().startNewSentWaitSecTimer();

    }

}
