/*
 * Runs the attendance clock-in screen on a Baidu map. A background download fetches the work
 * places, their valid map points, the clock rules, today's records, the server time and the
 * rest-day and segmented-out flags, and processHandler then fills the place spinner. Choosing a
 * place draws its valid circles and narrows the rules to that place, while the location client
 * reports a fix about every second and enables the sign button only inside a circle. A click picks
 * the next record index from today's record count and the rule times, builds JSON records with
 * state, lateness and overtime, optionally runs a face check, and posts them as multipart form
 * data; worker threads report back through three Handlers by message code.
 */
package net.pelvonia.android.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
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
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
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

import net.pelvonia.android.attendance.AppAttendanceList;
import net.pelvonia.android.baiduai.face.FaceIdentifyCallback;
import net.pelvonia.android.baiduai.face.utils.FaceUtils;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkSignInPlace;
import net.pelvonia.android.domain.WorkSignInPlaceRules;
import net.pelvonia.android.domain.WorkSignInRecordData;
import net.pelvonia.android.domain.WorkSignInValidPoint;
import net.pelvonia.android.menus.WorkSignInTopRightMenu;
import net.pelvonia.android.services.RemindService;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public methods viewMyAttendence and addCurrentPoint are not called anywhere in this class;
 * they are the actions offered through the SignInScreen interface. closeMe decides whether leaving
 * the screen finishes it, so every flow that opens another activity or system dialog sets it
 * first.
 */
public class UserSignInNew extends BaseActivity implements WorkSignInTopRightMenu.SignInScreen {
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;
    /**
     * Registered with the LocationClient in initMap; each callback re-runs the in-range test and
     * refreshes the sign button.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    /**
     * Toggled between NORMAL and FOLLOWING by the map-view button and forced back to NORMAL by
     * moveToSelectedWorkPlace, which also resets the button text to match.
     */
    private MyLocationConfiguration.LocationMode mCurrentMode;

    /**
     * Centers of the valid points drawn for the selected place. renderOverlay clears and refills
     * it, the location listener tests the current fix against each entry, and
     * moveToSelectedWorkPlace centers on entry 0.
     */
    private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
    /**
     * Place names shown by the spinner; filled in the same loop and order as mWorkSignInPlaceData,
     * so a spinner position indexes both lists.
     */
    private ArrayList<String> lstWorkPlace = new ArrayList<String>();
    private ArrayList<WorkSignInPlace> mWorkSignInPlaceData = new ArrayList<WorkSignInPlace>();
    /**
     * Clock rules of every place as downloaded; renderOverlay copies the selected place's rules
     * out of it.
     */
    private ArrayList<WorkSignInPlaceRules> mWorkSignInRulesData = new ArrayList<WorkSignInPlaceRules>();
    /**
     * Rules of the selected place only, sorted by clockInIndex. currentSignInIndexClockInTime
     * reads it, so it is empty until renderOverlay has run for the current place.
     */
    private ArrayList<WorkSignInPlaceRules> mCurrentSelectedWorkSignInPlaceRulesData = new ArrayList<WorkSignInPlaceRules>();
    /**
     * Today's records. Its size drives the choice of the next index in signIn, and successful
     * submissions append to it on the UI thread.
     */
    private ArrayList<WorkSignInRecordData> mWorkSignInRecordData = new ArrayList<WorkSignInRecordData>();
    /**
     * Valid points of every place; processHandler removes or appends entries after a server delete
     * or add succeeds.
     */
    private ArrayList<WorkSignInValidPoint> mWorkSignInValidPointData = new ArrayList<WorkSignInValidPoint>();
    /**
     * Last marker tapped; its extra-info Bundle carries the WorkSignInValidPoint that deleteMarker
     * sends and that processHandler case 4 removes.
     */
    private Marker selectedMarker;

    private Button mBtnSignIn;
    private Button btnMapViewType;

    private TextView mCurrentState;
    private TextView mCurrentPosition;
    private TextView mCurrentServerTime;
    private TextView txtTitle;
    private TextView txtRecord1;
    private TextView txtRecord2;
    private TextView txtRecord3;
    private TextView txtRecord4;
    private Spinner mySpinner;
    private ProgressDialog mainPd;
    private EditText txtRemark;
    private TextView txtInvalidInfo;

    /**
     * Set by signInFourthTime before submission so the success branch of signInHandler plays the
     * off-work sound instead of the thanks sound.
     */
    private boolean isOffWork = false;
    /**
     * Read by onPause: true finishes the activity when it is paused. Flows that open a permission
     * dialog, the point dialog or the face capture set it false so the screen survives them.
     */
    private boolean closeMe = true;
    /**
     * Latest fix in map coordinates; written only by the location listener and read when building
     * records and when adding a point.
     */
    private LatLng currentMyLocation;
    /**
     * UUID made by addMarker before its request; processHandler case 5 uses the same id for the
     * point it adds locally so it matches the server copy.
     */
    private String currentAddPointId;
    private boolean isFirstLoc = true;// 是否首次定位
    /**
     * One marker icon shared by every valid-point marker; recycled once in onDestroy.
     */
    BitmapDescriptor bdA = BitmapDescriptorFactory
            .fromResource(R.drawable.icon_marka);
    private ConnectivityManager sockMan;
    /**
     * Server time in milliseconds. Set from the download response, then advanced 1000 per tick by
     * showServerTimeHandler, so sign-in times follow the server clock rather than the device
     * clock.
     */
    private long currentServerMiliSecond;
    /**
     * Starts as the device date and is replaced by the first ten characters of the server time
     * after download; it prefixes every rule time before parsing.
     */
    private String currentDate;
    /**
     * Rest-day flag from the server. On a rest day lateness is never recorded and the middle two
     * records are submitted together with the last.
     */
    private boolean isWeekend;
    private WorkSignInPlace currentSelectedWorkPlace;
    /**
     * Holds one of the two labels set by renderSignButtonState; it is spliced into the in-range
     * and out-of-range status texts.
     */
    private String currentButtonState;
    //默认所有用户都是4次打卡，设定为是否分段外出的员工，将会改为2次打卡
    //普通4次打卡公式：1、2、3、4   2次打卡公式：1 + 4
    private int currentSignTimes;
    //手机震动
    private Vibrator myVibrator;
    private final String TAG = "UserSignIn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_sign_in);

        currentButtonState = "";
        // Placeholder until downloadWorkSignInData stores the server date.
        currentDate = ToolHelper.getCurrentDate();
        isWeekend = false;
        // First guess from the stored flag; recomputed after the download sets
        // CurrentUser.setIsAssignOutWork from the response.
        currentSignTimes = (CurrentUser.getIsAssignOutWork()) ? 2 : 4;

