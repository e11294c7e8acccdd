/*
 * Starts the Cordova web app and holds app-wide state shared with other screens. On creation it
 * opens the local database singleton and may launch the first-run guide. It clears the current
 * chat target and keeps one live instance. It also records any offline chat message passed in,
 * starts the background service and then loads either the login page or launchUrl. The static
 * thread pools and offlineChatEntity are shared through the class. Back exits only on a second
 * press within three seconds, and destruction marks the user logged out and closes the database.
 */
package net.pelvonia.android.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.guid.AppFirstLaunchGuid;
import net.pelvonia.android.services.AppEndListener;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    /**
     * Points at the newest MainActivity; onCreate finishes any earlier one before replacing it.
     */
    public static MainActivity instance = null;

    /**
     * Holds the chat message that came in the launching intent, for other code to pick up after
     * auto-login.
     */
    public static ChatMsgEntity offlineChatEntity = null;

    /**
     * These pools are created when the class loads and shared by any code that reaches them
     * statically.
     */
    public static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    public static ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();

    public static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(5);

    private static ScheduledExecutorService _scheduledThreadPool= Executors.newScheduledThreadPool(1);

    /**
     * Makes a new one-thread scheduler when the old one was shut down, so a caller that shut it
     * down does not break later scheduling.
     */
    public static ScheduledExecutorService getScheduledThreadPool() {
        if(_scheduledThreadPool.isShutdown())
            _scheduledThreadPool = Executors.newScheduledThreadPool(1);
        return _scheduledThreadPool;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cordova's init must run before loadUrl at the end of this method.
        super.init();
        //初始化数据库
        initDataBase();

        //是否需要显示第一次引导对话框
        if (ConfigHelper.getAppNeedFirstNav(this)
                || !ConfigHelper.getCurrentAppVersionName(this).equals(ToolHelper.getAppVersionName(this))) {
            ConfigHelper.setAppNeedFirstNav(this, false);
            ConfigHelper.setCurrentAppVersionName(this, ToolHelper.getAppVersionName(this));

            // The guide is started from a pool thread instead of directly from onCreate.
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    Intent guideIntent = new Intent(MainActivity.this,AppFirstLaunchGuid.class);
                    MainActivity.this.startActivity(guideIntent);
                }
            });
        }

        // Empty strings and notify id 0 mean no chat partner is selected.
        CurrentChatToUser.setUserId("");
        CurrentChatToUser.setUserRealName("");
        CurrentChatToUser.setUserHeadPicUrl("");
        CurrentChatToUser.setLocalHeadFile("");
        CurrentChatToUser.setNotifyId(0);

        // Finishing the earlier instance keeps only one MainActivity alive.
        if (MainActivity.instance != null)
            MainActivity.instance.finish();

        MainActivity.instance = this;

        //判断是否是从离线消息弹出此页面，是则判断是否需自动登录

        ChatMsgEntity entity = (ChatMsgEntity) getIntent().getSerializableExtra("receiveOfflineMessageEntity");
        // An offline-message launch turns on auto-login so the stored message can be opened after
        // signing in.
        if (entity != null) {
            ConfigHelper.setNeedAutoLogin(this,true);
            MainActivity.offlineChatEntity = entity;
            if (ToolHelper.isAppDebugable(this)) {
                Toast.makeText(this, "收到实体", Toast.LENGTH_LONG).show();
            }
        }

        //启动后台服务
        startService(new Intent(this, AppEndListener.class));

        // parseBoolean is true only for "true" in any letter case; any other resource value loads
        // launchUrl.
        if (Boolean.parseBoolean(MainActivity.this.getString(R.string.app_use_signalr))){
            this.loadUrl("file:///android_asset/www/kmeboa/login.html");
        }else {
            //调用CordovaActivity的loadUrl方法来加载指定的URL
            this.loadUrl(launchUrl);
        }
    }

    /**
     * 初始化本地数据库
     */
    public void initDataBase() {
        DBManager.getInstance(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        //退出APP，更改用户登录状态
        ConfigHelper.setCurrentUserLoginStatus(this,false);
        DBManager.getInstance(this).closeDB();
        // Closing and then releasing the singleton makes the next getInstance open a new database.
        DBManager.releaseInstance();
        if (ToolHelper.isAppDebugable(this)) {
            Toast.makeText(this, "SignalR后台程序被Destory", Toast.LENGTH_LONG).show();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private int isWantToExitClickTimes = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // First press shows the hint and starts a 3000 ms reset. A second press inside that
            // window reaches 2, cancels all notifications and finishes; after the window the count
            // is back to 0 and the hint shows again.
            if (isWantToExitClickTimes == 0)
                Toast.makeText(this, "再点击一次退出系统", Toast.LENGTH_SHORT).show();
            isWantToExitClickTimes++;
            if (isWantToExitClickTimes == 1) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        isWantToExitClickTimes = 0;
                    }
                }, 3000);
            }
            if (isWantToExitClickTimes == 2) {

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                finish();
            }
            // Returning true consumes the back key so the default handling never closes the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
