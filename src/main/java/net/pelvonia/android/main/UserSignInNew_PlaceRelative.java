/*
 * Runs an attendance screen on which a user clocks in and out at one of several work places, with
 * a Baidu map showing each place's valid sign-in circles. On creation a pool thread downloads
 * places, valid points, clock rules, records, a weekend flag and the server time in one
 * '#'-separated reply; processHandler then fills the place spinner, and choosing a place filters
 * the shared lists and redraws the map. The location listener runs about once a second, checks the
 * fix against the selected place's circles and enables the sign button. A tap picks clock 1 to 4
 * from the records already held and the place's clock count, builds JSON records and posts them,
 * with signInHandler showing the outcome. Valid points can also be added or deleted through a
 * confirm activity, using the same worker-then-handler pattern.
 */
package net.pelvonia.android.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkSignInPlace;
import net.pelvonia.android.domain.WorkSignInPlaceRules;
import net.pelvonia.android.domain.WorkSignInRecordData;
import net.pelvonia.android.domain.WorkSignInValidPoint;
import net.pelvonia.android.menus.WorkSignInTopRightMenu;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the top-right menu's SignInScreen type so WorkSignInTopRightMenu can be built with
 * this activity. Most state lives in the fields below: full downloaded lists, and per-place lists
 * that renderOverlay rebuilds whenever the spinner selection changes. Network calls run on
 * MainActivity's pools, and their results reach the UI through one of three Handlers.
 */
public class UserSignInNew_PlaceRelative extends BaseActivity implements WorkSignInTopRightMenu.SignInScreen {

    private final String TAG = "UserSignIn";
    private ProgressDialog mainPd;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private Button mBtnSignIn;
    private TextView mCurrentState, mCurrentPosition, mCurrentServerTime;
    /**
     * Four record slots filled by renderTodaySignInRecord, plus a notice that, once visible, keeps
     * the sign button disabled.
     */
    private TextView txtTitle, txtRecord1, txtRecord2, txtRecord3, txtRecord4, txtInvalidInfo;
    private EditText txtRemark;
    private ConnectivityManager sockMan;
    /**
     * Server clock in milliseconds, first set from the download reply, then advanced by 1000 each
     * time showServerTimeHandler displays it. Because the handler displays the value and only then
     * adds 1000, the field runs one second ahead of the shown time, which signIn undoes by
     * subtracting 1000. It is 0 until the download succeeds.
     */
    private long currentServerMiliSecond;
    /**
     * Latest fix from the location listener, null until the first fix arrives. getRecordObject and
     * addMarker read it on worker threads, and processHandler case 5 copies it into a newly added
     * valid point.
     */
    private LatLng currentMyLocation;
    /**
     * Marker last tapped on the map; deleteMarker sends the id of the valid point in its extra
     * info, and processHandler case 4 removes that point after a successful delete.
     */
    private Marker selectedMarker;
    /**
     * currentAddPointId is the UUID made by addMarker and reused by processHandler case 5, so the
     * local point matches the one sent. currentDate is the day prefix that rule times are parsed
     * against: the device date at first, then the first ten characters of the server time.
     * currentButtonState holds the sign-in or sign-out word used in the status text.
     */
    private String currentAddPointId, currentDate, currentButtonState;
    /**
     * Server-supplied flag. When true, lateness is not counted, a four-clock place writes clocks 2
     * to 4 in one tap, and overtime counts from the first clock-in plus the dinner allowance.
     */
    private boolean isWeekend;
    private Button btnMapViewType;
    /**
     * Location-layer mode toggled by btnMapViewType between NORMAL and FOLLOWING;
     * moveToSelectedWorkPlace resets it to NORMAL.
     */
    private MyLocationConfiguration.LocationMode mCurrentMode;
    private LocationClient mLocClient;
    public MyLocationListenner myListener = new MyLocationListenner();
    /**
     * True until the first fix, which recentres the map on the user once; later fixes leave the
     * view where the user put it.
     */
    private boolean isFirstLoc = true;

    /* 自定义覆盖层（有效坐标） */
    private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
    /**
     * Marker icon shared by the valid-point markers; onDestroy recycles it.
     */
    BitmapDescriptor bdA = BitmapDescriptorFactory
            .fromResource(R.drawable.icon_marka);