        sockMan = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        myVibrator = (Vibrator) getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);

        // Keeps the keyboard hidden on entry and pans the window instead of resizing it, so the
        // map layout does not shrink when the remark field is edited.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        RemindService.cancelNotification(this);

        mainPd = new ProgressDialog(this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The same non-cancelable dialog serves loading and every server operation; each handler
        // branch that ends an operation dismisses it.
        mainPd.setMessage("\u6b63\u5728\u52a0\u8f7d\u6570\u636e\uff0c\u8bf7\u7a0d\u5019...");
        mainPd.setCancelable(false);

        //加载签到按钮
        mBtnSignIn = (Button) findViewById(R.id.btn_ok);
        mBtnSignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn();
            }
        });
        // Starts disabled; only the location listener enables it, and only when the fix is inside
        // a valid circle and the invalid-info text is hidden.
        mBtnSignIn.setEnabled(false);

        //切换视图
        btnMapViewType = (Button) findViewById(R.id.btnMapViewType);
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        btnMapViewType.setText("\u666e\u901a");
        btnMapViewType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switches between NORMAL and FOLLOWING and reapplies the location configuration
                // with direction shown and the default icon.
                switch (mCurrentMode) {
                    case NORMAL:
                        btnMapViewType.setText("\u8ddf\u968f");
                        mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
                        mBaiduMap
                                .setMyLocationConfigeration(new MyLocationConfiguration(
                                        mCurrentMode, true, null));
                        break;
                    case FOLLOWING:
                        btnMapViewType.setText("\u666e\u901a");
                        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
                        mBaiduMap
                                .setMyLocationConfigeration(new MyLocationConfiguration(
                                        mCurrentMode, true, null));
                        break;
                }
            }
        });

        //是否人脸识别打卡
        txtInvalidInfo = (TextView) findViewById(R.id.tv_invalidDeviceIdInfo);
        // Without face attendance the device id must match the one stored for the user; showing
        // txtInvalidInfo here also keeps the listener from ever enabling the button.
        if (!FaceUtils.getFaceAttendanceEnabled(this)) {
            //非人脸，如果是DXOA,则部分用户放行
            if (ConfigHelper.getIsDxOA(this)) {
                // In DxOA mode two fixed user names are exempt; any other user passes only when
                // CurrentUser.getUserDeviceId equals the id ConfigHelper reports for this device.
                if (!CurrentUser.getUserName().equals("user_a") && !CurrentUser.getUserName().equals("user_b") && !CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(this))) {
                    txtInvalidInfo.setVisibility(View.VISIBLE);
                    mBtnSignIn.setEnabled(false);
                }
            } else {
                //限制员工打卡
                if (!CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(this))) {
                    txtInvalidInfo.setVisibility(View.VISIBLE);
                    mBtnSignIn.setEnabled(false);
                }
            }
        }

        mySpinner = (Spinner) findViewById(R.id.Spinner_location);
        mySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long args3) {
                //当用户切换了打卡公司后，隐藏签到按钮，并重新取得该公司的打卡信息，然后渲染与打卡按钮等相关控件
                currentSelectedWorkPlace = mWorkSignInPlaceData.get(arg2);
                // The index is restored by processHandler case 1 on the next visit, where an index
                // past the list end falls back to 0.
                ConfigHelper.setUserSignInWorkPlaceIndex(UserSignInNew.this, arg2);
                // Disabled until the next location callback re-tests the fix against the new
                // place's circles.
                mBtnSignIn.setEnabled(false);
                //地图在取得权限后才加载，加载时再绘制所选地点
                if (mBaiduMap != null) {
                    renderOverlay();
                    moveToSelectedWorkPlace();
                }
                //显示打卡数据
                renderTodaySignInRecord();

                //切换了打卡公司后，重置定时提醒打卡的服务
                RemindService.restartRemindService(UserSignInNew.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Opens the top-right menu; the menu acts back on this screen through the SignInScreen
        // methods.
        final ImageButton btnDetails = (ImageButton) findViewById(R.id.right_btn);
        btnDetails.setOnTouchListener(ToolHelper.TouchDark);
        btnDetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WorkSignInTopRightMenu menu = new WorkSignInTopRightMenu(UserSignInNew.this);
                menu.showAsDropDown(btnDetails);
            }
        });

        mCurrentState = (TextView) findViewById(R.id.tv_currentState);
        mCurrentPosition = (TextView) findViewById(R.id.tv_currentPosition);
        mCurrentServerTime = (TextView) findViewById(R.id.tv_currentServerTime);
        txtTitle = (TextView) findViewById(R.id.tv_title);
        txtRecord1 = (TextView) findViewById(R.id.tv_record1);
        txtRecord2 = (TextView) findViewById(R.id.tv_record2);
        txtRecord3 = (TextView) findViewById(R.id.tv_record3);
        txtRecord4 = (TextView) findViewById(R.id.tv_record4);
        txtRemark = (EditText) findViewById(R.id.et_remark);
        //默认隐藏光标，点击后再显示
        txtRemark.setCursorVisible(false);
        // The cursor stays hidden until the first touch; returning false lets the EditText still
        // take focus and handle the touch.
        txtRemark.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                txtRemark.setCursorVisible(true);
                return false;
            }
        });

        //初始化加载数据
        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
                // Blocking network I/O runs on the pool; results reach the views only through
                // processHandler messages.
                downloadWorkSignInData();
            }
        });

        // Runtime permissions exist from API 23; older devices got them at install, so the map
        // loads at once.
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermissionsAndInitMap();
        } else {
            initMap();
        }
    }

    private void checkPermissionsAndInitMap() {
        // If any of the five permissions is missing all five are requested together; the answer
        // arrives in onRequestPermissionsResult with code 1001.
        if (getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                | getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                | getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                | getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The permission dialog pauses the activity, and with closeMe true onPause would
            // finish it before the answer arrived.
            closeMe = false;
            requestPermissions(
                    new String[]{Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    , 1001);
        } else {
            initMap();
        }
    }

    /**
     * 初次加载 地图时，获取用户与地图相关的权限
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results and activity results are separate callbacks, so sharing 1001 with the
        // delete dialog in onActivityResult causes no clash.
        if (requestCode == 1001) {
            closeMe = true;
            // One denied permission is enough to skip the map; the user then gets only a toast and
            // the sign button is never enabled.
            boolean obtainPermission = true;
            int size = grantResults.length;
            for (int i = 0; i < size; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    obtainPermission = false;
                    break;
                }
            }
            if (obtainPermission) {
                initMap();
            } else {
                Toast.makeText(getApplicationContext(), "\u5bf9\u5e94\u7684\u6743\u9650\u88ab\u963b\u6b62\uff0c\u65e0\u6cd5\u6253\u5361\uff0c\u8bf7\u6253\u5f00\u6743\u9650\u540e\u91cd\u8bd5~", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 加载地图，并且初始化参数
     */
    private void initMap() {

        // Builds the map, installs the point-deletion popup for permitted users, centers on the
        // company and starts continuous location updates.
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // A tap anywhere on the map or on a POI closes an open delete popup.
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            /**
             * 地图单击事件回调函数
             * @param point 点击的地理坐标
             */
            public void onMapClick(LatLng point) {
                mBaiduMap.hideInfoWindow();
            }

            /**
             * 地图内 Poi 单击事件回调函数
             * @param poi 点击的 poi 信息
             */
            public boolean onMapPoiClick(MapPoi poi) {
                mBaiduMap.hideInfoWindow();
                return false;
            }
        });

        //限制员工删除打卡点功能
        if (ConfigHelper.getIsDxOA(this)) {
            if (CurrentUser.getUserName().equals("user_a")) {
                mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                    /**
                     * 地图 Marker 覆盖物点击事件监听函数
                     * @param marker 被点击的 marker
                     */
                    public boolean onMarkerClick(Marker marker) {

                        // Saved for deleteMarker and processHandler case 4, which both read the
                        // point out of this marker's extra info.
                        selectedMarker = marker;
                        Button button = new Button(getApplicationContext());
                        button.setText("\u5220\u9664\u6b64\u70b9");
                        button.setTextColor(Color.BLACK);
                        button.setBackgroundResource(R.drawable.popup);
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                closeMe = false;
                                // In DxOA mode the delete passes through
                                // DeleteAndAddValidPointDialog; onActivityResult with 1001 and
                                // RESULT_OK then shows the same confirmation that other users get
                                // directly.
                                Intent i = new Intent(UserSignInNew.this, DeleteAndAddValidPointDialog.class);
                                startActivityForResult(i, 1001);
                                mBaiduMap.hideInfoWindow();
                            }
                        });
                        LatLng ll = marker.getPosition();
                        // A negative y offset of 47 pixels lifts the popup above the marker icon
                        // so it does not cover the point.
                        int yOffset = -47;
                        InfoWindow mInfoWindow = new InfoWindow(button, ll, yOffset);
                        mBaiduMap.showInfoWindow(mInfoWindow);

                        return true;
                    }
                });
            }
        } else {
            // Lower-casing first makes the prefix check case-insensitive, so both Admin1 and ADMIN
            // match.
            if (CurrentUser.getUserName().toLowerCase().startsWith("admin")) {
                mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                    /**
                     * 地图 Marker 覆盖物点击事件监听函数
                     * @param marker 被点击的 marker
                     */
                    public boolean onMarkerClick(Marker marker) {

                        selectedMarker = marker;
                        Button button = new Button(getApplicationContext());
                        button.setText("\u5220\u9664\u6b64\u70b9");
                        button.setTextColor(Color.BLACK);
                        button.setBackgroundResource(R.drawable.popup);
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                closeMe = false;
                                // No extra dialog activity here: the confirmation opens
                                // immediately.
                                showConfirmDelPointDialog();
                                mBaiduMap.hideInfoWindow();
                            }
                        });

                        LatLng ll = marker.getPosition();
                        int yOffset = -47;
                        InfoWindow mInfoWindow = new InfoWindow(button, ll, yOffset);
                        mBaiduMap.showInfoWindow(mInfoWindow);

                        return true;
                    }
                });
            }
        }

        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);// 设置底图模式为普通地图
        // Zoom is limited to levels 10 through 20; 18 is used whenever the map is centered.
        mBaiduMap.setMaxAndMinZoomLevel(20, 10);

        //设置地图加载的中心位置
        LatLng cenpt = new LatLng(Float.parseFloat(getString(R.string.app_company_lat)), Float.parseFloat(getString(R.string.app_company_lng)));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));

        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(u);

        UiSettings mUiSettings = mBaiduMap.getUiSettings();
        mUiSettings.setCompassEnabled(true);//指南针图层
        mUiSettings.setOverlookingGesturesEnabled(false);
        mUiSettings.setRotateGesturesEnabled(true);
        mUiSettings.setScrollGesturesEnabled(true);
        mUiSettings.setZoomGesturesEnabled(true);

        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // The location layer must be enabled before setMyLocationData calls from the listener show
        // anything.
        mBaiduMap
                .setMyLocationConfigeration(new MyLocationConfiguration(
                        MyLocationConfiguration.LocationMode.NORMAL,
                        true, null));
        // 定位初始化
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        // High-accuracy mode with GPS on and address plus location description, which the listener
        // shows for network and GPS fixes.
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setProdName(getString(R.string.app_name));
        option.setAddrType("all");
        option.setIsNeedAddress(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(false);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        option.setNeedDeviceDirect(false);
        option.setOpenGps(true);
        // bd09ll coordinates go unconverted into the map overlay, the circle test and the
        // submitted record, so all three share one system.
        option.setCoorType("bd09ll");
        // A 1000 ms scan span yields a fix about every second, and each fix re-decides whether the
        // button is enabled.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
        // When the download finished before the permissions were granted, the selected place was
        // not drawn yet; this draws it now.
        if (currentSelectedWorkPlace != null) {
            renderOverlay();
            moveToSelectedWorkPlace();
        }
    }

    //签入按钮点击事件
    private void signIn() {

        // The clock handler shows a value and then adds 1000, so subtracting 1000 gives the time
        // last shown on screen when the button was pressed.
        final long clickButtonTime = currentServerMiliSecond - 1000;
        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
                // Message 0 disables the button and shows the progress dialog before any check
                // runs.
                signInHandler.sendEmptyMessage(0);
                Message m = signInHandler.obtainMessage();
                Bundle b = new Bundle();
                try {
                    // Presence of the first and fourth index, not the record count, means the day
                    // is complete; a rest-day submission writes 2, 3 and 4 together, so it also
                    // counts as complete.
                    boolean existFirstSignInRecord = UserSignInNew.this.existSignIndex(1);
                    boolean existFourthSignInRecord = UserSignInNew.this.existSignIndex(4);

                    if (existFirstSignInRecord && existFourthSignInRecord) {
                        m.what = 1;
                        b.putString("signInInfo", "\u4eca\u5929\u7684\u8003\u52e4\u5df2\u5168\u90e8\u5b58\u5728\uff0c\u65e0\u9700\u518d\u6253\u5361");
                        m.setData(b);
                        m.sendToTarget();
                        return;
                    }

                    // The rule for index currentSignTimes (2 or 4) is the last clock-out of the
                    // day once currentSignInIndexClockInTime maps it to the place's own rules.
                    long offWorkTime = ToolHelper.dateFormater3.get().parse(
                            currentDate + " " + currentSignInIndexClockInTime(currentSignTimes))
                            .getTime();

                    //不判断打卡公司是否为1、2、3、4，而是根据考勤记录长度来

                    if (mWorkSignInRecordData.size() == 0) {
                        //当天第一次打卡
                        //验证用户是否已过签到起始时间
                        long canSignInStartTime = ToolHelper.dateFormater3.get().parse(currentDate + " " + CurrentUser.getFirstSignInTimeLimit()).getTime();
                        // Before the earliest sign-in time the click is refused with a message
                        // that includes that time; no record is sent.
                        if (clickButtonTime < canSignInStartTime) {
                            m.what = 1;
                            b.putString("signInInfo", "\u5bf9\u4e0d\u8d77\uff0c\u6bcf\u5929" + CurrentUser.getFirstSignInTimeLimit() + "\u70b9\u4ee5\u540e\u624d\u80fd\u7b7e\u5230");
                            m.setData(b);
                            m.sendToTarget();
                        } else {
                            // No record yet today, so this must be the first clock-in whatever the
                            // time.
                            signInFirstTime(clickButtonTime);
                        }
                    } else {
                        //2次打卡
                        if (currentSignTimes == 2) {
                            //小于规定下班时间出现早退情况，进行询问

                            if (clickButtonTime < offWorkTime && !isWeekend) {
                                // Early leave on a working day: message 4 carries the click time
                                // to the UI thread, which asks for confirmation before
                                // signInFourthTime runs.
                                m.what = 4;
                                b.putLong("clickButtonTime", clickButtonTime);
                                m.setData(b);
                                m.sendToTarget();
                                return;
                            } else
                                signInFourthTime(clickButtonTime);
                        }//4次打卡
                        else if (currentSignTimes == 4) {

                            //第2次打卡（上午下班）的规定时间
                            long amOffTime = ToolHelper.dateFormater3.get().parse(currentDate + " " + currentSignInIndexClockInTime(2)).getTime();

                            // On a rest day any later click goes to signInSecondTime, which
                            // submits indexes 2, 3 and 4 at once.
                            if (isWeekend) {
                                signInSecondTime(clickButtonTime);
                            } else {
                                // Before the morning off time the next index still follows the
                                // record count, but leaving at count 1 or 3 is early and needs
                                // confirmation.
                                if (clickButtonTime < amOffTime) {
                                    //未到上午下班时间
                                    if (mWorkSignInRecordData.size() == 1) {
                                        // One record and still morning: message 3 asks before an
                                        // early morning sign-out.
                                        m.what = 3;
                                        b.putLong("clickButtonTime", clickButtonTime);
                                        m.setData(b);
                                        m.sendToTarget();
                                    } else if (mWorkSignInRecordData.size() == 2) {
                                        // Two records before the morning off time can only mean an
                                        // early afternoon sign-in; no question is asked.
                                        signInThirdTime(clickButtonTime);
                                    } else if (mWorkSignInRecordData.size() == 3) {
                                        // Three records before noon means leaving for the day very
                                        // early; message 4 asks first.
                                        m.what = 4;
                                        b.putLong("clickButtonTime", clickButtonTime);
                                        m.setData(b);
                                        m.sendToTarget();
                                    }
                                } else {
                                    //已经过了中午下班时间，按照流程进行打卡
                                    if (mWorkSignInRecordData.size() == 1) {
                                        // Count 1 after the morning off time is an ordinary second
                                        // record, checked for early state inside signInSecondTime.
                                        signInSecondTime(clickButtonTime);
                                    } else if (mWorkSignInRecordData.size() == 2) {
                                        signInThirdTime(clickButtonTime);
                                    } else if (mWorkSignInRecordData.size() == 3) {

                                        //小于规定下班时间出现早退情况，进行询问
                                        if (clickButtonTime < offWorkTime) {
                                            // Count 3 before the day's last rule time is early
                                            // leave, so message 4 asks; at or after it the fourth
                                            // record goes straight out.
                                            m.what = 4;
                                            b.putLong("clickButtonTime", clickButtonTime);
                                            m.setData(b);
                                            m.sendToTarget();
                                            return;
                                        } else
                                            signInFourthTime(clickButtonTime);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse, JSON or lookup failure becomes message 1, whose toast shows the
                    // exception message; it may be null, in which case only the vibration happens.
                    e.printStackTrace();
                    m.what = 1;
                    b.putString("signInInfo", e.getMessage());
                    m.setData(b);
                    m.sendToTarget();
                }
            }
        });
    }

    //有关签到签退的方法
    //早退情况，询问是否确定签退
    private void questionAndSignInSecondTime(final long clickButtonTime) {

        // Plays the early-leave sound before asking; the dialog only submits on the positive
        // button.
        playZaoTuiVoice();

        AlertDialog.Builder builder = new AlertDialog.Builder(UserSignInNew.this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("\u8be2\u95ee");
        builder.setMessage("\u73b0\u5728\u8fd8\u672a\u5230\u4e0b\u73ed\u65f6\u95f4\uff0c\u662f\u5426\u786e\u5b9a\u63d0\u524d\u7b7e\u9000\uff1f");
        builder.setPositiveButton("\u662f",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog callback runs on the UI thread, so the submission goes to the
                        // pool; message 0 shows progress again because the earlier message
                        // dismissed it.
                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            public void run() {
                                signInHandler.sendEmptyMessage(0);
                                Message m = signInHandler.obtainMessage();
                                Bundle b = new Bundle();
                                try {
                                    // signInSecondTime marks the record early itself because the
                                    // click is before the morning rule time.
                                    signInSecondTime(clickButtonTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    m.what = 1;
                                    b.putString("signInInfo", e.getMessage());
                                    m.setData(b);
                                    m.sendToTarget();
                                }
                            }
                        });
                    }
                });
        builder.setNegativeButton("\u5426",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    //早退情况，询问是否确定签退
    private void questionAndSignInFourthTime(final long clickButtonTime) {

        // Same confirmation as questionAndSignInSecondTime, but the positive button submits the
        // fourth record.
        playZaoTuiVoice();

        AlertDialog.Builder builder = new AlertDialog.Builder(UserSignInNew.this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("\u8be2\u95ee");
        builder.setMessage("\u73b0\u5728\u8fd8\u672a\u5230\u4e0b\u73ed\u65f6\u95f4\uff0c\u662f\u5426\u786e\u5b9a\u63d0\u524d\u7b7e\u9000\uff1f");
        builder.setPositiveButton("\u662f",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            public void run() {
                                signInHandler.sendEmptyMessage(0);
                                Message m = signInHandler.obtainMessage();
                                Bundle b = new Bundle();
                                try {
                                    // Early state and any rest-day overtime are decided inside
                                    // signInFourthTime from the same click time.
                                    signInFourthTime(clickButtonTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    m.what = 1;
                                    b.putString("signInInfo", e.getMessage());
                                    m.setData(b);
                                    m.sendToTarget();
                                }
                            }
                        });
                    }
                });
        builder.setNegativeButton("\u5426",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Each call creates its own MediaPlayer and releases it when playback completes, so repeated
     * prompts do not share a player.
     */
    private void playZaoTuiVoice() {
        //播放早退语音
        final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.zaotui);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer arg0) {
                mediaPlayer.release();
            }
        });
    }

    //提醒中午时间段不够长
    private void playNoonSpanNoticeVoice() {
        // Pattern is wait 0 ms, then three 200 ms pulses separated by 50 ms pauses; repeat index
        // -1 plays it once.
        long[] pattern = {0, 200, 50, 200, 50, 200};
        myVibrator.vibrate(pattern, -1);
        final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.zhongwujiange);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer arg0) {
                mediaPlayer.release();
            }
        });
    }

    //第一次签到
    private void signInFirstTime(long clickButtonTime) throws Exception {
        // Builds the index-1 clock-in record; lateness is whole minutes after the rule time and is
        // only recorded on working days.
        JSONArray signInParamJSONArray = new JSONArray();
        //如果大于当前考勤组的规定签到时间，但是小于59秒，也算正常
        long onWorkTime = ToolHelper.dateFormater3.get().parse(
                currentDate
                        + " "
                        + currentSignInIndexClockInTime(1)).getTime();
        // The rule time plus 59 seconds still counts as on time: with a rule of 09:00:00, a click
        // at 09:00:59 gets the on-time state and a click at 09:01:00 is late.
        if (clickButtonTime <= onWorkTime + 59 * 1000) {
            JSONObject jo = getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 1, "\u6b63\u5e38", "CLOCK_IN", 0, 0);
            signInParamJSONArray.put(jo);
        } else {

            long lateForWorkMinitues = 0;
            // On a rest day the on-time state is used at any hour and lateness stays 0.
            String signInState = (isWeekend) ? "\u6b63\u5e38" : "\u8fdf\u5230";
            if (!isWeekend) {
                // Integer division drops the leftover seconds: rule 09:00:00 and click 09:05:30
                // give 330000 / 1000 / 60 = 5 minutes.
                lateForWorkMinitues = (clickButtonTime - onWorkTime) / 1000 / 60;
            }

            JSONObject jo = getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 1, signInState, "CLOCK_IN", 0, lateForWorkMinitues);
            signInParamJSONArray.put(jo);

        }
        // The second argument is the label shown in the success toast and reused by the face-check
        // path.
        signInToServer(signInParamJSONArray.toString(), "\u7b7e\u5230");
    }

    //第二次签退，休息日则一并提交第2、3、4次
    private void signInSecondTime(long clickButtonTime) throws Exception {
        // Rest days submit indexes 2, 3 and 4 with the same click time; working days submit only
        // the morning clock-out.
        JSONArray signInParamJSONArray = new JSONArray();
        if (isWeekend) {
            // Index 2 (CLOCK_OFF) and index 3 (CLOCK_IN) both get the on-time state and no
            // lateness or overtime.
            JSONObject js = getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 2, "\u6b63\u5e38", "CLOCK_OFF", 0, 0);
            signInParamJSONArray.put(js);
            js = getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 3, "\u6b63\u5e38", "CLOCK_IN", 0, 0);
            signInParamJSONArray.put(js);

            double judgeOverWorkTime = 0;
            StringBuilder builder = new StringBuilder();
            builder.append(currentDate);
            builder.append(" ");
            //上午签到时间
            builder.append(mWorkSignInRecordData.get(0).signInDate.substring(11));
            //签到时间加上用餐时长，作为计算加班的起点
            long amOffTime = ToolHelper.dateFormater3.get().parse(builder.toString()).getTime();
            // Overtime on a rest day starts at the first record's time of day plus the dinner
            // minutes: first record 08:30:00 with 60 minutes gives 09:30:00.
            long fpOnTime = amOffTime + CurrentUser.getOverWorkDinnerTime() * 60 * 1000;
            if (clickButtonTime > fpOnTime) {
                //加班时长
                long overWorkMiliSecond = clickButtonTime - fpOnTime;
                // Milliseconds become seconds, then minutes, then hours: from 09:30:00 to 17:00:00
                // is 27000000 ms, 27000 s, 450 min, so 7.5 hours.
                double overWorkSecond = ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(overWorkMiliSecond), "1000", 2)), "60", 2);
                judgeOverWorkTime = ToolHelper.divRoundUp(String.valueOf(overWorkSecond), "60", 1);
            }
            js = getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 4, "\u6b63\u5e38", "CLOCK_OFF", judgeOverWorkTime, 0);
            signInParamJSONArray.put(js);
        }
        //非休息日：上午签退
        else {
            // Working day: the rule for index 2 is the morning clock-out time.
            long amOffTime = ToolHelper.dateFormater3.get().parse(
                    currentDate
                            + " "
                            + currentSignInIndexClockInTime(2)).getTime();
            // Before that time the record is marked early; at or after it, on time.
            String signInState = (clickButtonTime < amOffTime) ? "\u65e9\u9000" : "\u6b63\u5e38";

            JSONObject js = getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 2, signInState, "CLOCK_OFF", 0, 0);
            signInParamJSONArray.put(js);
        }

        // Also used as the label of the success toast.
        signInToServer(signInParamJSONArray.toString(), "\u7b7e\u9000");
    }

    //第三次签到
    private void signInThirdTime(long clickButtonTime) throws Exception {
        // Builds the index-3 afternoon clock-in; the same 59-second grace applies as for the first
        // record.
        JSONArray signInParamJSONArray = new JSONArray();
        //如果大于当前考勤组的规定签到时间，但是小于59秒，也算正常
        long onWorkTime = ToolHelper.dateFormater3.get().parse(
                currentDate
                        + " "
                        + currentSignInIndexClockInTime(3)).getTime();
        if (clickButtonTime <= onWorkTime + 59 * 1000) {

            // In DxOA mode the two noon records must be at least getNoonSignOutTimeSpan minutes
            // apart; this expects a record with index 2 to exist.
            if (ConfigHelper.getIsDxOA(this)) {
                //若中午2次打卡间隔没达到要求
                WorkSignInRecordData currentWorkSignInRecordData = getSignRecordByIndex(2);
                long noonSpanFirstSignLong = ToolHelper.dateFormater3.get().parse(currentWorkSignInRecordData.signInDate).getTime();
                // Record 2 at 12:00:00 with a 60-minute span gives an earliest sign-in of
                // 13:00:00.
                long noonSpanSecondSignLong = noonSpanFirstSignLong + CurrentUser.getNoonSignOutTimeSpan() * 60 * 1000;
                // The span only applies when its end falls inside the on-time window: with rule
                // 13:30:00 the limit is 13:30:59, so a span ending at 13:50:00 is not checked.
                if (noonSpanSecondSignLong <= onWorkTime + 59 * 1000) {
                    if (clickButtonTime < noonSpanSecondSignLong) {
                        //提醒间隔时间，中午不能签到

                        Message m = signInHandler.obtainMessage();
                        Bundle b = new Bundle();
                        m.what = 1;
                        b.putString("signInInfo", "\u5bf9\u4e0d\u8d77\uff0c\u4e2d\u53482\u6b21\u6253\u5361\u8bf7\u9700\u8981\u95f4\u9694" + CurrentUser.getNoonSignOutTimeSpan() + "\u5206\u949f");
                        // Tells signInHandler case 1 to play the noon-span sound in addition to
                        // the toast and vibration.
                        b.putBoolean("playNoonSpanNoticeVoice", true);
                        m.setData(b);
                        m.sendToTarget();
                        return;
                    }
                }
            }

            JSONObject js = getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 3, "\u6b63\u5e38", "CLOCK_IN", 0, 0);
            signInParamJSONArray.put(js);
        } else {
            // Past the grace window: click 13:42:10 against a 13:30:00 rule gives 730000 / 1000 /
            // 60 = 12 minutes late.
            long lateForWorkMinitues = (clickButtonTime - onWorkTime) / 1000 / 60;
            JSONObject js = getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 3, "\u8fdf\u5230", "CLOCK_IN", 0, lateForWorkMinitues);
            signInParamJSONArray.put(js);
        }
        signInToServer(signInParamJSONArray.toString(), "\u7b7e\u5230");
    }

    //第四次签退
    private void signInFourthTime(long clickButtonTime) throws Exception {
        // Builds the final index-4 clock-out with early state and overtime in hours rounded to one
        // decimal.
        JSONArray signInParamJSONArray = new JSONArray();
        long offWorkTime = ToolHelper.dateFormater3.get().parse(
                currentDate
                        + " "
                        + currentSignInIndexClockInTime(currentSignTimes)).getTime();
        //如果赶上中餐或晚餐，则规定的时间需要加上
        long finnalOffWorkTime = offWorkTime;
        //现在时间大于用餐自动计算开始时间
        if (!isWeekend && clickButtonTime > ToolHelper.dateFormater3.get().parse(currentDate + " " + CurrentUser.getOverWorkComputeDinnerTimeStart()).getTime()) {
            // After the dinner-compute start the dinner minutes are added before overtime counts:
            // off 17:30, dinner 30, start 18:00, click 19:00 gives a threshold of 18:00.
            finnalOffWorkTime = offWorkTime
                    + CurrentUser.getOverWorkDinnerTime() * 60 * 1000;
        }

        // On a rest day the threshold is the first record's time of day plus dinner minutes; this
        // reads entry 0, which exists since signIn only comes here with at least one record.
        if (isWeekend && !mWorkSignInRecordData.get(0).signInDate.equals("")) {

            StringBuilder builder = new StringBuilder();
            builder.append(currentDate);
            builder.append(" ");
            //上午签到时间
            builder.append(mWorkSignInRecordData.get(0).signInDate.substring(11));
            //签到时间加上用餐时长，作为计算加班的起点
            long amOffTime1 = ToolHelper.dateFormater3.get().parse(builder.toString()).getTime();
            long fpOnTime = amOffTime1 + CurrentUser.getOverWorkDinnerTime() * 60 * 1000;
            finnalOffWorkTime = fpOnTime;
        }

        double overWorkTimes = 0;
        String signInState = "\u6b63\u5e38";
        //早退
        if (clickButtonTime < offWorkTime) {
            // A rest day never gets the early state; a working day before the rule time does.
            signInState = (isWeekend) ? "\u6b63\u5e38" : "\u65e9\u9000";
            //休息日仍按加班时长计算
            if (isWeekend && clickButtonTime > finnalOffWorkTime) {
                //加班时长
                long overWorkMiliSecond = clickButtonTime - finnalOffWorkTime;
                double overWorkSecond = ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(overWorkMiliSecond), "1000", 2)), "60", 2);
                overWorkTimes = ToolHelper.divRoundUp(String.valueOf(overWorkSecond), "60", 1);
            }

        } else {
            // Continuing the example, from 18:00:00 to 19:00:00 is 3600000 ms, 3600 s, 60 min, so
            // 1.0 hour of overtime.
            if (clickButtonTime > finnalOffWorkTime) {
                //加班时长
                long overWorkMiliSecond = clickButtonTime - finnalOffWorkTime;
                double overWorkSecond = ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(overWorkMiliSecond), "1000", 2)), "60", 2);
                overWorkTimes = ToolHelper.divRoundUp(String.valueOf(overWorkSecond), "60", 1);
            }
        }

        //isOffWork用来当提交打卡记录成功后，若为下班则播放相关语音
        isOffWork = true;
        // Index 4 is used for both two-time and four-time users; the two-time scheme uses records
        // 1 and 4.
        JSONObject js = getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 4, signInState, "CLOCK_OFF", overWorkTimes, 0);
        signInParamJSONArray.put(js);

        // Delivery, and the face check when enabled, happen in signInToServer.
        signInToServer(signInParamJSONArray.toString(), "\u7b7e\u9000");
    }

    /**
     * 打卡记录JSON对象
     *
     * @param signInDate        打卡日期
     * @param signInIndex       打卡第几时段
     * @param signInState       打卡状态
     * @param signInType        记录动作：上班：CLOCK_IN、下班：CLOCK_OFF
     * @param overWorkTime      加班时长
     * @param lateForWorkMinute 迟到时长
     */
    private JSONObject getRecordObject(String signInDate, int signInIndex, String signInState, String signInType, double overWorkTime, long lateForWorkMinute) throws Exception {
        // Reads currentSelectedWorkPlace and currentMyLocation, so a place must be selected and a
        // fix received; the button cannot be enabled before a fix arrives.
        JSONObject jo = new JSONObject();
        jo.put("userId", CurrentUser.getUserId());
        jo.put("signInDate", signInDate);
        jo.put("signInPlace", currentSelectedWorkPlace.id);
        jo.put("signInIndex", signInIndex);
        jo.put("signInState", signInState);
        //CLOCK_IN：上班；CLOCK_OFF：下班
        jo.put("signInType", signInType);
        jo.put("signInLat", String.valueOf(currentMyLocation.latitude));
        jo.put("signInLng", String.valueOf(currentMyLocation.longitude));
        jo.put("overWorkTime", overWorkTime);
        jo.put("lateForWorkMinutes", lateForWorkMinute);
        // isOffDutyDay is 1 on a rest day and 0 otherwise; the server gets the flag with each
        // record.
        jo.put("isOffDutyDay", (isWeekend) ? 1 : 0);
        // The remark is trimmed and sent with every record built by the same click; signInHandler
        // clears the field after a success.
        jo.put("remark", txtRemark.getText().toString().trim());
        jo.put("signInCellPhoneModel", Build.MODEL);
        jo.put("signInVersion", ToolHelper.getAppVersionName(this));
        //1 分段外出
        jo.put("isAssignOutWork", CurrentUser.getIsAssignOutWork() ? 1 : 0);
        return jo;
    }

    //根据当前打卡序号得到打卡规则时间
    private String currentSignInIndexClockInTime(int signInIndex) {

        //打卡地点的打卡次数与当前用户不一致时，对序号进行转换
        if (currentSelectedWorkPlace.clockInTimes != currentSignTimes) {
            // The place clocks more often than the user: index 2 (the user's last clock-out) maps
            // to the place's index 4, so a two-time user still leaves at the place's day end.
            if (currentSelectedWorkPlace.clockInTimes > currentSignTimes) {
                if (signInIndex == 2)
                    signInIndex = 4;

            } else {
                //打卡地点打卡次数较少时，中间两次使用固定时间
                if (signInIndex == 2) {
                    // The place clocks less often than the user: indexes 2 and 3 get fixed noon
                    // times, and the same values are stored by renderOverlay.
                    return "11:45:00";
                } else if (signInIndex == 3) {
                    return "13:00:00";
                } else if (signInIndex == 4) {
                    // The user's last clock-out, index 4, maps to the place's index 2, which is
                    // its day end in a two-time scheme.
                    signInIndex = 2;
                }
            }
        }

        // Stays empty when no rule has the wanted index; the caller's parse then gets only the
        // date and a space.
        String clockInTime = "";
        // The first rule with the matching index wins; the list is sorted by index, so duplicates
        // resolve to the earliest in the sort.
        Iterator<WorkSignInPlaceRules> rules = mCurrentSelectedWorkSignInPlaceRulesData.iterator();
        while (rules.hasNext()) {
            WorkSignInPlaceRules r = rules.next();
            if (r.clockInIndex == signInIndex) {
                clockInTime = r.clockInTime;
                break;
            }
        }

        return clockInTime;
    }

    //对数据等进行上传服务器

    String signInParam;
    /**
     * Holds the pending JSON and toast label while the face capture activity runs;
     * onActivityResult under 1003 passes them to signInToServer2.
     */
    String signInState;

    /**
     * 打卡上传服务器(判断是否为人脸打卡)
     *
     * @param signInParam 签到参数
     * @param signInState 签到状态
     */
    private void signInToServer(String signInParam, String signInState) {
        // With face attendance the upload waits for the liveness result; otherwise it happens on
        // this worker thread right away.
        if (FaceUtils.getFaceAttendanceEnabled(this)) {
            this.signInParam = signInParam;
            this.signInState = signInState;
            // The capture activity pauses this one, and closeMe true would finish it before the
            // result came back.
            closeMe = false;
            FaceUtils.startFaceLivenessExpActivity(this, 1003);
        } else {
            signInToServer2(signInParam, signInState);
        }
    }

    /**
     * 正式打卡程序
     *
     * @param signInParam 签到参数
     * @param signInState 签到状态
     */

    private void signInToServer2(String signInParam, String signInState) {
        // Runs on a pool thread; every path ends in one signInHandler message (1 failure, 2
        // success) unless the network check returns first with message 1.
        Message m = signInHandler.obtainMessage();
        Bundle b = new Bundle();
        // No active network, or one that is not connected or not wifi, mobile or cellular, ends
        // with the network error before any request.
        NetworkInfo info = sockMan.getActiveNetworkInfo();
        if (info == null) {
            m.what = 1;
            b.putString("signInInfo", "\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
            m.setData(b);
            m.sendToTarget();
            return;
        }
        String networkType = info.getTypeName();
        if (!info.isConnected()
                || (!networkType.toLowerCase().equals("wifi")
                && !networkType.toLowerCase().equals("mobile") && !networkType
                .toLowerCase().equals("cellular"))) {
            m.what = 1;
            b.putString("signInInfo", "\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
            m.setData(b);
            m.sendToTarget();
            return;
        }
        String errMsg = "";
        boolean completeFlg = false;
        try {
            // The sign-in handler path comes from resources and the access key rides in the query
            // string; the records travel in the body.
            URL url = new URL(ConfigHelper.getServerWebRoot(UserSignInNew.this)
                    + getResources().getString(
                    R.string.server_sign_in_handler) + "?key="
                    + ConfigHelper.getAppClientAccessServerKey());
            String end = "\r\n";
            String bound = "+++++";
            HttpURLConnection conn = null;
            // When server_real_https is false, ToolHelper.trustAllHosts and DO_NOT_VERIFY are
            // installed before the HTTPS connection is used.
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            // Timeout resources are in seconds and converted to milliseconds.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + bound);
            // The body is one multipart field: --+++++, a Content-Disposition line naming
            // signInParam, a blank line, the JSON, then CRLF --+++++-- CRLF.
            StringBuilder sbText = new StringBuilder();
            sbText.append("--");
            sbText.append(bound);
            sbText.append(end);
            sbText.append("Content-Disposition: form-data; name=\"");
            sbText.append("signInParam");
            sbText.append("\";");
            sbText.append(end);
            sbText.append(end);
            sbText.append(signInParam);
            byte[] textBytes = sbText.toString().getBytes("UTF-8");
            byte[] tail = (end + "--" + bound + "--" + end).getBytes("UTF-8");
            conn.connect();
            OutputStream ost = null;
            InputStream is = null;
            try {
                ost = conn.getOutputStream();
                ost.write(textBytes);
                ost.write(tail);
                ost.flush();
            } finally {
                DownloadHelper.safeClose(ost);
            }
            // Reading the code forces the request to complete; a non-200 status still has its body
            // read, and getInputStream may throw, which lands in the catch.
            int status = conn.getResponseCode();
            Log.d(TAG, "response code: " + status);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            String rsp;
            try {
                is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int count = 0;
                while ((count = is.read(buf)) > 0) {
                    baos.write(buf, 0, count);
                }
                rsp = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, rsp.substring(0, Math.min(256, rsp.length())));
            // The reply is '#'-separated: item 0 parses as the success flag and item 1 carries the
            // error text when it is false.
            String[] rspItms = rsp.split("#");
            if (status == HttpURLConnection.HTTP_OK
                    && Boolean.parseBoolean(rspItms[0])) {
                completeFlg = true;
                // On success the records are rebuilt from the JSON that was sent rather than from
                // the reply, so the local list matches what was submitted.
                JSONArray singInData = new JSONArray(signInParam);
                for (int i = 0; i < singInData.length(); i++) {
                    JSONObject jo = singInData.getJSONObject(i);
                    final WorkSignInRecordData data = new WorkSignInRecordData();
                    data.signInPlace = jo.getString("signInPlace");
                    data.signInDate = jo.getString("signInDate");
                    data.signInIndex = jo.getInt("signInIndex");
                    data.signInState = jo.getString("signInState");
                    // Each add is posted to the UI thread before message 2 is sent, so the main
                    // queue runs all adds before the handler redraws the record rows.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mWorkSignInRecordData.add(data);
                        }
                    });
                }
            } else {
                // A false flag without a second item makes this index fail, and the exception text
                // becomes the message.
                errMsg = rspItms[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        }
        // Message 1 shows errMsg and vibrates; message 2 shows the label with a success suffix,
        // plays a sound and redraws records.
        if (!completeFlg) {
            m.what = 1;
            b.putString("signInInfo", errMsg);
        } else {
            m.what = 2;
            b.putString("signInInfo", signInState + "\u6210\u529f");
        }
        m.setData(b);
        m.sendToTarget();
    }

    //根据响应刷新签到UI按钮状态
    private void renderSignButtonState() {

        // Sets the button text, title and currentButtonState to the clock-in or clock-out label
        // for the next expected record; called on every location fix.
        try {
            if (mWorkSignInRecordData.size() == 0) {
                mBtnSignIn.setText("\u7b7e \u5230");
                txtTitle.setText("\u8003\u52e4\u7b7e\u5230");
                currentButtonState = "\u7b7e\u5230";
                return;
            }
            // With records but no place selected yet, the labels are left unchanged.
            if (currentSelectedWorkPlace == null)
                return;

            // A two-time user always has the clock-out next once the first record exists, and so
            // does any user on a rest day.
            if (currentSignTimes == 2) {
                mBtnSignIn.setText("\u7b7e \u9000");
                txtTitle.setText("\u8003\u52e4\u7b7e\u9000");
                currentButtonState = "\u7b7e\u9000";
            } else if (currentSignTimes == 4) {
                if (isWeekend) {
                    mBtnSignIn.setText("\u7b7e \u9000");
                    txtTitle.setText("\u8003\u52e4\u7b7e\u9000");
                    currentButtonState = "\u7b7e\u9000";
                } else {
                    // Working day with four times: index 3 or 4 present means the afternoon is
                    // underway, so clock-out; only index 2 present means the afternoon clock-in is
                    // next; only index 1 means the morning clock-out.
                    if (existSignIndex(4) || existSignIndex(3)) {
                        mBtnSignIn.setText("\u7b7e \u9000");
                        txtTitle.setText("\u8003\u52e4\u7b7e\u9000");
                        currentButtonState = "\u7b7e\u9000";
                    } else if (existSignIndex(2)) {
                        mBtnSignIn.setText("\u7b7e \u5230");
                        txtTitle.setText("\u8003\u52e4\u7b7e\u5230");
                        currentButtonState = "\u7b7e\u5230";
                    } else {
                        mBtnSignIn.setText("\u7b7e \u9000");
                        txtTitle.setText("\u8003\u52e4\u7b7e\u9000");
                        currentButtonState = "\u7b7e\u9000";
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //渲染今日出勤记录
    private void renderTodaySignInRecord() {

        // Row 1 and row 4 are cleared; rows 2 and 3 show a fixed placeholder when they need no
        // record (two-time user or rest day) and are cleared otherwise.
        txtRecord1.setText("");
        if (currentSignTimes == 2) {
            txtRecord2.setText("\u65e0\u9700\u6253\u5361");
            txtRecord3.setText("\u65e0\u9700\u6253\u5361");
        } else {
            if (!isWeekend) {
                txtRecord2.setText("");
                txtRecord3.setText("");
            } else {
                txtRecord2.setText("\u65e0\u9700\u6253\u5361");
                txtRecord3.setText("\u65e0\u9700\u6253\u5361");
            }
        }
        txtRecord4.setText("");

        // Nothing to show yet; the placeholders set above stay.
        if (mWorkSignInRecordData.size() == 0)
            return;

        WorkSignInRecordData data = null;
        data = getSignRecordByIndex(1);
        // substring(11) keeps the HH:mm:ss part of a yyyy-MM-dd HH:mm:ss timestamp; an empty date
        // shows only the state.
        if (!data.signInDate.equals(""))
            txtRecord1.setText(data.signInDate.substring(11) + "(" + data.signInState + ")");
        else
            txtRecord1.setText(data.signInState);


        // A two-time user shows only records 1 and 4; rows 2 and 3 keep their placeholder.
        if (currentSignTimes == 2) {
            data = getSignRecordByIndex(4);
            if (data == null)
                return;
            if (!data.signInDate.equals(""))
                txtRecord4.setText(data.signInDate.substring(11) + "(" + data.signInState + ")");
            else
                txtRecord4.setText(data.signInState);
        } else if (currentSignTimes == 4) {

            // Records 2 and 3 are shown only on working days; on a rest day they keep the
            // placeholder even though the server holds them.
            if (!isWeekend) {
                data = getSignRecordByIndex(2);
                if (data != null) {
                    if (!data.signInDate.equals(""))
                        txtRecord2.setText(data.signInDate.substring(11) + "(" + data.signInState + ")");
                    else
                        txtRecord2.setText(data.signInState);
                }

                data = getSignRecordByIndex(3);
                if (data != null) {
                    if (!data.signInDate.equals(""))
                        txtRecord3.setText(data.signInDate.substring(11) + "(" + data.signInState + ")");
                    else
                        txtRecord3.setText(data.signInState);
                }

            }

            data = getSignRecordByIndex(4);
            if (data != null) {
                if (!data.signInDate.equals(""))
                    txtRecord4.setText(data.signInDate.substring(11) + "(" + data.signInState + ")");
                else
                    txtRecord4.setText(data.signInState);
            }
        }
    }

    /**
     * Linear scan of today's records; true as soon as one has the given index.
     */
    private boolean existSignIndex(int index) {
        boolean ret = false;
        Iterator<WorkSignInRecordData> data = mWorkSignInRecordData
                .iterator();
        while (data.hasNext()) {
            WorkSignInRecordData datum = data.next();
            if (datum.signInIndex == index) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the first record with the given index, or null when none has it; callers of index 2,
     * 3 and 4 check for null.
     */
    private WorkSignInRecordData getSignRecordByIndex(int index) {
        WorkSignInRecordData ret = null;
        Iterator<WorkSignInRecordData> data = mWorkSignInRecordData.iterator();
        while (data.hasNext()) {
            WorkSignInRecordData d = data.next();
            if (d.signInIndex == index) {
                ret = d;
                break;
            }
        }

        return ret;
    }

    /**
     * Draws one valid point as a marker carrying the point in its extra info, a filled circle of
     * the user's sign-in radius, a center dot and a label, and records the center in mPtArray.
     */
    private void addOverlayValidPoint(WorkSignInValidPoint point) {

        // add marker overlay
        LatLng llA = new LatLng(point.lat, point.lng);
        mPtArray.add(llA);

        Bundle b = new Bundle();
        // The Bundle lets a later marker click recover this exact point object for deletion and
        // removal from mWorkSignInValidPointData.
        b.putSerializable("validPoint", point);

        OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdA)
                .extraInfo(b).zIndex(10000);
        mBaiduMap.addOverlay(ooA);

        // add circle
        OverlayOptions ooCircle = new CircleOptions().center(llA)
                .fillColor(0x99DEEBEF).radius(CurrentUser.getUserSignInRadius())
                .stroke(new Stroke(2, 0xAA6BA6F7));
        // The circle uses the same getUserSignInRadius as the location test, so what is drawn is
        // the range that enables the button.
        mBaiduMap.addOverlay(ooCircle);

        // add dot
        OverlayOptions ooDot = new DotOptions().center(llA).radius(6)
                .color(0x996BA6F7);
        mBaiduMap.addOverlay(ooDot);

        // The label sits 0.0002 degrees south of the point, about 22 meters, so it does not
        // overlap the marker.
        LatLng pA = new LatLng(
                point.lat - 0.0002, point.lng);
        TextOptions ooTextA = new TextOptions().bgColor(0x99DEEBEF).fontSize(24)
                .fontColor(0xFFFF00FF).text("\u6709\u6548\u8303\u56f4").position(pA);
        mBaiduMap.addOverlay(ooTextA);
    }

    /**
     * Centers the map on the first valid point of the selected place at zoom 18; does nothing when
     * the place has no points.
     */
    private void moveToSelectedWorkPlace() {

        if (mPtArray.size() == 0)
            return;

        // Switching to NORMAL stops FOLLOWING mode from pulling the view back to the user right
        // after centering.
        btnMapViewType.setText("\u666e\u901a");
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        mBaiduMap
                .setMyLocationConfigeration(new MyLocationConfiguration(
                        mCurrentMode, true, null));

        // Only entry 0 is used; a place with several points centers on whichever point was drawn
        // first.
        LatLng cenpt = new LatLng(mPtArray.get(0).latitude, mPtArray.get(0).longitude);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * Redraws the selected place and rebuilds its rule list; it must run before any time lookup
     * because currentSignInIndexClockInTime reads only the selected rules.
     */
    private void renderOverlay() {

        mPtArray.clear();
        mCurrentSelectedWorkSignInPlaceRulesData.clear();
        // clear removes every overlay, including markers of the previous place, and closes nothing
        // else; points are redrawn below.
        mBaiduMap.clear();
        mCurrentState.setTextColor(Color.RED);
        // Shows out-of-range until the next location fix re-tests against the new circles.
        mCurrentState.setText("\u5f53\u524d\u4f4d\u7f6e\u4e0d\u5728\u6709\u6548\u7684" + currentButtonState + "\u8303\u56f4\u5185");

        Iterator<WorkSignInValidPoint> vp = mWorkSignInValidPointData.iterator();
        while (vp.hasNext()) {
            WorkSignInValidPoint p = vp.next();
            // Only points whose unitId matches the selected place id are drawn.
            if (!currentSelectedWorkPlace.id.equals(p.unitId))
                continue;

            addOverlayValidPoint(p);
        }

        Iterator<WorkSignInPlaceRules> rules = mWorkSignInRulesData.iterator();
        while (rules.hasNext()) {
            WorkSignInPlaceRules r = rules.next();
            if (!currentSelectedWorkPlace.id.equals(r.unitId))
                continue;
            mCurrentSelectedWorkSignInPlaceRulesData.add(r);
        }

        // Ascending by clockInIndex, so rule 1 precedes rule 2 and index lookups and stored clocks
        // follow clocking order.
        Collections.sort(mCurrentSelectedWorkSignInPlaceRulesData, new SortBySignInIndex());

        //将当前打卡公司时间段存入首选项，如果公司打卡次数与本地不匹配，则重新设置此选择时间段
        Set<String> workPlaceClocks = new HashSet<>();
        //存入全部时段
        if (currentSelectedWorkPlace.clockInTimes == currentSignTimes) {
            // Equal counts: every rule is stored as index#type#time.
            Iterator<WorkSignInPlaceRules> workPlaceRules = mCurrentSelectedWorkSignInPlaceRulesData.iterator();
            while (workPlaceRules.hasNext()) {
                WorkSignInPlaceRules data = workPlaceRules.next();

                workPlaceClocks.add(data.clockInIndex + "#" + data.clokcInType + "#" + data.clockInTime);
            }
        } else if (currentSelectedWorkPlace.clockInTimes <= currentSignTimes) {
            // Fewer place clocks than the user's (a two-time place for a four-time user): index 1
            // is stored, then the fixed noon times as indexes 2 and 3, then the place's index 2
            // stored as index 4.
            Iterator<WorkSignInPlaceRules> workPlaceRules = mCurrentSelectedWorkSignInPlaceRulesData.iterator();
            while (workPlaceRules.hasNext()) {
                WorkSignInPlaceRules data = workPlaceRules.next();
                if (data.clockInIndex == 1) {
                    workPlaceClocks.add(data.clockInIndex + "#" + data.clokcInType + "#" + data.clockInTime);
                    break;
                }
            }
            // These fixed times match the ones returned by currentSignInIndexClockInTime for
            // indexes 2 and 3.
            workPlaceClocks.add("2#CLOCK_OFF#" + "11:45:00");
            workPlaceClocks.add("3#CLOCK_IN#" + "13:00:00");

            workPlaceRules = mCurrentSelectedWorkSignInPlaceRulesData.iterator();
            while (workPlaceRules.hasNext()) {
                WorkSignInPlaceRules data = workPlaceRules.next();
                if (data.clockInIndex == 2) {
                    // The place's index 2 is its day end and becomes the user's index 4, as in
                    // currentSignInIndexClockInTime.
                    workPlaceClocks.add(4 + "#" + data.clokcInType + "#" + data.clockInTime);
                    break;
                }
            }
        } else {
            //存入第1、第4个签，作为上下班时间
            Iterator<WorkSignInPlaceRules> workPlaceRules = mCurrentSelectedWorkSignInPlaceRulesData.iterator();
            // More place clocks than the user's: only indexes 1 and 4 are stored, as start and end
            // of day.
            while (workPlaceRules.hasNext()) {
                WorkSignInPlaceRules data = workPlaceRules.next();
                if (data.clockInIndex == 1 || data.clockInIndex == 4)
                    workPlaceClocks.add(data.clockInIndex + "#" + data.clokcInType + "#" + data.clockInTime);
            }
        }
        // Saved with the user's settings so other code, such as reminders, can see the selected
        // place's clock times.
        ConfigHelper.setUserSignInWorkPlaceClocks(UserSignInNew.this, workPlaceClocks);
    }

    /**
     * Orders rules by ascending clockInIndex; rules with equal index are returned as 1 either way.
     */
    class SortBySignInIndex implements Comparator<WorkSignInPlaceRules> {
        public int compare(WorkSignInPlaceRules rule1, WorkSignInPlaceRules rule2) {
            if (rule1.clockInIndex < rule2.clockInIndex) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Fetches everything the screen needs in one POST and fills the lists on this worker thread;
     * processHandler case 1 then builds the spinner on the UI thread, or case 2 reports failure.
     */
    private void downloadWorkSignInData() {
        processHandler.sendEmptyMessage(0);
        boolean completeFlg = false;
        try {
            // The user id rides in the query string; the body only carries a fixed request value.
            URL url = new URL(ConfigHelper.getServerWebRoot(UserSignInNew.this)
                    + getResources().getString(
                    R.string.server_down_work_signin_data_handler)
                    + "?key="
                    + ConfigHelper.getAppClientAccessServerKey()
                    + "&uid="
                    + CurrentUser.getUserId());
            String end = "\r\n";
            String bound = "+++++";
            HttpURLConnection conn = null;
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + bound);
            StringBuilder sbText = new StringBuilder();
            sbText.append("--");
            sbText.append(bound);
            sbText.append(end);
            sbText.append("Content-Disposition: form-data; name=\"");
            sbText.append("downloadWorkSignInPlaceAndValidPointInfo");
            sbText.append("\";");
            sbText.append(end);
            sbText.append(end);
            // The body value is a fixed string the server gets under the field name above; it
            // carries no user data.
            sbText.append("IWantToWorkSignInPlaceAndValidPointInfo");
            byte[] textBytes = sbText.toString().getBytes("UTF-8");
            byte[] tail = (end + "--" + bound + "--" + end).getBytes("UTF-8");
            conn.connect();
            OutputStream ost = null;
            InputStream is = null;
            try {
                ost = conn.getOutputStream();
                ost.write(textBytes);
                ost.write(tail);
                ost.flush();
            } finally {
                DownloadHelper.safeClose(ost);
            }
            int status = conn.getResponseCode();
            Log.d(TAG, "response code: " + status);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            String rsp;
            try {
                is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int count = 0;
                while ((count = is.read(buf)) > 0) {
                    baos.write(buf, 0, count);
                }
                rsp = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, rsp.substring(0, Math.min(256, rsp.length())));
            // Reply items in order: 0 success flag, 1 places, 2 valid points, 3 rules, 4 today's
            // records or none, 5 rest-day flag, 6 server date-time, 7 segmented-out flag.
            String[] rspItms = rsp.split("#");
            if (status == HttpURLConnection.HTTP_OK
                    && Boolean.parseBoolean(rspItms[0])) {

                // Place names and place objects are appended in the same loop so spinner positions
                // line up with mWorkSignInPlaceData.
                JSONArray singInPlaceData = new JSONArray(rspItms[1]);
                for (int i = 0; i < singInPlaceData.length(); i++) {
                    JSONObject jo = singInPlaceData.getJSONObject(i);
                    WorkSignInPlace data = new WorkSignInPlace();
                    data.id = jo.getString("ID");
                    data.unitName = jo.getString("UNITNAME");
                    data.unitAddr = jo.getString("UNITADDR");
                    data.clockInTimes = jo.getInt("CLOCKINTIMES");
                    lstWorkPlace.add(data.unitName);
                    mWorkSignInPlaceData.add(data);
                }

                JSONArray singInValidPointData = new JSONArray(rspItms[2]);
                for (int i = 0; i < singInValidPointData.length(); i++) {
                    JSONObject jo = singInValidPointData.getJSONObject(i);
                    WorkSignInValidPoint data = new WorkSignInValidPoint();
                    data.id = jo.getString("ID");
                    data.unitId = jo.getString("UNITID");
                    // Coordinates arrive as strings and are parsed as float before use in LatLng.
                    data.lat = Float.parseFloat(jo.getString("LAT"));
                    data.lng = Float.parseFloat(jo.getString("LNG"));
                    mWorkSignInValidPointData.add(data);
                }

                JSONArray singPlaceRules = new JSONArray(rspItms[3]);
                for (int i = 0; i < singPlaceRules.length(); i++) {
                    JSONObject jo = singPlaceRules.getJSONObject(i);
                    WorkSignInPlaceRules data = new WorkSignInPlaceRules();
                    data.id = jo.getString("ID");
                    data.unitId = jo.getString("UNITID");
                    data.clockInIndex = jo.getInt("CLOCKININDEX");
                    data.clockInTime = jo.getString("CLOCKINTIME");
                    data.clokcInType = jo.getString("CLOCKINTYPE");
                    mWorkSignInRulesData.add(data);
                }

                // The literal none means no records yet today; the list then stays empty and the
                // first click takes the first-time path.
                if (!rspItms[4].equals("none")) {
                    JSONArray singInRecordData = new JSONArray(rspItms[4]);
                    for (int i = 0; i < singInRecordData.length(); i++) {
                        JSONObject jo = singInRecordData.getJSONObject(i);
                        WorkSignInRecordData data = new WorkSignInRecordData();
                        data.signInPlace = jo.getString("SIGNINPLACE");
                        data.signInDate = jo.getString("SIGNINDATE");
                        data.signInIndex = jo.getInt("SIGNININDEX");
                        data.signInState = jo.getString("SIGNINSTATE");
                        mWorkSignInRecordData.add(data);
                    }
                }

                // Server time seeds the clock; a parse failure here leaves completeFlg false and
                // the user sees the load-failure toast.
                currentServerMiliSecond = ToolHelper.dateFormater3.get().parse(rspItms[6]).getTime();
                // The first ten characters of the server date-time become the date prefix for
                // every rule time.
                currentDate = rspItms[6].substring(0, 10);

                //是否为休息日
                isWeekend = Boolean.parseBoolean(rspItms[5]);

                //是否为分段外出员工
                CurrentUser.setIsAssignOutWork(Boolean.parseBoolean(rspItms[7]));
                //当前打卡时间频度，2为2时段
                currentSignTimes = (CurrentUser.getIsAssignOutWork()) ? 2 : 4;

                // Posts one tick per second from time 0, and each tick advances the shown server
                // time by 1000 ms; onDestroy shuts this pool down.
                MainActivity.getScheduledThreadPool().scheduleAtFixedRate(
                        new Runnable() {
                            public void run() {
                                showServerTimeHandler.sendEmptyMessage(0);
                            }
                        }, 0, 1, TimeUnit.SECONDS);
                completeFlg = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Message m = processHandler.obtainMessage();
        // Failure gives message 2 (error toast); success gives message 1, which fills the spinner
        // and triggers the first place selection.
        if (!completeFlg) {
            m.what = 2;
            m.sendToTarget();
        } else {
            m.what = 1;
            m.sendToTarget();
        }
    }

    /*
     * 百度地图定位触发事件回调函数
     *
     */
    public class MyLocationListenner implements BDLocationListener {

        /**
         * Each fix is handled on the UI thread: the label refresh comes first, then the map dot,
         * then the in-range test that decides the button.
         */
        @Override
        public void onReceiveLocation(final BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // 刷新签到按钮
                        renderSignButtonState();
                        // No fix, or a destroyed map, disables the button and shows the
                        // out-of-range text.
                        if (location == null || mMapView == null) {
                            mBtnSignIn.setEnabled(false);
                            mCurrentState.setTextColor(Color.RED);
                            mCurrentState.setText("\u5f53\u524d\u4f4d\u7f6e\u4e0d\u5728\u6709\u6548\u7684"
                                    + currentButtonState + "\u8303\u56f4\u5185");
                            return;
                        }
                        MyLocationData locData = new MyLocationData.Builder()
                                .direction(0)
                                .latitude(location.getLatitude())
                                .longitude(location.getLongitude()).build();
                        mBaiduMap.setMyLocationData(locData);
                        // Only the first fix recenters the map; later fixes move the dot without
                        // moving the view.
                        if (isFirstLoc) {
                            isFirstLoc = false;
                            LatLng ll = new LatLng(location.getLatitude(),
                                    location.getLongitude());
                            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));
                            MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
                            mBaiduMap.animateMapStatus(u);
                        }

                        // 有效工作范围设定
                        currentMyLocation = new LatLng(
                                location.getLatitude(), location.getLongitude());
                        // Coordinates of exactly 0, 0 are treated as no real fix and stay not
                        // signable.
                        Boolean signable = false;
                        if (currentMyLocation.latitude != 0
                                && currentMyLocation.longitude != 0) {
                            // Any circle that contains the fix is enough; the test stops at the
                            // first hit.
                            Iterator<LatLng> it = mPtArray.iterator();
                            while (it.hasNext()) {
                                LatLng targetPoint = it.next();
                                // The circle radius is the same getUserSignInRadius used to draw
                                // the circles.
                                if (SpatialRelationUtil.isCircleContainsPoint(
                                        targetPoint,
                                        CurrentUser.getUserSignInRadius(),
                                        currentMyLocation)) {
                                    signable = true;
                                    break;
                                }
                            }
                        }

                        mCurrentState.setTextColor((signable) ? Color.BLUE
                                : Color.RED);
                        mCurrentState.setText(((signable) ? "\u5f53\u524d\u4f4d\u7f6e\u5904\u4e8e\u6709\u6548\u7684"
                                + currentButtonState + "\u8303\u56f4\u5185" : "\u5f53\u524d\u4f4d\u7f6e\u4e0d\u5728\u6709\u6548\u7684"
                                + currentButtonState + "\u8303\u56f4\u5185"));

                        //显示了不可打卡提示时，禁止打卡
                        if (txtInvalidInfo.getVisibility() == View.VISIBLE) {
                            // A visible invalid-info message (wrong device, rest day or mock
                            // location) always wins over being in range.
                            mBtnSignIn.setEnabled(false);
                        } else {
                            mBtnSignIn.setEnabled(signable);
                        }

                        // A network fix shows the address plus description; a GPS fix shows only
                        // the description; other fix types leave the text unchanged.
                        if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                            // 直接获取坐标和地址
                            mCurrentPosition.setText(location.getAddrStr()
                                    + "(" + location.getLocationDescribe() + ")");
                        } else if (location.getLocType() == BDLocation.TypeGpsLocation) {
                            mCurrentPosition.setText(location
                                    .getLocationDescribe());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        /**
         * POI results are not used by this screen.
         */
        public void onReceivePoi(final BDLocation poiLocation) {

        }

    }

    /**
     * Codes: 0 busy, 1 failure toast and vibration, 2 success, 3 ask before early morning
     * clock-out, 4 ask before early final clock-out, 5 only dismiss progress.
     */
    private Handler signInHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            // Created on the main thread, so every branch runs on the UI thread even when the
            // message was sent from a pool thread.
            if (!Thread.currentThread().isInterrupted()) {
                switch (m.what) {
                    case 0:
                        mBtnSignIn.setEnabled(false);
                        mainPd.setMessage("\u6b63\u5728\u64cd\u4f5c\uff0c\u8bf7\u7a0d\u5019...");
                        mainPd.show();
                        break;
                    case 1:
                        mainPd.dismiss();
                        // Only the noon-span rejection in signInThirdTime sets this flag; a
                        // missing key reads false.
                        if (m.getData().getBoolean("playNoonSpanNoticeVoice", false)) {
                            playNoonSpanNoticeVoice();
                        }

                        if (!TextUtils.isEmpty(m.getData().getString("signInInfo")))
                            Toast.makeText(UserSignInNew.this, m.getData().getString("signInInfo"), Toast.LENGTH_LONG).show();
                        // The failure vibration runs even when the toast is skipped for an empty
                        // message.
                        long[] pattern = {0, 200, 50, 200, 50, 200};
                        myVibrator.vibrate(pattern, -1);
                        break;
                    case 2:
                        // By now the posted adds from signInToServer2 have run, so the rows
                        // include the new records.
                        renderTodaySignInRecord();
                        txtRemark.setText("");
                        mainPd.dismiss();
                        Toast.makeText(UserSignInNew.this, m.getData().getString("signInInfo"), Toast.LENGTH_LONG).show();
                        // isOffWork chooses the off-work sound after a final clock-out and the
                        // thanks sound otherwise; each player releases itself when done.
                        MediaPlayer mediaPlayer = (isOffWork) ? MediaPlayer.create(UserSignInNew.this, R.raw.offwork) : MediaPlayer.create(UserSignInNew.this, R.raw.thanks);
                        mediaPlayer.start();

                        final MediaPlayer endPlay = mediaPlayer;
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer arg0) {
                                endPlay.release();
                            }
                        });
                        long[] pattern2 = {0, 300};
                        myVibrator.vibrate(pattern2, -1);
                        OfflineMsgHelper.requestMyCurrentLocation(UserSignInNew.this);
                        break;
                    // Progress is dismissed first because the confirmation dialog needs the
                    // screen; the dialog's positive button shows it again.
                    case 3:
                        mainPd.dismiss();
                        questionAndSignInSecondTime(m.getData().getLong("clickButtonTime"));
                        break;
                    case 4:
                        mainPd.dismiss();
                        questionAndSignInFourthTime(m.getData().getLong("clickButtonTime"));
                        break;
                    // Sent when the face capture returns without RESULT_OK, so the progress shown
                    // by message 0 does not stay up.
                    case 5:
                        mainPd.dismiss();
                        break;
                }
            }
            super.handleMessage(m);
        }
    };

    /**
     * Shows currentServerMiliSecond and then advances it by one second, so the display and the
     * sign-in clock move together.
     */
    private Handler showServerTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (m.what) {
                    case 0:
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        Date currentServerTime = new Date(
                                currentServerMiliSecond);
                        mCurrentServerTime.setText(sdf
                                .format(currentServerTime));
                        // Adding after display is what lets signIn recover the shown time by
                        // subtracting 1000.
                        currentServerMiliSecond = currentServerMiliSecond + 1000;
                        break;
                }
            }
            super.handleMessage(m);
        }
    };

    /**
     * Codes: 0 show progress, 1 data loaded, 2 load failed, 3 point operation failed, 4 point
     * deleted, 5 point added.
     */
    private Handler processHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (m.what) {
                    case 0:
                        mainPd.show();
                        break;
                    case 1:
                        // Setting the adapter and selection makes the spinner fire onItemSelected,
                        // which selects the place, draws it and renders the records.
                        ArrayAdapter adapter = new ArrayAdapter<String>(
                                UserSignInNew.this,
                                android.R.layout.simple_spinner_item,
                                lstWorkPlace);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mySpinner.setAdapter(adapter);
                        //默认选择一个打卡公司
                        int index = ConfigHelper.getUserSignInWorkPlaceIndex(UserSignInNew.this);
                        // The stored index may come from a longer earlier list; anything past the
                        // end falls back to the first place.
                        if (index > lstWorkPlace.size() - 1) {
                            index = 0;
                        }
                        mySpinner.setSelection(index);
                        // The rest-day and mock-location notices only appear if no device-mismatch
                        // notice is already showing, and both keep the button disabled.
                        if (isWeekend) {
                            if (txtInvalidInfo.getVisibility() == View.GONE) {
                                txtInvalidInfo.setText("\u4eca\u5929\u662f\u516c\u53f8\u6b63\u5e38\u4f11\u606f\u65e5\uff0c\u82e5\u9700\u8981\u52a0\u73ed\uff0c\u8bf7\u5230\u52a0\u73ed\u767b\u8bb0\u6a21\u5757\u4e2d\u8fdb\u884c\u64cd\u4f5c");
                                txtInvalidInfo.setVisibility(View.VISIBLE);
                                mBtnSignIn.setEnabled(false);
                            }
                        } else {
                            if (txtInvalidInfo.getVisibility() == View.GONE) {
                                // On working days a device that allows mock locations is blocked
                                // from signing.
                                if (ToolHelper.getCanMockPosition(getApplicationContext())) {
                                    txtInvalidInfo.setText("\u7cfb\u7edf\u68c0\u6d4b\u5230\u60a8\u624b\u673a\u4e0a\"\u5141\u8bb8\u6a21\u62df\u4f4d\u7f6e\"\u529f\u80fd\u5df2\u6253\u5f00\uff0c\u8bf7\u5173\u95ed\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\uff01");
                                    txtInvalidInfo.setVisibility(View.VISIBLE);
                                    mBtnSignIn.setEnabled(false);
                                }
                            }
                        }

                        mainPd.dismiss();
                        OfflineMsgHelper.requestMyCurrentLocation(UserSignInNew.this);
                        break;
                    case 2:
                        Toast.makeText(UserSignInNew.this, "\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
                        mainPd.dismiss();
                        break;
                    case 3:
                        Toast.makeText(UserSignInNew.this, "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
                        mainPd.dismiss();
                        break;
                    case 4:
                        // Reads the same marker the delete request used and removes the matching
                        // point from the full list before redrawing the place.
                        WorkSignInValidPoint selectedWorkSignInValidPoint = (WorkSignInValidPoint) selectedMarker
                                .getExtraInfo().getSerializable("validPoint");
                        mWorkSignInValidPointData.remove(selectedWorkSignInValidPoint);
                        renderOverlay();
                        mainPd.dismiss();
                        Toast.makeText(UserSignInNew.this, "\u64cd\u4f5c\u6210\u529f", Toast.LENGTH_LONG).show();
                        break;
                    case 5:
                        // Rebuilds the new point locally with the id sent to the server and the
                        // fix that was current when the request finished.
                        WorkSignInValidPoint validPoint = new WorkSignInValidPoint();

                        validPoint.id = currentAddPointId;
                        validPoint.unitId = currentSelectedWorkPlace.id;
                        // Going through Float like the downloaded points keeps local and
                        // downloaded coordinates at the same precision.
                        validPoint.lat = Float.parseFloat(String
                                .valueOf(currentMyLocation.latitude));
                        validPoint.lng = Float.parseFloat(String
                                .valueOf(currentMyLocation.longitude));
                        mWorkSignInValidPointData.add(validPoint);
                        addOverlayValidPoint(validPoint);

                        mainPd.dismiss();
                        Toast.makeText(UserSignInNew.this, "\u64cd\u4f5c\u6210\u529f", Toast.LENGTH_LONG).show();
                        break;
                }
            }
            super.handleMessage(m);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 1001 and 1002 return from DeleteAndAddValidPointDialog and open the delete or add
        // confirmation; 1003 returns from face capture.
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    showConfirmDelPointDialog();
                }
                break;
            case 1002:
                if (resultCode == RESULT_OK) {
                    showConfirmAddPointDialog();
                }
                break;
            case 1003:
                if (resultCode == RESULT_OK) {
                    // The capture activity returns the image path under file_path;
                    // FaceUtils.doSomeTask then calls back onSuccess or onFailure.
                    final String imgPath = intent.getStringExtra("file_path");
                    // Either callback moves to the pool: success uploads the stored signInParam,
                    // failure sends message 1 with the face-failure toast.
                    FaceUtils.doSomeTask(this, imgPath, false, new FaceIdentifyCallback() {
                        @Override
                        public void onSuccess() {
                            MainActivity.cachedThreadPool.execute(new Runnable() {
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
                                public void run() {
                                    try {
                                        Message m = signInHandler.obtainMessage();
                                        m.what = 1;
                                        Bundle b = new Bundle();
                                        b.putString("signInInfo", "\u4eba\u8138\u8ba4\u8bc1\u5931\u8d25\uff0c\u4e0d\u80fd\u6253\u5361\uff01");
                                        m.setData(b);
                                        m.sendToTarget();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Cancelled capture: message 5 only dismisses the progress dialog; nothing is
                    // submitted and the pending values stay until the next click.
                    signInHandler.sendEmptyMessage(5);
                }
                break;
        }

    }

    /**
     * Confirms and then deletes the point of selectedMarker; the network is checked on the UI
     * thread before any request starts.
     */
    private void showConfirmDelPointDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(UserSignInNew.this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("\u8be2\u95ee");
        builder.setMessage("\u662f\u5426\u786e\u5b9a\u5220\u9664\u5f53\u524d\u6240\u9009\u8003\u52e4\u5750\u6807\u70b9\uff1f");
        builder.setPositiveButton("\u662f",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // 网络判断
                        boolean networkOk = false;
                        // Same network rule as signInToServer2: connected and of type wifi, mobile
                        // or cellular, otherwise a toast and no request.
                        NetworkInfo info = sockMan.getActiveNetworkInfo();
                        if (info == null) {
                            Toast.makeText(UserSignInNew.this,
                                    "\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_LONG).show();
                        } else {
                            String networkType = info.getTypeName();
                            if (!info.isConnected()
                                    || (!networkType.toLowerCase().equals("wifi")
                                    && !networkType.toLowerCase().equals("mobile") && !networkType
                                    .toLowerCase().equals("cellular"))) {
                                Toast.makeText(UserSignInNew.this,
                                        "\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_LONG).show();
                            } else {
                                networkOk = true;
                            }
                        }
                        if (!networkOk) {
                            return;
                        }

                        // Only the message is changed here; deleteMarker shows the dialog through
                        // processHandler message 0.
                        mainPd.setMessage("\u6b63\u5728\u6267\u884c\u64cd\u4f5c\uff0c\u8bf7\u7a0d\u5019...");

                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            public void run() {
                                deleteMarker();
                            }
                        });
                    }
                });
        builder.setNegativeButton("\u5426",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Confirms and then registers the current fix as a new valid point for the selected place,
     * with the same network check as deletion.
     */
    private void showConfirmAddPointDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(UserSignInNew.this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("\u8be2\u95ee");
        builder.setMessage("\u662f\u5426\u786e\u5b9a\u589e\u52a0\u5f53\u524d\u5750\u6807\u4e3a\u6b64\n\n\u4e0a\u73ed\u5730\u70b9\u7684\u6709\u6548\u8003\u52e4\u5750\u6807\u70b9\uff1f");
        builder.setPositiveButton("\u662f",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // 网络判断
                        boolean networkOk = false;
                        NetworkInfo info = sockMan.getActiveNetworkInfo();
                        if (info == null) {
                            Toast.makeText(UserSignInNew.this,
                                    "\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_LONG).show();
                        } else {
                            String networkType = info.getTypeName();
                            if (!info.isConnected()
                                    || (!networkType.toLowerCase().equals("wifi")
                                    && !networkType.toLowerCase().equals("mobile") && !networkType
                                    .toLowerCase().equals("cellular"))) {
                                Toast.makeText(UserSignInNew.this,
                                        "\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_LONG).show();
                            } else {
                                networkOk = true;
                            }
                        }
                        if (!networkOk) {
                            return;
                        }

                        mainPd.setMessage("\u6b63\u5728\u6267\u884c\u64cd\u4f5c\uff0c\u8bf7\u7a0d\u5019...");

                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            public void run() {
                                addMarker();
                            }
                        });
                    }
                });
        builder.setNegativeButton("\u5426",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Sends the id of the point stored in selectedMarker; success gives processHandler message 4
     * (local removal and redraw), failure message 3.
     */
    private void deleteMarker() {
        processHandler.sendEmptyMessage(0);
        boolean completeFlg = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(UserSignInNew.this)
                    + getResources().getString(
                    R.string.server_del_work_signin_valid_point_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey());
            String end = "\r\n";
            String bound = "+++++";
            HttpURLConnection conn = null;
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + bound);
            StringBuilder sbBase = new StringBuilder();
            sbBase.append("--");
            sbBase.append(bound);
            sbBase.append(end);
            sbBase.append("Content-Disposition: form-data; name=\"");
            sbBase.append("deleteWorkSignInValidPointInfo");
            sbBase.append("\";");
            sbBase.append(end);
            sbBase.append(end);
            // The point comes from the marker's extra info set in addOverlayValidPoint; only its
            // id is sent.
            WorkSignInValidPoint selectedWorkSignInValidPoint = (WorkSignInValidPoint) selectedMarker
                    .getExtraInfo().getSerializable("validPoint");
            sbBase.append(selectedWorkSignInValidPoint.id);
            byte[] baseBytes = sbBase.toString().getBytes("UTF-8");
            byte[] tail = (end + "--" + bound + "--" + end).getBytes("UTF-8");
            conn.connect();
            OutputStream ost = null;
            InputStream is = null;
            try {
                ost = conn.getOutputStream();
                ost.write(baseBytes);
                ost.write(tail);
                ost.flush();
            } finally {
                DownloadHelper.safeClose(ost);
            }
            int status = conn.getResponseCode();
            Log.d(TAG, "response code: " + status);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            String rsp;
            try {
                is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int count = 0;
                while ((count = is.read(buf)) > 0) {
                    baos.write(buf, 0, count);
                }
                rsp = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, rsp.substring(0, Math.min(256, rsp.length())));
            String[] rspItms = rsp.split("#");
            if (status == HttpURLConnection.HTTP_OK
                    && Boolean.parseBoolean(rspItms[0])) {
                completeFlg = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception, a non-200 status or a false first item counts as failure.
        Message m = processHandler.obtainMessage();
        if (!completeFlg) {
            m.what = 3;
            m.sendToTarget();
        } else {
            m.what = 4;
            m.sendToTarget();
        }
    }

    /**
     * Posts the new point as JSON with a fresh UUID, the current fix and the creator; success
     * gives processHandler message 5, failure message 3.
     */
    private void addMarker() {
        processHandler.sendEmptyMessage(0);
        // The id is generated before the request so processHandler case 5 can add the point
        // locally under the same id.
        currentAddPointId = UUID.randomUUID().toString();
        boolean completeFlg = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(UserSignInNew.this)
                    + getResources().getString(
                    R.string.server_add_work_signin_valid_point_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&orgid=" + ConfigHelper.getCloudOAOrgId(this));
            String end = "\r\n";
            String bound = "+++++";
            HttpURLConnection conn = null;
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + bound);
            StringBuilder sbBase = new StringBuilder();
            sbBase.append("--");
            sbBase.append(bound);
            sbBase.append(end);
            sbBase.append("Content-Disposition: form-data; name=\"");
            sbBase.append("addWorkSignInValidPointParam");
            sbBase.append("\";");
            sbBase.append(end);
            sbBase.append(end);
            JSONObject jo = new JSONObject();
            jo.put("unitId", currentSelectedWorkPlace.id);
            jo.put("pointId", currentAddPointId);
            jo.put("lat", String.valueOf(currentMyLocation.latitude));
            jo.put("lng", String.valueOf(currentMyLocation.longitude));
            jo.put("createUser", CurrentUser.getUserId());
            NetworkInfo info = sockMan.getActiveNetworkInfo();
            // The point records the active network type name, or an empty string when there is
            // none.
            jo.put("pointType", (info == null) ? "" : info.getTypeName());
            jo.put("cellPhoneModel", Build.MODEL);
            sbBase.append(jo.toString());
            byte[] baseBytes = sbBase.toString().getBytes("UTF-8");
            byte[] tail = (end + "--" + bound + "--" + end).getBytes("UTF-8");
            conn.connect();
            OutputStream ost = null;
            InputStream is = null;
            try {
                ost = conn.getOutputStream();
                ost.write(baseBytes);
                ost.write(tail);
                ost.flush();
            } finally {
                DownloadHelper.safeClose(ost);
            }
            int status = conn.getResponseCode();
            Log.d(TAG, "response code: " + status);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            String rsp;
            try {
                is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int count = 0;
                while ((count = is.read(buf)) > 0) {
                    baos.write(buf, 0, count);
                }
                rsp = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, rsp.substring(0, Math.min(256, rsp.length())));
            String[] rspItms = rsp.split("#");
            if (status == HttpURLConnection.HTTP_OK
                    && Boolean.parseBoolean(rspItms[0])) {
                completeFlg = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception, a non-200 status or a false first item counts as failure.
        Message m = processHandler.obtainMessage();
        if (!completeFlg) {
            m.what = 3;
            m.sendToTarget();
        } else {
            m.what = 5;
            m.sendToTarget();
        }
    }

    /**
     * closeMe true makes onPause finish this screen once the attendance list covers it.
     */
    public void viewMyAttendence() {
        closeMe = true;
        startActivity(new Intent(UserSignInNew.this, AppAttendanceList.class));
    }

    /**
     * Refuses without a real fix (null or 0 coordinates) since the point is taken from
     * currentMyLocation.
     */
    public void addCurrentPoint() {
        if (currentMyLocation == null || currentMyLocation.latitude == 0
                || currentMyLocation.longitude == 0) {
            Toast.makeText(UserSignInNew.this,
                    "\u6ca1\u6709\u83b7\u53d6\u5230\u5f53\u524d\u5750\u6807\u70b9\u4fe1\u606f\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
            return;
        }

        // Both branches open a dialog, and the screen must survive the pause that brings.
        closeMe = false;
        //只针对DXOA添加打卡点进行限制
        if (ConfigHelper.getIsDxOA(this)) {
            if (CurrentUser.getUserName().equals("user_a")) {
                Intent i = new Intent(UserSignInNew.this, DeleteAndAddValidPointDialog.class);
                startActivityForResult(i, 1002);
            }
        } else {
            showConfirmAddPointDialog();
        }
    }

    /**
     * The map is only resumed and paused once initMap has run, which may never happen if
     * permissions were denied.
     */
    @Override
    protected void onPause() {
        // 未获得权限时地图尚未初始化
        if (mMapView != null)
            mMapView.onPause();
        super.onPause();
        // With closeMe true any pause, such as going to the home screen, ends the activity.
        if (closeMe)
            finish();
    }

    @Override
    protected void onResume() {
        if (mMapView != null)
            mMapView.onResume();
        super.onResume();
    }

    /**
     * Stops the location client, turns off the location layer and destroys the map before
     * recycling the marker icon the overlays used.
     */
    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        if (mLocClient != null && mLocClient.isStarted()) {
            mLocClient.stop();
        }
        // 关闭定位图层
        if (mBaiduMap != null)
            mBaiduMap.setMyLocationEnabled(false);
        if (mMapView != null)
            mMapView.onDestroy();
        mMapView = null;

        // 回收 bitmap 资源
        bdA.recycle();

        if (mainPd != null)
            mainPd.dismiss();

        // Shutting down the pool from MainActivity.getScheduledThreadPool stops the one-second
        // clock task scheduled after download.
        MainActivity.getScheduledThreadPool().shutdown();

        super.onDestroy();
    }
}
