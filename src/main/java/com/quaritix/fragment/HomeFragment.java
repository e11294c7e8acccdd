/*
 * Runs a home screen with three live parts: a compass driven by the orientation sensor, a GPS
 * panel with position, altitude and sun times, and a box status panel that switches between a
 * connect prompt and live readings. While isRefreshing is set, a background loop posts
 * refreshStatus to the UI thread once a second. refreshStatus reads connection, signal, power,
 * frequency and wait values from the MainApp singleton and redraws the panels. The compass runs
 * its own 20 ms Handler chain, started in onResume and stopped in onPause, which eases mDirection
 * toward the mTargetDirection that the sensor listener writes. Bluetooth linking goes through
 * MainApp and BeidouHandler, and SharedPreferences flags decide when the first-run guide popups
 * appear.
 */
package com.quaritix.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.activity.BeidouSignalActivity;
import com.quaritix.activity.CompassViewActivity;
import com.quaritix.service.BeidouHandler;
import com.quaritix.util.QuariTixUtil;
import com.quaritix.util.SunRiseSet;
import com.quaritix.view.BleLinkPopupwindow;
import com.quaritix.view.CompassView;
import com.quaritix.view.GuideStpePopuWinodow;
import com.quaritix.view.TextProgressDialog;
import com.valledex.util.CommonMethod;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.oa.R;

