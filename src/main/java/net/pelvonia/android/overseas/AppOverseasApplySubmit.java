/*
 * Shows one outing application's details and approval trail, and lets the applicant end the outing
 * from their current map position. onCreate starts a pool-thread fetch by application id that
 * fills lOverSeasInfo, AuditList and the audit counters, then posts to searchOverSeasListHandler
 * so the UI thread fills the text views and builds the timeline in initAuditList. The Baidu map
 * and LocationClient start alongside it, after runtime permissions on Android 6.0+, and
 * MyLocationListenner keeps currentMyLocation and the address label current. Submitting packs id,
 * position and start time into JSON for submitToServer, whose outcome reaches submitHandler.
 */
package net.pelvonia.android.overseas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.OverSeasApplicationItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的申请详情
 */
public class AppOverseasApplySubmit extends BaseActivity {
    private static final String TAG = "AppOverseasApplySubmit";
    /**
     * Application id copied from the ID column of the fetched rows and sent as "id" when the
     * outing is ended; it stays empty if the fetch did not succeed.
     */
    private String overSeasId = "";
    /**
     * Approver id group from APPROVALIDGROUP; "|" characters are stripped before the colleague
     * lookup, and an empty value shows "无" as the approver name.
     */
    private String suserId = "";
    /**
     * Filled by initMyOverSeasInfo on a pool thread; the handler and initAuditList read only
     * element 0, so rendering needs at least one row to have arrived.
     */
    private ArrayList<OverSeasApplicationItem> lOverSeasInfo = new ArrayList<OverSeasApplicationItem>();
    /**
     * Registered with mLocClient in initMap; it feeds currentMyLocation and mCurrentPosition,
     * which the submit path reads.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    private LocationClient mLocClient;
    private BaiduMap mBaiduMap;
    private MapView mMapView;
    private boolean needApprove = false;
    private TextView mCurrentPosition;
    private TextView tv_ApplyName;
    private TextView tv_ApplyGroup;
    private TextView tv_ApplyDate;
    private TextView tv_ApplyReasons;
    private TextView tv_ApplyOverSeasAddress;
    private TextView tv_ApplyOverSeasSubsidies;
    private TextView tv_ApprovalName;
    private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
    /**
     * Latest location fix, in bd09ll coordinates; null until the listener's first callback, in
     * which case the submit runnable reports that no position was found.
     */
    private LatLng currentMyLocation;
    private String infoid;
    private TextView tv_expectEndTime;
    /**
     * Approval records in server order; initAuditList reads entries 0 to AuditCount-1, so this
     * list must hold at least AuditCount items.
     */
    private ArrayList<AuditListItem> AuditList;
    private String currentDate;
    private LinearLayout ll_process;
    private TextView tv_submitTime;
    private TextView tv_ApplyMessage;
    /**
     * True until the first fix recentres the map; later fixes only move the location dot, so the
     * user can pan freely afterwards.
     */
    private boolean isFirstLoc = true;
    private LinearLayout rl_ShowProcess;
    private ImageView img_Show;
    /**
     * Approval record count from the server; it decides both whether AuditList is parsed and how
     * many timeline blocks are drawn.
     */
    private int AuditCount = 0;
    private int IsAuditPass = 1;
    private int NeedAuditCount = 0;
    /**
     * Ids of approvers who have not acted yet, possibly joined with "|"; turned into names only
     * when the state is 审批中.
     */
    private String NoAudit = "";
    private TextView tv_Submit;
    private TextView txtInvalidInfo;
    /**
     * One spinner shared by loading and submitting; made non-cancelable so it closes only when a
     * handler dismisses it.
     */
    private ProgressDialog pdg;
    /**
     * Used by submitToServer to inspect the active network before any request is opened.
     */
    private ConnectivityManager sockMan;
    /**
     * Mirrors the label of btnMapViewType: NORMAL shows "普通", FOLLOWING shows "跟随".
     */
    private MyLocationConfiguration.LocationMode mCurrentMode;
    private Button btnMapViewType;
    /**
     * The JSON sent by the last submit, kept so submitHandler can hand it back to the caller under
     * the "overseasParam" extra.
     */
    private String overSeasParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_overseas_apply_submit);


        // The dialog is only configured here; handler message 0 shows it and messages 1 or 2
        // dismiss it.
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载数据，请稍候...");
        pdg.setCancelable(false);

        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
        tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
        tv_ApplyDate = (TextView) findViewById(R.id.tv_ApplyDate);
        tv_ApplyReasons = (TextView) findViewById(R.id.tv_ApplyReasons);
        tv_ApplyOverSeasAddress = (TextView) findViewById(R.id.tv_ApplyOverSeasAddress);
        tv_ApplyOverSeasSubsidies = (TextView) findViewById(R.id.tv_ApplyOverSeasSubsidies);
        tv_ApprovalName = (TextView) findViewById(R.id.tv_ApprovalName);
        mCurrentPosition = (TextView) findViewById(R.id.tv_gpsPosition);
        tv_expectEndTime = (TextView) findViewById(R.id.tv_expectEndTime);
        AuditList = new ArrayList<AuditListItem>();
        ll_process = (LinearLayout) findViewById(R.id.ll_process);
        tv_submitTime = (TextView) findViewById(R.id.tv_submitTime);
        tv_ApplyMessage = (TextView) findViewById(R.id.tv_ApplyMessage);
        rl_ShowProcess = (LinearLayout) findViewById(R.id.ll_process);
        img_Show = (ImageView) findViewById(R.id.img_Show);
        // The id comes from the "applicationId" extra; the fetch runs on the shared pool because
        // Android forbids network I/O on the main thread, and nothing is fetched for an empty id.
        infoid = getIntent().getStringExtra("applicationId");
        if (!infoid.isEmpty()) {
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    initMyOverSeasInfo();
                }
            });
        }
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(AppOverseasApplySubmit.RESULT_CANCELED);
                finish();
            }
        });
        currentDate = ToolHelper.getCurrentDate();
        btnMapViewType = (Button) findViewById(R.id.btnMapViewType);
        // Starts in NORMAL; each tap flips to the other mode and pushes a new
        // MyLocationConfiguration, and taps are ignored until initMap has created mBaiduMap.
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        btnMapViewType.setText("普通");
        btnMapViewType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mBaiduMap == null)
                    return;
                switch (mCurrentMode) {
                    case NORMAL:
                        btnMapViewType.setText("跟随");
                        mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
                        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                                mCurrentMode, true, null));
                        break;
                    case FOLLOWING:
                        btnMapViewType.setText("普通");
                        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
                        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                                mCurrentMode, true, null));
                        break;
                    default:
                        break;
                }
            }
        });
        tv_Submit = (TextView) findViewById(R.id.tv_Submit);
        txtInvalidInfo = (TextView) findViewById(R.id.tv_invalidDeviceIdInfo);
        // Device binding: when the logged-in user's stored device id differs from this device, a
        // warning replaces the submit control; in the DxOA configuration the user name "cl" is
        // exempt from this check.
        if (ConfigHelper.getIsDxOA(this)) {
            if (!CurrentUser.getUserName().equals("cl")) {
                if (!CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(AppOverseasApplySubmit.this))) {
                    txtInvalidInfo.setVisibility(View.VISIBLE);
                    tv_Submit.setVisibility(View.GONE);
                }
            }

        } else {
            if (!CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(AppOverseasApplySubmit.this))) {
                txtInvalidInfo.setVisibility(View.VISIBLE);
                tv_Submit.setVisibility(View.GONE);
            }
        }

        // Runtime permissions exist from API 23 (6.0), so the map is initialised only after they
        // are granted there; older versions grant at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //调用属于安卓6.0系统版本的具体方法

            checkPermissionsAndInitMap();
        } else {
            //调用安卓6.0以下版本的具体方法
            initMap();
        }

    }

    //判断是否存在权限，如果没有权限，再申请权限
    private void checkPermissionsAndInitMap() {
        // All five permissions are requested together under request code 1001, which
        // onRequestPermissionsResult matches.
        String[] PERMISSIONS_STORAGE = {"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        //检测是否已有全部所需权限
        int permission = getApplicationContext().checkSelfPermission("android.permission.READ_PHONE_STATE") + getApplicationContext().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") + getApplicationContext().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") + getApplicationContext().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") + getApplicationContext().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 缺少权限，去申请权限，会弹出对话框
            requestPermissions(PERMISSIONS_STORAGE, 1001);
        } else {
            initMap();
        }
    }

    /**
     * Builds the map and the location client; until this runs, mMapView, mBaiduMap and mLocClient
     * are null, which is why lifecycle callbacks and the mode button check for null.
     */
    private void initMap() {

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Zoom is clamped between 10 and 20, so the zoom to 18 below and in the listener stays
        // inside the allowed range.
        mBaiduMap.setMaxAndMinZoomLevel(20, 10);

        // Company coordinates come from string resources and only give an initial centre; the
        // first location fix recentres the map on the user.
        LatLng point = new LatLng(Float.parseFloat(getString(R.string.app_company_lat)), Float.parseFloat(getString(R.string.app_company_lng)));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(mMapStatusUpdate);


        UiSettings settings = mBaiduMap.getUiSettings();
        settings.setCompassEnabled(true); // 设置指南针是否开启
        settings.setOverlookingGesturesEnabled(false); // 设置3D手势是否开启
        settings.setRotateGesturesEnabled(true); // 设置是否允许旋转手势
        settings.setScrollGesturesEnabled(true); // 设置移动手势是否开启
        settings.setZoomGesturesEnabled(true); // 设置缩放手势是否开启
        // The my-location layer must be enabled for setMyLocationData in the listener to draw
        // anything.
        mBaiduMap.setMyLocationEnabled(true);
        mBaiduMap.setMyLocationConfigeration(
                new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));


        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setProdName(getString(R.string.app_name)); // 设置产品线名称
        option.setAddrType("all");
        // Address lookup is requested so getAddrStr returns text; that text fills mCurrentPosition
        // and is later sent as overseascoordinate.
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(false);//设置返回结果是否包含手机的方向
        option.setOpenGps(true);//设置是否打开gps
        // bd09ll matches the Baidu map's coordinate system, so fixes can be drawn and compared
        // without conversion.
        option.setCoorType("bd09ll");//设置坐标类型
        // A 1000 ms scan span makes the listener fire about once per second while the client runs.
        option.setScanSpan(1000);//设置发起定位请求的时间间隔

        mLocClient.setLocOption(option);
        // The client keeps running until onDestroy stops it.
        mLocClient.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every entry in grantResults must be granted; one denial shows the toast and leaves the
        // map uninitialised, so no position is ever obtained and submitting will report a missing
        // location.
        if (requestCode == 1001) {
            boolean permission = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permission = false;

                    break;
                }
            }

            if (permission) {
                initMap();

            } else {
                Toast.makeText(getApplicationContext(), "对应的权限被阻止，无法打卡，请打开权限后重试~", Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Created as a field of the activity, so it is bound to the main looper; the fetch thread
     * posts 0 to show the spinner, 1 to render the loaded data and 2 to report failure.
     */
    private Handler searchOverSeasListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    pdg.show();
                    break;
                case 1:

                    // The mock-location warning is applied only when the device-id warning is
                    // hidden, so it never overwrites that message; either way the submit control
                    // ends up hidden.
                    if (txtInvalidInfo.getVisibility() == View.GONE) {
                        if (ToolHelper.getCanMockPosition(getApplicationContext())) {
                            txtInvalidInfo.setText("系统检测到您手机上\"允许模拟位置\"功能已打开，请关闭后再进行操作！");
                            txtInvalidInfo.setVisibility(View.VISIBLE);
                            tv_Submit.setVisibility(View.GONE);
                        }
                    }

                    tv_ApplyName.setText(lOverSeasInfo.get(0).applyUserName);// 申请人
                    tv_ApplyGroup.setText(lOverSeasInfo.get(0).applyGroupName);// 申请人部门
                    tv_ApplyDate.setText(lOverSeasInfo.get(0).applyDate);// 申请日期
                    tv_ApplyReasons.setText(lOverSeasInfo.get(0).overSeasReasons);// 申请原因
                    tv_ApplyOverSeasAddress.setText(lOverSeasInfo.get(0).overSeasAddress);// 外出地址
                    tv_ApplyOverSeasSubsidies.setText(lOverSeasInfo.get(0).overSeasSubsidies);// 出差补贴
                    String sUserCheckId = suserId;
                    // Approver ids are mapped to real names through the local colleague database;
                    // an empty id group shows "无".
                    String sUserCheckName = sUserCheckId.equals("") ? "无" : getUserName(sUserCheckId.replace("|", ""));
                    tv_ApprovalName.setText(sUserCheckName);
                    tv_expectEndTime.setText(lOverSeasInfo.get(0).overSeasExpectEndTime);// 预计外出结束时间
                    // Keeps the first 16 characters, the length of a yyyy-MM-dd HH:mm value, so
                    // any seconds are dropped from the submit time.
                    tv_submitTime.setText(lOverSeasInfo.get(0).applySubmitDate.substring(0, 16));//提交申请时间
                    // Shows "你" when the applicant's name equals the logged-in user's real name,
                    // otherwise the applicant's name.
                    tv_ApplyMessage.setText(lOverSeasInfo.get(0).applyUserName.equals(CurrentUser.getUserRealName()) ? "你" + "提交了申请。" : lOverSeasInfo.get(0).applyUserName + "提交了申请。");
                    // The timeline is built only after the data fields are set, and the spinner is
                    // dismissed last.
                    initAuditList();
                    pdg.dismiss();
                    break;
                case 2:
                    pdg.dismiss();
                    Toast.makeText(AppOverseasApplySubmit.this, "数据加载失败，请稍后重试", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Runs on a pool thread; it fetches one application and, on success, fills lOverSeasInfo,
     * AuditList and the audit counters before posting to searchOverSeasListHandler.
     */
    private void initMyOverSeasInfo() {
        Boolean result = false;
        try {
            // The access key and the application id are passed as query parameters; the multipart
            // body below carries only a fixed marker field.
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_overseas_info_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&id=" + infoid);
            HttpURLConnection connection;
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                connection = httpsURLConnection;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsURLConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            // Timeouts are stored in seconds in resources and converted to milliseconds; a
            // resource value of 30 becomes 30000.
            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);// 连接超时时间
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);// 读取超时时间
            connection.setDoInput(true);// 允许输入流
            connection.setDoOutput(true);// 允许输出流
            connection.setUseCaches(false);// 不允许使用缓存
            connection.setRequestMethod("POST");// 请求方式
            String BOUNDARY = "+++++";
            // The body is a single multipart/form-data part, delimited by the boundary declared in
            // this header.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            String fieldValue;
            StringBuilder txtSB = new StringBuilder();
            String fieldName = "getOverSeasInfo";
            fieldValue = "IWantToGetOverSeasInfo";
            // Part layout: "--" plus boundary, the Content-Disposition line, a blank line, then
            // the value.
            txtSB.append("--").append(BOUNDARY).append("\r\n");
            txtSB.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\";").append("\r\n");
            txtSB.append("\r\n").append(fieldValue);
            byte[] file_before = txtSB.toString().getBytes("UTF-8");
            // The closing delimiter is the boundary followed by "--", which ends the multipart
            // body.
            byte[] file_end = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

            connection.connect();
            OutputStream output = null;
            InputStream input = null;
            try {

                // The request body is written and the stream closed before getResponseCode, which
                // is what sends the request and waits for the reply.
                output = connection.getOutputStream();
                output.write(file_before);
                output.write(file_end);
                output.flush();
            } finally {
                DownloadHelper.safeClose(output);
            }
            int responseCode = connection.getResponseCode();

            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());
            try {
                input = connection.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // 1024 bytes at least, and grows as needed.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] b = new byte[1024];
                int bytesRead = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((bytesRead = input.read(b)) > 0) {
                    baos.write(b, 0, bytesRead);
                }
                String response = baos.toString("UTF-8");
                Log.d(TAG, "got response from server");
                // Only the first 256 characters are logged, keeping large replies out of the log.
                Log.d(TAG, response.substring(0, Math.min(256, response.length())));
                JSONObject responseJson = new JSONObject(response);
                // Data is accepted only when the status is 200 and the JSON "Result" flag is true;
                // otherwise result stays false and the failure message is posted.
                if (responseCode == 200) {
                    if (responseJson.getBoolean("Result")) {
                        IsAuditPass = responseJson.getInt("IsAuditPass");
                        AuditCount = responseJson.getInt("AuditCount");//审批记录数
                        NeedAuditCount = responseJson.getInt("NeedAuditCount");//需要审批的用户数量
                        NoAudit = responseJson.getString("NoAudit");//需要审批但还未审批的用户
                        // MyOverSeasInfo holds the array as a JSON string, so it is read as a
                        // string and parsed a second time.
                        JSONArray ja = new JSONArray(responseJson.getString("MyOverSeasInfo"));
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            OverSeasApplicationItem val = new OverSeasApplicationItem();

                            val.applyUserName = jo.getString("APPLYUSERNAME");
                            val.applyGroupName = jo.getString("APPLYGROUPNAME");
                            val.applyDate = jo.getString("OVERSEASSTARTTIME");
                            // Set here from the start time, but replaced below by SUBMITAPPLYTIME,
                            // which is the value the screen shows.
                            val.applySubmitDate = jo.getString("OVERSEASSTARTTIME");

                            val.overSeasReasons = jo.getString("OVERSEASREASONS");
                            val.overSeasAddress = jo.getString("OVERSEASADDRESS");
                            val.overSeasSubsidies = jo.getString("OVERSEASSUBSIDIES");
                            val.overSeasState = jo.getString("OVERSEASSTATE");
                            val.overSeasExpectEndTime = jo.getString("OVERSEASEXPECTENDTIME");
                            // Falls back to "无理由" when OVERSEASREASONS is empty.
                            val.overRefuseReason = jo.getString("OVERSEASREASONS").equals("") ? "无理由" : jo.getString("OVERSEASREASONS");
                            // These two fields are overwritten by each row, so with several rows
                            // the last row's values are kept while the screen shows row 0.
                            suserId = jo.getString("APPROVALIDGROUP");
                            overSeasId = jo.getString("ID").toString();
                            val.applySubmitDate = jo.getString("SUBMITAPPLYTIME");//提交流程时间
                            lOverSeasInfo.add(val);

                        }
                        //审批记录
                        if (AuditCount > 0) {
                            JSONArray jad = new JSONArray(responseJson.getString("AuditList"));
                            for (int j = 0; j < jad.length(); j++) {
                                JSONObject jo = jad.getJSONObject(j);
                                AuditListItem val = new AuditListItem();
                                val.ApprovalID = jo.getInt("APPROVALID");
                                val.ApprovalName = jo.getString("APPROVALNAME");
                                val.ApprovalTime = jo.getString("APPROVALTIME");
                                val.IsPass = jo.getInt("ISPASS");
                                val.Opinion = jo.getString("OPINION");

                                AuditList.add(val);
                            }
                        }

                        result = true;
                    }
                }
            } finally {
                DownloadHelper.safeClose(input);
            }
        } catch (Exception ex) {
            // Any exception, including a missing JSON key or a non-2xx status making
            // getInputStream throw, ends as result false and the failure message.
            ex.printStackTrace();
        }
        if (!result) {
            searchOverSeasListHandler.sendEmptyMessage(2);
        } else {
            // Messages 0 and 1 are queued in order on the same handler, so the spinner appears and
            // the content then renders and dismisses it.
            searchOverSeasListHandler.sendEmptyMessage(0);
            Message message = searchOverSeasListHandler.obtainMessage();
            message.what = 1;
            message.sendToTarget();
        }

    }

    @Override
    protected void onPause() {
        // 未获得权限时地图尚未初始化
        if (mMapView != null)
            mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mMapView != null)
            mMapView.onResume();
        super.onResume();
    }

    /**
     * Location updates stop before the map is destroyed so no later callback writes into a
     * destroyed map.
     */
    @Override
    protected void onDestroy() {

        // 退出时销毁定位
        if (mLocClient != null && mLocClient.isStarted())
            mLocClient.stop();

        if (mMapView != null) {
            // The my-location layer is switched off before MapView.onDestroy, and mMapView is
            // nulled so later lifecycle calls skip the map.
            mBaiduMap.setMyLocationEnabled(false);
            mMapView.onDestroy();
            mMapView = null;
        }
        bdA.recycle();

        // Dismissing the dialog here keeps it from outliving the activity's window.
        if (pdg != null)
            pdg.dismiss();

        super.onDestroy();
    }

    BitmapDescriptor bdA = BitmapDescriptorFactory
            .fromResource(R.drawable.icon_marka);

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        /**
         * Each fix updates the location dot; the first one also recentres and zooms, and
         * network-based fixes refresh the address label.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Direction is fixed at 0 because initMap asks for results without device direction.
            MyLocationData data = new MyLocationData.Builder()
                    .direction(0)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(data);
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
                MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.zoomTo(18);
                mBaiduMap.animateMapStatus(mMapStatusUpdate);
            }

            // currentMyLocation is replaced on every fix, so a submit sends the most recent
            // position received.
            currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
            Boolean isInCircle = false;
            if (currentMyLocation.latitude != 0 && currentMyLocation.longitude != 0) {
                for (LatLng point : mPtArray) {
                    boolean isInCircleItem = SpatialRelationUtil.isCircleContainsPoint(point, CurrentUser.getUserSignInRadius(), currentMyLocation);
                    if (isInCircleItem) {
                        isInCircle = true;
                        break;
                    }
                }
            }
            // Only network-based fixes update the label; GPS fixes leave the previous address text
            // in place.
            if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
                mCurrentPosition.setText(location.getAddrStr());
            }


        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * Called on a pool thread; it posts message 1 with a failure text or message 2 on success to
     * submitHandler, which updates the UI on the main thread.
     */
    public void submitToServer(String overseasInfo) {


        //宽带或移动网络
        final Message msg = submitHandler.obtainMessage();
        Bundle data = new Bundle();
        // A null active network means no connection at all and ends the submit before any request
        // is built.
        NetworkInfo info = sockMan.getActiveNetworkInfo();
        if (info == null) {
            msg.what = 1;
            data.putString("overseasInfo", "网络连接不可用，请稍后再试");
            msg.setData(data);
            msg.sendToTarget();
            return;
        }

        String netType = info.getTypeName();
        // The type name is lowercased, so "WIFI" becomes "wifi" and passes; a disconnected network
        // or any type other than wifi, mobile or cellular is refused with the same message.
        if (!info.isConnected() || !(netType.toLowerCase().equals("wifi") || netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals("cellular"))) {
            msg.what = 1;
            data.putString("overseasInfo", "网络连接不可用，请稍后再试");
            msg.setData(data);
            msg.sendToTarget();
            return;
        }
        Boolean result = false;
        try {
            // Access key and cloud organisation id go in the query string; the JSON travels in the
            // body.
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_overseas_apply_submit_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&orgid=" + ConfigHelper.getCloudOAOrgId(this));

            HttpURLConnection connection;
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                connection = httpsURLConnection;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsURLConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);// 连接超时时间
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);// 读取超时时间
            connection.setDoInput(true);// 允许输入流
            connection.setDoOutput(true);// 允许输出流
            connection.setUseCaches(false);// 不允许使用缓存
            connection.setRequestMethod("POST");// 请求方式
            String BOUNDARY = "+++++";
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            StringBuilder txtSB = new StringBuilder();
            // The single form field overSeasParam carries the JSON built in SubmitAppClick.
            final String fieldName = "overSeasParam";
            final String fieldValue = overseasInfo;
            txtSB.append("--").append(BOUNDARY).append("\r\n");
            txtSB.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\";").append("\r\n");
            txtSB.append("\r\n").append(fieldValue).append("\r\n");
            byte[] file_before = txtSB.toString().getBytes("UTF-8");
            byte[] file_end = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

            connection.connect();
            OutputStream output = null;
            InputStream input = null;
            try {

                output = connection.getOutputStream();
                output.write(file_before);
                output.write(file_end);
                output.flush();
            } finally {
                DownloadHelper.safeClose(output);
            }
            int responseCode = connection.getResponseCode();

            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());

            try {
                input = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] b = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = input.read(b)) > 0) {
                    baos.write(b, 0, bytesRead);
                }
                String response = baos.toString("UTF-8");
                Log.d(TAG, "got response from server");
                Log.d(TAG, response.substring(0, Math.min(256, response.length())));
                JSONObject responseJson = new JSONObject(response);
                // Success needs both status 200 and a true "Result" flag; any other reply or
                // exception leads to "提交失败，请重试".
                if (responseCode == 200) {
                    if (responseJson.getBoolean("Result")) {
                        result = true;
                    }
                }
            } finally {
                DownloadHelper.safeClose(input);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The Bundle created at the start is filled here and travels with the message to
        // submitHandler.
        if (!result) {
            msg.what = 1;
            data.putString("overseasInfo", "提交失败，请重试");
        } else {
            msg.what = 2;
            data.putString("overseasInfo", "提交成功");
        }
        msg.setData(data);
        msg.sendToTarget();
    }

    /**
     * Main-looper handler for the submit flow: 0 shows the spinner, 1 dismisses it and toasts the
     * message text, 2 returns RESULT_OK with the submitted JSON and finishes the activity.
     */
    private Handler submitHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted())
                return;
            switch (msg.what) {
                case 1:
                    pdg.dismiss();
                    Toast.makeText(AppOverseasApplySubmit.this, msg.getData().getString("overseasInfo"), Toast.LENGTH_LONG).show();
                    break;
                case 2:

                    // The result intent carries overSeasParam so the calling screen receives what
                    // was submitted.
                    Intent upIntent = new Intent();
                    upIntent.putExtra("overseasParam", overSeasParam);
                    setResult(RESULT_OK,
                            upIntent);
                    Toast.makeText(AppOverseasApplySubmit.this, msg.getData().getString("overseasInfo"), Toast.LENGTH_LONG).show();
                    pdg.dismiss();
                    Intent intentResult = new Intent();
                    intentResult.putExtra("overseasParam", overSeasParam);
                    setResult(RESULT_OK,
                            intentResult);
                    finish();
                    break;
                case 0:
                    pdg.show();
                    break;
                default:
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Validates the start time, asks for confirmation, then ends the outing on a pool thread; the
     * View parameter lets it serve as a click handler.
     */
    public void SubmitAppClick(View v) {
        // Refuses to submit until the current minute is later than the outing's start time.
        if (!dateCompare()) {
            Toast.makeText(AppOverseasApplySubmit.this, "完结时间必须大于外出开始时间!", Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(AppOverseasApplySubmit.this);
        dlg.setIcon(R.drawable.question);
        dlg.setTitle("询问");
        dlg.setMessage("是否确定完结该次外出？");
        dlg.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int i) {
                // submitToServer does network I/O, so the whole submit runs off the main thread
                // and talks to the UI only through submitHandler.
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner is shown through a message because this code is not on the
                        // UI thread.
                        submitHandler.sendEmptyMessage(0);
                        try {

                            JSONObject paramJson = new JSONObject();
                            paramJson.put("id", overSeasId);
                            // With no location fix yet, the thrown message becomes the toast text
                            // through the catch block below.
                            if (currentMyLocation == null)
                                throw new Exception("未获取到当前位置，请检查定位权限后重试");
                            paramJson.put("overseasinlat", String.valueOf(currentMyLocation.latitude).toString());
                            paramJson.put("overseasinlng", String.valueOf(currentMyLocation.longitude).toString());
                            // The address text shown on screen is what gets sent as
                            // overseascoordinate.
                            paramJson.put("overseascoordinate", mCurrentPosition.getText().toString());
                            // The start time is read back from the screen, where it holds the
                            // fetched OVERSEASSTARTTIME value.
                            paramJson.put("overseastartstime", tv_ApplyDate.getText().toString());

                            // Stored before sending so submitHandler can return it in the result
                            // intent on success.
                            overSeasParam = paramJson.toString();
                            submitToServer(paramJson.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Message 1 dismisses the spinner and toasts the exception's message.
                            Message msg = submitHandler.obtainMessage();
                            Bundle data = new Bundle();
                            msg.what = 1;
                            data.putString("overseasInfo", ex.getMessage());
                            msg.setData(data);
                            msg.sendToTarget();
                        }
                    }
                });

            }
        });
        dlg.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {

            }
        });
        dlg.show();
    }

    /**
     * Looks up colleagues by id in the local database and joins their real names with "、"; for two
     * matches A and B it returns "A、B".
     */
    private String getUserName(String userIds) {
        String userNames = "";

        DBManager mgr = DBManager.getInstance(AppOverseasApplySubmit.this); // 初始化一个DBManager,进行操作

        // 初始化后，可使用其中的各具体方法
        ArrayList<ColleagueInfo> items = mgr.queryColleagueByUserIds(userIds);
        for (ColleagueInfo ci : items) {
            userNames += ci.realName + "、";
        }
        // No match returns an empty string; otherwise the trailing "、" added by the loop is
        // removed.
        if (userNames.isEmpty())
            return userNames;
        userNames = userNames.substring(0, userNames.length() - 1);
        return userNames;
    }

    /**
     * True only when now is strictly later than the start time at minute precision; an empty start
     * time returns false.
     */
    private boolean dateCompare() {
        String applyDate = tv_ApplyDate.getText().toString();
        if (applyDate == null || applyDate.equals(""))
            return false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Now is formatted and reparsed with the same pattern so its seconds are dropped; a start
        // of 09:30 with now at 09:30:45 compares equal and returns false, while 09:31 returns
        // true.
        String time = sdf.format(Calendar.getInstance().getTime()); //获取当前时间字符串
        Date now = null;
        Date dr = null;
        try {
            now = sdf.parse(time);//将字符型转为日期型
            dr = sdf.parse(applyDate); //格式化截止日期
        } catch (Exception e) {

        }
        return (now.getTime() - dr.getTime()) > 0;
    }

    /**
     * Reformats a time string with pattern 0 (yyyy-MM-dd) or 1 (yyyy-MM-dd HH:mm); any other value
     * uses an empty pattern.
     */
    public String strToDate(String str, int formatint) {
        SimpleDateFormat format = null;
        switch (formatint) {
            case 0:
                format = new SimpleDateFormat("yyyy-MM-dd");
                break;
            case 1:
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                break;
            default:
                format = new SimpleDateFormat("");
                break;
        }

        // Parsing with a ParsePosition stops at the end of the pattern, so with pattern 1 a value
        // ending in 09:30:15 comes back ending in 09:30.
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = format.parse(str, pos);

        return format.format(strtodate);
    }

    /**
     * Appends the approval timeline to ll_process: a top divider, then for each record a result
     * row, a divider, an opinion row and a divider, and finally one status row chosen from row 0's
     * state.
     */
    private void initAuditList() {
        // Divider height is 0.5 dp, converted to pixels through dp2px.
        final float mScale = Float.parseFloat("0.5");

        TextView txtView = new TextView(AppOverseasApplySubmit.this);
        LayoutParams txtViewLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ToolHelper.dp2px(AppOverseasApplySubmit.this, mScale));
        txtViewLayout.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 35), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
        txtView.setId(1111);
        txtView.setBackgroundColor(Color.parseColor("#dddddd"));
        ll_process.addView(txtView, txtViewLayout);

        if (AuditCount > 0) {
            // The loop counts from 1 so the ids below can be built from i, and reads AuditList at
            // i-1.
            for (int i = 1; i <= AuditCount; i++) {
                RelativeLayout rlAuditResult = new RelativeLayout(AppOverseasApplySubmit.this);
                rlAuditResult.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


                AuditListItem val = AuditList.get(i - 1);
                final ImageView imgTime = new ImageView(AppOverseasApplySubmit.this);
                // Ids are multiples or sums of i so views inside one row stay distinct; RIGHT_OF
                // further down needs the label's id.
                imgTime.setId(i * 1);
                RelativeLayout.LayoutParams imgTimeParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(AppOverseasApplySubmit.this, 30));
                imgTimeParam.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
                imgTime.setLayoutParams(imgTimeParam);
                imgTime.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rlAuditResult.addView(imgTime);

                /** 审批时间 */
                TextView txtApprovalTime = new TextView(AppOverseasApplySubmit.this);
                RelativeLayout.LayoutParams txtApprovalTimeParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                txtApprovalTimeParam.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 30), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
                txtApprovalTime.setId(i * 10);
                // Approval time is cut to minute precision through strToDate with pattern 1.
                txtApprovalTime.setText(strToDate(val.ApprovalTime, 1));
                txtApprovalTime.setPadding(ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5));
                txtApprovalTime.setTextColor(Color.parseColor("#999999"));
                txtApprovalTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(AppOverseasApplySubmit.this) * 15);
                rlAuditResult.addView(txtApprovalTime, txtApprovalTimeParam);

                /** 审批结果 */
                TextView txtAuditResult = new TextView(AppOverseasApplySubmit.this);
                RelativeLayout.LayoutParams txtAuditResultParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                txtAuditResultParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // IsPass 0 reads as approved in the punctual colour; any other value reads as
                // rejected in the leave-early colour.
                txtAuditResult.setText(val.ApprovalName + (val.IsPass == 0 ? "审批通过" : "驳回") + "了该申请。");
                txtAuditResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(AppOverseasApplySubmit.this) * 15);
                txtAuditResult.setId(i * 100);
                txtAuditResult.setPadding(ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5));
                if (val.IsPass == 0) {
                    txtAuditResult.setTextColor(getResources().getColor(R.color.a_oa_round_color_punctual));
                } else {
                    txtAuditResult.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
                }

                rlAuditResult.addView(txtAuditResult, txtAuditResultParam);

                ll_process.addView(rlAuditResult, layoutParams);


                TextView txtViewa = new TextView(AppOverseasApplySubmit.this);
                // The same txtViewLayout object serves every divider; the margins set here equal
                // those set at the top.
                txtViewLayout.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 35), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
                txtViewa.setId(i * 1000);
                txtViewa.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(txtViewa, txtViewLayout);

                RelativeLayout rlOpinion = new RelativeLayout(AppOverseasApplySubmit.this);
                rlOpinion.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                LayoutParams layoutParamsa = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParamsa.addRule(RelativeLayout.CENTER_VERTICAL);


                final ImageView imgTimea = new ImageView(AppOverseasApplySubmit.this);
                imgTimea.setId(i * 10 + i);
                // The opinion row reuses the result row's time-icon params, so both icons share
                // size and margins.
                imgTimea.setLayoutParams(imgTimeParam);
                imgTimea.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rlOpinion.addView(imgTimea);

                final ImageView imgView = new ImageView(AppOverseasApplySubmit.this);
                imgView.setId(i * 100 + i);
                RelativeLayout.LayoutParams imgUserParams = new RelativeLayout.LayoutParams(ToolHelper.dp2px(AppOverseasApplySubmit.this, 20), ToolHelper.dp2px(AppOverseasApplySubmit.this, 20));
                imgUserParams.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 35), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
                imgUserParams.addRule(RelativeLayout.CENTER_VERTICAL);

                imgView.setLayoutParams(imgUserParams);
                imgView.setImageDrawable(getResources().getDrawable(R.drawable.user));
                rlOpinion.addView(imgView);

                TextView txtOpinionLabel = new TextView(AppOverseasApplySubmit.this);
                RelativeLayout.LayoutParams txtOpinionLabelParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                txtOpinionLabelParam.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 58), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
                txtOpinionLabelParam.addRule(RelativeLayout.CENTER_VERTICAL);
                // The label id is i*110, for example 220 when i is 2; the opinion text is placed
                // to its right by that id.
                txtOpinionLabel.setId(i * 100 + i * 10);
                txtOpinionLabel.setText("意见：");
                txtOpinionLabel.setPadding(ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2));
                txtOpinionLabel.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
                txtOpinionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(AppOverseasApplySubmit.this) * 15);
                rlOpinion.addView(txtOpinionLabel, txtOpinionLabelParam);

                TextView txtOpinion = new TextView(AppOverseasApplySubmit.this);
                RelativeLayout.LayoutParams txtOpinionParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                txtOpinionParam.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
                txtOpinionParam.addRule(RelativeLayout.CENTER_VERTICAL);
                // RIGHT_OF resolves against siblings in rlOpinion, so the label must be added to
                // the same layout.
                txtOpinionParam.addRule(RelativeLayout.RIGHT_OF, txtOpinionLabel.getId());
                txtOpinion.setId(i * 1000 + i);
                txtOpinion.setPadding(ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2));
                txtOpinion.setText(val.Opinion);
                txtOpinion.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
                txtOpinion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(AppOverseasApplySubmit.this) * 15);
                rlOpinion.addView(txtOpinion, txtOpinionParam);


                ll_process.addView(rlOpinion, layoutParamsa);

                TextView txtViewb = new TextView(AppOverseasApplySubmit.this);
                txtViewb.setId(i * 1000 + i * 10);
                txtViewb.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(txtViewb, txtViewLayout);

            }
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The status row follows row 0's state; the four states below each add one centred badge,
        // and any other state adds no status row.
        final String state = lOverSeasInfo.get(0).overSeasState;
        RelativeLayout useStatus = new RelativeLayout(AppOverseasApplySubmit.this);
        useStatus.setPadding(ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2));
        TextView tStatus = new TextView(AppOverseasApplySubmit.this);
        tStatus.setPadding(ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5));
        tStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(AppOverseasApplySubmit.this) * 15);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(AppOverseasApplySubmit.this, 30));
        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);

        tStatus.setId(1100);
        if (state.equals("审批中")) {
            String sUserCheckId = NoAudit;
            // Pending approver names get the suffix "还未进行审批。"; an empty NoAudit shows only "无".
            String sUserCheckName = sUserCheckId.equals("") ? "无" : getUserName(sUserCheckId.replace("|", "")) + "还未进行审批。";
            tStatus.setText(sUserCheckName);

            tStatus.setTextColor(Color.parseColor("#ffffff"));
            tStatus.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
            useStatus.addView(tStatus, layoutParams2);
            ll_process.addView(useStatus, layoutParams);
        } else if (state.equals("审批通过")) {
            tStatus.setText("该申请已通过审批。");
            tStatus.setTextColor(Color.parseColor("#ffffff"));
            tStatus.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
            useStatus.addView(tStatus, layoutParams2);
            ll_process.addView(useStatus, layoutParams);
        } else if (state.equals("审批不通过")) {
            tStatus.setText("该申请已被驳回。");
            tStatus.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
            tStatus.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
            useStatus.addView(tStatus, layoutParams2);
            ll_process.addView(useStatus, layoutParams);

        } else if (state.equals("已完结")) {
            tStatus.setText("该外出申请已完结。");
            tStatus.setTextColor(Color.parseColor("#ffffff"));
            tStatus.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
            useStatus.addView(tStatus, layoutParams2);
            ll_process.addView(useStatus, layoutParams);
        }

    }

    /**
     * rl_ShowProcess and ll_process are looked up by the same id, so this shows or hides the
     * timeline and swaps the arrow icon to match.
     */
    public void showProcessClick(View v) {
        if (rl_ShowProcess.getVisibility() == View.GONE) {
            rl_ShowProcess.setVisibility(View.VISIBLE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
        } else {
            rl_ShowProcess.setVisibility(View.GONE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
        }
    }

}