    private Spinner mySpinner;
    /**
     * Spinner labels, filled in the same order as mWorkSignInPlaceData, so spinner position i maps
     * to mWorkSignInPlaceData.get(i).
     */
    private ArrayList<String> lstWorkPlace = new ArrayList<String>();
    private ArrayList<WorkSignInPlace> mWorkSignInPlaceData = new ArrayList<WorkSignInPlace>();
    /**
     * Clock rules for all places; renderOverlay copies the selected place's rules into the next
     * list, which currentSignInIndexClockInTime searches.
     */
    private ArrayList<WorkSignInPlaceRules> mWorkSignInRulesData = new ArrayList<WorkSignInPlaceRules>();
    private ArrayList<WorkSignInPlaceRules> mCurrentSelectedWorkSignInPlaceRulesData = new ArrayList<WorkSignInPlaceRules>();
    /**
     * Records from the download plus those appended after successful sign-ins, for all places;
     * selectedPlaceAlreadySiginTimes counts from this list.
     */
    private ArrayList<WorkSignInRecordData> mWorkSignInRecordData = new ArrayList<WorkSignInRecordData>();
    /**
     * The selected place's records sorted by signInIndex, so position k holds clock k+1 when none
     * is missing. The sign-in branches and the record display both go by its size.
     */
    private ArrayList<WorkSignInRecordData> mCurrentSelectedPlaceSignInRecordData = new ArrayList<WorkSignInRecordData>();
    /**
     * Valid points for all places; processHandler adds to it and removes from it after add and
     * delete calls.
     */
    private ArrayList<WorkSignInValidPoint> mWorkSignInValidPointData = new ArrayList<WorkSignInValidPoint>();
    /**
     * Null until the first spinner selection. The sign button cannot be enabled before then,
     * because the range check needs the points that the selection draws.
     */
    private WorkSignInPlace currentSelectedWorkPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_sign_in);

        // Empty until the first location callback runs renderSignButtonState, so early status text
        // carries no sign-in or sign-out word.
        currentButtonState = "";
        // Device date for now; downloadWorkSignInData replaces it with the server's date, so rule
        // times are read against the server day.
        currentDate = ToolHelper.getCurrentDate();
        isWeekend = false;
        // Kept for the network checks in signInToServer, addMarker and the add/delete
        // confirmations.
        sockMan = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // 隐藏键盘
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // One progress dialog serves loading, sign-in and point edits. The handlers set its
        // message and show or dismiss it, and it cannot be cancelled with Back.
        mainPd = new ProgressDialog(this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在加载数据，请稍候...");
        mainPd.setCancelable(false); // 设置是否可以通过点击Back键取消

        // The button only starts signIn; whether it is enabled is decided by the location listener
        // and the device-id check.
        mBtnSignIn = (Button) findViewById(R.id.btn_ok);
        mBtnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSignInNew_PlaceRelative.this.signIn();
            }
        });
        // Stays disabled until a location fix inside a valid circle enables it.
        mBtnSignIn.setEnabled(false);

        btnMapViewType = (Button) this.findViewById(R.id.btnMapViewType);
        mCurrentMode = com.baidu.mapapi.map.MyLocationConfiguration.LocationMode.NORMAL;
        btnMapViewType.setText("普通");
        // Switches the location layer between NORMAL and FOLLOWING and shows the new mode's label;
        // other modes fall to the empty default.
        btnMapViewType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (mCurrentMode) {
                    case NORMAL:
                        btnMapViewType.setText("跟随");
                        mCurrentMode = com.baidu.mapapi.map.MyLocationConfiguration.LocationMode.FOLLOWING;
                        mBaiduMap
                                .setMyLocationConfigeration(new MyLocationConfiguration(
                                        mCurrentMode, true, null));
                        break;
                    case FOLLOWING:
                        btnMapViewType.setText("普通");
                        mCurrentMode = com.baidu.mapapi.map.MyLocationConfiguration.LocationMode.NORMAL;
                        mBaiduMap
                                .setMyLocationConfigeration(new MyLocationConfiguration(
                                        mCurrentMode, true, null));
                        break;
                    default:
                        break;
                }
            }
        });
        // 无效deviceId
        txtInvalidInfo = (TextView) findViewById(R.id.tv_invalidDeviceIdInfo);
        // A user whose stored device id is empty, or differs from this device's id, sees the
        // notice and cannot sign in: the location listener keeps the button disabled while the
        // notice is visible.
        if (CurrentUser.getUserDeviceId().equals("") || !CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(this))) {
            txtInvalidInfo.setVisibility(View.VISIBLE);
            mBtnSignIn.setEnabled(false);
        }

        mySpinner = (Spinner) findViewById(R.id.Spinner_location);
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Position i indexes mWorkSignInPlaceData, which is filled in the same order as the
            // adapter's labels. The index is saved so the next visit can restore it.
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                currentSelectedWorkPlace = mWorkSignInPlaceData.get(i);
                // 记录选中的位置
                ConfigHelper.setUserSignInWorkPlaceIndex(UserSignInNew_PlaceRelative.this, i);
                // Disabled until the next fix re-checks the range against the new place's circles.
                mBtnSignIn.setEnabled(false);

                // renderOverlay must run first: it rebuilds mPtArray, the place's rules and the
                // place's records, which the map move and the record display then read.
                renderOverlay();
                moveToSelectedWorkPlace();
                renderTodaySignInRecord();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSignInNew_PlaceRelative.this.finish();
            }
        });

        final ImageButton btnDetails = (ImageButton) findViewById(R.id.right_btn);
        btnDetails.setOnTouchListener(ToolHelper.TouchDark);
        btnDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is given this activity as its SignInScreen.
                WorkSignInTopRightMenu topRightMenu = new WorkSignInTopRightMenu(UserSignInNew_PlaceRelative.this);
                topRightMenu.showAsDropDown(btnDetails);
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
        // The cursor stays hidden until the field is first touched; returning false lets the
        // EditText still handle the touch as usual.
        txtRemark.setCursorVisible(false);
        txtRemark.setOnTouchListener(new EditText.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                txtRemark.setCursorVisible(true);
                return false;
            }
        });

        // 下载数据、步骤1
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                UserSignInNew_PlaceRelative.this.downloadWorkSignInData();
            }
        });

        /* ---------------------------------------- 百度地图 START ---------------------------------------- */
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // 设置地图点击事件监听
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            // Tapping the map or a POI only closes an open info window; returning false from the
            // POI callback leaves that event unconsumed.
            public void onMapClick(LatLng latLng) {
                mBaiduMap.hideInfoWindow();
            }

            public boolean onMapPoiClick(MapPoi mapPoi) {
                mBaiduMap.hideInfoWindow();
                return false;
            }
        });
        // 设置 marker 覆盖物点击事件监听
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            // Remembers the tapped marker for a later delete and shows a delete button at the
            // marker with a y offset of -47 pixels; returning true consumes the tap.
            public boolean onMarkerClick(final Marker marker) {
                selectedMarker = marker;
                // 生成一个Button用于在地图中显示InfoWindow
                Button button = new Button(getApplicationContext());
                button.setText("删除此点");
                button.setTextColor(android.graphics.Color.BLACK);
                button.setBackgroundResource(R.drawable.popup);
                // 点击事件监听
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Request code 1001 marks a delete; onActivityResult asks for confirmation
                        // before deleteMarker runs.
                        Intent intent = new Intent(UserSignInNew_PlaceRelative.this, DeleteAndAddValidPointDialog.class);
                        startActivityForResult(intent, 1001);
                        mBaiduMap.hideInfoWindow();
                    }
                });
                // 定义用于显示该InfoWindow的坐标点
                LatLng ll = marker.getPosition();
                InfoWindow mInfoWindow = new InfoWindow(button, ll, -47);
                mBaiduMap.showInfoWindow(mInfoWindow);

                return true;
            }
        });
        // 设置地图类型
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        // 地图设置
        mBaiduMap.setMaxAndMinZoomLevel(20f, 10f);
        // 设置初始中心点(公司坐标)
        LatLng cenpt = new LatLng(Float.parseFloat(getString(R.string.app_company_lat)), Float.parseFloat(getString(R.string.app_company_lng)));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));
        // 设置地图的放大级别
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18f);
        mBaiduMap.animateMapStatus(u);

        // 设置地图属性
        UiSettings uiSettings = mBaiduMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setOverlookingGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);

        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // The location layer must be enabled for the listener's setMyLocationData calls to draw
        // the user's position.
        mBaiduMap
                .setMyLocationConfigeration(new MyLocationConfiguration(
                        com.baidu.mapapi.map.MyLocationConfiguration.LocationMode.NORMAL, true,
                        null));

        // 定位初始化
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setProdName(getString(R.string.app_name));
        option.setAddrType("all");// 返回的定位结果包含地址信息
        option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
        option.setNeedDeviceDirect(false);// 返回的定位结果包含手机机头的方向
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        // Starting the client begins the callbacks that drive the range check and the button
        // state.
        mLocClient.start();
        /* ---------------------------------------- 百度地图 END ---------------------------------------- */

    }

    /* 签到 */
    private void signIn() {
        // Undoes the one-second lead of currentServerMiliSecond. If the screen shows 08:59:30, the
        // field holds 08:59:31, and this yields 08:59:30, the time shown when the user tapped.
        final long clickButtonTime = this.currentServerMiliSecond - 1000;

        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // 正在操作
                UserSignInNew_PlaceRelative.this.signInHandler.sendEmptyMessage(0);

                Message message = UserSignInNew_PlaceRelative.this.signInHandler.obtainMessage();
                Bundle bundle = new Bundle();
                try {
                    // Counts the records held for the place; when the count equals the place's
                    // clock count, for example 4 records at a four-clock place, the day is
                    // complete.
                    int signInTimes = UserSignInNew_PlaceRelative.this.selectedPlaceAlreadySiginTimes();
                    if (signInTimes == UserSignInNew_PlaceRelative.this.currentSelectedWorkPlace.clockInTimes) {
                        // 今天的考勤已全部存在，无需再打卡
                        message.what = 1;
                        // Message 1 dismisses the dialog and shows this text; the button comes
                        // back on the next in-range fix.
                        bundle.putString("signInInfo", "今天的考勤已全部存在，无需再打卡");
                        message.setData(bundle);
                        message.sendToTarget();
                        return;
                    }
                    // 最后一次打卡的准确时间
                    long standardTimestampOfFinalClockInIndex = ToolHelper.dateFormater3.get().parse(UserSignInNew_PlaceRelative.this.currentDate + " " + UserSignInNew_PlaceRelative.this.currentSignInIndexClockInTime(UserSignInNew_PlaceRelative.this.currentSelectedWorkPlace.clockInTimes)).getTime();

                    // With records present, the branch depends on the place's clock count; with
                    // none, this is the first clock-in of the day.
                    if (signInTimes > 0) {
                        switch (UserSignInNew_PlaceRelative.this.currentSelectedWorkPlace.clockInTimes) {
                            // Two-clock place: a weekday tap before the final time asks for
                            // early-leave confirmation through message 4; otherwise
                            // signInFourthTime writes clock 2 as the final clock-off.
                            case 2:
                                // 已打卡正常
                                if (clickButtonTime < standardTimestampOfFinalClockInIndex && !UserSignInNew_PlaceRelative.this.isWeekend) {
                                    // 询问是否确定要提前签退
                                    message.what = 4;
                                    // The tap time rides in the message, so a later confirmation
                                    // writes the time of the tap, not of the answer.
                                    bundle.putLong("clickButtonTime", clickButtonTime);
                                    message.setData(bundle);
                                    message.sendToTarget();
                                } else {
                                    // 打第二次卡、下班
                                    UserSignInNew_PlaceRelative.this.signInFourthTime(clickButtonTime);
                                }
                                break;
                            // Four-clock place. On a weekend, signInSecondTime writes clocks 2 to
                            // 4 at once. On weekdays the record count k picks clock k+1, and the
                            // clock-2 rule time splits the cases. Before it, clocks 2 and 4 need
                            // confirmation (messages 3 and 4) and clock 3 is written directly.
                            // After it, clocks 2 and 3 are written directly, and clock 4 still
                            // asks while the final time is not yet reached.
                            case 4:
                                // 已打卡正常
                                long finalTimestampOfClockInIndex2 = ToolHelper.dateFormater3.get().parse(UserSignInNew_PlaceRelative.this.currentDate + " " + UserSignInNew_PlaceRelative.this.currentSignInIndexClockInTime(2)).getTime();
                                if (UserSignInNew_PlaceRelative.this.isWeekend) {
                                    // 周末

                                    // 打第二次卡、第一次下班
                                    UserSignInNew_PlaceRelative.this.signInSecondTime(clickButtonTime);
                                } else {
                                    if (clickButtonTime < finalTimestampOfClockInIndex2) {
                                        // 第二个时间之前、上班(1、3)
                                        if (UserSignInNew_PlaceRelative.this.mCurrentSelectedPlaceSignInRecordData.size() == 1) {
                                            // 询问是否确定要提前签退(第二次)
                                            message.what = 3;
                                            bundle.putLong("clickButtonTime", clickButtonTime);
                                            message.setData(bundle);
                                            message.sendToTarget();
                                        } else if (UserSignInNew_PlaceRelative.this.mCurrentSelectedPlaceSignInRecordData.size() == 2) {
                                            // 打第三次卡、第二次上班（上班签到无需判断超过上班时间）
                                            UserSignInNew_PlaceRelative.this.signInThirdTime(clickButtonTime);
                                        } else if (UserSignInNew_PlaceRelative.this.mCurrentSelectedPlaceSignInRecordData.size() == 3) {
                                            // 询问是否确定要提前签退(第四次)
                                            message.what = 4;
                                            bundle.putLong("clickButtonTime", clickButtonTime);
                                            message.setData(bundle);
                                            message.sendToTarget();
                                        }
                                    } else {
                                        // 第二个时间之后、下班(2、4)
                                        if (UserSignInNew_PlaceRelative.this.mCurrentSelectedPlaceSignInRecordData.size() == 1) {
                                            // 打第二次卡、第一次下班
                                            UserSignInNew_PlaceRelative.this.signInSecondTime(clickButtonTime);
                                        } else if (UserSignInNew_PlaceRelative.this.mCurrentSelectedPlaceSignInRecordData.size() == 2) {
                                            // 打第三次卡、第二次上班
                                            UserSignInNew_PlaceRelative.this.signInThirdTime(clickButtonTime);
                                        } else if (UserSignInNew_PlaceRelative.this.mCurrentSelectedPlaceSignInRecordData.size() == 3) {
                                            if (clickButtonTime < standardTimestampOfFinalClockInIndex) {
                                                // 询问是否确定要提前签退(第四次)
                                                message.what = 4;
                                                bundle.putLong("clickButtonTime", clickButtonTime);
                                                message.setData(bundle);
                                                message.sendToTarget();
                                            } else {
                                                // 打第四次卡、第二次下班
                                                UserSignInNew_PlaceRelative.this.signInFourthTime(clickButtonTime);
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    } else {
                        // 每天几点后方能签到的时间限制
                        long limitTime = ToolHelper.dateFormater3.get().parse(UserSignInNew_PlaceRelative.this.currentDate + " " + CurrentUser.getFirstSignInTimeLimit()).getTime();
                        if (clickButtonTime < limitTime) {
                            message.what = 1;
                            bundle.putString("signInInfo", "对不起，每天" + CurrentUser.getFirstSignInTimeLimit() + "点以后才能签到");
                            message.setData(bundle);
                            message.sendToTarget();
                            return;
                        }
                        // 第一次上班签到
                        UserSignInNew_PlaceRelative.this.signInFirstTime(clickButtonTime);
                    }
                } catch (Exception e) {
                    // Parse, JSON and missing-location errors end here; message 1 dismisses the
                    // dialog and shows the exception text.
                    e.printStackTrace();

                    message.what = 1;
                    bundle.putString("signInInfo", e.getMessage());
                    message.setData(bundle);
                    message.sendToTarget();
                }
            }
        });
    }

    /* 提示并提前签退(第二次下班) */
    private void questionAndSignInSecondTime(final long clickButtonTime) {
        // Runs on the main thread from signInHandler case 3. Yes restarts the busy state and
        // writes clock 2 with the original tap time on a worker; No does nothing, leaving the
        // button disabled until the next in-range fix re-enables it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("询问");
        builder.setMessage("现在还未到下班时间，是否确定提前签退？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 正在操作
                        UserSignInNew_PlaceRelative.this.signInHandler.sendEmptyMessage(0);

                        Message message = UserSignInNew_PlaceRelative.this.signInHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        try {
                            // 第二次下班签到(提前签退)
                            UserSignInNew_PlaceRelative.this.signInSecondTime(clickButtonTime);
                        } catch (Exception e) {
                            e.printStackTrace();

                            message.what = 1;
                            bundle.putString("signInInfo", e.getMessage());
                            message.setData(bundle);
                            message.sendToTarget();
                        }
                    }
                });
            }
        });

        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /* 提示并提前签退(第四次下班) */
    private void questionAndSignInFourthTime(final long clickButtonTime) {
        // The same confirmation for signInHandler case 4, ending in signInFourthTime, which writes
        // the place's final clock, 2 or 4.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("询问");
        builder.setMessage("现在还未到下班时间，是否确定提前签退？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 正在操作
                        UserSignInNew_PlaceRelative.this.signInHandler.sendEmptyMessage(0);

                        Message message = UserSignInNew_PlaceRelative.this.signInHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        try {
                            // 第四次下班签到(提前签退)
                            UserSignInNew_PlaceRelative.this.signInFourthTime(clickButtonTime);
                        } catch (Exception e) {
                            e.printStackTrace();

                            message.what = 1;
                            bundle.putString("signInInfo", e.getMessage());
                            message.setData(bundle);
                            message.sendToTarget();
                        }
                    }
                });
            }
        });

        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /* 第一次上班签到 */
    private void signInFirstTime(long clickButtonTime) throws Exception {
        // 考勤签到记录
        JSONArray signInRecordsArray = new JSONArray();

        // 第一次上班的准确时间
        long standardTimestampOfFirstClockInIndex = ToolHelper.dateFormater3.get().parse(this.currentDate + " " + this.currentSignInIndexClockInTime(1)).getTime();

        JSONObject firstClockInIndex;
        // Up to 59 seconds past the rule time still counts as on time, so with a 09:00 rule a tap
        // at 09:00:59.000 is normal. Past that, minutes late are truncated by integer division: a
        // tap at 09:05:30 gives 330000 / 1000 / 60 = 5.
        if (clickButtonTime <= (standardTimestampOfFirstClockInIndex + 59 * 1000)) {
            // 无延迟或正常签到
            firstClockInIndex = this.getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 1, "正常", "CLOCK_IN", 0, 0);
        } else {
            // 周末不计迟到
            String signInState = this.isWeekend ? "正常" : "迟到";
            // n分钟
            long lateForWorkMinutes = 0;
            // When isWeekend is set, a late tap is still marked normal and its late minutes stay
            // 0.
            if (!this.isWeekend) {
                lateForWorkMinutes = (clickButtonTime - standardTimestampOfFirstClockInIndex) / 1000 / 60;
            }

            firstClockInIndex = this.getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 1, signInState, "CLOCK_IN", 0, lateForWorkMinutes);
        }
        // The server receives a JSON array even for one record; signInToServer parses the same
        // array back into local records on success.
        signInRecordsArray.put(firstClockInIndex);

        // signInToServer
        this.signInToServer(signInRecordsArray.toString(), "签到");
    }

    /* 第二次下班签到(提前签退) */
    private void signInSecondTime(long clickButtonTime) throws Exception {
        // 记录表
        JSONArray signInRecordsArray = new JSONArray();
        JSONObject secondClockInIndex;
        JSONObject thirdClockInIndex;
        // On a weekend one tap closes the first period and opens and closes the second: clocks 2,
        // 3 and 4 all carry the tap time, and only clock 4 carries overtime. This reads the first
        // record, so at least one must already be held, as signIn ensures.
        if (this.isWeekend) {
            // 周末提前签退 -> 第二次下班、 第二次上班、第一次加班下班

            /* 第二次下班(按打卡时间) */
            secondClockInIndex = this.getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 2, "正常", "CLOCK_OFF", 0, 0);

            /* 第二次上班(当下) */
            thirdClockInIndex = this.getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 3, "正常", "CLOCK_IN", 0, 0);

            /* 计算第一次加班下班 */
            // 下班整时(第一次上班时间 + 加班用餐时间)
            long partClockInIndexFour = ToolHelper.dateFormater3.get().parse(this.currentDate + " " + this.mCurrentSelectedPlaceSignInRecordData.get(0).signInDate.substring(11)).getTime() + CurrentUser.getOverWorkDinnerTime() * 60 * 1000;
            // 加班小时数，四舍五入(如果在指定时间之前，可以不计加班)
            double overWorkHour = 0;
            // Overtime starts at the first clock-in's time of day plus the dinner allowance in
            // minutes. The three divisions turn milliseconds into seconds, minutes and hours, the
            // last to one decimal place. With an 08:30:00 clock-in, 60 dinner minutes and a tap at
            // 17:45, 29,700,000 ms becomes 29,700 s, 495 min and 8.25 h before that last rounding.
            // A tap before the start gives 0.
            if (clickButtonTime > partClockInIndexFour) {
                overWorkHour = ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf((clickButtonTime - partClockInIndexFour)), "1000", 2)), "60", 2)), "60", 1);
            }

            /* 第一次加班下班(按打卡时间) */
            JSONObject firstOverWorkClockInIndex = this.getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 4, "正常", "CLOCK_OFF", overWorkHour, 0);

            signInRecordsArray.put(secondClockInIndex);
            signInRecordsArray.put(thirdClockInIndex);
            signInRecordsArray.put(firstOverWorkClockInIndex);
        } else {
            // 正常下班
            String signInState;
            // Weekday clock-off: a tap before the clock-2 rule time is marked as leaving early,
            // and anything later as normal; no overtime is recorded at this clock.
            if (clickButtonTime < ToolHelper.dateFormater3.get().parse(this.currentDate + " " + this.currentSignInIndexClockInTime(2)).getTime()) {
                signInState = "早退";
            } else {
                signInState = "正常";
            }

            secondClockInIndex = this.getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 2, signInState, "CLOCK_OFF", 0, 0);
            signInRecordsArray.put(secondClockInIndex);
        }

        // signInToServer
        this.signInToServer(signInRecordsArray.toString(), "签退");
    }

    /* 第三次上班签到 */
    private void signInThirdTime(long clickButtonTime) throws Exception {
        // 记录表
        JSONArray signInRecordsArray = new JSONArray();

        // 第二次上班的准确时间
        long standardTimestampOfSecondClockInIndex = ToolHelper.dateFormater3.get().parse(this.currentDate + " " + this.currentSignInIndexClockInTime(3)).getTime();

        JSONObject secondClockInIndex;
        // Same 59-second grace as the first clock-in, but with no weekend exemption; with a 13:30
        // rule, a tap at 13:42:10 gives 730 s, truncated to 12 minutes late.
        if (clickButtonTime <= (standardTimestampOfSecondClockInIndex + 59 * 1000)) {
            // 无延迟或正常签到
            secondClockInIndex = this.getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 3, "正常", "CLOCK_IN", 0, 0);
        } else {
            // n分钟
            long lateForWorkMinutes = (clickButtonTime - standardTimestampOfSecondClockInIndex) / 1000 / 60;

            // 迟到签到
            secondClockInIndex = this.getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), 3, "迟到", "CLOCK_IN", 0, lateForWorkMinutes);
        }
        signInRecordsArray.put(secondClockInIndex);

        // signInToServer
        this.signInToServer(signInRecordsArray.toString(), "签到");
    }

    /* 第四次下班签到 */
    private void signInFourthTime(long clickButtonTime) throws Exception {
        // 记录表
        JSONArray signInRecordsArray = new JSONArray();

        // 最后一次下班的准确时间
        long standardTimestampOfFinalClockInIndex = ToolHelper.dateFormater3.get().parse(this.currentDate + " " + this.currentSignInIndexClockInTime(this.currentSelectedWorkPlace.clockInTimes)).getTime();
        // 加班起算时间
        long partClockInIndexFour = standardTimestampOfFinalClockInIndex;
        // Overtime normally counts from the final rule time. On a weekday, a tap after
        // CurrentUser's dinner-start time moves the start later by the dinner allowance: with
        // final 17:30, dinner start 18:00 and 30 minutes, a tap at 19:00 counts from 18:00, giving
        // 1.0 h.
        if (!this.isWeekend && clickButtonTime > ToolHelper.dateFormater3.get().parse(this.currentDate + " " + CurrentUser.getOverWorkComputeDinnerTimeStart()).getTime()) {
            // 超过加班用餐计算起始时间，加上加班用餐时间
            partClockInIndexFour = CurrentUser.getOverWorkDinnerTime() * 60 * 1000 + standardTimestampOfFinalClockInIndex;
        }
        // On a weekend the start is the first clock-in's time of day plus the dinner allowance, as
        // in signInSecondTime; this reads the first record, so the caller must already hold one.
        if (this.isWeekend && !this.mCurrentSelectedPlaceSignInRecordData.get(0).signInDate.equals("")) {
            // 下班整时(第一次上班时间 + 加班用餐时间)
            partClockInIndexFour = ToolHelper.dateFormater3.get().parse(this.currentDate + " " + this.mCurrentSelectedPlaceSignInRecordData.get(0).signInDate.substring(11)).getTime() + CurrentUser.getOverWorkDinnerTime() * 60 * 1000;
        }
        // 加班小时数，四舍五入(如果在指定时间之前，可以不计加班)
        double overWorkHour = 0;
        String signInState = "正常";
        // At or after the final rule time the tap is normal and earns overtime past the start.
        // Earlier taps are early leaves on weekdays with no overtime; on a weekend they stay
        // normal and still earn overtime past the start. With weekday final 17:30 and dinner start
        // 18:00, a tap at 17:50 counts from 17:30, giving 20 min, about 0.33 h before the
        // one-decimal rounding.
        if (clickButtonTime >= standardTimestampOfFinalClockInIndex) {
            if (clickButtonTime > partClockInIndexFour) {
                overWorkHour = ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf((clickButtonTime - partClockInIndexFour)), "1000", 2)), "60", 2)), "60", 1);
            }
        } else {
            if (!this.isWeekend) {
                signInState = "早退";
            }
            if (this.isWeekend && clickButtonTime > partClockInIndexFour) {
                overWorkHour = ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf((clickButtonTime - partClockInIndexFour)), "1000", 2)), "60", 2)), "60", 1);
            }
        }
        // The index is the place's clock count, so a two-clock place writes clock 2 and a
        // four-clock place clock 4.
        JSONObject secondOverWorkClockInIndex = this.getRecordObject(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)), this.currentSelectedWorkPlace.clockInTimes, signInState, "CLOCK_OFF", overWorkHour, 0);

        signInRecordsArray.put(secondOverWorkClockInIndex);

        // signInToServer
        this.signInToServer(signInRecordsArray.toString(), "签退");
    }

    /**
     * Builds one record using the server's field names. Location and remark are read at build
     * time, so a null currentMyLocation throws here and the caller's catch reports it.
     * isOffDutyDay is 1 when isWeekend is set and 0 otherwise.
     */
    private JSONObject getRecordObject(String signInDate, int signInIndex, String signInState, String signInType, double overWorkHour, long lateForWorkMinutes) throws Exception {
        JSONObject object = new JSONObject();
        object.put("userId", CurrentUser.getUserId());
        object.put("signInDate", signInDate);

        object.put("signInPlace", this.currentSelectedWorkPlace.id);
        object.put("signInIndex", signInIndex);
        object.put("signInState", signInState);
        object.put("signInType", signInType);
        object.put("signInLat", String.valueOf(this.currentMyLocation.latitude));
        object.put("signInLng", String.valueOf(this.currentMyLocation.longitude));
        object.put("overWorkTime", overWorkHour);
        object.put("lateForWorkMinutes", lateForWorkMinutes);
        object.put("isOffDutyDay", this.isWeekend ? 1 : 0);
        object.put("remark", UserSignInNew_PlaceRelative.this.txtRemark.getText().toString().trim());
        return object;
    }

    /* 当前考勤应打卡的正常时间 */
    private String currentSignInIndexClockInTime(int clockInIndex) {
        // Linear search of the selected place's rules. The first rule with the index wins, and an
        // empty string is returned when none matches.
        String clockInTime = "";
        for (WorkSignInPlaceRules workSignInRules : UserSignInNew_PlaceRelative.this.mCurrentSelectedWorkSignInPlaceRulesData) {
            if (workSignInRules.clockInIndex == clockInIndex) {
                clockInTime = workSignInRules.clockInTime;
                break;
            }
        }
        return clockInTime;
    }

    /* 签到异步任务 */
    private Handler signInHandler = new Handler() {
        // Created while the activity is constructed, so it handles messages on the main thread.
        // Codes: 0 busy, 1 failure or refusal toast, 2 success, 3 and 4 early-leave confirmations
        // for clocks 2 and 4.
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        UserSignInNew_PlaceRelative.this.mBtnSignIn.setEnabled(false);
                        UserSignInNew_PlaceRelative.this.mainPd.setMessage("正在操作，请稍候...");
                        UserSignInNew_PlaceRelative.this.mainPd.show();
                        break;
                    case 1:
                        UserSignInNew_PlaceRelative.this.mainPd.dismiss();
                        Toast.makeText(UserSignInNew_PlaceRelative.this, msg.getData().getString("signInInfo"), Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        // 渲染今天的签到记录
                        UserSignInNew_PlaceRelative.this.renderTodaySignInRecord();
                        // 清空备注
                        UserSignInNew_PlaceRelative.this.txtRemark.setText("");
                        UserSignInNew_PlaceRelative.this.mainPd.dismiss();
                        Toast.makeText(UserSignInNew_PlaceRelative.this, msg.getData().getString("signInInfo"), Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        UserSignInNew_PlaceRelative.this.mainPd.dismiss();
                        UserSignInNew_PlaceRelative.this.questionAndSignInSecondTime(msg.getData().getLong("clickButtonTime"));
                        break;
                    case 4:
                        UserSignInNew_PlaceRelative.this.mainPd.dismiss();
                        UserSignInNew_PlaceRelative.this.questionAndSignInFourthTime(msg.getData().getLong("clickButtonTime"));
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /* 显示服务器时间异步处理 */
    private Handler showServerTimeHandler = new Handler() {
        // Receives one message per second from the task scheduled after the download. It shows the
        // held time and then advances it by 1000 ms, so the clock keeps counting locally from the
        // server's starting value.
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        Date curDate = new Date(
                                UserSignInNew_PlaceRelative.this.currentServerMiliSecond);
                        UserSignInNew_PlaceRelative.this.mCurrentServerTime.setText(sdf
                                .format(curDate));
                        UserSignInNew_PlaceRelative.this.currentServerMiliSecond = UserSignInNew_PlaceRelative.this.currentServerMiliSecond + 1000;
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /* 综合异步处理 */
    private Handler processHandler = new Handler() {
        // Main-thread results of the download and the point edits: 0 busy, 1 download done, 2
        // download failed, 3 add or delete failed, 4 delete done, 5 add done.
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        UserSignInNew_PlaceRelative.this.mainPd.show();
                        break;
                    case 1:
                        // 渲染上班地点
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                                UserSignInNew_PlaceRelative.this,
                                android.R.layout.simple_spinner_item,
                                UserSignInNew_PlaceRelative.this.lstWorkPlace);
                        arrayAdapter
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        UserSignInNew_PlaceRelative.this.mySpinner.setAdapter(arrayAdapter);
                        // 选中上次的工作地点
                        if (ConfigHelper.getUserSignInWorkPlaceIndex(UserSignInNew_PlaceRelative.this) > 0) {
                            UserSignInNew_PlaceRelative.this.mySpinner.setSelection(ConfigHelper.getUserSignInWorkPlaceIndex(UserSignInNew_PlaceRelative.this));
                        }

                        UserSignInNew_PlaceRelative.this.mainPd.dismiss();
                        break;
                    case 2:
                        Toast.makeText(UserSignInNew_PlaceRelative.this, "数据获取失败，请重试", Toast.LENGTH_LONG).show();
                        UserSignInNew_PlaceRelative.this.mainPd.dismiss();
                        break;
                    case 3:
                        Toast.makeText(UserSignInNew_PlaceRelative.this, "操作失败，请重试", Toast.LENGTH_LONG).show();
                        UserSignInNew_PlaceRelative.this.mainPd.dismiss();
                        break;
                    case 4:
                        // 步骤3、4
                        WorkSignInValidPoint currentSelectedValidPoint = (WorkSignInValidPoint) UserSignInNew_PlaceRelative.this.selectedMarker.getExtraInfo().getSerializable("validPoint");
                        UserSignInNew_PlaceRelative.this.mWorkSignInValidPointData.remove(currentSelectedValidPoint);
                        // 重绘
                        UserSignInNew_PlaceRelative.this.renderOverlay();
                        // 结束
                        UserSignInNew_PlaceRelative.this.mainPd.dismiss();
                        Toast.makeText(UserSignInNew_PlaceRelative.this, "操作成功", Toast.LENGTH_LONG).show();
                        break;
                    case 5:
                        // Rebuilds the added point locally from the id sent by addMarker and the
                        // current fix, narrowed to float like downloaded points. Only its overlay
                        // is drawn, and its centre joins mPtArray, so the range check uses it at
                        // once.
                        WorkSignInValidPoint newSelectedValidPoint = new WorkSignInValidPoint();
                        newSelectedValidPoint.id = UserSignInNew_PlaceRelative.this.currentAddPointId;
                        newSelectedValidPoint.unitId = UserSignInNew_PlaceRelative.this.currentSelectedWorkPlace.id;
                        newSelectedValidPoint.lat = Float.parseFloat(String.valueOf((UserSignInNew_PlaceRelative.this.currentMyLocation.latitude)));
                        newSelectedValidPoint.lng = Float.parseFloat(String.valueOf((UserSignInNew_PlaceRelative.this.currentMyLocation.longitude)));

                        // 添加有效点
                        UserSignInNew_PlaceRelative.this.mWorkSignInValidPointData.add(newSelectedValidPoint);
                        // 重绘
                        UserSignInNew_PlaceRelative.this.addOverlayValidPoint(newSelectedValidPoint);
                        // 结束
                        UserSignInNew_PlaceRelative.this.mainPd.dismiss();
                        Toast.makeText(UserSignInNew_PlaceRelative.this, "操作成功", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }

    };

    /* 签到到服务器 */
    private void signInToServer(String signInRecords, String whichTimeText) {
        // Runs on a worker thread and reports through signInHandler: message 1 on failure and 2 on
        // success, with whichTimeText as the sign-in or sign-out word.
        Message msg = this.signInHandler.obtainMessage();
        Bundle data = new Bundle();
        NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();
        if (networkInfo == null) {
            msg.what = 1;
            data.putString("signInInfo", "网络连接不可用，请稍后再试");
            msg.setData(data);
            msg.sendToTarget();
            return;
        }
        String typeName = networkInfo.getTypeName();
        // A connected Wi-Fi, mobile or cellular network passes, with the type name compared in
        // lower case; anything else is refused before any request.
        if (!networkInfo.isConnected()
                || !(typeName.toLowerCase().equals("wifi")
                || typeName.toLowerCase().equals("mobile") || typeName
                .toLowerCase().equals("cellular"))) {
            msg.what = 1;
            data.putString("signInInfo", "网络连接不可用，请稍后再试");
            msg.setData(data);
            msg.sendToTarget();
            return;
        }

        // Stays false unless the status code is 200 and the reply's first field is true.
        Boolean successInd = false;
        int serverRspondCode = 0;
        InputStream response = null;
        OutputStream request = null;

        // The endpoint path comes from resources plus an access key from ConfigHelper, and is
        // joined to the server root below.
        String webUriPath = getResources().getString(
                R.string.server_sign_in_handler)
                + "?key=" + ConfigHelper.getAppClientAccessServerKey();

        try {
            URL webUrl = new URL(ConfigHelper.getServerWebRoot(this) + webUriPath);

            // ConfigHelper's setting picks an HttpsURLConnection or a plain HttpURLConnection;
            // both are POSTed the same way below.
            URLConnection conn = null;
            if (ConfigHelper.getUseHttps(UserSignInNew_PlaceRelative.this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) webUrl
                        .openConnection();
                conn = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) webUrl.openConnection();
            }

            // The timeouts are resource values in seconds, multiplied to milliseconds.
            conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
            conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("POST");
            }

            // Multipart body with one part named signInParam holding the JSON array of records,
            // then the closing boundary.
            String boundary = "+++++";
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\""
                    + "signInParam" + "\";");
            sb.append("\r\n");
            sb.append("\r\n");
            sb.append(signInRecords);

            byte[] begin_data = sb.toString().getBytes("UTF-8");
            byte[] end_data = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            // All request properties are set before connect, since they cannot be changed once the
            // connection is open.
            conn.connect();

            try {
                request = conn.getOutputStream();
                // Writes the part and the closing boundary; the stream goes to
                // DownloadHelper.safeClose in finally, even when writing fails.
                request.write(begin_data);
                request.write(end_data);
                request.flush();
            } finally {
                DownloadHelper.safeClose(request);
            }

            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                serverRspondCode = httpConn.getResponseCode();
                Log.d("UserSignIn", "response code: " + serverRspondCode);
                Log.d("UserSignIn", "response headers: "
                        + httpConn.getHeaderFields());
            }

            String resultData = "";

            try {
                response = conn.getInputStream();
                // The buffer starts at the declared length or 1024 bytes, whichever is larger;
                // getContentLength returns -1 when the length is unknown, so 1024 is used then.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                byte[] chunk = new byte[1024];
                int bytesRead = 0;
                // Reads 1 KB chunks until read stops returning data.
                while ((bytesRead = response.read(chunk)) > 0) {
                    bytes.write(chunk, 0, bytesRead);
                }
                resultData = bytes.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(response);
            }

            Log.d("UserSignIn", "got response from server");
            // Only the first 256 characters of the reply are logged.
            Log.d("UserSignIn",
                    resultData.substring(0, Math.min(256, resultData.length())));

            String[] resultDatas = resultData.split("#");
            // The first '#' field goes through Boolean.parseBoolean, which accepts "true" in any
            // letter case and treats other text as false.
            if (serverRspondCode == 200 && Boolean.parseBoolean(resultDatas[0])) {
                // 成功
                successInd = true;

                // On success the sent array is parsed back into records instead of being taken
                // from the reply, so local state holds what was submitted.
                JSONArray jsonArray = new JSONArray(signInRecords);
                final ArrayList<WorkSignInRecordData> newRecords = new ArrayList<WorkSignInRecordData>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    WorkSignInRecordData record = new WorkSignInRecordData();
                    record.signInPlace = jsonObj.getString("signInPlace");
                    record.signInDate = jsonObj.getString("signInDate");
                    record.signInIndex = jsonObj.getInt("signInIndex");
                    record.signInState = jsonObj.getString("signInState");

                    newRecords.add(record);
                }
                // The lists are changed on the main thread. This post is queued on the same
                // Handler before the result message below, so signInHandler case 2 draws after the
                // records are added.
                this.signInHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UserSignInNew_PlaceRelative.this.mCurrentSelectedPlaceSignInRecordData
                                .addAll(newRecords);
                        // 记录更新
                        UserSignInNew_PlaceRelative.this.mWorkSignInRecordData.addAll(newRecords);
                    }
                });
            }
        } catch (Exception e) {
            // Network, I/O and JSON errors are logged and leave successInd false, which becomes
            // the failure message.
            e.printStackTrace();
        }

        if (!successInd) {
            msg.what = 1;
            data.putString("signInInfo", whichTimeText + "失败，请重试");
        } else {
            msg.what = 2;
            data.putString("signInInfo", whichTimeText + "成功");
        }
        msg.setData(data);
        msg.sendToTarget();
    }

    /* 渲染签到按钮状态 */
    private void renderSignButtonState() {
        // Called on every location fix. A two-clock place signs in with no records and signs out
        // otherwise; a four-clock place signs in with 0 or 2 records and signs out with 1, 3 or
        // more. The try block covers the time before a place is selected, when
        // currentSelectedWorkPlace is null.
        try {
            // 重置签到状态
            switch (currentSelectedWorkPlace.clockInTimes) {
                case 2:
                    if (mCurrentSelectedPlaceSignInRecordData.size() == 0) {
                        // 上班
                        mBtnSignIn.setText("签 到");
                        txtTitle.setText("考勤签到");
                        this.currentButtonState = "签到";
                    } else {
                        // 下班
                        mBtnSignIn.setText("签 退");
                        txtTitle.setText("考勤签退");
                        this.currentButtonState = "签退";
                    }
                    break;
                case 4:
                    if (mCurrentSelectedPlaceSignInRecordData.size() == 0 || mCurrentSelectedPlaceSignInRecordData.size() == 2) {
                        // 上班
                        mBtnSignIn.setText("签 到");
                        txtTitle.setText("考勤签到");
                        this.currentButtonState = "签到";
                    } else {
                        // 下班
                        mBtnSignIn.setText("签 退");
                        txtTitle.setText("考勤签退");
                        this.currentButtonState = "签退";
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 渲染当前选择地点的签到记录 */
    private void renderTodaySignInRecord() {
        // 初始化都是空的
        txtRecord1.setText("");
        // Slot 1 is the first clock-in and slot 4 the last clock-off. Slots 2 and 3 show that no
        // clock is needed for two-clock places and on weekends, and start blank otherwise.
        if (currentSelectedWorkPlace.clockInTimes == 2) {
            txtRecord2.setText("无需打卡");
            txtRecord3.setText("无需打卡");
        } else {
            if (!this.isWeekend) {
                txtRecord2.setText("");
                txtRecord3.setText("");
            } else {
                txtRecord2.setText("无需打卡");
                txtRecord3.setText("无需打卡");
            }
        }
        txtRecord4.setText("");

        // With no records, nothing more is shown.
        if (mCurrentSelectedPlaceSignInRecordData.size() == 0) {
            return;
        }

        // 第一次上班(可能为计算加班记录)
        if (!mCurrentSelectedPlaceSignInRecordData.get(0).signInDate.equals("")) {
            // A record with a date shows the time part, the characters from index 11 of a
            // yyyy-MM-dd HH:mm:ss date, with its state in brackets; a record with an empty date
            // shows the state alone.
            txtRecord1.setText(mCurrentSelectedPlaceSignInRecordData
                    .get(0).signInDate.substring(11)
                    + "("
                    + mCurrentSelectedPlaceSignInRecordData.get(0).signInState
                    + ")");
        } else {
            txtRecord1
                    .setText(mCurrentSelectedPlaceSignInRecordData.get(0).signInState);
        }

        // Records map to slots by their position in the sorted list. For a two-clock place the
        // second record fills slot 4. For a four-clock place, records 2 and 3 fill slots 2 and 3
        // on weekdays only, and record 4 fills slot 4 on any day.
        switch (currentSelectedWorkPlace.clockInTimes) {
            case 2:
                // 1~2，下班(可能为计算加班记录)
                if (mCurrentSelectedPlaceSignInRecordData.size() > 1) {
                    if (!mCurrentSelectedPlaceSignInRecordData.get(1).signInDate.equals("")) {
                        txtRecord4
                                .setText(mCurrentSelectedPlaceSignInRecordData
                                        .get(1).signInDate.substring(11)
                                        + "("
                                        + mCurrentSelectedPlaceSignInRecordData
                                        .get(1).signInState + ")");
                    } else {
                        txtRecord4.setText(mCurrentSelectedPlaceSignInRecordData
                                .get(1).signInState);
                    }
                }
                break;
            case 4:
                // 1~2
                if (!this.isWeekend) {
                    if (mCurrentSelectedPlaceSignInRecordData.size() > 1) {
                        if (!mCurrentSelectedPlaceSignInRecordData
                                .get(1).signInDate.equals("")) {
                            txtRecord2
                                    .setText(mCurrentSelectedPlaceSignInRecordData
                                            .get(1).signInDate.substring(11)
                                            + "("
                                            + mCurrentSelectedPlaceSignInRecordData
                                            .get(1).signInState + ")");
                        } else {
                            txtRecord2
                                    .setText(mCurrentSelectedPlaceSignInRecordData
                                            .get(1).signInState);
                        }
                    }
                    if (mCurrentSelectedPlaceSignInRecordData.size() > 2) {
                        if (!mCurrentSelectedPlaceSignInRecordData
                                .get(2).signInDate.equals("")) {
                            txtRecord3
                                    .setText(mCurrentSelectedPlaceSignInRecordData
                                            .get(2).signInDate.substring(11)
                                            + "("
                                            + mCurrentSelectedPlaceSignInRecordData
                                            .get(2).signInState + ")");
                        } else {
                            txtRecord3
                                    .setText(mCurrentSelectedPlaceSignInRecordData
                                            .get(2).signInState);
                        }
                    }
                }
                // 3~4
                if (mCurrentSelectedPlaceSignInRecordData.size() > 3) {
                    if (!mCurrentSelectedPlaceSignInRecordData.get(3).signInDate.equals("")) {
                        txtRecord4
                                .setText(mCurrentSelectedPlaceSignInRecordData
                                        .get(3).signInDate.substring(11)
                                        + "("
                                        + mCurrentSelectedPlaceSignInRecordData
                                        .get(3).signInState + ")");
                    } else {
                        txtRecord4.setText(mCurrentSelectedPlaceSignInRecordData
                                .get(3).signInState);
                    }
                }
                break;
        }
    }

    /* 已选中的地点，已成功签到几次 */
    private int selectedPlaceAlreadySiginTimes() {
        // Counts the records whose place id matches the selected place across the whole record
        // list; duplicate records are each counted.
        int times = 0;
        for (WorkSignInRecordData signInRecordData : mWorkSignInRecordData) {
            if (!signInRecordData.signInPlace.equals(this.currentSelectedWorkPlace.id)) {
                continue;
            }
            times += 1;
        }
        return times;
    }

    /* 自定义覆盖层（有效坐标） */
    private void addOverlayValidPoint(WorkSignInValidPoint validPoint) {
        // Converts the Float coordinates to a LatLng and stores the centre for the range check
        // before drawing four overlays: marker, circle of CurrentUser's radius, dot and label.
        LatLng point = new LatLng(Float.parseFloat(validPoint.lat + ""), Float.parseFloat(validPoint.lng + ""));
        // 记录有效坐标
        mPtArray.add(point);
        // 准备 extraInfo 数据
        Bundle bundle = new Bundle();
        // The marker carries the point, so a tap can tell which point to delete.
        bundle.putSerializable("validPoint", validPoint);

        /* 1、marker */
        OverlayOptions markerOptions = new MarkerOptions().position(point).icon(bdA).extraInfo(bundle).zIndex(10000);
        mBaiduMap.addOverlay(markerOptions);

        /* 2、有效圆圈 */
        // 设置圆周的参数
        CircleOptions circleOptions = new CircleOptions();
        // 圆心点
        circleOptions.center(point);
        // 设置圆的填充色
        circleOptions.fillColor(0x99DEEBEF);
        // 圆的半径
        circleOptions.radius(CurrentUser.getUserSignInRadius());
        // 设置圆的边框笔画
        circleOptions.stroke(new Stroke(2, 0xAA6BA6F7));
        // 设置显示圆的对象
        mBaiduMap.addOverlay(circleOptions);

        /* 3、点 */
        // 添加 DotOptions 类型的覆盖物
        OverlayOptions dotOptions = new DotOptions().center(point).radius(6)
                .color(0x996BA6F7);
        // 显示该 DotOptions
        mBaiduMap.addOverlay(dotOptions);

        /* 4、文字覆盖物(向下移动0.0002°) */
        OverlayOptions textOptions = new TextOptions().bgColor(0x99DEEBEF)
                .fontSize(24).fontColor(0xFFFF00FF)
                .text("有效范围")
                .position(new LatLng(validPoint.lat.floatValue() - 0.0002, validPoint.lng.floatValue()));
        // The label sits 0.0002 degrees of latitude south of the centre, roughly 22 m on the
        // ground.
        mBaiduMap.addOverlay(textOptions);
    }

    /* 移动到选择的上班地点 */
    private void moveToSelectedWorkPlace() {
        // A place with no valid points leaves the map where it is.
        if (mPtArray.size() == 0) {
            return;
        }
        // 设置定位模式(还原普通)
        this.btnMapViewType.setText("普通");
        this.mCurrentMode = com.baidu.mapapi.map.MyLocationConfiguration.LocationMode.NORMAL;
        this.mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                this.mCurrentMode, true, null));

        // 设置初始中心点(上班地点)
        LatLng cenpt = new LatLng(mPtArray.get(0).latitude, mPtArray.get(0).longitude);
        // Centres on the first valid point at zoom 18.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));
        // 设置地图的放大级别
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18f);
        mBaiduMap.animateMapStatus(u);
    }

    /* 渲染选择的上班地点覆盖层 */
    private void renderOverlay() {
        // 重置
        this.mPtArray.clear();
        // 清理上班考勤规则数据
        this.mCurrentSelectedWorkSignInPlaceRulesData.clear();
        // 清理当前选择地点的考勤时间
        this.mCurrentSelectedPlaceSignInRecordData.clear();
        // 清除覆盖层
        this.mBaiduMap.clear();

        // 当前地点不在规定范围
        this.mCurrentState.setTextColor(android.graphics.Color.RED);
        // Shows out of range by default; the next location fix re-checks against the new circles.
        this.mCurrentState.setText("当前位置不在有效的" + this.currentButtonState + "范围内");

        // 自定义覆盖层（有效坐标）
        for (WorkSignInValidPoint workSignInValidPoint : this.mWorkSignInValidPointData) {
            // Keeps only the points, rules and records whose unit or place id matches the selected
            // place.
            if (!this.currentSelectedWorkPlace.id.equals(workSignInValidPoint.unitId)) {
                continue;
            }
            this.addOverlayValidPoint(workSignInValidPoint);
        }
        // 上班考勤规则数据
        for (WorkSignInPlaceRules workSignInPlaceRules : this.mWorkSignInRulesData) {
            if (!this.currentSelectedWorkPlace.id.equals(workSignInPlaceRules.unitId)) {
                continue;
            }
            this.mCurrentSelectedWorkSignInPlaceRulesData
                    .add(workSignInPlaceRules);
        }
        // 当前选择地点的考勤时间记录
        for (WorkSignInRecordData workSignInRecord : this.mWorkSignInRecordData) {
            if (!workSignInRecord.signInPlace.equals(this.currentSelectedWorkPlace.id)) {
                continue;
            }
            this.mCurrentSelectedPlaceSignInRecordData
                    .add(workSignInRecord);
        }
        // 排序
        if (this.mCurrentSelectedPlaceSignInRecordData.size() > 0) {
            // Sorted by signInIndex ascending, so list position follows clock order for the
            // branching in signIn and for the slot display.
            Collections.sort(this.mCurrentSelectedPlaceSignInRecordData,
                    new SortBySignInIndex());
        }
    }

    // 定位SDK监听函数
    public class MyLocationListenner implements BDLocationListener {
        /**
         * Called for each fix, about once a second given the scan span set in onCreate. The button
         * state is refreshed first, so currentButtonState is current in the status text written
         * below.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // 重置按钮状态
            UserSignInNew_PlaceRelative.this.renderSignButtonState();

            // map view 销毁后不再处理新接收的位置
            if (location == null || mMapView == null) {
                // A null fix, or one arriving after onDestroy has nulled mMapView, disables
                // signing and shows out of range.
                mBtnSignIn.setEnabled(false);
                mCurrentState.setTextColor(android.graphics.Color.RED);
                mCurrentState.setText("当前位置不在有效的" + currentButtonState + "范围内");
                return;
            }
            // Moves the map's location dot; direction is set to 0, matching the option that asks
            // for no device direction.
            MyLocationData locData = new MyLocationData.Builder()
                    .direction(0).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);

            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));
                // 设置地图的放大级别
                MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18f);
                mBaiduMap.animateMapStatus(u);
            }

            // 判断点是否在指定圆圈内，半径单位(m)
            UserSignInNew_PlaceRelative.this.currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
            Boolean validDistanceInd = false;
            // 当前定位有效时
            if (UserSignInNew_PlaceRelative.this.currentMyLocation.latitude != 0 && UserSignInNew_PlaceRelative.this.currentMyLocation.longitude != 0) {
                for (LatLng center : mPtArray) {
                    boolean isCircleContainsPoint = SpatialRelationUtil.isCircleContainsPoint(center, CurrentUser.getUserSignInRadius(), currentMyLocation);
                    if (isCircleContainsPoint) {
                        validDistanceInd = true;
                        break;
                    }
                }
            }

            if (validDistanceInd) {
                mCurrentState.setTextColor(android.graphics.Color.BLUE);
                mCurrentState.setText("当前位置处于有效的" + currentButtonState + "范围内");
            } else {
                mCurrentState.setTextColor(android.graphics.Color.RED);
                mCurrentState.setText("当前位置不在有效的" + currentButtonState + "范围内");
            }

            // The device-id notice overrides the range result and keeps the button off.
            if (UserSignInNew_PlaceRelative.this.txtInvalidInfo.getVisibility() == View.VISIBLE) {
                mBtnSignIn.setEnabled(false);
            } else {
                mBtnSignIn.setEnabled(validDistanceInd);
            }

            // 当前点位情况
            if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                // The address text changes only for network-based fixes; other fix types leave the
                // last address in place.
                mCurrentPosition.setText(location.getAddrStr());
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /* SortBySignInIndex */
    class SortBySignInIndex implements Comparator<WorkSignInRecordData> {
        @Override
        public int compare(WorkSignInRecordData a, WorkSignInRecordData b) {
            // Orders records by signInIndex ascending.
            return a.signInIndex > b.signInIndex ? 1 : -1;
        }
    }

    /* 下载考勤数据异步操作、步骤1 */
    private void downloadWorkSignInData() {
        // 正在加载数据
        UserSignInNew_PlaceRelative.this.processHandler.sendEmptyMessage(0);

        // Reports through processHandler: message 1 on success and 2 on failure.
        Boolean successInd = false;
        int serverRspondCode = 0;
        InputStream response = null;
        OutputStream request = null;

        // The user id goes in the query string; the body carries fixed request text in a single
        // part.
        String webUriPath = getResources().getString(R.string.server_down_work_signin_data_handler)
                + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                + "&uid=" + CurrentUser.getUserId();
        try {
            URL webUrl = new URL(ConfigHelper.getServerWebRoot(UserSignInNew_PlaceRelative.this) + webUriPath);
            URLConnection conn = null;
            if (ConfigHelper.getUseHttps(UserSignInNew_PlaceRelative.this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) webUrl
                        .openConnection();
                conn = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) webUrl.openConnection();
            }

            conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
            conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("POST");
            }

            String name = "downloadWorkSignInPlaceAndValidPointInfo";
            String boundary = "+++++";
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"" + name + "\";");
            sb.append("\r\n");
            sb.append("\r\n");
            sb.append("IWantToWorkSignInPlaceAndValidPointInfo");

            byte[] begin_data = sb.toString().getBytes("UTF-8");
            byte[] end_data = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            conn.connect();

            try {
                request = conn.getOutputStream();
                request.write(begin_data);
                request.write(end_data);
                request.flush();
            } finally {
                DownloadHelper.safeClose(request);
            }

            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                serverRspondCode = httpConn.getResponseCode();
                Log.d("UserSignIn", "response code: " + serverRspondCode);
                Log.d("UserSignIn", "response headers: "
                        + httpConn.getHeaderFields());
            }

            String resultData = "";

            try {
                response = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                byte[] chunk = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = response.read(chunk)) > 0) {
                    bytes.write(chunk, 0, bytesRead);
                }
                resultData = bytes.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(response);
            }

            Log.d("UserSignIn", "got response from server");
            Log.d("UserSignIn",
                    resultData.substring(0, Math.min(256, resultData.length())));

            // 0-是否成功#1-上下班地点#2-自定义覆盖层（有效坐标）#3-考勤规则#4-考勤记录#5-是否周末#6-服务器时间
            String[] resultDatas = resultData.split("#");
            // Seven '#' fields are read: 0 success flag, 1 places, 2 valid points, 3 rules, 4
            // records or "none", 5 weekend flag, 6 server time. A shorter or malformed reply
            // throws out of this block and is reported as failure, though lists parsed before the
            // throw keep their entries.
            if (serverRspondCode == 200 && Boolean.parseBoolean(resultDatas[0])) {
                // 上下班地点
                JSONArray jsonArray = new JSONArray(resultDatas[1]);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    WorkSignInPlace workSignInPlace = new WorkSignInPlace();
                    workSignInPlace.id = jsonObj.getString("ID");
                    workSignInPlace.unitName = jsonObj.getString("UNITNAME");
                    workSignInPlace.unitAddr = jsonObj.getString("UNITADDR");

                    workSignInPlace.clockInTimes = jsonObj.getInt("CLOCKINTIMES");

                    // Label and place are added together, so spinner positions match place
                    // indexes.
                    UserSignInNew_PlaceRelative.this.lstWorkPlace
                            .add(workSignInPlace.unitName);
                    UserSignInNew_PlaceRelative.this.mWorkSignInPlaceData
                            .add(workSignInPlace);
                }

                // 自定义覆盖层（有效坐标）
                jsonArray = new JSONArray(resultDatas[2]);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    WorkSignInValidPoint workSignInValidPoint = new WorkSignInValidPoint();
                    workSignInValidPoint.id = jsonObj.getString("ID");
                    workSignInValidPoint.unitId = jsonObj.getString("UNITID");
                    // Coordinates arrive as strings and are narrowed to Float.
                    workSignInValidPoint.lat = Float.parseFloat(jsonObj.getString("LAT"));
                    workSignInValidPoint.lng = Float.parseFloat(jsonObj.getString("LNG"));

                    UserSignInNew_PlaceRelative.this.mWorkSignInValidPointData
                            .add(workSignInValidPoint);
                }

                // 上班考勤规则数据
                jsonArray = new JSONArray(resultDatas[3]);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    WorkSignInPlaceRules workSignInPlaceRules = new WorkSignInPlaceRules();
                    workSignInPlaceRules.id = jsonObj.getString("ID");
                    workSignInPlaceRules.unitId = jsonObj.getString("UNITID");
                    // clockInIndex is what currentSignInIndexClockInTime matches on; clockInTime
                    // is the time text parsed against currentDate.
                    workSignInPlaceRules.clockInIndex = jsonObj.getInt("CLOCKININDEX");
                    workSignInPlaceRules.clockInTime = jsonObj.getString("CLOCKINTIME");
                    workSignInPlaceRules.clokcInType = jsonObj.getString("CLOCKINTYPE");
                    UserSignInNew_PlaceRelative.this.mWorkSignInRulesData
                            .add(workSignInPlaceRules);

                }

                // 上班考勤记录数据
                if (!resultDatas[4].equals("none")) {
                    // The literal "none" marks a reply with no records.
                    jsonArray = new JSONArray(resultDatas[4]);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        WorkSignInRecordData workSignInRecord = new WorkSignInRecordData();
                        workSignInRecord.signInPlace = jsonObj
                                .getString("SIGNINPLACE");
                        workSignInRecord.signInDate = jsonObj
                                .getString("SIGNINDATE");
                        workSignInRecord.signInIndex = jsonObj
                                .getInt("SIGNININDEX");
                        workSignInRecord.signInState = jsonObj
                                .getString("SIGNINSTATE");

                        UserSignInNew_PlaceRelative.this.mWorkSignInRecordData
                                .add(workSignInRecord);
                    }
                }

                // 服务器日期时间
                String dataTime = resultDatas[6];
                // The server time seeds the local clock, and its first ten characters become
                // currentDate, the day against which rule times are parsed.
                this.currentServerMiliSecond = ToolHelper.dateFormater3.get().parse(dataTime).getTime();
                this.currentDate = dataTime.substring(0, 10);
                // 是否周末
                this.isWeekend = Boolean.parseBoolean(resultDatas[5]);

                // 启动显示服务器当前时间的线程，放在定时任务中执行
                MainActivity.getScheduledThreadPool().scheduleAtFixedRate(
                        new Runnable() {
                            // Ticks once a second from now on; the task only sends a message, so
                            // the label and the counter change on the main thread.
                            @Override
                            public void run() {
                                UserSignInNew_PlaceRelative.this.showServerTimeHandler.sendEmptyMessage(0);
                            }
                        }, 0, 1, TimeUnit.SECONDS);

                // 成功
                successInd = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 结束加载数据
        Message message = processHandler.obtainMessage();
        // successInd is set only after every field has parsed, so a partial reply still shows the
        // failure toast.
        if (!successInd) {
            // 失败
            message.what = 2;
            message.sendToTarget();
        } else {
            // 成功、显示spinner、步骤2
            message.what = 1;
            message.sendToTarget();
        }
    }

    /* 删除选中的自定义覆盖层（有效坐标）、步骤3 */
    private void deleteMarker() {
        // 开始加载数据
        processHandler.sendEmptyMessage(0);

        // Step 3 of a delete, on a worker thread: posts the tapped point's id, then reports
        // message 4 on success or 3 on failure, and processHandler updates the map.
        Boolean successInd = false;
        int serverRspondCode = 0;
        InputStream response = null;
        OutputStream request = null;

        String webUriPath = getResources().getString(
                R.string.server_del_work_signin_valid_point_handler)
                + "?key=" + ConfigHelper.getAppClientAccessServerKey();
        try {
            URL webUrl = new URL(ConfigHelper.getServerWebRoot(UserSignInNew_PlaceRelative.this) + webUriPath);
            URLConnection conn = null;
            if (ConfigHelper.getUseHttps(UserSignInNew_PlaceRelative.this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) webUrl
                        .openConnection();
                conn = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) webUrl.openConnection();
            }

            conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
            conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("POST");
            }

            String name = "deleteWorkSignInValidPointInfo";
            String boundary = "+++++";
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"" + name + "\";");
            sb.append("\r\n");
            sb.append("\r\n");
            // The body is the id of the point stored in the tapped marker.
            sb.append(((WorkSignInValidPoint) this.selectedMarker.getExtraInfo().getSerializable("validPoint")).id);

            byte[] begin_data = sb.toString().getBytes("UTF-8");
            byte[] end_data = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            conn.connect();

            try {
                request = conn.getOutputStream();
                request.write(begin_data);
                request.write(end_data);
                request.flush();
            } finally {
                DownloadHelper.safeClose(request);
            }

            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                serverRspondCode = httpConn.getResponseCode();
                Log.d("UserSignIn", "response code: " + serverRspondCode);
                Log.d("UserSignIn", "response headers: "
                        + httpConn.getHeaderFields());
            }

            String resultData = "";

            try {
                response = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                byte[] chunk = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = response.read(chunk)) > 0) {
                    bytes.write(chunk, 0, bytesRead);
                }
                resultData = bytes.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(response);
            }

            Log.d("UserSignIn", "got response from server");
            Log.d("UserSignIn",
                    resultData.substring(0, Math.min(256, resultData.length())));

            String[] resultDatas = resultData.split("#");
            // Success needs status 200 and a first field of "true"; the rest of the reply is not
            // read.
            if (serverRspondCode == 200 && Boolean.parseBoolean(resultDatas[0])) {

                // 成功
                successInd = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 结束加载数据
        Message message = processHandler.obtainMessage();
        if (!successInd) {
            // 失败
            message.what = 3;
            message.sendToTarget();
        } else {
            // 成功、步骤4
            message.what = 4;
            message.sendToTarget();
        }
    }

    /* 添加新的自定义覆盖层（有效坐标）、步骤3 */
    private void addMarker() {
        // 开始加载数据
        processHandler.sendEmptyMessage(0);

        // 生成新的ID
        this.currentAddPointId = UUID.randomUUID().toString();

        // The id was generated before the request and kept in currentAddPointId, so the point
        // drawn by processHandler case 5 carries the id the server received.
        Boolean successInd = false;
        int serverRspondCode = 0;
        InputStream response = null;
        OutputStream request = null;

        String webUriPath = getResources().getString(
                R.string.server_add_work_signin_valid_point_handler)
                + "?key=" + ConfigHelper.getAppClientAccessServerKey();
        try {
            URL webUrl = new URL(ConfigHelper.getServerWebRoot(UserSignInNew_PlaceRelative.this) + webUriPath);
            URLConnection conn = null;
            if (ConfigHelper.getUseHttps(UserSignInNew_PlaceRelative.this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) webUrl
                        .openConnection();
                conn = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) webUrl.openConnection();
            }

            conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
            conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("POST");
            }

            String name = "addWorkSignInValidPointParam";
            String boundary = "+++++";
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"" + name + "\";");
            sb.append("\r\n");
            sb.append("\r\n");
            // unitId、pointId、lat、lng、createUser、pointType、cellPhoneModel
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("unitId", this.currentSelectedWorkPlace.id);
            jsonObj.put("pointId", this.currentAddPointId);
            jsonObj.put("lat", String.valueOf(this.currentMyLocation.latitude));
            jsonObj.put("lng", String.valueOf(this.currentMyLocation.longitude));
            jsonObj.put("createUser", CurrentUser.getUserId());
            NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();
            // pointType holds the active network's type name, or an empty string when there is no
            // network; cellPhoneModel comes from Build.MODEL.
            jsonObj.put("pointType", networkInfo == null ? "" : networkInfo.getTypeName());
            jsonObj.put("cellPhoneModel", Build.MODEL);
            sb.append(jsonObj.toString());

            byte[] begin_data = sb.toString().getBytes("UTF-8");
            byte[] end_data = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            conn.connect();

            try {
                request = conn.getOutputStream();
                request.write(begin_data);
                request.write(end_data);
                request.flush();
            } finally {
                DownloadHelper.safeClose(request);
            }

            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                serverRspondCode = httpConn.getResponseCode();
                Log.d("UserSignIn", "response code: " + serverRspondCode);
                Log.d("UserSignIn", "response headers: "
                        + httpConn.getHeaderFields());
            }

            String resultData = "";

            try {
                response = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                byte[] chunk = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = response.read(chunk)) > 0) {
                    bytes.write(chunk, 0, bytesRead);
                }
                resultData = bytes.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(response);
            }

            Log.d("UserSignIn", "got response from server");
            Log.d("UserSignIn",
                    resultData.substring(0, Math.min(256, resultData.length())));

            String[] resultDatas = resultData.split("#");
            // As for a delete, status 200 and a first field of "true" mean success; message 5 then
            // draws the new point.
            if (serverRspondCode == 200 && Boolean.parseBoolean(resultDatas[0])) {

                // 成功
                successInd = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 结束加载数据
        Message message = processHandler.obtainMessage();
        if (!successInd) {
            // 失败
            message.what = 3;
            message.sendToTarget();
        } else {
            // 成功、步骤5
            message.what = 5;
            message.sendToTarget();
        }
    }

    public void addCurrentPoint() {
        // Needs a non-zero fix; request code 1002 leads to the add confirmation in
        // onActivityResult.
        if (currentMyLocation != null && currentMyLocation.latitude != 0 && currentMyLocation.longitude != 0) {
            Intent intent = new Intent(UserSignInNew_PlaceRelative.this, DeleteAndAddValidPointDialog.class);
            startActivityForResult(intent, 1002);
        } else {
            Toast.makeText(UserSignInNew_PlaceRelative.this, "没有获取到当前坐标点信息，请重试", Toast.LENGTH_LONG).show();
        }
    }

    public void viewMyAttendence() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both codes return from DeleteAndAddValidPointDialog: 1001 from the marker's delete
        // button, 1002 from addCurrentPoint. RESULT_OK leads to a yes/no dialog, and other results
        // do nothing.
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    // 确认框
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(R.drawable.question);
                    builder.setTitle("询问");
                    builder.setMessage("是否确定删除当前所选考勤坐标点？");
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same network rule as signInToServer, checked on the main thread so
                            // the toast can be shown before any work starts.
                            boolean isValidInternet = false;
                            NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();
                            if (networkInfo == null) {
                                Toast.makeText(UserSignInNew_PlaceRelative.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                            } else {
                                String typeName = networkInfo.getTypeName();
                                if (networkInfo.isConnected() && (typeName.toLowerCase().equals("wifi") || typeName.toLowerCase().equals("mobile") || typeName.toLowerCase().equals("cellular"))) {
                                    isValidInternet = true;
                                } else {
                                    Toast.makeText(UserSignInNew_PlaceRelative.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                                }
                            }
                            // Without a usable network nothing more happens; otherwise the
                            // progress text is set next, and the worker's message 0 shows the
                            // dialog with it.
                            if (!isValidInternet) {
                                return;
                            }

                            // 设置提示信息
                            mainPd.setMessage("正在执行操作，请稍候...");

                            // 步骤3、开始异步操作
                            MainActivity.cachedThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // 删除选中的自定义覆盖层（有效坐标）
                                    UserSignInNew_PlaceRelative.this.deleteMarker();
                                }
                            });
                        }
                    });

                    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
                break;
            case 1002:
                if (resultCode == RESULT_OK) {
                    // 确认框
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(R.drawable.question);
                    builder.setTitle("询问");
                    builder.setMessage("是否确定增加当前坐标为此\n\n上班地点的有效考勤坐标点？");
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same checks as the delete branch, ending in addMarker on the pool.
                            boolean isValidInternet = false;
                            NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();
                            if (networkInfo == null) {
                                Toast.makeText(UserSignInNew_PlaceRelative.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                            } else {
                                String typeName = networkInfo.getTypeName();
                                if (networkInfo.isConnected() && (typeName.toLowerCase().equals("wifi") || typeName.toLowerCase().equals("mobile") || typeName.toLowerCase().equals("cellular"))) {
                                    isValidInternet = true;
                                } else {
                                    Toast.makeText(UserSignInNew_PlaceRelative.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                                }
                            }
                            if (!isValidInternet) {
                                return;
                            }

                            // 设置提示信息
                            mainPd.setMessage("正在执行操作，请稍候...");

                            // 步骤3、开始异步操作
                            MainActivity.cachedThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    UserSignInNew_PlaceRelative.this.addMarker();
                                }
                            });
                        }
                    });

                    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        // Forwards the activity's pause and resume to the MapView.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops fixes first. mMapView is nulled after its onDestroy, so a fix that still arrives
        // is caught by the listener's null check.
        if (mLocClient != null && mLocClient.isStarted()) {
            mLocClient.stop();
        }
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        // Releases the shared marker bitmap.
        bdA.recycle();
        // Dismissed so the dialog is not left attached to a destroyed activity.
        if (this.mainPd != null) {
            this.mainPd.dismiss();
        }
        // 关闭定时任务
        MainActivity.getScheduledThreadPool().shutdown();

        // The scheduled pool was shut down just above, which ends the one-second clock tick
        // started after the download.
        super.onDestroy();
    }
}