/**
 * Every clickable view registers this fragment as its listener, so all taps go through the single
 * switch in onClick.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private final static String SHAREDPREFERENCES_FIRSTSTEP = "first_step";
    private final static String SHAREDPREFERENCES_GUIDESTEP = "guide_step";
    private final static String SHAREDPREFERENCES_LINKBLE = "first_linkble";
    private SensorManager mSensorManager;
    private boolean isFirstLinkble;
    private TextView directionTextView;
    private TextView degreeTextView;
    //指南针连接时
    private TextView directionTextView_link;
    private TextView degreeTextView_link;
    private CompassView compassImageView_link;
    private LinearLayout home_ll_link;
    private RelativeLayout home_rl_compass;
    private RelativeLayout home_rl_signal;
    private RelativeLayout home_rl_signal_link;
    private ImageView signal1ImageView;
    private ImageView signal2ImageView;
    private ImageView signal3ImageView;
    private ImageView signal4ImageView;
    private ImageView signal5ImageView;
    private ImageView signal6ImageView;

    private TextView longitudeTextView;
    private TextView latitudeTextView;
    private TextView altitudeTextView;
    private TextView sunriseTextView;
    private TextView sunsetTextView;
    private String longitudeStr;
    private String latitudeStr;
    private ImageView boxConnectStateImageView;
    private TextView boxConnectStateTextView;
    private Button connectBleButton;
    private Button disconnectBleButton;
    private ViewGroup connectViewGroup;
    private RelativeLayout functionLayout;
    private boolean isSend = false;
    private boolean isFirstInStep;
    private boolean isFirstStep;
    /**
     * onItemClick reads the device by list position, so each entry here must stay at the same
     * index as its row in deviceAdapter.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> deviceAdapter;
    private ListView listViewDevices;
    /**
     * Set true when a connect tap has to switch the adapter on first, instead of showing the link
     * popup.
     */
    boolean waitForBlutooth = false;
    private AlertDialog bluetoothDeviceDlg;
    private TextProgressDialog waitProgressDlg;
    private SensorEventListener mOrientationSensorEventListener;
    private CompassView compassImageView;
    private Sensor mOrientationSensor;

    private long timestamp = 0;
    private int counter = 0;

    private Button saySafeButton;

    private TextView boxStateTextView;
    private TextView boxPowerTextView;
    private TextView boxFreqTextView;
    private TextView boxSerialNumberTextView;
    /**
     * Guard and loop condition for autoRefresh. Clearing it ends the background loop within about
     * a second. Disconnect, the disconnect dialog and onDestroy clear it.
     */
    public boolean isRefreshing = false;
    private Button offlineMsgButton;
    public static int beidouSignal;
    public GuideStpePopuWinodow guideStepPopuWinodow;
    /**
     * True from initCompassView until onResume, and again after onPause. The compass updater stops
     * rescheduling itself while it is true.
     */
    private boolean mStopDrawing;
    private View guideStepView;
    private LocationListener gpsListener;

    /**
     * Angle currently drawn on both compass views, always kept in [0, 360) by normalizeDegree.
     */
    private float mDirection;
    /**
     * Latest sensor azimuth, negated and normalized, so a heading of 90 is stored as 270.
     */
    private float mTargetDirection;
    private AccelerateInterpolator mInterpolator;

    protected Runnable mCompassViewUpdater;
    protected final Handler mHandler;
    /**
     * Gap in degrees above which the updater uses 0.4 as the interpolation input instead of 0.3.
     */
    private final float MAX_ROATE_DEGREE = 1.0f;
    private LinearLayout home_linearLayout_head;
    public HomeFragment() {
        // For the orientation sensor, values[0] is the azimuth. It is negated so the dial turns
        // against the heading: azimuth 90 gives -90, which normalizes to 270.
        mOrientationSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float direction = event.values[0] * -1.0f;
                mTargetDirection = normalizeDegree(direction);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // A Handler built with no Looper binds to the Looper of the thread that constructs the
        // fragment, so the updater always runs there.
        mHandler = new Handler();
        // Each run moves the dial part of the way, refreshes the labels and reposts itself 20 ms
        // later. The chain ends when the guard fails or onPause removes the callback.
        mCompassViewUpdater = new Runnable() {
            @Override
            public void run() {
                if (compassImageView_link != null || (compassImageView != null && !mStopDrawing)) {
                    if (mDirection != mTargetDirection) {

                        // calculate the short routine
                        float to = mTargetDirection;
                        // Takes the short way round. With mDirection 350 and target 10, the gap is
                        // -340, so to becomes 370 and the dial turns +20 through 0 instead of
                        // -340.
                        if (to - mDirection > 180) {
                            to -= 360;
                        } else if (to - mDirection < -180) {
                            to += 360;
                        }

                        // limit the max speed to MAX_ROTATE_DEGREE
                        float distance = to - mDirection;
                        // The full gap picks the interpolation input. The step itself
                        // is always a fraction of the full gap (to - mDirection). With the default
                        // AccelerateInterpolator (t squared), 0.4 gives 0.16 and 0.3 gives 0.09.
                        // So a 20 degree gap moves 3.2 degrees per frame, and a 0.5 degree gap
                        // moves 0.045.
                        if (Math.abs(distance) > MAX_ROATE_DEGREE) {
                            distance = distance > 0 ? MAX_ROATE_DEGREE : (-1.0f * MAX_ROATE_DEGREE);
                        }

                        // need to slow down if the distance is short
                        mDirection = normalizeDegree(mDirection
                                + ((to - mDirection) * mInterpolator.getInterpolation(Math
                                .abs(to - mDirection) > MAX_ROATE_DEGREE ? 0.4f : 0.3f)));
                        compassImageView.updateDirection(mDirection);
                        compassImageView_link.updateDirection(mDirection);
                    }

                    // The labels follow mTargetDirection, so the text shows the new reading at
                    // once while the dial is still easing toward it.
                    updateDirection();

                    mHandler.postDelayed(mCompassViewUpdater, 20);
                }
            }
        };
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void InitViews() {
        // Created before the other init calls, because the back-key listener in InitDatas and
        // refreshStatus both use this dialog.
        waitProgressDlg = new TextProgressDialog(getActivity());

        connectBleButton = (Button) rootView.findViewById(R.id.home_button_connect);
        connectViewGroup = (RelativeLayout) rootView.findViewById(R.id.home_layout_connect);
        functionLayout = (RelativeLayout) rootView.findViewById(R.id.home_layout_function);

        disconnectBleButton = (Button) rootView.findViewById(R.id.home_button_disconnect);
        disconnectBleButton.setOnClickListener(this);

        offlineMsgButton = (Button) rootView.findViewById(R.id.home_button_offlinemsg);
        offlineMsgButton.setOnClickListener(this);

        // connectBleButton must already be found here, because BleToothLinkinitViews attaches its
        // click listener.
        initBeiDouStatusView();
        initCompassView();
        initGPSViews();
        BleToothLinkinitViews();
        initPopuView();
        // Sets the first layout from the shared connection flag. Only the connected case starts
        // the refresh loop here; otherwise it starts on a connect tap or in showContent.
        if (MainApp.getInstance().isBeidouConnectNormal) {
            connectViewGroup.setVisibility(View.GONE);
            functionLayout.setVisibility(View.VISIBLE);
            autoRefresh();
        } else {
            connectViewGroup.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void InitDatas() {
        refreshGPSState();

        waitProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Acts only on ACTION_UP, so one back press cancels the link once. Returning true
                // consumes every key, so back never dismisses the dialog the default way.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    cancelLink();
                }
                return true;
            }
        });
    }

    @Override
    public void showContent() {

        // autoRefresh returns at once if the loop is already running, so calling this repeatedly
        // starts no second loop.
        autoRefresh();
    }

    @Override
    public void onBeidouLocationReceived(String lon, String lat) {

    }

    @Override
    public void onBeidouConnectSuccess() {
        // The base handler runs only while the status loop is active.
        if (isRefreshing) {
            super.onBeidouConnectSuccess();
        }
        // The key defaults to true when it is absent, so the guide is treated as pending until
        // something stores false under "isFirstLinkble".
        SharedPreferences first = getActivity().getSharedPreferences("first_linkble", Context.MODE_PRIVATE);
        isFirstLinkble = first.getBoolean("isFirstLinkble", true);
        if (isFirstInStep&&isFirstLinkble){
            guideStepView = rootView.findViewById(R.id.home_layout_main_id);
            // Polls until the root layout has been measured (width > 0): first after 300 ms, then
            // every 100 ms. It builds the guide only if no guide popup exists yet.
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (guideStepView.getWidth() > 0) {
                        if (guideStepPopuWinodow == null) {

                            initGuideStpeView();
                        }
                    } else {
                        mHandler.postDelayed(this, 100);
                    }
                }
            }, 300);
        }
        // Connected now, so the wait dialog and the link popup are closed.
        waitProgressDlg.cancel();

        if (bleLinkPopupwindow != null) {
            bleLinkPopupwindow.dismiss();
        }
    }

    public void cancelLink() {
        if (waitProgressDlg.isShowing()) {
            waitProgressDlg.cancel();
        }
        Toast.makeText(getActivity(), "连接已取消", Toast.LENGTH_SHORT).show();
        // Cleared before disconnecting, so the next refreshStatus tick does not show the wait
        // dialog again.
        MainApp.getInstance().isRepeatConnecting = false;
        BeidouHandler.getInstance().disConnectBle();
    }

    /**
     * Asks for confirmation. Confirming disconnects and stops the refresh loop; cancelling only
     * closes the dialog.
     */
    private void creatDisconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("确定断开蓝牙?").
                setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BeidouHandler.getInstance().disConnectBle();
                        isRefreshing = false;

                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                    }
                }).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mOrientationSensor is null when the device has no such sensor. Then nothing is
        // registered and mTargetDirection keeps its last value.
        if (mOrientationSensor != null) {
            mSensorManager.registerListener(mOrientationSensorEventListener,
                    mOrientationSensor, android.hardware.SensorManager.SENSOR_DELAY_GAME);
        }
        // Cleared before posting, so the updater's guard passes on its first run.
        mStopDrawing = false;
        mHandler.postDelayed(mCompassViewUpdater, 20);
        refreshGPSState();
        //读取人机交互界面引导标志
        SharedPreferences isFirstInGuideStep = MainApp.getInstance().getSharedPreferences("guide_step", Context.MODE_PRIVATE);
        isFirstInStep = isFirstInGuideStep.getBoolean("isFirstInStep", true);
        //读取连接蓝牙界面引导标志
        SharedPreferences isFirstStep = MainApp.getInstance().getSharedPreferences("first_step", Context.MODE_PRIVATE);
        this.isFirstStep = isFirstStep.getBoolean("isFirstStep", true);

        if (isFirstInStep && this.isFirstStep) {
            //进行连接蓝牙界面引导
            setGuidStepLinkBLE();
            initGuideStpeView();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mStopDrawing = true;
        // Removing the pending runnable ends the 20 ms chain. mStopDrawing also stops a run that
        // is already executing from reposting.
        mHandler.removeCallbacks(mCompassViewUpdater);
        if (gpsListener != null) {
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsListener);
        }
        if (mOrientationSensor != null) {
            mSensorManager.unregisterListener(mOrientationSensorEventListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The background loop sees this on its next check and returns.
        isRefreshing = false;
    }

    /**
     * The six signal bars bound here are the "_link" views, which are only visible while the box
     * is connected.
     */
    private void initBeiDouStatusView() {

        home_linearLayout_head = (LinearLayout) rootView.findViewById(R.id.home_linearLayout_head);
        home_ll_link = (LinearLayout) rootView.findViewById(R.id.home_ll_link);
        home_rl_compass = (RelativeLayout) rootView.findViewById(R.id.home_rl_compass);
        home_rl_signal = (RelativeLayout) rootView.findViewById(R.id.home_rl_signal);
        home_rl_signal_link = (RelativeLayout) rootView.findViewById(R.id.home_rl_signal_link);
        signal1ImageView = (ImageView) rootView.findViewById(R.id.home_imageview_signal1_link);
        signal2ImageView = (ImageView) rootView.findViewById(R.id.home_imageview_signal2_link);
        signal3ImageView = (ImageView) rootView.findViewById(R.id.home_imageview_signal3_link);
        signal4ImageView = (ImageView) rootView.findViewById(R.id.home_imageview_signal4_link);
        signal5ImageView = (ImageView) rootView.findViewById(R.id.home_imageview_signal5_link);
        signal6ImageView = (ImageView) rootView.findViewById(R.id.home_imageview_signal6_link);
        home_rl_signal_link.setOnClickListener(this);


        boxConnectStateImageView = (ImageView) rootView.findViewById(R.id.home_imageview_boxconnectstate);
        boxConnectStateTextView = (TextView) rootView.findViewById(R.id.home_textview_boxconnectstate);

        boxStateTextView = (TextView) rootView.findViewById(R.id.home_textview_boxsignalstate);
        boxPowerTextView = (TextView) rootView.findViewById(R.id.home_textview_boxPower);
        boxFreqTextView = (TextView) rootView.findViewById(R.id.home_textview_freq);
        boxSerialNumberTextView = (TextView) rootView.findViewById(R.id.home_textview_boxSerialNumber);
    }

    /**
     * Starts at most one refresh loop at a time. The flag is set on the calling thread before the
     * task starts, so a second call made right away returns early.
     */
    private void autoRefresh() {
        if (isRefreshing) {
            return;
        }

        this.isRefreshing = true;

        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... strings) {

                // Runs on a pool thread and touches views only through runOnUiThread, one post per
                // pass.
                while (isRefreshing) {

                    try {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshStatus();
                            }
                        });

                        // Posts are one second apart, so the panel can lag the shared state by up
                        // to about a second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        CrashReport.postCatchedException(e);
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Redraws the whole status area from MainApp fields. The disconnected branch shows the connect
     * prompt and placeholders; the connected branch shows the live readings.
     */
    private void refreshStatus() {

        if (!MainApp.getInstance().isBeidouConnectNormal) {
            // A reconnect in progress shows the wait dialog. Once connected, the other branch
            // closes it.
            if (MainApp.getInstance().isRepeatConnecting)
            {
                waitProgressDlg.show();
            }
            boxConnectStateImageView.setImageResource(R.drawable.link_out);
            boxConnectStateImageView.setVisibility(View.VISIBLE);
            boxConnectStateTextView.setVisibility(View.VISIBLE);

            home_rl_compass.setVisibility(View.VISIBLE);
            home_rl_signal.setVisibility(View.VISIBLE);
            home_ll_link.setVisibility(View.GONE);

            boxConnectStateTextView.setText("盒子未连接");
            boxStateTextView.setText("未知");
            boxStateTextView.setTextColor(getResources().getColor(R.color.unlink));
            boxPowerTextView.setText("未知");
            boxFreqTextView.setText("未知");
            boxSerialNumberTextView.setText("未知");

            boxStateTextView.setText("未知");
            signal1ImageView.setImageResource(R.drawable.signal_bad0);
            signal2ImageView.setImageResource(R.drawable.signal_bad0);
            signal3ImageView.setImageResource(R.drawable.signal_bad0);
            signal4ImageView.setImageResource(R.drawable.signal_bad0);
            signal5ImageView.setImageResource(R.drawable.signal_bad0);


            // Zeroes the shared signal levels, so stale bars are not drawn when a later connection
            // starts.
            MainApp.getInstance().beidouSignal1 = 0;
            MainApp.getInstance().beidouSignal2 = 0;
            MainApp.getInstance().beidouSignal3 = 0;
            MainApp.getInstance().beidouSignal4 = 0;
            MainApp.getInstance().beidouSignal5= 0;
            MainApp.getInstance().beidouSignal6 = 0;

            connectViewGroup.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.GONE);

        } else {
            if (waitProgressDlg.isShowing()) {
                waitProgressDlg.cancel();
            }

            boxConnectStateImageView.setVisibility(View.GONE);
            boxConnectStateTextView.setVisibility(View.GONE);
            home_rl_compass.setVisibility(View.GONE);
            home_rl_signal.setVisibility(View.GONE);
            home_ll_link.setVisibility(View.VISIBLE);

            boxStateTextView.setText("空闲");
            boxStateTextView.setTextColor(getResources().getColor(R.color.islink));
            // A null or empty serial number shows the "reading" placeholder until the value
            // arrives.
            if(MainApp.getInstance().boxSerialNumber!=null&&!MainApp.getInstance().boxSerialNumber.equals("")) {
                boxSerialNumberTextView.setText(MainApp.getInstance().boxSerialNumber);
            }
            else
            {
                boxSerialNumberTextView.setText("正在读取");
            }
            connectViewGroup.setVisibility(View.GONE);
            functionLayout.setVisibility(View.VISIBLE);

            // signal level drawables are consecutive resources starting at this id
            signal1ImageView.setImageResource(R.drawable.signal_good0 + MainApp.getInstance().beidouSignal1);
            signal2ImageView.setImageResource(R.drawable.signal_good0 + MainApp.getInstance().beidouSignal2);
            signal3ImageView.setImageResource(R.drawable.signal_good0 + MainApp.getInstance().beidouSignal3);
            signal4ImageView.setImageResource(R.drawable.signal_good0 + MainApp.getInstance().beidouSignal4);
            signal5ImageView.setImageResource(R.drawable.signal_good0 + MainApp.getInstance().beidouSignal5);
            signal6ImageView.setImageResource(R.drawable.signal_good0 + MainApp.getInstance().beidouSignal6);
            // Power is shown as the raw value with a percent sign, so 80 gives "80 %".
            boxPowerTextView.setText(String.valueOf(MainApp.getInstance().kwh + " %"));
            // Both -1 and 0 leave the frequency blank. Any other value is shown in seconds, so 60
            // gives "60 s".
            if(MainApp.getInstance().sendFreq==-1||MainApp.getInstance().sendFreq==0)
            {
                boxFreqTextView.setText("");
            }
            else {
                boxFreqTextView.setText(String.valueOf(MainApp.getInstance().sendFreq) + " s");
            }
            String beidouState = "空闲";
            // A nonzero wait count shows busy with the count, so 12 gives "忙碌(12)". Otherwise the
            // state stays idle.
            if (MainApp.getInstance().sentWaitSec != 0) {
                beidouState = "忙碌(" + String.valueOf(MainApp.getInstance().sentWaitSec) + ")";
            }
            boxStateTextView.setText(beidouState);

            // The sum is stored in a static field, so it is shared by every HomeFragment. Bars are
            // redrawn here only when the sum exceeds QuariTixUtil.minSignal.
            beidouSignal = MainApp.getInstance().beidouSignalCmp1 + MainApp.getInstance().beidouSignalCmp2 + MainApp.getInstance().beidouSignalCmp3;
            if (beidouSignal > QuariTixUtil.minSignal) {
                signal1ImageView.setImageResource(R.drawable.signal_good0 + MainApp.getInstance().beidouSignal1);
                signal2ImageView.setImageResource(R.drawable.signal_good0 + MainApp.getInstance().beidouSignal2);
                signal3ImageView.setImageResource(R.drawable.signal_good0 + MainApp.getInstance().beidouSignal3);
                signal4ImageView.setImageResource(R.drawable.signal_good0 + MainApp.getInstance().beidouSignal4);
                signal5ImageView.setImageResource(R.drawable.signal_good0 + MainApp.getInstance().beidouSignal5);
                signal6ImageView.setImageResource(R.drawable.signal_good0 + MainApp.getInstance().beidouSignal6);
            }


        }
    }

    /**
     * Resets both angles to 0 and keeps drawing stopped until onResume clears mStopDrawing.
     */
    private void initCompassView() {

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        directionTextView = (TextView) rootView.findViewById(R.id.home_textview_direction);
        degreeTextView = (TextView) rootView.findViewById(R.id.home_textview_degree);

        directionTextView_link = (TextView) rootView.findViewById(R.id.home_textview_direction_link);
        degreeTextView_link = (TextView) rootView.findViewById(R.id.home_textview_degree_link);

        compassImageView = (CompassView) rootView.findViewById(R.id.home_imageview_compass);
        compassImageView_link = (CompassView) rootView.findViewById(R.id.home_imageview_compass_link);

        compassImageView.setOnClickListener(this);
        compassImageView_link.setOnClickListener(this);

        mDirection = 0.0f;
        mTargetDirection = 0.0f;
        mInterpolator = new AccelerateInterpolator();
        mStopDrawing = true;

        initSensor();
    }

    private void initSensor() {
        // getDefaultSensor returns null when the device lacks this sensor type. onResume and
        // onPause check for that before registering or unregistering.
        mOrientationSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ORIENTATION);
    }

    /**
     * Adding 720 keeps every input from -720 upward non-negative before %, so the result falls in
     * [0, 360). For example, -90 becomes 630 % 360 = 270, and 370 becomes 1090 % 360 = 10.
     */
    private float normalizeDegree(float degree) {
        return (degree + 720) % 360;
    }

    private void updateDirection() {

        // Negating undoes the negation in the sensor listener, giving the heading back. A target
        // of 270 becomes -270, then 450 % 360 = 90, which shows "E" and "90".
        float direction = normalizeDegree(mTargetDirection * -1.0f);
        // The ranges overlap, so the order of checks decides. E takes 22.5 to 157.5 exclusive, W
        // takes 202.5 to 337.5 exclusive, S takes 157.5 to 202.5 inclusive, and N takes the rest.
        // So 22.5 shows N and 157.5 shows S.
        if (direction > 22.5f && direction < 157.5f) {
            directionTextView.setText("E");
            directionTextView_link.setText("E");
        } else if (direction > 202.5f && direction < 337.5f) {
            directionTextView.setText("W");
            directionTextView_link.setText("W");
        } else if (direction > 112.5f && direction < 247.5f) {
            directionTextView.setText("S");
            directionTextView_link.setText("S");
        } else if (direction < 67.5f || direction > 292.5f) {
            directionTextView.setText("N");
            directionTextView_link.setText("N");
        }
        // The int cast truncates, so 89.9 shows "89".
        degreeTextView.setText(String.valueOf((int) direction));
        degreeTextView_link.setText(String.valueOf((int) direction));


    }

    private void initGPSViews() {
        longitudeTextView = (TextView) rootView.findViewById(R.id.home_textview_longitude);
        latitudeTextView = (TextView) rootView.findViewById(R.id.home_textview_latitude);
        altitudeTextView = (TextView) rootView.findViewById(R.id.home_textview_altitude);
        sunriseTextView = (TextView) rootView.findViewById(R.id.home_textview_sunrise);
        sunsetTextView = (TextView) rootView.findViewById(R.id.home_textview_sunset);
    }

    /**
     * getBestProvider with enabledOnly true returns null when no provider matches and is enabled.
     * Each call replaces the previous location listener, which onPause also removes.
     */
    public void refreshGPSState() {


        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        //获得最好的定位效果
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(true);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
       // enabledOnly is true, so only a provider that is switched on can be picked. The choice is
       // made before the permission prompt runs.
       final String provider = manager.getBestProvider(criteria, true);

        PermissionsUtil.requestPermission(getActivity(), new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permissions) {
                if (gpsListener != null) {
                    manager.removeUpdates(gpsListener);
                }
                if (provider == null) {
                    return;
                }
                // Updates both the screen and the shared GPS fields in MainApp on each fix.
                gpsListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (location == null) {
                            Toast.makeText(getActivity(), "没有位置", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        longitudeStr = CommonMethod.convertToSexagesimal(location.getLongitude());
                        latitudeStr = CommonMethod.convertToSexagesimal(location.getLatitude());
                        double altitudeValue = location.getAltitude();

                        // Altitude is rounded to one decimal for both the label and
                        // MainApp.gpsAltitude.
                        String altitude = String.valueOf(CommonMethod.myRound(altitudeValue, 1));
                        String sunrise = SunRiseSet.getSunrise(location, Calendar.getInstance());
                        String sunset = SunRiseSet.getSunset(location, Calendar.getInstance());

                        longitudeTextView.setText(longitudeStr);
                        latitudeTextView.setText(latitudeStr);
                        altitudeTextView.setText(altitude + " m");
                        sunriseTextView.setText(sunrise);
                        sunsetTextView.setText(sunset);
                        MainApp.getInstance().gpsAltitude = CommonMethod.myRound(altitudeValue, 1);
                        MainApp.getInstance().gpsLongitude = location.getLongitude();
                        MainApp.getInstance().gpsLatitude = location.getLatitude();

                        // Speed is rounded to two decimals before it is stored as a float.
                        MainApp.getInstance().gpsSpeed = (float) CommonMethod.myRound(location.getSpeed(), 2);
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {

                    }

                    @Override
                    public void onProviderEnabled(String s) {

                    }

                    @Override
                    public void onProviderDisabled(String s) {

                    }
                };
                // minTime of 1 ms and minDistance of 1 m ask for fixes about as often as the
                // provider delivers them.
                manager.requestLocationUpdates(provider, 1, (float) 1.0, gpsListener);
            }

            @Override
            public void permissionDenied(@NonNull String[] permissions) {

            }
        }, Manifest.permission.ACCESS_FINE_LOCATION);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.home_button_connect:
                if (!MainApp.getInstance().isBeidouConnectNormal) {
                    // enable() only starts turning the adapter on, so this tap shows no popup. The
                    // flag records that the link is still pending.
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        BluetoothAdapter.getDefaultAdapter().enable();
                        waitForBlutooth = true;
                    } else {
                        BleToothLinkPopuView();
                    }
                    // Starts the status loop in both cases, so the panel switches over as soon as
                    // the connection succeeds.
                    autoRefresh();
                }
                break;
            case R.id.home_button_disconnect:
                if (MainApp.getInstance().isBeidouConnectNormal) {
                    // The flags are cleared before disconnecting, so the redraw below takes the
                    // disconnected branch.
                    MainApp.getInstance().isBeidouConnectNormal = false;
                    isRefreshing = false;
                    MainApp.getInstance().isRepeatConnecting = false;
                    BeidouHandler.getInstance().disConnectBle();


                } else {
                    creatDisconnectDialog();

                }
                // Redraws at once. In the connected case the loop has just been told to stop, so
                // it would not update the screen.
                refreshStatus();
                break;
            case R.id.home_button_offlinemsg:
                if (MainApp.getInstance().isBeidouConnectNormal) {
                    QuariTixUtil.requestMsg(getActivity());
                }
                break;
            case R.id.home_imageview_compass:
                Intent intent = new Intent();
                intent.setClass(getActivity(), CompassViewActivity.class);
                startActivity(intent);
                break;
            case R.id.home_imageview_compass_link:
                Intent intent_link = new Intent();
                intent_link.setClass(getActivity(), CompassViewActivity.class);
                startActivity(intent_link);
                break;
            case R.id.home_rl_signal_link:
                startActivity(new Intent(getActivity(), BeidouSignalActivity.class));
                break;
        }
    }

    /**
     * Prompts only when the GPS provider is off. The positive button opens the system location
     * settings with request code 0.
     */
    private void openGPSSetting() {
        LocationManager mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean ok = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!ok) {
            new AlertDialog.Builder(getActivity()).setMessage("检测到GPS未开启，建议打开，以获取位置信息")
                    .setPositiveButton("打开", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Clearing the reference lets the null check in onBeidouConnectSuccess build a new guide popup
     * later.
     */
    public void setNull() {
        guideStepPopuWinodow = null;
    }

    //初始化人机交互界面弹出框
    private void GuideStepPopuView() {
        // Dims the activity window to alpha 0.5 while the popup is up. The dismiss listener
        // restores it to 1.
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        params.alpha = 0.5f;
        getActivity().getWindow().setAttributes(params);
        guideStepPopuWinodow = new GuideStpePopuWinodow(getActivity(), this, itemsOnClick);
        guideStepPopuWinodow.showAtLocation((View) getActivity().findViewById(R.id.home_layout_main_id), Gravity.CENTER, 0, 0);
        guideStepPopuWinodow.update();

        guideStepPopuWinodow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
                //读取人机交互界面引导标志
                SharedPreferences isFirstInGuideStep = MainApp.getInstance().getSharedPreferences("guide_step", Context.MODE_PRIVATE);
                // Read again from preferences rather than using the cached field. When it is
                // false, the GPS settings prompt follows.
                isFirstInStep = isFirstInGuideStep.getBoolean("isFirstInStep", true);
                if (!isFirstInStep) openGPSSetting();
            }
        });
    }

    /**
     * Waits for the root layout to be measured before showing the guide popup: first after 300 ms,
     * then every 100 ms.
     */
    private void initGuideStpeView() {
        guideStepView = rootView.findViewById(R.id.home_layout_main_id);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (guideStepView.getWidth() > 0) {

                    GuideStepPopuView();


                } else {
                    handler.postDelayed(this, 100);
                }
            }
        }, 300);
    }

    /**
     * Writes false under the key "isFirstLinkBLEble" in the "first_linkble" preferences file,
     * using a synchronous commit.
     */
    private void setGuidStepLinkBLE() {
        SharedPreferences.Editor editor;

        SharedPreferences guideStep;

        guideStep = MainApp.getInstance().getSharedPreferences("first_linkble", Context.MODE_PRIVATE);

        editor = guideStep.edit();
        editor.putBoolean("isFirstLinkBLEble", false);
        editor.commit();
    }


    //获取按钮响应
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };

    private BleLinkPopupwindow bleLinkPopupwindow;

    /**
     * Builds the device-search dialog once. Its cancel button runs cancelLink, and touching
     * outside does not close it.
     */
    private void BleToothLinkinitViews() {
        listViewDevices = new ListView(getActivity());
        bluetoothDeviceDlg = new AlertDialog.Builder(getActivity()).setTitle("搜索设备").setView(listViewDevices).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               cancelLink();
            }
        }).create();
        deviceAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        bluetoothDeviceDlg.setCanceledOnTouchOutside(false);
        connectBleButton.setOnClickListener(this);
        listViewDevices.setAdapter(deviceAdapter);
        listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped row index picks the device. Its address is stored in MainApp before
                // connecting, and the wait dialog stays up until a connection success or
                // cancelLink closes it.
                MainApp.getInstance().bleaddress = devices.get(i).getAddress();
                bluetoothDeviceDlg.cancel();
                waitProgressDlg.show();
                MainApp.getInstance().startConnectBle();
            }
        });
    }

    private void BleToothLinkPopuView() {
        // Same dimming pattern as the guide popup: alpha 0.5 while shown, restored to 1 on
        // dismiss.
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        params.alpha = 0.5f;
        getActivity().getWindow().setAttributes(params);
        bleLinkPopupwindow = new BleLinkPopupwindow(getActivity(), itemsOnClick);
        bleLinkPopupwindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        bleLinkPopupwindow.update();

        bleLinkPopupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // hadIntercept is only ever true in this class, so this always returns false.
        return !hadIntercept;
    }

    private boolean hadIntercept = true;

    private void initPopuView() {

    }
}
