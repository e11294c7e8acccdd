/*
 * Runs the overtime clock-in and clock-out screen. On open, a worker thread fetches work places,
 * their valid map points, clock rules, today's overtime records and the server time, and the
 * result fills a place spinner. Choosing a place draws circles around its valid points, and each
 * location fix enables the button only when the user is inside a circle and no warning is showing.
 * The button sends a first record or, after a confirm dialog, a closing record whose overtime
 * hours come from the first record's time; that record is posted directly, after a face check, or
 * through an approval screen. Worker threads report back through three main-thread Handlers, and
 * the closeMe flag decides whether onPause finishes the screen.
 */
package net.pelvonia.android.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.baiduai.face.FaceIdentifyCallback;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkSignInPlace;
import net.pelvonia.android.domain.WorkSignInPlaceRules;
import net.pelvonia.android.domain.WorkSignInRecordData;
import net.pelvonia.android.domain.WorkSignInValidPoint;
import net.pelvonia.android.menus.OverWorkSignInTopRightMenu;
import net.pelvonia.android.overwork.AppOverWorkList;
import net.pelvonia.android.overwork.AppOverWorkTemporaryApply;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOverWorkSignIn extends BaseActivity {
    //声明LocationClient类
    private LocationClient mLocClient;
    /**
     * Registered with the location client in initMap. Each fix it receives re-runs the range check
     * and sets the button's enabled state on the UI thread.
     */
    public MyLocationListenner myListener = new MyLocationListenner();

    /**
     * Only NORMAL and FOLLOWING are ever assigned in this file. The map-type button toggles
     * between them, and moveToSelectedWorkPlace forces NORMAL before it moves the camera.
     */
    private MyLocationConfiguration.LocationMode mCurrentMode;
    /**
     * Marker icon shared by every valid-point marker. It is recycled in onDestroy, so it cannot be
     * drawn after the screen is destroyed.
     */
    BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
    private MapView mMapView;
    /**
     * Stays null until initMap runs. On Android M and later that waits for the permission grant,
     * so the spinner listener checks for null before drawing.
     */
    private BaiduMap mBaiduMap;

    /**
     * Cleared by the first non-null fix, so the camera centers on the user once. Later fixes move
     * only the location dot.
     */
    private boolean isFirstLoc = true;// 是否首次定位
    private Spinner mySpinner;//选择的上班地点
    private TextView mCurrentPosition;//当前位置
    private TextView mCurrentState;//当前状态
    private TextView mCurrentServerTime;//当前服务器时间
    private TextView txtTitle;//标题
    private TextView txtInvalidInfo;//设备不合法提示信息
    private Button mBtnSignIn;//签到按钮
    private Button btnMapViewType;//地图显示类型
    private TextView txtRecord1;//第1条记录
    private TextView txtRecord2;//第2条记录
    private TextView txtRecord3;//第3条记录
    private EditText txtRemark;//备注
    /**
     * These two fields hold the pending request body and its operation name while the face-check
     * activity runs, so onActivityResult can hand them to signInToServer2 afterwards.
     */
    String signInParam;
    String signInState;

    private WorkSignInPlace currentSelectedWorkPlace;//当前选择的工作地点
    private LatLng currentMyLocation;//当前我的坐标
    /**
     * Set by renderSignButtonState to the sign-in or sign-out word, which is spliced into the
     * range status text. It stays empty until the first location fix arrives.
     */
    private String currentButtonState;//当前按钮所执行的状态
    private String currentDate;//当前日期
    /**
     * Server clock in milliseconds. It is seeded from ServerTime in the download, and each tick
     * advances it by 1000 right after it is displayed, so between ticks it is one second ahead of
     * the time on screen.
     */
    private long currentServerMiliSecond;//当前服务器时间
    /**
     * Filled from the server's IsOffDutyDay flag. On off-duty days renderOverlay skips the
     * before-end-of-work block, and records are sent with isOffDutyDay 1.
     */
    private boolean isWeekend;//今天是否是周末
    private ProgressDialog mainPd; //加载数据时的滚动提示框
    /**
     * Starts at CLOCK_IN_TIMES (2) and is not reassigned anywhere in this file. It is compared
     * with each place's clockInTimes to decide which rules count.
     */
    private int currentSignTimes;//当前工作地点的签到次数
    private ConnectivityManager sockMan;//网络管理
    private Vibrator myVibrator;//声明一个振动器对象
    /**
     * Set when the computed hours exceed the user's approval limit. It sends the sign-out to the
     * approval path instead of posting it directly.
     */
    private boolean needApprove = false;//是否需要审批
    /**
     * When true, onPause finishes this activity. Any flow that opens something and expects to come
     * back clears it first: the permission request, the face check, the approval screen and the
     * temporary application.
     */
    private boolean closeMe=true;//是否关闭我
    /**
     * This field and mOverTimeWork are saved before the face check in the approval path.
     * sendToLeader runs with the same time and hours once onActivityResult reports a match.
     */
    private long mCurrentTime;//人脸认证后提交审批用的签退时间
    private double mOverTimeWork;//人脸认证后提交审批用的加班时长

    //保存有效群点位的数组
    private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
    //所有的工作地点数据（string）
    private ArrayList<String> lstWorkPlace = new ArrayList<String>();
    //所有的工作地点数据
    private ArrayList<WorkSignInPlace> mWorkSignInPlaceData = new ArrayList<WorkSignInPlace>();
    //所有的工作地点规则数据
    private ArrayList<WorkSignInPlaceRules> mWorkSignInRulesData = new ArrayList<WorkSignInPlaceRules>();
    //当前工作地点规则数据
    private ArrayList<WorkSignInPlaceRules> mCurrentSelectedWorkSignInPlaceRulesData = new ArrayList<WorkSignInPlaceRules>();
    //所有加班签到记录数据
    private ArrayList<WorkSignInRecordData> mWorkSignInRecordData = new ArrayList<WorkSignInRecordData>();;
    //所有的群点位数据
    private ArrayList<WorkSignInValidPoint> mWorkSignInValidPointData = new ArrayList<WorkSignInValidPoint>();;

    //日志TAG
    private final String TAG = "UserSignIn";

    /**
     * Wires up the views and listeners, starts the data download on the shared cached pool, then
     * builds the map now or after permissions. The spinner has no adapter until the download
     * completes, so no place is selected before then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_over_work_sign_in);

        currentButtonState="";
        currentDate= ToolHelper.getCurrentDate();
        isWeekend=false;
        // The fixed count of two clock-ins per day for this screen. renderOverlay and
        // currentSignInIndexClockInTime compare it with each place's clockInTimes.
        currentSignTimes=CLOCK_IN_TIMES;
        sockMan= (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        myVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Keeps the keyboard hidden on entry, and pans rather than resizes the layout when the
        // remark field opens it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.mainPd = new ProgressDialog(UserOverWorkSignIn.this);
        this.mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mainPd.setMessage("正在加载数据，请稍候...");
        // Not cancelable, so the user cannot dismiss it while a network call runs. The handler
        // messages that end an operation dismiss it.
        this.mainPd.setCancelable(false);

        //签到按钮
        this.mBtnSignIn = (Button)this.findViewById(R.id.btn_ok);
        // A click only starts signIn. The button starts disabled, and only the location listener
        // enables it, after a fix inside a valid circle with no warning showing.
        this.mBtnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        //不可用
        this.mBtnSignIn.setEnabled(false);

        // 跳转到更多区域
        final ImageButton btnDetails = (ImageButton)findViewById(R.id.right_btn);
        btnDetails.setOnTouchListener(ToolHelper.TouchDark);
        btnDetails.setOnClickListener(new ImageButton.OnClickListener() {

            @Override
            public void onClick(View v) {
                final OverWorkSignInTopRightMenu topRightMenu = new OverWorkSignInTopRightMenu(UserOverWorkSignIn.this);
                topRightMenu.showAsDropDown(btnDetails);
            }

        });

        //地图显示类型
        btnMapViewType= (Button)findViewById(R.id.btnMapViewType);
        // Starts in NORMAL to match the location configuration that initMap sets.
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        btnMapViewType.setText("普通");
        btnMapViewType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between NORMAL and FOLLOWING, updating both the label and the map's
                // location layer. COMPASS is never assigned in this file, so its branch does
                // nothing.
                switch (mCurrentMode) {
                    case NORMAL:
                        btnMapViewType.setText("跟随");
                        mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
                        mBaiduMap
                                .setMyLocationConfigeration(new MyLocationConfiguration(
                                        mCurrentMode, true, null));
                        break;
                    case COMPASS:
                        break;
                    case FOLLOWING:
                        btnMapViewType.setText("普通");
                        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
                        mBaiduMap
                                .setMyLocationConfigeration(new MyLocationConfiguration(
                                        mCurrentMode, true, null));
                        break;
                    default:
                        break;
                }
            }
        });

        //不合法的设备ID
        this.txtInvalidInfo= (TextView)this.findViewById(R.id.tv_invalidDeviceIdInfo);
        // Device binding applies only when face attendance is off. If the user's registered device
        // ID differs from this device's ID, the warning is shown and the button disabled; with the
        // IsDxOA setting the accounts demo1 and demo2 are exempt. Nothing in this file hides the
        // warning again, and the listener keeps the button disabled while it is visible, so the
        // block lasts for the screen's life.
        if (!net.pelvonia.android.baiduai.face.utils.FaceUtils.getFaceAttendanceEnabled(this)) {
            if (ConfigHelper.getIsDxOA(this)) {
                if (!CurrentUser.getUserName().equals("demo1") && !CurrentUser.getUserName().equals("demo2") && !CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(this))) {
                    this.txtInvalidInfo.setVisibility(View.VISIBLE);
                    this.mBtnSignIn.setEnabled(false);
                }
            } else {
                if (!CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(this))) {
                    this.txtInvalidInfo.setVisibility(View.VISIBLE);
                    this.mBtnSignIn.setEnabled(false);
                }
            }
        }

        //选择的工作地点
        this.mySpinner = (Spinner) findViewById(R.id.Spinner_location);

        // The adapter is built from lstWorkPlace, which the download fills in the same order as
        // mWorkSignInPlaceData, so a spinner position indexes the matching place object.
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> view, View v, int position,long id) {
                // The button is disabled on every change until the next fix re-checks range
                // against the new place's points. If the map does not exist yet, initMap draws the
                // selected place later.
                UserOverWorkSignIn.this.currentSelectedWorkPlace= (WorkSignInPlace)mWorkSignInPlaceData.get(position);
                // 用户选择了工作区域后，要保存起来，以便用户下次登录，默认就选中这个区域
                ConfigHelper.setUserSignInWorkPlaceIndex(UserOverWorkSignIn.this, position);
                //默认关闭签到签退按钮
                mBtnSignIn.setEnabled(false);
                //地图在取得权限后才加载，加载时再绘制所选地点
                if (mBaiduMap != null) {
                    // 动态添加覆盖物
                    renderOverlay();
                    // 移动到选择的地点位置
                    moveToSelectedWorkPlace();
                }
                // 渲染今天的签到记录
                renderTodaySignInRecord();
            }

            public void onNothingSelected(AdapterView<?> view) {
            }
        });


        ImageButton btnBack= (ImageButton)this.findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserOverWorkSignIn.this.finish();
            }
        });

        this.mCurrentState=(TextView)this.findViewById(R.id.tv_currentState);
        this.mCurrentPosition = (TextView)this.findViewById(R.id.tv_currentPosition);
        this.mCurrentServerTime = (TextView)this.findViewById(R.id.tv_currentServerTime);
        this.txtTitle=(TextView)this.findViewById(R.id.tv_title);
        this.txtRecord1=(TextView)this.findViewById(R.id.tv_record1);
        this.txtRecord2=(TextView)this.findViewById(R.id.tv_record2);
        this.txtRecord3=(TextView)this.findViewById(R.id.tv_record3);

        this.txtRemark=(EditText)this.findViewById(R.id.et_remark);
        // The cursor stays hidden until the field is touched. The touch listener returns false, so
        // the EditText still handles the touch itself and takes focus.
        txtRemark.setCursorVisible(false);
        txtRemark.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                txtRemark.setCursorVisible(true);
                return false;
            }
        });

        // Runs the blocking download off the main thread. Its results reach the UI through
        // processHandler messages.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                downloadWorkSignInData();
            }
        });

        // Runtime permission checks exist only from Android M. Older versions grant permissions at
        // install, so the map is built directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissionsAndInitMap();
        }else{
            initMap();
        }
    }
    /**
     * Builds the map only when all five permissions are held. Otherwise it requests them and
     * clears closeMe, so the pause while the system request is showing does not finish the screen.
     */
    private void checkPermissionsAndInitMap() {
        if ((getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                &&(getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                &&(getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                &&(getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                &&(getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            initMap();
        }else{
            closeMe=false;
            requestPermissions(new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_CODE_PERMISSIONS);
        }
    }
    /**
     * Sets up the map and starts location updates, so it must run after permissions are granted.
     * The first camera position comes from the company latitude and longitude string resources,
     * parsed as floats.
     */
    private void initMap(){
        //获取地图控件引用
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = this.mMapView.getMap();

        // 设置地图类型为普通
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        // 设置地图标等级
        mBaiduMap.setMaxAndMinZoomLevel(20, 10);

        LatLng cenpt = new LatLng(Float.parseFloat(getString(R.string.app_company_lat)), Float.parseFloat(getString(R.string.app_company_lng)));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));

        // Zoom is limited to levels 10 through 20 above, and level 18 is used whenever the camera
        // moves to a point.
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(u);

        //获取百度地图的UI控制器对象
        UiSettings uiSettings = mBaiduMap.getUiSettings();

        uiSettings.setCompassEnabled(true);// 显示指南针
        uiSettings.setOverlookingGesturesEnabled(false);// 禁止俯视
        uiSettings.setRotateGesturesEnabled(true);// 允许旋转
        uiSettings.setScrollGesturesEnabled(true);// 允许拖动地图
        uiSettings.setZoomGesturesEnabled(true);// 允许放大

        mBaiduMap.setMyLocationEnabled(true);
        mBaiduMap
                .setMyLocationConfigeration(new MyLocationConfiguration(
                        MyLocationConfiguration.LocationMode.NORMAL, true, null));

        //声明LocationClient类
        mLocClient = new LocationClient(this);
        // The listener is registered before start, so the first fix is delivered to it.
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        // 设置定位模式
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setProdName(this.getString(R.string.app_name));
        // 设置需要位置信息
        option.setAddrType("all");
        // 需要地址信息
        option.setIsNeedAddress(true);
        // 需要位置描述
        option.setIsNeedLocationDescribe(true);
        // 不需要周边POI列表
        option.setIsNeedLocationPoiList(false);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        // 不允许模拟GPS位置
        option.setEnableSimulateGps(false);
        // 不需要手机方向
        option.setNeedDeviceDirect(false);
        // 打开GPS
        option.setOpenGps(true);
        // 设置坐标类型
        option.setCoorType("bd09ll");
        // 定位时间间隔
        option.setScanSpan(1000);
        // Coordinates are requested as bd09ll so they can be compared directly with the valid
        // points drawn on the map. The 1000 ms scan span refreshes the range check and button
        // state about once a second.
        mLocClient.setLocOption(option);
        mLocClient.start();
        // If the download finished and a place was selected before the map existed, its overlays
        // are drawn now. Otherwise the spinner listener draws them when a place is chosen.
        if (currentSelectedWorkPlace != null) {
            renderOverlay();
            moveToSelectedWorkPlace();
        }
    }
    /**
     * Result of the request in checkPermissionsAndInitMap. closeMe is restored first. A single
     * denied entry stops the map from being built, and with no location listener registered the
     * button stays disabled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            closeMe=true;
            // 检查是否全部授权
            boolean isAllGranted=true;
            for (int grantResult : grantResults) {
                if(grantResult != PackageManager.PERMISSION_GRANTED){
                    isAllGranted=false;
                    break;
                }
            }
            //同意授权
            if (isAllGranted) {
                initMap();
            } else {
                //提示开启权限
                Toast.makeText(getApplicationContext(), "对应的权限被阻止，无法打卡，请打开权限后重试~", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * 执行签到/签退动作
     */
    private void signIn(){
        // One second is subtracted because the ticker advances currentServerMiliSecond right after
        // showing it, so the result equals the time the user sees on screen when pressing the
        // button.
        final long clickButtonTime=currentServerMiliSecond-1000;
        // The work runs on the cached pool, and every UI change goes through signInHandler
        // messages.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                signInHandler.sendEmptyMessage(SIGN_IN_HANDLER_START);
                Message message = signInHandler.obtainMessage();
                Bundle bundle = new Bundle();

                try {
                    // The record count picks the step. Zero means no overtime has started, so a
                    // clock-in is sent. One means an open clock-in, so the UI thread is asked to
                    // confirm before clocking out. Two means the pair is complete, so only a
                    // notice is shown.
                    switch(UserOverWorkSignIn.this.mWorkSignInRecordData.size()){
                        case 0:
                            //加班首次签到
                            signInFirstTime(clickButtonTime);
                            break;
                        case 1:
                            //加班签退
                            message.what=SIGN_IN_ASK;
                            bundle.putLong("clickButtonTime", clickButtonTime);
                            message.setData(bundle);
                            message.sendToTarget();

                            break;
                        case 2:
                            message.what=SIGN_IN_HANDLER_COMPLETE;
                            bundle.putString("signInInfo", "此次加班考勤已完成");
                            message.setData(bundle);
                            message.sendToTarget();

                            break;
                    }
                } catch (Exception e) {
                    // Any exception becomes a COMPLETE message whose text is the exception
                    // message. That message dismisses the progress dialog and triggers the failure
                    // vibration.
                    e.printStackTrace();
                    message.what=SIGN_IN_HANDLER_COMPLETE;
                    bundle.putString("signInInfo", e.getMessage());
                    message.setData(bundle);
                    message.sendToTarget();
                }
            }
        });
    }


    /**
     * Runs on the UI thread from the SIGN_IN_ASK message. Only the yes button continues, and it
     * computes the sign-out on the pool using the time captured when the sign-in button was
     * pressed, not when the dialog is answered.
     */
    private void questionAndSignInSecondTime(final long clickButtonTime){
        //提示询问
        AlertDialog.Builder builder = new AlertDialog.Builder(UserOverWorkSignIn.this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("询问");
        builder.setMessage("是否确定结束本次加班？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 加班结束
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        signInHandler.sendEmptyMessage(SIGN_IN_HANDLER_START);
                        Message message = signInHandler.obtainMessage();
                        Bundle bundle = new Bundle();

                        try {
                            //加班签退
                            signInSecondTime(clickButtonTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                            message.what=SIGN_IN_HANDLER_COMPLETE;
                            bundle.putString("signInInfo", e.getMessage());
                            message.setData(bundle);
                            message.sendToTarget();
                        }
                    }
                });
            }
        });
        // The no button changes nothing. SIGN_IN_ASK already dismissed the progress dialog, and
        // the next location fix re-enables the button.
        builder.setNegativeButton("否",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    /**
     * 加班首次签到
     * @param clickButtonTime
     */
    private void signInFirstTime(long clickButtonTime) throws Exception{
        // Builds a one-element array holding the clock-in record: a fresh random pairId that the
        // later sign-out reuses, index 1, type CLOCK_IN, approve state 加班中, and zero hours and
        // late minutes.
        JSONArray signInParam = new JSONArray();
        signInParam.put(getRecordObject(UUID.randomUUID().toString(),"加班中",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)),1,"正常","CLOCK_IN",0,0));
        //提交服务器
        signInToServer(signInParam.toString(), "签到");
    }
    /**
     * 加班签退
     * @param mCurrentTime
     */
    private void signInSecondTime(long mCurrentTime) throws Exception{
        // Computes the overtime from the first record's signInDate to the given time and trims it
        // to one decimal. It rejects anything under 0.1 hour and deducts dinner time above 3
        // hours, then posts directly or takes the approval path.
        JSONArray signInParam = new JSONArray();
        Message message = signInHandler.obtainMessage();//创建消息
        Bundle bundle = new Bundle();//创建发送的包裹

        double totalOverWorkHoure=0;
        // The chain converts milliseconds to seconds, then minutes, then hours, each step through
        // ToolHelper.divRoundUp with the given scale. Example: a clock-in at 18:00:00 and a
        // clock-out at 20:00:00 differ by 7,200,000 ms, which gives 7200 s, 120 min and 2.0 hours.
        totalOverWorkHoure=ToolHelper.divRoundUp(String.valueOf(mCurrentTime-ToolHelper.dateFormater3.get().parse(mWorkSignInRecordData.get(0).signInDate).getTime()),"1000",2);
        totalOverWorkHoure=ToolHelper.divRoundUp(String.valueOf(totalOverWorkHoure),"60",2);
        //[向上取一位小数]
        totalOverWorkHoure=ToolHelper.divRoundUp(String.valueOf(totalOverWorkHoure),"60",1);

        // Splits the decimal text so that a value with two decimals keeps only its first decimal
        // digit, cutting rather than rounding. Example: 1.25 becomes 1.2, while 2.0 splits into 2
        // and 0 and is left unchanged.
        String[] strTotalOverWorkHoure=String.valueOf(totalOverWorkHoure).split("[.]");
        //如果小数点是二位小数,则将二位小数取1位
        if(strTotalOverWorkHoure[1].length()>1){
            String oneDecimal=strTotalOverWorkHoure[1].substring(0,1);
            strTotalOverWorkHoure[1]=oneDecimal;
            totalOverWorkHoure=Double.parseDouble(strTotalOverWorkHoure[0]+"."+strTotalOverWorkHoure[1]);
        }
        //6分钟
        if(totalOverWorkHoure<0.1){
            // 0.1 hour is six minutes. A shorter span sends a COMPLETE message and returns without
            // posting anything.
            message.what = SIGN_IN_HANDLER_COMPLETE;
            bundle.putString("signInInfo", "加班时间小于6分钟，不能签退");
            message.setData(bundle);
            message.sendToTarget();
            return;
        }else if(totalOverWorkHoure>3){
            //如果加班时间长于三个小时，那么扣除晚餐时间
            double spendHoures=CurrentUser.getOverWorkDinnerTime()/60.0;
            // Dinner minutes from the user profile are converted to hours, subtracted, and rounded
            // to one decimal. Example: 3.5 hours with 30 dinner minutes gives 3.5 − 0.5 = 3.0
            // hours. A value of exactly 3.0 is not reduced.
            totalOverWorkHoure=ToolHelper.divRoundUp(String.valueOf(totalOverWorkHoure-spendHoures),"1",1);
        }

        //加班时长大于限定值，需要审批
        if(totalOverWorkHoure>CurrentUser.getNeedApproveOverWorkTimeLimit()){
            // Only hours strictly above the user's approval limit need approval; a value equal to
            // the limit is posted directly.
            needApprove=true;
        }

        //无需审批
        if(needApprove==false){
            //加班签退
            signInParam.put(getRecordObject(mWorkSignInRecordData.get(0).pairId,"无需审批",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(mCurrentTime)),2,"正常","CLOCK_OFF",totalOverWorkHoure,0));

            //提交服务器
            signInToServer(signInParam.toString(), "签退");
        }else{
            // When approval is needed and face attendance is on, the time and hours are parked in
            // fields and the face activity is started. sendToLeader then runs from
            // onActivityResult after a successful match.
            if (net.pelvonia.android.baiduai.face.utils.FaceUtils.getFaceAttendanceEnabled(UserOverWorkSignIn.this)) {
                this.mCurrentTime = mCurrentTime;
                this.mOverTimeWork=totalOverWorkHoure;
                closeMe = false;
                net.pelvonia.android.baiduai.face.utils.FaceUtils.startFaceLivenessExpActivity(this, REQUEST_CODE_BAIDU_AI_SEND_TO_LEADER);
            } else {
                sendToLeader(mCurrentTime, totalOverWorkHoure);
            }
        }
    }

    /**
     * Packs everything the approval screen needs into a SIGN_IN_NEED_APPROVE message. That covers
     * the sign-out record under the first record's pairId with state 审批中, the clock-in date and
     * place, the current place as the sign-out place, the hours, the sign-out date and the full
     * place list. Nothing is added to the local records here; onActivityResult adds the record
     * when the approval screen returns OK.
     */
    private void sendToLeader(long mCurrentTime, double totalOverWorkHoure) throws Exception {
        Message message = signInHandler.obtainMessage();
        Bundle bundle = new Bundle();
        message.what = SIGN_IN_NEED_APPROVE;
        String signOutDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(mCurrentTime));
        bundle.putString("signInParam", getRecordObject(mWorkSignInRecordData.get(0).pairId, "审批中", signOutDate, 2, "正常", "CLOCK_OFF", totalOverWorkHoure, 0).toString());
        bundle.putString("signInDate",mWorkSignInRecordData.get(0).signInDate);
        bundle.putString("signInPlaceId",mWorkSignInRecordData.get(0).signInPlace);
        bundle.putString("signOutPlaceId",UserOverWorkSignIn.this.currentSelectedWorkPlace.id);
        bundle.putDouble("overWorkTime", totalOverWorkHoure);
        bundle.putString("signOutDate", signOutDate);
        bundle.putSerializable("signPlaceData",UserOverWorkSignIn.this.mWorkSignInPlaceData);
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Builds one record in the JSON shape that signInToServer2 posts and later reads back. It
     * needs currentSelectedWorkPlace and currentMyLocation to be set. An enabled button implies
     * both, since it is enabled only after a fix inside a drawn circle of the selected place.
     */
    private JSONObject getRecordObject(String pairId, String approveState, String mCurrentTime, int signInIndex, String signInState,String signInType,double overWorkTime,long lateForWorkMinutes) throws Exception{
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("userId", CurrentUser.getUserId());
        jsonObj.put("signInDate", mCurrentTime);
        jsonObj.put("signInPlace", currentSelectedWorkPlace.id);
        jsonObj.put("signInIndex", signInIndex);
        jsonObj.put("signInState", signInState);
        jsonObj.put("signInType", signInType);

        // Coordinates are sent as strings, unlike the numeric hours and late minutes.
        jsonObj.put("signInLat",String.valueOf(currentMyLocation.latitude));
        jsonObj.put("signInLng",String.valueOf(currentMyLocation.longitude));

        jsonObj.put("overWorkTime",overWorkTime);
        jsonObj.put("lateForWorkMinutes",lateForWorkMinutes);
        // 1 on off-duty days and 0 otherwise, following the server's IsOffDutyDay flag.
        jsonObj.put("isOffDutyDay", this.isWeekend?1:0);
        jsonObj.put("remark", UserOverWorkSignIn.this.txtRemark.getText().toString().trim());
        jsonObj.put("signInCellPhoneModel", android.os.Build.MODEL);
        jsonObj.put("signInVersion", ToolHelper.getAppVersionName(UserOverWorkSignIn.this));
        jsonObj.put("pairId", pairId);
        jsonObj.put("approveState", approveState);

        return jsonObj;
    }

    /**
     * 获取当前签到/签退应该打卡的时间
     * @param signInIndex
     * @return
     */
    private String currentSignInIndexClockInTime(int signInIndex){
    	// Returns the rule time for a clock-in index of the selected place, or an empty string
    	// when no rule matches. When the place does not use exactly currentSignTimes clock-ins,
    	// index 2 is looked up as index 4. Example: for a place with clockInTimes 4, asking for
    	// index 2 returns the time of that place's rule 4.
    	if(currentSelectedWorkPlace.clockInTimes!=currentSignTimes && signInIndex==SIGN_IN_INDEX_EVEN){
    		signInIndex=4;
    	}
        String clockInTime="";
    	Iterator<WorkSignInPlaceRules> rulesIterator=UserOverWorkSignIn.this.mCurrentSelectedWorkSignInPlaceRulesData.iterator();
        while(rulesIterator.hasNext()){
        	WorkSignInPlaceRules rules=rulesIterator.next();
        	if(rules.clockInIndex==signInIndex){
        		clockInTime=rules.clockInTime;
        		break;
        	}
        }
        return clockInTime;
    }



    /**
     * Gate before posting. With face attendance on, the body and operation name are parked in
     * fields and closeMe is cleared so the face activity does not finish this screen; the post
     * happens later from onActivityResult. Otherwise it posts at once on the calling worker
     * thread.
     */
    private void signInToServer(String params, String operateName){
        if (net.pelvonia.android.baiduai.face.utils.FaceUtils.getFaceAttendanceEnabled(UserOverWorkSignIn.this)) {
            signInParam = params;
            signInState = operateName;
            closeMe = false;
            net.pelvonia.android.baiduai.face.utils.FaceUtils.startFaceLivenessExpActivity(this, REQUEST_CODE_BAIDU_AI_SIGN_IN);
        } else {
            signInToServer2(params, operateName);
        }
    }

    /**
     * 签到/签退到服务器
     * @param params 提交的参数
     * @param operateName 操作名称
     */
    private void signInToServer2(String params,String operateName){

        // These copies are used after the response, to name the operation in the result text and
        // to rebuild the submitted records.
        final String param=params;
        final String state=operateName;
        Message message = UserOverWorkSignIn.this.signInHandler.obtainMessage();//创建消息
        Bundle bundle = new Bundle();//创建发送的包裹
        // With no active network, a failure message is sent at once and no connection is
        // attempted.
        NetworkInfo ni = sockMan.getActiveNetworkInfo();
        if (ni == null) {
            message.what = SIGN_IN_HANDLER_COMPLETE;
            bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
            message.setData(bundle);
            message.sendToTarget();
            return;
        }
        String networkType=ni.getTypeName();
        // Posts only when the network is connected and its type name is wifi, mobile or cellular,
        // compared in lower case. Any other type gets the same unavailable message as having no
        // network.
        if(ni.isConnected() && (networkType.toLowerCase().equals("wifi") || networkType.toLowerCase().equals("mobile") || networkType.toLowerCase().equals("cellular"))){
            boolean success=false;

            try {
                // 构建Url
                URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_overwork_sign_in_handler) +"?key=" + ConfigHelper.getAppClientAccessServerKey());

                HttpURLConnection conn = null;
                if(ConfigHelper.getUseHttps(this)){
                    if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
                        ToolHelper.trustAllHosts();
                    }
                    conn = (HttpsURLConnection) url.openConnection();
                    if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
                        ((HttpsURLConnection) conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                    }
                }else{
                    conn = (HttpURLConnection) url.openConnection();
                }

                // Both timeouts come from string resources in seconds and are converted to
                // milliseconds.
                conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);// 连接超时时间
                conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
                conn.setDoInput(true);// 允许输入
                conn.setDoOutput(true);// 允许输出
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                // The boundary is the fixed string +++++, and the body below is built by hand: one
                // part named signInParam holding the JSON array, then the closing delimiter with
                // its two trailing dashes.
                conn.setRequestProperty("Content-Type","multipart/form-data" + "; boundary=" + "+++++");

                StringBuilder sb1 = new StringBuilder();
                sb1.append("--");
                sb1.append("+++++");
                sb1.append("\r\n");
                sb1.append("Content-Disposition: form-data; name=\"");
                sb1.append("signInParam");
                sb1.append("\";");
                sb1.append("\r\n");
                sb1.append("\r\n");
                sb1.append(params);

                // Encoded as UTF-8 so the Chinese state values and the remark text are sent as
                // UTF-8 bytes.
                byte[] formContent1 = sb1.toString().getBytes("UTF-8");

                StringBuilder sb2 = new StringBuilder();
                sb2.append("\r\n");
                sb2.append("--");
                sb2.append("+++++");
                sb2.append("--");
                sb2.append("\r\n");

                byte[] formContent2 = sb2.toString().getBytes("UTF-8");

                conn.connect();
                OutputStream outputStream = null;
                try{
                    outputStream = conn.getOutputStream();
                    outputStream.write(formContent1);
                    outputStream.write(formContent2);
                    //清空缓存
                    outputStream.flush();
                }finally {
                    //关闭流
                    DownloadHelper.safeClose(outputStream);
                }

                // Reading the status code sends the request and waits for the reply. For a 4xx or
                // 5xx status, getInputStream throws, the exception is caught below, and it is
                // reported as a failure.
                InputStream stream = null;
                //获得响应状态码
                int response = conn.getResponseCode();
                Log.d(TAG, "response code: " + response);
                Log.d(TAG, "response headers: " + conn.getHeaderFields());

                String textPost=null;

                try{
                    //获得服务器响应结果
                    stream = conn.getInputStream();
                    // getContentLength returns -1 when the length is unknown, so the buffer starts
                    // at no less than 1024 bytes and grows as the loop writes into it.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                    byte[] buf = new byte[1024];
                    int count = 0;
                    while ((count = stream.read(buf)) > 0) {
                        baos.write(buf, 0, count);
                    }
                    textPost=baos.toString("UTF-8");
                }finally {
                    //关闭流
                    DownloadHelper.safeClose(stream);
                }

                Log.d(TAG, "got response from server");
                // Logs at most the first 256 characters of the reply.
                Log.d(TAG, textPost.substring(0, Math.min(256, textPost.length())));

                JSONObject dataJson=new JSONObject(textPost);
                // Success needs both HTTP 200 and Result true in the JSON. The stored records come
                // from the submitted array, not from the reply, so the local list gains exactly
                // what was sent and the next signIn sees the new count.
                if(response==HttpURLConnection.HTTP_OK && dataJson.getBoolean("Result")){
                    success=true;
                    JSONArray arrLocal=new JSONArray(param);
                    for (int j = 0; j < arrLocal.length(); j++) {
                        JSONObject localItem = arrLocal.getJSONObject(j);
                        WorkSignInRecordData recordData=new WorkSignInRecordData();
                        recordData.signInPlace=localItem.getString("signInPlace");
                        recordData.signInDate=localItem.getString("signInDate");
                        recordData.signInIndex=localItem.getInt("signInIndex");
                        recordData.signInState=localItem.getString("signInState");
                        recordData.pairId=localItem.getString("pairId");
                        recordData.overWorkTime=localItem.getDouble("overWorkTime");
                        UserOverWorkSignIn.this.mWorkSignInRecordData.add(recordData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            // Any exception above leaves success false, so network errors, unparsable replies and
            // a false Result all show the same retry message.
            if(!success){
                message.what = SIGN_IN_HANDLER_COMPLETE;
                bundle.putString("signInInfo", state + "失败，请重试");
            }else{
                message.what = SIGN_IN_HANDLER_SUCCESS;
                bundle.putString("signInInfo", state + "成功");
            }
            message.setData(bundle);
            message.sendToTarget();
        }else{
            message.what = SIGN_IN_HANDLER_COMPLETE;
            bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
            message.setData(bundle);
            message.sendToTarget();
            return;
        }
    }


    /**
     * 渲染签到按钮状态
     */
    private void renderSignButtonState(){
        // Called on every location fix. No records makes the button and title read as overtime
        // sign-in; any record switches them to sign-out, so the label follows the record list
        // within about a second.
        try{
            if(UserOverWorkSignIn.this.mWorkSignInRecordData.size()==0){
                UserOverWorkSignIn.this.mBtnSignIn.setText("加 班\n签 到");
                UserOverWorkSignIn.this.txtTitle.setText("加班签到");
                UserOverWorkSignIn.this.currentButtonState="签到";
            }else{
                UserOverWorkSignIn.this.mBtnSignIn.setText("加 班\n签 退");
                UserOverWorkSignIn.this.txtTitle.setText("加班签退");
                UserOverWorkSignIn.this.currentButtonState="签退";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 渲染今天的签到记录
     */
    private void renderTodaySignInRecord() {
        // Clears all three slots first, so switching places or adding a record never leaves stale
        // text.
        UserOverWorkSignIn.this.txtRecord1.setText("");
        UserOverWorkSignIn.this.txtRecord2.setText("");
        UserOverWorkSignIn.this.txtRecord3.setText("");

        if(mWorkSignInRecordData.size()==0){
            return;
        }

        WorkSignInRecordData clockInIndex1 = getSignRecordByIndex(1);
        // substring(5) drops the first five characters. For the yyyy-MM-dd HH:mm:ss text built in
        // this file, those are the year and its dash, leaving month, day and time.
        UserOverWorkSignIn.this.txtRecord1.setText(clockInIndex1.signInDate.substring(5));

        WorkSignInRecordData clockInIndex2 = getSignRecordByIndex(2);
        // The second and third slots fill only once a record with index 2 exists, and the third
        // shows that record's hours.
        if(clockInIndex2!=null) {
            UserOverWorkSignIn.this.txtRecord2.setText(clockInIndex2.signInDate.substring(5));
            UserOverWorkSignIn.this.txtRecord3.setText(clockInIndex2.overWorkTime+"小时");
        }
    }

    /**
     * 根据签到索引获取签到记录
     * @param signInIndex
     * @return
     */
    private WorkSignInRecordData getSignRecordByIndex(int signInIndex){
        // Linear scan that returns the first record with the given index, or null when no record
        // has it.
        WorkSignInRecordData recordData =null;
        Iterator<WorkSignInRecordData> recordIterator=UserOverWorkSignIn.this.mWorkSignInRecordData.iterator();
        while(recordIterator.hasNext()){
            recordData=recordIterator.next();
            if(recordData.signInIndex==signInIndex){
                return recordData;
            }
        }
        return null;
    }

    /**
     * 添加覆盖物有效点
     * @param validPoint
     */
    private void addOverlayValidPoint(WorkSignInValidPoint validPoint) {
        // 定义Maker坐标点
        LatLng point = new LatLng(validPoint.lat.doubleValue(), validPoint.lng.doubleValue());
        // The point is collected in mPtArray so the location listener tests the user against the
        // same points that are drawn.
        mPtArray.add(point);
        OverlayOptions option;
        Bundle bundle;

        //构建MarkerOption，用于在地图上添加Marker
        bundle = new Bundle();
        // The valid point travels with its marker as extraInfo.
        bundle.putSerializable("validPoint", validPoint);
        option = new MarkerOptions().position(point).icon(bdA).extraInfo(bundle).zIndex(10000);
        mBaiduMap.addOverlay(option);

        // 有效范围圆
        CircleOptions ooCircle = new CircleOptions();
        ooCircle.center(point);
        // An alpha of 0x99 (153 of 255) makes the fill about 60 percent opaque, so the map shows
        // through the circle.
        ooCircle.fillColor(0x99DEEBEF);
        // Drawn with the user's sign-in radius, the same value the listener passes to
        // isCircleContainsPoint, so the drawn circle matches the area that counts as in range.
        ooCircle.radius(CurrentUser.getUserSignInRadius());
        ooCircle.stroke(new Stroke(2, 0xAA6BA6F7));
        mBaiduMap.addOverlay(ooCircle);

        // 中心点
        OverlayOptions ooDot = new DotOptions().center(point).radius(6).color(0x996BA6F7);

        mBaiduMap.addOverlay(ooDot);

        //在地图上添加Text，并显示
        LatLng textPoint = new LatLng(validPoint.lat - 0.0002, validPoint.lng);
        // The label sits 0.0002 degrees of latitude south of the point, roughly 22 metres, so it
        // does not cover the center dot.
        OverlayOptions ooText = new TextOptions().bgColor(0x99DEEBEF).fontSize(24).fontColor(0xFFFF00FF).text("有效范围").position(textPoint);
        mBaiduMap.addOverlay(ooText);
    }
    /**
     * 移动到选择的地点位置
     */
    private void moveToSelectedWorkPlace(){
        // With no valid points for the place there is nothing to center on, so the camera stays
        // where it is.
        if(mPtArray.size()==0){
            return;
        }
        // Resets the mode button and the location layer to NORMAL before the camera moves to the
        // place.
        btnMapViewType.setText("普通");
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        mBaiduMap
                .setMyLocationConfigeration(new MyLocationConfiguration(
                        mCurrentMode, true, null));

        // Centers on the first valid point only, even when the place has several.
        LatLng cenpt = new LatLng(mPtArray.get(0).latitude,mPtArray.get(0).longitude);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));

        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * 动态添加覆盖物
     */
    private void renderOverlay(){
        // Clears the points, the place's rules and every overlay before redrawing, so switching
        // places never keeps old circles or rules. The status shows out of range until the next
        // fix recomputes it.
        mPtArray.clear();
        mCurrentSelectedWorkSignInPlaceRulesData.clear();
        mBaiduMap.clear();
        mCurrentState.setTextColor(Color.RED);
        mCurrentState.setText("当前位置不在有效的"+currentButtonState+"范围内");
        // Only points whose unitId equals the selected place's id are drawn and added to mPtArray.
        Iterator<WorkSignInValidPoint> validPointIterator=mWorkSignInValidPointData.iterator();
        while(validPointIterator.hasNext()){
            WorkSignInValidPoint validPoint=validPointIterator.next();
            if (!currentSelectedWorkPlace.id.equals(validPoint.unitId)){
                continue;
            }
            addOverlayValidPoint(validPoint);
        }
        // 重新筛选当前签到地点的规则，并排序
        Iterator<WorkSignInPlaceRules> ruleIterator=mWorkSignInRulesData.iterator();
        while(ruleIterator.hasNext()){
            WorkSignInPlaceRules rule=ruleIterator.next();
            if (!currentSelectedWorkPlace.id.equals(rule.unitId)){
                continue;
            }
            mCurrentSelectedWorkSignInPlaceRulesData.add(rule);
        }
        // Sorted by ascending clockInIndex, so the branches below and
        // currentSignInIndexClockInTime walk the rules in clock-in order.
        Collections.sort(mCurrentSelectedWorkSignInPlaceRulesData,new SortBySignInIndex());

        // 存储当前选择地点的签到时间
        // 将打卡时间置于缓存
        Set<String> workPlaceClocks = new HashSet<String>();
        // The set saved through ConfigHelper holds strings of the form index#type#time. When the
        // place uses exactly currentSignTimes (2) clock-ins, every rule of the place is saved as
        // it is.
        if (currentSelectedWorkPlace.clockInTimes == currentSignTimes){
            // 保存全部的时间
            for (WorkSignInPlaceRules rules: mCurrentSelectedWorkSignInPlaceRulesData){
                workPlaceClocks.add(rules.clockInIndex+"#"+rules.clokcInType+"#"+rules.clockInTime);
            }
        }else if (currentSelectedWorkPlace.clockInTimes <= currentSignTimes){
            // Reached when the place has fewer than two clock-ins. Rule 1 is kept, two fixed
            // entries fill indices 2 and 3, and the place's own rule 2 is stored under index 4, so
            // the saved set is laid out as four clock-ins.
            for (WorkSignInPlaceRules rules: mCurrentSelectedWorkSignInPlaceRulesData){
                // 但是取2，3的签到时间，始终为 11.45/13:00
                if (rules.clockInIndex ==1){
                    workPlaceClocks.add(rules.clockInIndex+"#"+rules.clokcInType+"#"+rules.clockInTime);
                    break;
                }
            }
            // 11:45今日午休开始时间，13:00为下午签到时间
            workPlaceClocks.add("2"+"#"+"CLOCK_OFF"+"#"+"11:45:00");
            workPlaceClocks.add("3"+"#"+"CLOCK_IN"+"#"+"13:00:00");
            for (WorkSignInPlaceRules rules: mCurrentSelectedWorkSignInPlaceRulesData){
                if (rules.clockInIndex != 2){
                    continue;
                }
                workPlaceClocks.add("4"+"#"+rules.clokcInType+"#"+rules.clockInTime);
                break;
            }
        }else{
            // 只保存第1次和第4次的签到时间
            for (WorkSignInPlaceRules rules: mCurrentSelectedWorkSignInPlaceRulesData){
                // Reached when the place has more than two clock-ins. Example: a place with rules
                // 1 through 4 saves two entries, one for rule 1 and one for rule 4.
                if (rules.clockInIndex==1 || rules.clockInIndex==4) {
                    workPlaceClocks.add(rules.clockInIndex+"#"+rules.clokcInType+"#"+rules.clockInTime);
                }
            }
        }

        // Replaces the saved set each time a place is drawn, so it reflects the place chosen last.
        ConfigHelper.setUserSignInWorkPlaceClocks(UserOverWorkSignIn.this, workPlaceClocks);

        // 是否尚未到达加班时间限定值
        if(!isWeekend && this.txtInvalidInfo.getVisibility()== View.GONE ){
            // On working days with no warning shown and no overtime record yet, clock-in is
            // blocked between the user's first-sign-in time limit and the rule time for index
            // currentSignTimes. Example: limit 12:00:00, rule 17:30:00, server time 15:00 shows
            // the warning and disables the button, while 18:00 leaves it alone. If either time
            // fails to parse, the ParseException is caught and nothing is blocked.
            try {
                if(UserOverWorkSignIn.this.mWorkSignInRecordData.size()==0){
                    long limitTime=ToolHelper.dateFormater3.get().parse(currentDate+" "+CurrentUser.getFirstSignInTimeLimit()).getTime();
                    long currentmustGoWorkTime=ToolHelper.dateFormater3.get().parse(currentDate+" "+currentSignInIndexClockInTime(currentSignTimes)).getTime();
                    if(currentServerMiliSecond>limitTime && currentServerMiliSecond<currentmustGoWorkTime){
                        this.txtInvalidInfo.setText("现在还未到正常下班时间，若需要加班，请下班后再到此处进行登记");
                        this.txtInvalidInfo.setVisibility(View.VISIBLE);
                        this.mBtnSignIn.setEnabled(false);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Checked last, so an earlier warning keeps its text. When the phone allows mock
        // locations, the warning is shown, and because it stays visible the button stays off for
        // this screen.
        if (this.txtInvalidInfo.getVisibility()== View.GONE && ToolHelper.getCanMockPosition(getApplicationContext())){
            this.txtInvalidInfo.setText("系统检测到您手机上\"允许模拟位置\"功能已打开，请关闭后再进行操作！");
            this.txtInvalidInfo.setVisibility(View.VISIBLE);
            this.mBtnSignIn.setEnabled(false);
        }
    }

    /**
     * 下载有效地点位置 规则 工作点
     */
    private void downloadWorkSignInData() {
        // Shows the progress dialog through processHandler before the blocking request starts.
        processHandler.sendEmptyMessage(PROCESS_HANDLER_START);
        boolean success=false;
        try {
            // 构建Url
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_down_overwork_signin_data_handler) +"?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());

            HttpURLConnection conn = null;
           if(ConfigHelper.getUseHttps(this)){
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
                    ToolHelper.trustAllHosts();
                }
                conn = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
                    ((HttpsURLConnection) conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            }else{
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);// 连接超时时间
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);// 允许输入
            conn.setDoOutput(true);// 允许输出
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type","multipart/form-data" + "; boundary=" + "+++++");

            StringBuilder sb1 = new StringBuilder();
            sb1.append("--");
            sb1.append("+++++");
            sb1.append("\r\n");
            sb1.append("Content-Disposition: form-data; name=\"");
            sb1.append("downloadOverWorkSignInPlaceAndValidPointInfo");
            sb1.append("\";");
            sb1.append("\r\n");
            sb1.append("\r\n");
            // The single form field carries a fixed request token; the user is identified by the
            // uid query parameter in the URL.
            sb1.append("IWantToOverWorkSignInPlaceAndValidPointInfo");

            byte[] formContent1 = sb1.toString().getBytes("UTF-8");

            StringBuilder sb2 = new StringBuilder();
            sb2.append("\r\n");
            sb2.append("--");
            sb2.append("+++++");
            sb2.append("--");
            sb2.append("\r\n");

            byte[] formContent2 = sb2.toString().getBytes("UTF-8");

            conn.connect();
            OutputStream outputStream = null;
            try{
                outputStream = conn.getOutputStream();
                outputStream.write(formContent1);
                outputStream.write(formContent2);
                //清空缓存
                outputStream.flush();
            }finally {
                //关闭流
                DownloadHelper.safeClose(outputStream);
            }

            InputStream stream = null;
            //获得响应状态码
            int response = conn.getResponseCode();
            Log.d(TAG, "response code: " + response);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            String textPost=null;

            try{
                //获得服务器响应结果
                stream = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int count = 0;
                while ((count = stream.read(buf)) > 0) {
                    baos.write(buf, 0, count);
                }
                textPost=baos.toString("UTF-8");
            }finally {
                //关闭流
                DownloadHelper.safeClose(stream);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, textPost.substring(0, Math.min(256, textPost.length())));

            JSONObject dataJson=new JSONObject(textPost);
            // The reply must be HTTP 200 with Result true. Its arrays are then parsed in order:
            // places, valid points, rules, and today's overtime records unless that field is the
            // text none.
            if(response==HttpURLConnection.HTTP_OK && dataJson.getBoolean("Result")){
                JSONArray arrLocal=new JSONArray(dataJson.getString("WorkSignInPlace"));
                for (int j = 0; j < arrLocal.length(); j++) {
                    JSONObject localItem = arrLocal.getJSONObject(j);
                    WorkSignInPlace workSignInPlace=new WorkSignInPlace();
                    workSignInPlace.id=localItem.getString("ID");
                    workSignInPlace.unitName=localItem.getString("UNITNAME");
                    workSignInPlace.unitAddr=localItem.getString("UNITADDR");
                    workSignInPlace.clockInTimes = localItem.getInt("CLOCKINTIMES");
                    // lstWorkPlace and mWorkSignInPlaceData are appended together, so their
                    // indexes stay aligned for the spinner.
                    UserOverWorkSignIn.this.lstWorkPlace.add(workSignInPlace.unitName);
                    UserOverWorkSignIn.this.mWorkSignInPlaceData.add(workSignInPlace);
                }

                arrLocal=new JSONArray(dataJson.getString("WorkSignInValidPoint"));
                for (int j = 0; j < arrLocal.length(); j++) {
                    JSONObject localItem = arrLocal.getJSONObject(j);
                    WorkSignInValidPoint validPoint=new WorkSignInValidPoint();
                    validPoint.id=localItem.getString("ID");
                    validPoint.unitId=localItem.getString("UNITID");
                    validPoint.lat=Float.parseFloat(localItem.getString("LAT"));
                    validPoint.lng=Float.parseFloat(localItem.getString("LNG"));
                    UserOverWorkSignIn.this.mWorkSignInValidPointData.add(validPoint);
                }
                arrLocal=new JSONArray(dataJson.getString("WorkSignInRules"));
                for (int j = 0; j < arrLocal.length(); j++) {
                    JSONObject localItem = arrLocal.getJSONObject(j);
                    WorkSignInPlaceRules workSignInPlaceRules=new WorkSignInPlaceRules();
                    workSignInPlaceRules.id=localItem.getString("ID");
                    workSignInPlaceRules.unitId=localItem.getString("UNITID");
                    workSignInPlaceRules.clockInIndex=localItem.getInt("CLOCKININDEX");
                    workSignInPlaceRules.clockInTime=localItem.getString("CLOCKINTIME");
                    workSignInPlaceRules.clokcInType=localItem.getString("CLOCKINTYPE");
                    UserOverWorkSignIn.this.mWorkSignInRulesData.add(workSignInPlaceRules);

                }
                // The server sends the text none when there are no records; any other value is
                // parsed as an array. overWorkTime is not read here, unlike the records rebuilt
                // after a post or an approval.
                if(!dataJson.getString("OverWorkSignInRecordData").equals("none")){
                    arrLocal=new JSONArray(dataJson.getString("OverWorkSignInRecordData"));
                    for (int j = 0; j < arrLocal.length(); j++) {
                        JSONObject localItem = arrLocal.getJSONObject(j);
                        WorkSignInRecordData recordData=new WorkSignInRecordData();
                        recordData.signInPlace=localItem.getString("SIGNINPLACE");
                        recordData.signInDate=localItem.getString("SIGNINDATE");
                        recordData.signInIndex=localItem.getInt("SIGNININDEX");
                        recordData.signInState=localItem.getString("SIGNINSTATE");
                        recordData.pairId=localItem.getString("PAIRID");
                        UserOverWorkSignIn.this.mWorkSignInRecordData.add(recordData);
                    }
                }

                // ServerTime seeds the local clock, and its first ten characters become the date
                // that renderOverlay combines with rule times.
                UserOverWorkSignIn.this.currentServerMiliSecond=ToolHelper.dateFormater3.get().parse(dataJson.getString("ServerTime")).getTime();

                UserOverWorkSignIn.this.currentDate=dataJson.getString("ServerTime").substring(0, 10);
                UserOverWorkSignIn.this.isWeekend=dataJson.getBoolean("IsOffDutyDay");
                // Starts a once-per-second tick with no initial delay. Each tick goes to
                // showServerTimeHandler, which shows and advances the clock on the main thread.
                MainActivity.getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        showServerTimeHandler.sendEmptyMessage(SERVER_TIME_COUNT_DOWN);
                    }
                }, 0,1, TimeUnit.SECONDS);

                // Set only after every array and the server time have been parsed, so an exception
                // at any step reports failure.
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result message is sent in both outcomes, so the progress dialog closes either way.
        Message message = processHandler.obtainMessage();
        if(!success){
            message.what=PROCESS_HANDLER_FAILURE;
            message.sendToTarget();
        }else{
            message.what=PROCESS_HANDLER_COMPLETE;
            message.sendToTarget();
        }
    }

    /**
     * Orders rules by ascending clockInIndex for the Collections.sort call in renderOverlay.
     */
    class SortBySignInIndex implements Comparator<WorkSignInPlaceRules> {
        public int compare(WorkSignInPlaceRules o1, WorkSignInPlaceRules o2) {
            // 升序
            if (o1.clockInIndex < o2.clockInIndex)
                return -1;
            else
                return 1;
        }
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(final BDLocation location) {
            // All view and map work runs on the UI thread, the same thread where the handlers
            // change the records and the map.
            UserOverWorkSignIn.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 渲染签到按钮状态
                    renderSignButtonState();

                    // A null fix or a map view set to null by onDestroy disables the button and
                    // stops here, before any map call.
                    if (location == null || UserOverWorkSignIn.this.mMapView == null) {
                        UserOverWorkSignIn.this.mBtnSignIn.setEnabled(false);
                        UserOverWorkSignIn.this.mCurrentState.setTextColor(Color.RED);
                        UserOverWorkSignIn.this.mCurrentState.setText("当前位置不在有效的" + currentButtonState +"范围内");
                        return;
                    }

                    MyLocationData locData = new MyLocationData.Builder()
                            .direction(0)
                            .latitude(location.getLatitude())
                            .longitude(location.getLongitude()).build();
                    mBaiduMap.setMyLocationData(locData);
                    // Only the first usable fix moves the camera to the user; after that the user
                    // is free to pan.
                    if (isFirstLoc) {
                        isFirstLoc = false;
                        LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));

                        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
                        mBaiduMap.animateMapStatus(u);

                    }
                    currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    // 判断当前点是否在有效的签到范围内，
                    Boolean isCurrentInValidRange = false;
                    // A latitude or longitude of exactly 0 is treated as no position and counts as
                    // out of range. Otherwise the fix is in range when any drawn point has it
                    // within the sign-in radius; with no points drawn, nothing is in range.
                    if (currentMyLocation.latitude != 0 && currentMyLocation.longitude != 0) {
                        for (LatLng validPoint : mPtArray) {
                            //圆形：
                            if (SpatialRelationUtil.isCircleContainsPoint(validPoint,CurrentUser.getUserSignInRadius(), currentMyLocation)) {
                                isCurrentInValidRange = true;
                                break;
                            }
                        }
                    }
                    mCurrentState.setTextColor(isCurrentInValidRange == true ? Color.BLUE : Color.RED);
                    mCurrentState.setText(isCurrentInValidRange == true ? "当前位置处于有效的"+currentButtonState+"范围内"
                            : "当前位置不在有效的"+currentButtonState+"范围内");
                    // A visible warning for wrong device, before end of work or mock location
                    // overrides the range result and keeps the button disabled.
                    if(txtInvalidInfo.getVisibility()==View.VISIBLE){
                        mBtnSignIn.setEnabled(false);
                    }else{
                        mBtnSignIn.setEnabled(isCurrentInValidRange);
                    }

                    // Network fixes show the address plus its description, and GPS fixes show only
                    // the description. Other fix types leave the previous text in place.
                    if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                        mCurrentPosition.setText(location.getAddrStr()+"("+location.getLocationDescribe()+")");
                    } else if (location.getLocType() == BDLocation.TypeGpsLocation) {
                        mCurrentPosition.setText(location.getLocationDescribe());
                    }
                }
            });
        }
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * 发送更新服务器时间的消息
     */
    private Handler showServerTimeHandler=new Handler(){
        /*
         * 接收消息
         */
        @Override
        public void handleMessage(Message msg) {
            // 接收消息并且去更新UI线程上的控件内容
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            // Each tick formats the current value and then adds one second, so the display counts
            // forward from the server snapshot without asking the server again.
            switch(msg.what){
                case SERVER_TIME_COUNT_DOWN:
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    Date date=new Date(currentServerMiliSecond);
                    UserOverWorkSignIn.this.mCurrentServerTime.setText(sdf.format(date));
                    currentServerMiliSecond+=1000;
                    break;
            }
            super.handleMessage(msg);
        }

    };

    //加班签到处理进度
    private static final int SIGN_IN_HANDLER_START=0;
    /**
     * Message codes for signInHandler. They share numbers with the PROCESS_HANDLER and SERVER_TIME
     * codes, but each set is sent only to its own Handler.
     */
    private static final int SIGN_IN_HANDLER_COMPLETE=1;
    private static final int SIGN_IN_HANDLER_SUCCESS=2;
    private static final int SIGN_IN_ASK=3;
    private static final int SIGN_IN_NEED_APPROVE=4;
    private static final int SIGN_IN_HANDLER_CANCEL=5;

    //下载工作地点加班信息进度
    private static final int PROCESS_HANDLER_START=0;
    private static final int PROCESS_HANDLER_COMPLETE=1;
    private static final int PROCESS_HANDLER_FAILURE=2;

    //签退的索引
    private static final int SIGN_IN_INDEX_EVEN=2;

    //每天的签到次数，本系统固定为2次
    private static final int CLOCK_IN_TIMES=2;

    /**
     * Tick code, used only with showServerTimeHandler.
     */
    private static final int SERVER_TIME_COUNT_DOWN=0;

    //请求码
    private static final int REQUEST_CODE_PERMISSIONS=1001;
    private static final int REQUEST_CODE_APPROVE=1001;
    /**
     * Request codes for the face liveness activity: 1003 leads on to signInToServer2, and 1004
     * leads on to sendToLeader.
     */
    private static final int REQUEST_CODE_BAIDU_AI_SIGN_IN=1003;
    private static final int REQUEST_CODE_BAIDU_AI_SEND_TO_LEADER=1004;
    /**
     * Request code for the temporary overtime application screen opened by viewAddOverWork.
     */
    private static final int REQUEST_CODE_APP_OVER_WORK_TEMP_APP=1043;


    /**
     * 签到/签退操作用到的消息处理
     */
    private Handler signInHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            // START disables the button and shows the dialog. The button comes back only through
            // the location listener on a later fix.
            switch(msg.what){
                case SIGN_IN_HANDLER_START:
                    UserOverWorkSignIn.this.mBtnSignIn.setEnabled(false);
                    UserOverWorkSignIn.this.mainPd.setMessage("正在操作，请稍候...");
                    UserOverWorkSignIn.this.mainPd.show();
                    break;
                case SIGN_IN_ASK:
                    final long clickButtonTime=msg.getData().getLong("clickButtonTime");
                    UserOverWorkSignIn.this.mainPd.dismiss();
                    questionAndSignInSecondTime(clickButtonTime);
                    break;
                case SIGN_IN_HANDLER_COMPLETE:
                    UserOverWorkSignIn.this.mainPd.dismiss();
                    if(!TextUtils.isEmpty(msg.getData().getString("signInInfo"))){
                        //签到签退失败提示
                        Toast.makeText(UserOverWorkSignIn.this, msg.getData().getString("signInInfo"), Toast.LENGTH_LONG).show();
                    }
                    // Vibration pattern: no delay, then three 200 ms buzzes separated by 50 ms
                    // pauses; a repeat index of -1 plays it once.
                    myVibrator.vibrate( new long[]{0,200,50,200,50,200}, -1);
                    break;
                // After success, the slots and the button label follow the list that
                // signInToServer2 has just extended, and the remark is cleared so it is not sent
                // with the next record.
                case SIGN_IN_HANDLER_SUCCESS:
                    renderTodaySignInRecord();
                    // 清空备注
                    UserOverWorkSignIn.this.txtRemark.setText("");
                    UserOverWorkSignIn.this.mainPd.dismiss();
                    Toast.makeText(UserOverWorkSignIn.this, msg.getData().getString("signInInfo"), Toast.LENGTH_LONG).show();
                    // The player releases itself when the sound finishes.
                    final MediaPlayer endPlay=MediaPlayer.create(UserOverWorkSignIn.this, R.raw.thanks);
                    endPlay.start();
                    endPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            endPlay.release();
                        }
                    });
                    // A single 300 ms buzz marks success, unlike the triple buzz sent with
                    // COMPLETE.
                    myVibrator.vibrate( new long[]{0,300}, -1);

                    OfflineMsgHelper.requestMyCurrentLocation(UserOverWorkSignIn.this);
                    break;
                case SIGN_IN_NEED_APPROVE:
                    // closeMe is cleared so opening the approval screen does not finish this one;
                    // its result comes back under REQUEST_CODE_APPROVE.
                    closeMe=false;
                    Intent toApp = new Intent(UserOverWorkSignIn.this,UserOverWorkApplication.class);
                    toApp.putExtras(msg.getData());

                    startActivityForResult(toApp, REQUEST_CODE_APPROVE);
                    UserOverWorkSignIn.this.mainPd.dismiss();

                    break;
                case SIGN_IN_HANDLER_CANCEL:
                    UserOverWorkSignIn.this.mainPd.dismiss();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * 工作地点考勤/签退数据下载处理用到的消息处理
     */
    private Handler processHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            switch(msg.what){
                case PROCESS_HANDLER_START:
                    UserOverWorkSignIn.this.mainPd.show();
                    break;
                // Builds the spinner from lstWorkPlace and restores the saved index. An index past
                // the end, for example 3 with two places, falls back to 0. Setting the selection
                // fires the spinner listener, which draws the place and today's records.
                case PROCESS_HANDLER_COMPLETE:
                    ArrayAdapter<String> adapter=new ArrayAdapter<String>(UserOverWorkSignIn.this,android.R.layout.simple_spinner_item, UserOverWorkSignIn.this.lstWorkPlace);

                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    UserOverWorkSignIn.this.mySpinner.setAdapter(adapter);
                    // 显示上次选择的工作地点位置
                    int lastSelectIndex=ConfigHelper.getUserSignInWorkPlaceIndex(UserOverWorkSignIn.this);
                    if (lastSelectIndex>UserOverWorkSignIn.this.lstWorkPlace.size()-1){
                        lastSelectIndex=0;
                    }
                    UserOverWorkSignIn.this.mySpinner.setSelection(lastSelectIndex);

                    UserOverWorkSignIn.this.mainPd.dismiss();

                    OfflineMsgHelper.requestMyCurrentLocation(UserOverWorkSignIn.this);

                    break;
                case PROCESS_HANDLER_FAILURE:
                    // On failure the spinner keeps no adapter, so no place is selected and the
                    // button stays disabled.
                    Toast.makeText(UserOverWorkSignIn.this, "数据获取失败，请重试", Toast.LENGTH_LONG).show();
                    UserOverWorkSignIn.this.mainPd.dismiss();
                    break;
            }
            super.handleMessage(msg);
        }

    };
    //回调结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Approval screen result. On OK, OfflineMsgHelper counters are updated and the sign-out
        // record returned in the signInParam extra is added locally, which completes the pair and
        // shows its hours.
        if(requestCode == REQUEST_CODE_APPROVE){
            if(resultCode==RESULT_OK){
                OfflineMsgHelper.updateAttandenceModuleNum(UserOverWorkSignIn.this, 4, 3);
                OfflineMsgHelper.updateHomePageNum(UserOverWorkSignIn.this, 6, 3);
                OfflineMsgHelper.requestMyCurrentLocation(this);
                try {
                    JSONObject localItem = new JSONObject(data.getStringExtra("signInParam"));
                    WorkSignInRecordData recordData=new WorkSignInRecordData();
                    recordData.signInPlace=localItem.getString("signInPlace");
                    recordData.signInDate=localItem.getString("signInDate");
                    recordData.signInIndex=localItem.getInt("signInIndex");
                    recordData.signInState=localItem.getString("signInState");
                    recordData.pairId=localItem.getString("pairId");
                    recordData.overWorkTime=localItem.getDouble("overWorkTime");
                    UserOverWorkSignIn.this.mWorkSignInRecordData.add(recordData);

                    renderTodaySignInRecord();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }else if(requestCode == REQUEST_CODE_BAIDU_AI_SIGN_IN){
            // A result other than OK, such as backing out of the face activity, only closes the
            // progress dialog, and the parked body is not sent.
            if (resultCode == RESULT_OK) {
                // Runs the face match on the photo at file_path. A match posts the parked body and
                // operation name from the pool; a mismatch sends a COMPLETE message saying the
                // face check failed.
                net.pelvonia.android.baiduai.face.utils.FaceUtils.doSomeTask(this, data.getStringExtra("file_path"), false, new FaceIdentifyCallback() {
                    @Override
                    public void onSuccess() {
                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    signInToServer2(signInParam, signInState);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Message msg = signInHandler.obtainMessage();
                                    msg.what = SIGN_IN_HANDLER_COMPLETE;
                                    Bundle data = new Bundle();
                                    data.putString("signInInfo", "人脸认证失败，不能打卡！");
                                    msg.setData(data);
                                    msg.sendToTarget();
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                });
            } else {
                // 取消，关闭进度框
                signInHandler.sendEmptyMessage(SIGN_IN_HANDLER_CANCEL);
            }
        }else if(requestCode==REQUEST_CODE_BAIDU_AI_SEND_TO_LEADER){
            if (resultCode == RESULT_OK) {
                // The same face check for the approval path. A match packs the saved time and
                // hours through sendToLeader, and any exception there becomes a COMPLETE message.
                net.pelvonia.android.baiduai.face.utils.FaceUtils.doSomeTask(this, data.getStringExtra("file_path"), false, new FaceIdentifyCallback() {
                    @Override
                    public void onSuccess() {
                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sendToLeader(mCurrentTime, mOverTimeWork);
                                } catch (Exception e) {
                                    Message message=signInHandler.obtainMessage();
                                    Bundle bundle=new Bundle();
                                    message.what = SIGN_IN_HANDLER_COMPLETE;
                                    bundle.putString("signInInfo", e.getMessage());
                                    message.setData(bundle);
                                    message.sendToTarget();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Message msg = signInHandler.obtainMessage();
                                    msg.what = SIGN_IN_HANDLER_COMPLETE;
                                    Bundle data = new Bundle();
                                    data.putString("signInInfo", "人脸认证失败，不能打卡！");
                                    msg.setData(data);
                                    msg.sendToTarget();
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                });
            } else {
                // 取消，关闭进度框
                signInHandler.sendEmptyMessage(SIGN_IN_HANDLER_CANCEL);
            }
        }
        else if(requestCode==REQUEST_CODE_APP_OVER_WORK_TEMP_APP){
            // The temporary application screen returned OK, so the counters are refreshed the same
            // way as after an approval.
            if(resultCode==RESULT_OK){
                OfflineMsgHelper.updateAttandenceModuleNum(UserOverWorkSignIn.this, 4, 3);
                OfflineMsgHelper.updateHomePageNum(UserOverWorkSignIn.this, 6, 3);
                OfflineMsgHelper.requestMyCurrentLocation(this);
            }
        }
    }


    @Override
    protected void onPause() {
        // The map view is paused before the superclass. The screen then finishes unless closeMe
        // was cleared by a flow that expects to return.
        if (mMapView != null) mMapView.onPause();
        super.onPause();
        if(closeMe){
            finish();
        }
    }
    @Override
    protected void onResume() {
        // The map view resumes before the superclass, mirroring onPause.
        if (mMapView != null) mMapView.onResume();
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        if (mLocClient != null && mLocClient.isStarted()) {
            // Stops location updates before the map is torn down. mLocClient is null when
            // permissions were never granted, hence the null check.
            mLocClient.stop();
        }
        // 关闭定位图层
        if (mBaiduMap != null) mBaiduMap.setMyLocationEnabled(false);
        if (mMapView != null) mMapView.onDestroy();
        // With the map view set to null, location callbacks that arrive later return early in the
        // listener.
        mMapView = null;
        // The marker icon is recycled after the map view that drew it has been destroyed.
        bdA.recycle();
        if(this.mainPd!=null){
            this.mainPd.dismiss();
        }
        MainActivity.getScheduledThreadPool().shutdown();
        super.onDestroy();
    }

    /**
     * Opens the overtime list with closeMe set, so this screen finishes when it pauses.
     */
    public void viewMyOverWork() {
        closeMe=true;
        Intent intent = new Intent(this, AppOverWorkList.class);
        startActivity(intent);
    }

    /**
     * Opens the temporary overtime application only when no overtime is open: both slots empty
     * means none today, and both filled means signed in and out. A filled first slot with an empty
     * second means a pending sign-out, so a notice is shown instead.
     */
    public void viewAddOverWork() {
        closeMe=false;
        if((txtRecord1.getText().equals("") && txtRecord2.getText().equals("")) || (!txtRecord1.getText().equals("") && !txtRecord2.getText().equals("")) ){
            Intent intent = new Intent(UserOverWorkSignIn.this,AppOverWorkTemporaryApply.class);
            startActivityForResult(intent, REQUEST_CODE_APP_OVER_WORK_TEMP_APP);
        }else{
            Toast.makeText(UserOverWorkSignIn.this, "您还有未签退的加班记录！无法继续登记.", Toast.LENGTH_LONG).show();
        }
    }
}
