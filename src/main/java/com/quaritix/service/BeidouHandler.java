/*
 * Bridges a Bluetooth LE Beidou device handler and the rest of the app through one shared
 * instance. Outgoing requests go through the static bdbleHandler, and each one is wrapped so that
 * any exception, including the one raised when no handler exists yet, is posted to the crash
 * reporter instead of being thrown. Incoming device callbacks refresh lastBeidouDataUpdateTime and
 * other fields on the MainApp singleton, store messages through UserMessageDao, and then pass each
 * event to every AgentListener in agentListeners. connectBle must run on the instance returned by
 * getInstance, because that instance is the one registered to receive the callbacks.
 */
package com.quaritix.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.quaritix.MainApp;
import com.quaritix.activity.MainTabActivity;
import com.quaritix.constant.BoxDataType;
import com.quaritix.constant.IOType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.entity.UserMessage;
import com.quaritix.util.QuariTixUtil;
import com.quaritix.util.BoxMethod;
import com.valledex.ble.BDBLEHandler;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardGlzkDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardLocationDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.dto.CardZdxxDto;
import com.valledex.listener.BDBLEListener;
import com.valledex.util.CommonMethod;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.pelvonia.oa.R;

/**
 * 设置Service 与北斗模块通讯的处理类
 *
 */

public class BeidouHandler implements BDBLEListener {

    /**
     * Shared list of event receivers that every callback loop walks in insertion order;
     * BaseFragment adds itself in onResume and removes itself in onPause, so only resumed
     * fragments receive events.
     */
    public static List<AgentListener> agentListeners = new ArrayList<>();

    //与北斗模块BLE通信处理器
    public static BDBLEHandler bdbleHandler = null;

    /**
     * Lazily created single instance; connectBle passes this field as the callback target, so it
     * must already be set by getInstance.
     */
    private static BeidouHandler beidouHandler;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BeidouHandler getInstance() {
        if (beidouHandler == null) {
            beidouHandler = new BeidouHandler();
        }

        return beidouHandler;
    }


    /**
     * 连接BLE
     */
    public void connectBle() {
        // A new BLE handler replaces any previous one on each call, with the singleton registered
        // as its listener so that device events arrive in the callbacks below.
        bdbleHandler = new BDBLEHandler(MainApp.getInstance(), beidouHandler);
        if (bdbleHandler.initialize()) {
            // Connection is attempted only when initialize reports success; otherwise the new
            // handler stays assigned but never connects, and later commands go to it unconnected.
            bdbleHandler.connectDevice(MainApp.getInstance().bleaddress);
        }
    }

    /**
     * 查询北斗设备信息
     */
    public void checkCardInfo() {
        // Until connectBle runs, or after disConnectBle, bdbleHandler is null; the
        // NullPointerException is caught here and only reported, so callers never see a failure.
        try {
            bdbleHandler.checkCardInfo();
        } catch (Exception ex) {
            CrashReport.postCatchedException(ex);
        }
    }

    /**
     * 请求北斗消息
     */
    public void requestMsg() {
        try {
            bdbleHandler.requestMsg();
        } catch (Exception ex) {
            CrashReport.postCatchedException(ex);
        }
    }

    /**
     * 查询北斗位置上报参数
     */
    public void checkLocationUploadParams() {
        try {
            bdbleHandler.checkLocationUploadParams();
        } catch (Exception ex) {
            CrashReport.postCatchedException(ex);
        }
    }

    /**
     * 查询北斗信号与电量信息
     */
    public void checkZdxx() {
        try {
            bdbleHandler.checkCardZdxx();
        } catch (Exception ex) {
            CrashReport.postCatchedException(ex);
        }
    }

    /**
     * 断开与北斗模块的连接
     */
    public void disConnectBle() {
        // The null check makes repeated calls harmless, and clearing the field routes later
        // commands into their catch blocks.
        if (bdbleHandler != null) {
            bdbleHandler.disconnect();
            bdbleHandler = null;
        }
    }

    /**
     * 发送 设置北斗模块上报方式 指令
     */
    public void setLocationUploadParams(String uploadMethod, String uploadParam) {
        try {
            // Unlike the other commands, this one builds the raw command bytes in BoxMethod and
            // writes them directly to the device.
            byte[] bytes = BoxMethod
                    .setLocationUploadParams(uploadMethod, uploadParam);
            bdbleHandler.WriteValue(bytes);
        } catch (Exception ex) {
            CrashReport.postCatchedException(ex);
        }
    }

    /**
     * 发送北斗短报文
     */
    public void sendCardMessage(CardMessageDto cardMessageDto) {
        try {
            bdbleHandler.sendCardMessage(cardMessageDto);
        } catch (Exception ex) {
            CrashReport.postCatchedException(ex);
        }
    }

    /**
     * 设置用户ID
     */
    public void setUserId(String userId) {
        try {
            bdbleHandler.setUserId(userId);
        } catch (Exception ex) {
            CrashReport.postCatchedException(ex);
        }
    }

    /**
     * 检查用户ID
     */
    public void checkUserId() {
        try {
            bdbleHandler.checkUserIdParams();
        } catch (Exception ex) {
            CrashReport.postCatchedException(ex);
        }
    }

    @Override
    public void onBeidouCardMessageReceived(CardMessageDto message) {
        Log.d("receive msg:", message.toString());

        // Any received message, even one of a type not handled below, counts as fresh device data.
        MainApp.getInstance().lastBeidouDataUpdateTime = Calendar.getInstance();

        UserMessage msg = null;
        // Only plain user messages and delivery receipts are handled; any other type only
        // refreshes the timestamp above.
        BoxDataType receivedDataType = BoxMethod.getInstance().getBoxDataType(message);
        if (receivedDataType == BoxDataType.USERMESSAGE) {
            try {
                // If conversion fails, msg stays null, so nothing is stored or reported for this
                // message.
                msg = BoxMethod.getInstance().castCardMessageDtoToUserMessage(message);
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
            if (msg != null) {
                // Incoming messages raise the new-message flag and cache the sender's name, while
                // outgoing ones clear the flag.
                if (msg.getIoType() == IOType.IN) {
                    MainApp.getInstance().setHasNewMessage(true);
                    cacheFromName(msg);
                } else {
                    MainApp.getInstance().setHasNewMessage(false);
                }
                //保存入库
                UserMessage returnMsg = UserMessageDao.getInstance().saveUserMessage(msg);
                //震动并显示通知
                vibrateAndNotify(returnMsg);
                // Listeners receive the object returned by saveUserMessage, not the parsed one, so
                // they see whatever the DAO returned after storing.
                for (AgentListener listener : BeidouHandler.agentListeners) {
                    listener.onReceiveUserMessage(returnMsg);
                }
                // The external forward happens only after the database save, the notification and
                // all listener calls.
                QuariTixUtil.receiveBDMsg(returnMsg);
            }
        }

        if (receivedDataType == BoxDataType.USERMESSAGE_RECEIPT) {
            try {
                // A receipt is mapped to a UserMessage that carries the msgId of the sent message
                // and its new delivery status.
                msg = BoxMethod.getInstance().castCardMessageDtoToReceiptToMappingUserMessage(message);
            } catch (Exception ex) {
                CrashReport.postCatchedException(ex);
            }
            if (msg != null) {
                // Every stored message sharing that msgId gets the receipt's status copied into it
                // and saved again.
                List<UserMessage> sendUserMessages = UserMessageDao.getInstance().getUserMessagesByMsgId(msg.getMsgId());
                if (sendUserMessages != null)
                    sendUserMessages.size();
                for (UserMessage dbUserMessage : sendUserMessages) {
                    dbUserMessage.setDataStatusType(msg.getDataStatusType());
                    UserMessageDao.getInstance().updateUserMessage(dbUserMessage);
                }
                // Listeners get the receipt-derived message rather than the updated database rows.
                for (AgentListener listener : BeidouHandler.agentListeners) {
                    listener.onReceiveUserMessage(msg);
                }
            }
        }
    }

    /*保存MessageFromName*/
    private void cacheFromName(UserMessage userMessage) {
        //若联系人中已有，则不做入库
        if (BoxMethod.isContactPeople(userMessage.getFromNumber())) {
            // Numbers already in the contacts need no cached name.
            return;
        } else {
            // Stores the sender's name under its number for a sender who is not a contact.
            BoxMethod.saveDeleteName(MainApp.getInstance(), userMessage.getFromNumber(), userMessage.getFromName());
        }
    }

    @Override
    public void onBeidouCardInfoReceived(CardInfoDto cardInfoDto) {

        MainApp.getInstance().lastBeidouDataUpdateTime = Calendar.getInstance();

        //更新至MainApp(内存数据)
        MainApp.getInstance().sendFreq = cardInfoDto.getSendFreq();
        // Card number and card type are kept in memory on MainApp for other screens to read.
        MainApp.getInstance().userCardNumber = cardInfoDto.getCardNumber();
        MainApp.getInstance().cardType = cardInfoDto.getCardType();
        //更新至Agent
        for (AgentListener listener : BeidouHandler.agentListeners) {
            listener.onReceiveBeidouCardInfo(cardInfoDto);
        }
    }

    @Override
    public void onBeidouCardZdxxReceived(CardZdxxDto cardZdxxDto) {

        MainApp.getInstance().lastBeidouDataUpdateTime = Calendar.getInstance();

        //更新至MainApp(内存数据)
        MainApp.getInstance().beidouSignal1 = cardZdxxDto.getCardGlzkDto().getBs1();
        // The six raw signal values are copied one-to-one into beidouSignal1 through
        // beidouSignal6.
        MainApp.getInstance().beidouSignal2 = cardZdxxDto.getCardGlzkDto().getBs2();
        MainApp.getInstance().beidouSignal3 = cardZdxxDto.getCardGlzkDto().getBs3();
        MainApp.getInstance().beidouSignal4 = cardZdxxDto.getCardGlzkDto().getBs4();
        MainApp.getInstance().beidouSignal5 = cardZdxxDto.getCardGlzkDto().getBs5();
        MainApp.getInstance().beidouSignal6 = cardZdxxDto.getCardGlzkDto().getBs6();

        // Each Cmp field keeps the larger of a pair, for example bs1=2 and bs2=4 gives
        // beidouSignalCmp1=4; equal values give that same value.
        MainApp.getInstance().beidouSignalCmp1 = cardZdxxDto.getCardGlzkDto()
                .getBs1() > cardZdxxDto.getCardGlzkDto().getBs2() ? cardZdxxDto
                .getCardGlzkDto().getBs1() : cardZdxxDto.getCardGlzkDto().getBs2();
        MainApp.getInstance().beidouSignalCmp2 = cardZdxxDto.getCardGlzkDto()
                .getBs3() > cardZdxxDto.getCardGlzkDto().getBs4() ? cardZdxxDto
                .getCardGlzkDto().getBs3() : cardZdxxDto.getCardGlzkDto().getBs4();
        MainApp.getInstance().beidouSignalCmp3 = cardZdxxDto.getCardGlzkDto()
                .getBs5() > cardZdxxDto.getCardGlzkDto().getBs6() ? cardZdxxDto
                .getCardGlzkDto().getBs5() : cardZdxxDto.getCardGlzkDto().getBs6();
        // Battery value from the same report; all MainApp fields are written before listeners are
        // notified, so they read fresh values.
        MainApp.getInstance().kwh = cardZdxxDto.getkWh();
        //更新至Agent
        for (AgentListener listener : BeidouHandler.agentListeners) {
            listener.onReceiveBeidouZdxx(cardZdxxDto);
        }

    }

    @Override
    public void onBeidouUserIdReceived(String userId) {

        MainApp.getInstance().lastBeidouDataUpdateTime = Calendar.getInstance();

        // The user ID reported by the device is kept as the box serial number.
        MainApp.getInstance().boxSerialNumber = userId;
        for (AgentListener listener : BeidouHandler.agentListeners) {
            listener.onReceiveBeidouUserId(userId);
        }
    }

    @Override
    public void onBeidouFkxxReceived(CardFkxxDto cardFkxxDto) {

        MainApp.getInstance().lastBeidouDataUpdateTime = Calendar.getInstance();

        // When the feedback cannot be mapped to a sent message, no database update happens and
        // listeners are not notified.
        UserMessage sendedUserMessage = BoxMethod.getInstance().castCardFkxxDtoToReceiptToMappingUserMessage(cardFkxxDto);
        if (sendedUserMessage != null)
        {
            UserMessageDao.getInstance().updateUserMessage(sendedUserMessage);
            for (AgentListener listener : BeidouHandler.agentListeners) {
                listener.onReceiveBeidouFkxx(cardFkxxDto);
            }
        }
    }

    @Override
    public void onBeidouCardLocationReceived(CardLocationDto cardLocationDto) {

    }

    @Override
    public void onBeidouCardGlzkReceived(CardGlzkDto cardGlzkDto) {
        // This report only refreshes the timestamp; its contents are not used.
        MainApp.getInstance().lastBeidouDataUpdateTime = Calendar.getInstance();
    }

    @Override
    public void onBeidouLzReceived(String lz) {

    }

    @Override
    public void onBeidouCwxxReceived(String cwxx) {

    }

    @Override
    public void onBeidouLocationReceived(String x, String y) {
        // Coordinates are passed on to listeners as the strings the device sent.
        MainApp.getInstance().lastBeidouDataUpdateTime = Calendar.getInstance();
        for (AgentListener listener : BeidouHandler.agentListeners) {
            listener.onBeidouLocationReceived(x, y);
        }
    }

    @Override
    public void onBeidouCloseReceived(boolean flag) {

    }

    @Override
    public void onBeidouBleSetResultReceived(boolean flag) {

    }

    @Override
    public void onBeidouErrorReceived(String msg, String moduleNum) {
    }

    @Override
    public void onBeidouSOSReceived(String source, String location) {

    }

    @Override
    public void onConnectBleSuccess() {

        MainApp.getInstance().lastBeidouDataUpdateTime = Calendar.getInstance();
        // The heartbeat starts only after the connection succeeds.
        MainApp.getInstance().startHeartBeat();
        for (AgentListener listener : BeidouHandler.agentListeners) {
            listener.onBeidouConnectSuccess();
        }
    }

    @Override
    public void onDisConnectBleSuccess() {
        // Disconnect clears connection state, identity and the six raw signals; sendFreq,
        // cardType, kwh and the Cmp values keep their last values.
        MainApp.getInstance().sentWaitSec = 0;
        MainApp.getInstance().isBeidouConnectNormal = false;
        MainApp.getInstance().boxSerialNumber = null;
        MainApp.getInstance().userCardNumber = null;
        MainApp.getInstance().beidouSignal1 = 0;
        MainApp.getInstance().beidouSignal2 = 0;
        MainApp.getInstance().beidouSignal3 = 0;
        MainApp.getInstance().beidouSignal4 = 0;
        MainApp.getInstance().beidouSignal5 = 0;
        MainApp.getInstance().beidouSignal6 = 0;
        //更新至Agent
        for (AgentListener listener : BeidouHandler.agentListeners) {
            listener.onBeidouDisconnectSuccess();
        }
    }

    @Override
    public void onBeidouOpenSosReceived(boolean flag) {

    }

    @Override
    public void onBeidouVersionReceived(String version) {

    }


    /**
     * Holds the last built notification; each call to addBarInform overwrites it.
     */
    private Notification notification = null;
    private NotificationManager nManager;

    /*添加通知栏*/
    @SuppressLint("NewApi")
    public void addBarInform(UserMessage userMessage, String realName, String contrnt, double longitude, double latitude) {
        Intent it = new Intent(MainApp.getInstance(), MainTabActivity.class);
        // 当设置了 FLAG_ACTIVITY_SINGLE_TOP 标记后，
        // 如果该 Activity 在进程中已经有实例运行，
        // 系统就不会创建新的 Activity 实例，而会复用已有实例
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // 从非 Activity 的 Context 启动 Activity 时需要新任务
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that is updated in place.
        PendingIntent pit = PendingIntent.getActivity(MainApp.getInstance(), 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        //判断是否有经纬度
        String messVal;
        // Both coordinates being exactly zero means no position; a real fix at 0,0 would show the
        // same text.
        if (longitude == 0 && latitude == 0) {
            messVal = "对方没有发送位置";
        } else {
            messVal = "经度:" + CommonMethod.convertToSexagesimal(longitude) + "\t" +
                    "纬度:" + CommonMethod.convertToSexagesimal(latitude);
        }
        // The Builder is used from API 14 upward; older devices use the legacy constructor and set
        // flags directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notification = new Notification.Builder(MainApp.getInstance())
                    .setAutoCancel(true)
                    .setTicker(realName + ":" + contrnt)
                    .setContentTitle(realName + ":\t" + contrnt)
                    .setContentText(messVal)
                    .setContentIntent(pit)
                    .setSmallIcon(R.drawable.kmeblogo)
                    .setLargeIcon(BitmapFactory.decodeResource(MainApp.getInstance().getResources(), R.drawable.quaritix_logo))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis()).build();
        } else {
            notification = new Notification(R.drawable.kmeblogo, realName + ":\t" +
                    contrnt + "\n" + messVal, System.currentTimeMillis());
            notification.defaults = Notification.DEFAULT_ALL;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        nManager = (NotificationManager) MainApp.getInstance().getSystemService(
                Context.NOTIFICATION_SERVICE);
        // A fixed notification id makes each new message replace the previous notification instead
        // of adding another one.
        int id = 100;
        nManager.notify(id, notification);

    }

    private void vibrateAndNotify(UserMessage userMessage) {
        Vibrator vibrator = (Vibrator) MainApp.getInstance().getSystemService(Service.VIBRATOR_SERVICE);
        // Per the Vibrator pattern rules this waits 100 ms, vibrates for 400 ms, and the -1 means
        // the pattern does not repeat.
        vibrator.vibrate(new long[]{100, 400}, -1);
        // When toWhoId is above 6, the notification title uses the sender's number; otherwise it
        // uses the sender's name.
        if (userMessage.getToWhoId() > 6) {
            addBarInform(userMessage, userMessage.getFromNumber(), userMessage.getContent(), userMessage.getLongitude(), userMessage.getLatitude());
        } else {
            addBarInform(userMessage, userMessage.getFromName(), userMessage.getContent(), userMessage.getLongitude(), userMessage.getLatitude());
        }

    }
}
