/*
 * Shows one business-trip application, loaded from the server by the id passed in the intent, and
 * tracks the device position on a Baidu map. It lets the user end the trip by posting that id with
 * the current coordinates, the last reverse-geocoded address and, for an early end, the shortened
 * day count. onCreate starts initMyBusinessTripInfo on the shared thread pool, which fills
 * BusinessTripInfo and AuditList and then posts to searchHandler; that handler writes the views on
 * the main thread and builds the approval timeline through initAuditList. Once initMap runs, which
 * needs the required permissions, the location listener keeps currentMyLocation and the address
 * view current. SubmitAppClick checks the shown times with dateCompare and getDays, asks for
 * confirmation, then builds the JSON on a pool thread and calls submitToServer, whose outcome
 * reaches submitHandler as a message. Worker threads write the shared fields and then message a
 * handler, and only the handlers change views.
 */
package net.pelvonia.android.businesstrip;

import android.Manifest;
import android.app.Activity;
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
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.BusinessTripItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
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
 * Both Handler fields are created during construction with no explicit Looper, so they are bound
 * to the main thread's queue. Background work reaches the screen only by sending them messages
 * with what codes 0, 1 and 2, where 0 always shows the spinner and the meaning of 1 and 2 differs
 * per handler.
 */
public class BusinessTripEnd extends BaseActivity {

    private RelativeLayout rl_ApprovalNameGroup;
    /**
     * One spinner serves both loading and submitting: message 0 to either handler shows it and the
     * other codes dismiss it. It is not cancelable, so the user cannot close it while a request is
     * in flight.
     */
    private ProgressDialog mainPd;
    /**
     * Read by submitToServer to reject a submit before any connection is opened when no suitable
     * network is active.
     */
    private ConnectivityManager sockMan;

    private TextView tv_UserName;
    private TextView tv_UserPosition;
    private TextView tv_UserGroup;
    private TextView tv_BusinessTripAddress;
    private TextView tv_BusinessTripReasons;
    private TextView tv_BusinessTripDistanceType;
    private TextView tv_TripMode;
    private TextView tv_BusinessTripStartTime;
    private TextView tv_BusinessTripStartTimeDay;
    private TextView tv_ExpectTime;
    private TextView tv_ExpectTimeDay;
    private TextView tv_ApprovalNameGroup;
    private TextView tv_Submit;
    private TextView tv_ApplySumDay;
    private TextView tv_boottomApprovalNameGroup;
    private String currentDate;
    private TextView txtInvalidInfo;
    /**
     * Application id from the launching intent; sent as the id query parameter when loading and as
     * the "id" field when ending the trip.
     */
    private String infoid;
    /**
     * Starts as an empty item and is replaced by initMyBusinessTripInfo; searchHandler and
     * initAuditList read it only after a load has succeeded.
     */
    private BusinessTripItem BusinessTripInfo = new BusinessTripItem();
    /**
     * The pattern ".0" keeps exactly one fractional digit and forces no integer digit: 2.5 formats
     * as "2.5" and 0 as ".0". getDays parses the text back with Double.valueOf, so ".0" becomes
     * 0.0.
     */
    private DecimalFormat df = new DecimalFormat(".0");
    /**
     * JSON of the last submission; it is set before the network call so that submitHandler can
     * return it in the RESULT_OK intent.
     */
    private String BusinessTripParam;

    private TextView mCurrentPosition;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;
    /**
     * Registered with mLocClient in initMap; as an inner class it writes this activity's map and
     * location fields directly.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    private Button btnMapViewType;
    /**
     * Toggled between NORMAL and FOLLOWING by btnMapViewType, with the button label changed
     * together with the mode.
     */
    private MyLocationConfiguration.LocationMode mCurrentMode;
    private boolean needApprove = false;
    /**
     * Circle centers for the radius test in the location listener, each tested against the user's
     * sign-in radius, so an empty list makes the test report false.
     */
    private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
    /**
     * Latest position from the listener, read by the submit worker. It stays null until the first
     * location update, and a submit attempted while it is null is reported as an error instead of
     * being sent.
     */
    private LatLng currentMyLocation;

    /**
     * Cleared by the first location update so that the map is recentered and zoomed only once;
     * later updates move the location dot without moving the view.
     */
    private boolean isFirstLoc = true;
    private TextView tv_submitTime;
    private TextView tv_ApplyMessage;
    /**
     * Filled by initMyBusinessTripInfo in server order and read by initAuditList at indexes 0 to
     * AuditCount - 1, so it must hold at least AuditCount entries.
     */
    private ArrayList<AuditListItem> AuditList;
    /**
     * Server-supplied count of approval records; it decides both whether AuditList is parsed and
     * how many timeline rows initAuditList draws.
     */
    private int AuditCount = 0;
    private int IsAuditPass = 1;
    private int NeedAuditCount = 0;
    /**
     * Ids of approvers who have not acted yet. '|' characters are stripped before the text goes to
     * the colleague lookup, and an empty value shows only a placeholder in the pending banner.
     */
    private String NoAudit = "";

    private LinearLayout ll_process;
    /**
     * Bound to the same view id as ll_process, so showProcessClick hides and shows the very
     * container that initAuditList fills.
     */
    private LinearLayout rl_ShowProcess;
    private ImageView img_Show;
    private static final String TAG = "BusinessTripEnd";
    /**
     * Day count for an early end, computed by getDays. It must be at least 0.5 to submit, and it
     * is sent as AdvanceTime when it differs from the applied total.
     */
    private double advanceSum = 0;
    /**
     * Stays empty unless SubmitAppClick detects an early end; in that case it holds the
     * expected-end date view text and its time view text, joined by a space.
     */
    private String AdvanceExpectEndTime = "";

    /**
     * Binds the views, starts the background load when an id was given, applies the device check
     * that can hide the submit button, and starts the map either directly or after a runtime
     * permission request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_businesstrip_end);
        // Configured once here and reused for every load and submit.
        mainPd = new ProgressDialog(this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在提交，请稍候...");
        mainPd.setCancelable(false);
        //判断网络是否可用
        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        tv_UserName = (TextView) findViewById(R.id.tv_UserName);
        tv_UserPosition = (TextView) findViewById(R.id.tv_UserPosition);
        tv_UserGroup = (TextView) findViewById(R.id.tv_UserGroup);
        tv_BusinessTripAddress = (TextView) findViewById(R.id.tv_BusinessTripAddress);
        tv_BusinessTripReasons = (TextView) findViewById(R.id.tv_BusinessTripReasons);
        tv_BusinessTripDistanceType = (TextView) findViewById(R.id.tv_BusinessTripDistanceType);
        tv_TripMode = (TextView) findViewById(R.id.tv_TripMode);
        tv_BusinessTripStartTime = (TextView) findViewById(R.id.tv_BusinessTripStartTime);
        tv_BusinessTripStartTimeDay = (TextView) findViewById(R.id.tv_BusinessTripStartTimeDay);
        tv_ExpectTime = (TextView) findViewById(R.id.tv_ExpectTime);
        tv_ExpectTimeDay = (TextView) findViewById(R.id.tv_ExpectTimeDay);
        tv_ApplySumDay = (TextView) findViewById(R.id.tv_ApplySumDay);
        rl_ApprovalNameGroup = (RelativeLayout) findViewById(R.id.rl_ApprovalNameGroup);
        tv_ApprovalNameGroup = (TextView) findViewById(R.id.tv_ApprovalNameGroup);
        tv_boottomApprovalNameGroup = (TextView) findViewById(R.id.tv_boottomApprovalNameGroup);
        mCurrentPosition = (TextView) findViewById(R.id.tv_gpsPosition);
        AuditList = new ArrayList<>();
        ll_process = (LinearLayout) findViewById(R.id.ll_process);
        tv_submitTime = (TextView) findViewById(R.id.tv_submitTime);
        tv_ApplyMessage = (TextView) findViewById(R.id.tv_ApplyMessage);
        rl_ShowProcess = (LinearLayout) findViewById(R.id.ll_process);
        img_Show = (ImageView) findViewById(R.id.img_Show);
        //获取申请的id
        infoid = getIntent().getStringExtra("applicationId");
        // The load does network I/O, so it runs on the shared pool, because Android rejects
        // network calls on the main thread. With an empty id nothing is loaded and the views keep
        // their layout text.
        if (!infoid.isEmpty()) {
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    initMyBusinessTripInfo();
                }
            });
        }
        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnTouchListener(ToolHelper.TouchDark);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back reports RESULT_CANCELED, so the caller sees no change.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        currentDate = ToolHelper.getCurrentDate();
        btnMapViewType = (Button) findViewById(R.id.btnMapViewType);
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        btnMapViewType.setText("普通");
        btnMapViewType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The map exists only after initMap, which on newer Android waits for permissions;
                // until then a tap does nothing.
                if (mBaiduMap == null)
                    return;
                switch (mCurrentMode) {
                    case NORMAL:
                        btnMapViewType.setText("跟随");
                        mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
                        mBaiduMap
                                .setMyLocationConfigeration(new MyLocationConfiguration(
                                        mCurrentMode, true, null));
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
        tv_Submit = (TextView) findViewById(R.id.tv_Submit);
        txtInvalidInfo = (TextView) findViewById(R.id.tv_invalidDeviceIdInfo);
        // A device whose stored id differs from the current one gets the warning and loses the
        // submit button. In the configuration where getIsDxOA is true, the user named "cl" is
        // exempt from this check.
        if (ConfigHelper.getIsDxOA(this)) {
            if (!CurrentUser.getUserName().equals("cl") && !CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(this))) {
                txtInvalidInfo.setVisibility(View.VISIBLE);
                tv_Submit.setVisibility(View.GONE);
            }
        } else {
            if (!CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(this))) {
                txtInvalidInfo.setVisibility(View.VISIBLE);
                tv_Submit.setVisibility(View.GONE);
            }
        }
        // Runtime permissions exist from Android 6.0 (API 23). On older versions they are granted
        // at install, so the map starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //检查版本
            checkPermissionsAndInitMap();
        } else {
            initMap();//执行Map加载程序
        }
    }

    private void checkPermissionsAndInitMap() {
        // All five permissions must already be held to start the map here. If any one is absent,
        // all five are requested together with code 1001, and onRequestPermissionsResult decides
        // whether initMap runs.
        if ((this.getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
                (this.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (this.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (this.getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                (this.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

            initMap();//执行Map加载程序
        } else {
            this.requestPermissions(new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        }
    }

    /**
     * Centers the map on the company coordinates from resources and starts the location client. It
     * is the only place where mBaiduMap and mLocClient are set, so code that runs before it finds
     * them null.
     */
    private void initMap() {
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        // Zoom is clamped to levels 10 through 20; the level 18 used below and on the first
        // location update lies inside this range.
        mBaiduMap.setMaxAndMinZoomLevel(20f, 10f);
        LatLng companyLocation = new LatLng(Float.parseFloat(getString(R.string.app_company_lat)), Float.parseFloat(getString(R.string.app_company_lng)));

        //地图定位到公司坐标
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(companyLocation));
        MapStatusUpdate mapstatusupdate = MapStatusUpdateFactory.zoomTo(18.0f);
        // The center is set immediately and the zoom is animated; the first location update later
        // recenters the view on the device.
        mBaiduMap.animateMapStatus(mapstatusupdate);

        // 设置地图控件状态
        UiSettings settings = mBaiduMap.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setOverlookingGesturesEnabled(false);
        settings.setRotateGesturesEnabled(true);
        settings.setScrollGesturesEnabled(true);
        settings.setZoomGesturesEnabled(true);
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 设置定位图层配置信息
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, true, null));
        // 定位初始化
        mLocClient = new LocationClient(this);
        // The listener is registered before start so that the first location update is delivered
        // to it.
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setProdName(getString(R.string.app_name));
        option.setAddrType("all");
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(false);
        option.setOpenGps(true);
        // bd09ll requests Baidu's own lat/lng system, the one the map draws in, so positions go to
        // the map and to the server without conversion.
        option.setCoorType("bd09ll");
        // A scan span of 1000 ms requests a position about every second, which keeps
        // currentMyLocation current while the screen is open.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }


    /*
     * 动态权限申请结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1001 is the request code used in checkPermissionsAndInitMap; results for other codes go
        // only to the base class.
        if (requestCode == 1001) {
            boolean hasAllPermissionGranted = true;
            //必须要判断所申请的权限全都授权成功才执行后面的程序
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissionGranted = false; //只要判断到有一个没有成功就退出
                    break;
                }
            }
            //同意授权
            if (hasAllPermissionGranted) {
                // The map starts only when every requested permission was granted.
                initMap();//执行Map加载程序
            } else {//拒绝授权

                // Without the map the listener never runs, so currentMyLocation stays null and any
                // later submit turns into the location error.
                Toast.makeText(getApplicationContext(), "对应的权限被阻止，无法打卡，请打开权限后重试~", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * submitHandler handles three codes. 0 shows the spinner. 1 dismisses it and toasts the text
     * under "businessTripInfo". 2 sets RESULT_OK with BusinessTripParam, toasts the text and
     * finishes. The worker started by SubmitAppClick sends 0 first and then exactly one of 1 or 2.
     */
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        mainPd.show();
                        break;
                    case 1:
                        mainPd.dismiss();
                        Toast.makeText(BusinessTripEnd.this, msg.getData().getString("businessTripInfo"), Toast.LENGTH_LONG).show();

                        break;
                    case 2:
                        Intent intent = new Intent();
                        intent.putExtra("BusinessTripParam",BusinessTripParam);
                        // The result has to be set before finish so that the caller receives
                        // RESULT_OK together with the submitted JSON.
                        BusinessTripEnd.this.setResult(RESULT_OK,intent);
                        Toast.makeText(BusinessTripEnd.this, msg.getData().getString("businessTripInfo"), Toast.LENGTH_LONG).show();
                        mainPd.dismiss();
                        Intent intent2 = new Intent();
                        BusinessTripEnd.this.setResult(RESULT_OK, intent);
                        finish();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on a worker thread and always ends by sending exactly one message to submitHandler. It
     * sends 2 only when the server answered HTTP 200 with a JSON body whose "Result" is true;
     * every other outcome sends 1 with a failure text. Any exception, such as a timeout, a body
     * that is not JSON or an absent key, is printed and becomes the failure message.
     */
    public void submitToServer(String applicationInfo) {
        Message msg = submitHandler.obtainMessage();
        boolean serverPositive = false;
        Bundle bundle = new Bundle();
        NetworkInfo net = sockMan.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so this case is reported as
        // unavailable without opening a connection.
        if (net == null) {
            msg.what = 1;
            bundle.putString("businessTripInfo", "网络连接不可用，请稍后再试");
            msg.setData(bundle);
            msg.sendToTarget();
        } else {
            String netType = net.getTypeName();
            // Only a connected network whose type name is wifi, mobile or cellular, in any letter
            // case, is accepted; other types such as ethernet are reported as unavailable.
            if (!net.isConnected() || !(netType.toLowerCase().equals("wifi") || netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals("cellular"))) {
                msg.what = 1;
                bundle.putString("businessTripInfo", "网络连接不可用，请稍后再试");
                msg.setData(bundle);
                msg.sendToTarget();
            } else {
                try {
                    // The request goes to the server web root plus the end-trip handler path, with
                    // the client access key as the key query parameter.
                    URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_mybusinesstrip_end_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey());
                    HttpURLConnection conn = null;
                    if (ConfigHelper.getUseHttps(this)) {
                        // Create the SSL connection
                        if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                            ToolHelper.trustAllHosts();
                        conn = (HttpsURLConnection) url.openConnection();

                        // Skip host name verification when the server has no real certificate
                        if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                            ((HttpsURLConnection) conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);

                    } else {
                        // Create the non-SSL connection
                        conn = (HttpURLConnection) url.openConnection();
                    }

                    // Both timeouts come from string resources in seconds and are multiplied by
                    // 1000, so "30" becomes 30000 ms. A resource that is not a number throws here,
                    // and the submit fails.
                    String timeout = getString(R.string.chat_upload_connection_timeout);
                    int intTimeout = Integer.parseInt(timeout);
                    intTimeout = intTimeout * 1000;// seconds to ms
                    conn.setConnectTimeout(intTimeout);
                    String readtimeout = getString(R.string.chat_upload_read_timeout);
                    int intReadTimeout = Integer.parseInt(readtimeout);
                    intReadTimeout = intReadTimeout * 1000;// seconds to ms
                    conn.setReadTimeout(intReadTimeout);

                    // Allow Inputs
                    conn.setDoInput(true);
                    // Allow Outputs
                    conn.setDoOutput(true);

                    // Don't use a cached copy.
                    conn.setUseCaches(false);

                    // Use a post method.
                    conn.setRequestMethod("POST");

                    // The body is hand-built multipart with boundary "+++++", so the boundary in
                    // this header and in the body parts below must stay identical.
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

                    OutputStream outputStream = null;

                    //data->Server
                    String newLine = "\r\n";
                    String postData;
                    // The field is named "bsinessTripParam" exactly as written. The body is
                    // "--+++++", CRLF, the disposition header, a blank line, the JSON and CRLF,
                    // followed by the closing "--+++++--" framed by CRLF.
                    postData = "--" + "+++++" + newLine + "Content-Disposition: form-data; name=\"" + "bsinessTripParam" + "\";" + newLine
                            + newLine + applicationInfo + newLine;
                    // UTF-8 keeps non-ASCII text, such as the address, intact in the request body.
                    byte[] sendBytes = postData.getBytes("UTF-8");

                    /*--+++++--*/
                    byte[] endBytes = (newLine + "--" + "+++++" + "--" + newLine).getBytes("UTF-8");

                    // connect comes before getOutputStream. The streams are closed in finally
                    // blocks, so a failed write or read still releases them.
                    conn.connect();
                    try {
                        outputStream = conn.getOutputStream();
                        outputStream.write(sendBytes);
                        outputStream.write(endBytes);
                        outputStream.flush();
                    } finally {
                        DownloadHelper.safeClose(outputStream);
                    }

                    // Reading the status completes the request. For statuses of 400 and above,
                    // getInputStream throws, which lands in the catch and yields the failure
                    // message.
                    final int responseCode = conn.getResponseCode();
                    Log.d("BusinessTripEnd", "response code: " + responseCode);

                    Map<String, List<String>> headers = conn.getHeaderFields();
                    Log.d("BusinessTripEnd", "response headers: " + headers);

                    String response;
                    InputStream input = null;
                    try {
                        input = conn.getInputStream();
                        // getContentLength is -1 when the length is unknown, so the initial buffer
                        // is at least 1024 bytes either way.
                        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));

                        int read;
                        byte[] buffer = new byte[1024];
                        // read returns -1 at the end of the stream and returns 0 only for an empty
                        // buffer, so the > 0 test stops exactly at the end.
                        while ((read = input.read(buffer)) > 0) {
                            output.write(buffer, 0, read);
                        }
                        response = output.toString("UTF-8");
                    } finally {
                        DownloadHelper.safeClose(input);
                    }

                    Log.d("BusinessTripEnd", "got response from server");
                    // Logs at most the first 256 characters so a large body does not flood the
                    // log.
                    Log.d("BusinessTripEnd", response.substring(0, Math.min(256, response.length())));

                    // The body is parsed before the status is checked, so a non-JSON body fails
                    // even when the status is 200.
                    JSONObject jsonResult = new JSONObject(response);
                    if(responseCode == 200){
                        boolean result = jsonResult.getBoolean("Result");

                        if (result)
                            serverPositive = true;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!serverPositive) {
                    msg.what = 1;
                    bundle.putString("businessTripInfo", "提交失败，请重试");
                } else {
                    msg.what = 2;
                    bundle.putString("businessTripInfo", "提交成功");
                }
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    }


    /**
     * The end is refused when the current minute is not after the trip start. If the current
     * minute is not after the expected end, the end counts as early: the expected-end text is
     * kept, getDays computes advanceSum, and fewer than 0.5 days is refused. For example, a trip
     * started today at 09:00 gives 0 days when ended at 10:00 and is refused, while ending at
     * 14:00 gives 0.5 and proceeds.
     */
    public void SubmitAppClick(View view) {
        if (!dateCompare(0)) {
            Toast.makeText(this, "完结时间必须大于外出开始时间!", Toast.LENGTH_LONG).show();
            return;
        }
        String dateLabel = "";
        if (!dateCompare(1)) {
            // The quoted label is inserted into the confirmation text, so the dialog states that
            // the trip is being ended early.
            dateLabel += "'提前'";
            AdvanceExpectEndTime = tv_ExpectTime.getText().toString()+" "+tv_ExpectTimeDay.getText().toString();
            // getDays updates advanceSum as a side effect. On a normal end it is not called, so
            // advanceSum keeps its earlier value: 0, unless an earlier early-end attempt set it.
            getDays();
            if(advanceSum<0.5) {
                Toast.makeText(this, "出差时间不能小于0.5天!", Toast.LENGTH_LONG).show();
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("询问");
        builder.setMessage("是否确定"+dateLabel+"完结该次出差？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request does network I/O, so it runs on the shared pool. The spinner message
                // is sent first, so it is queued ahead of the result message.
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        submitHandler.sendEmptyMessage(0);
                        JSONObject jsonObjSend = new JSONObject();
                        try{
                            String advanceTime = "";
                            // AdvanceTime is sent only when advanceSum's text differs from the
                            // applied total in tv_ApplySumDay. An applied total of "3" with
                            // advanceSum 2.0 sends "2.0"; an applied "2.5" with advanceSum 2.5
                            // sends an empty value; 0.0 is also sent as empty.
                            if(!tv_ApplySumDay.getText().toString().equals(String.valueOf(advanceSum))) {
                            advanceTime = String.valueOf(advanceSum);}
                            jsonObjSend.put("id", infoid);
                            // Throwing here routes this text through the catch below, which shows
                            // it via submitHandler's failure case.
                            if (currentMyLocation == null)
                                throw new Exception("未获取到当前位置，请检查定位权限后重试");
                            jsonObjSend.put("inlat", String.valueOf(currentMyLocation.latitude).toString());
                            jsonObjSend.put("inlng", String.valueOf(currentMyLocation.longitude).toString());
                            // The address text comes from the last network-based location update,
                            // or is the layout text if none has arrived.
                            jsonObjSend.put("coordinate", mCurrentPosition.getText().toString());
                            jsonObjSend.put("AdvanceTime", advanceTime.equals("0.0")?"":advanceTime);
                            jsonObjSend.put("AdvanceExpectEndTime",AdvanceExpectEndTime);
                            // Stored before the request so that submitHandler can return it on
                            // success.
                            BusinessTripParam = jsonObjSend.toString();
                            submitToServer(jsonObjSend.toString());
                        }catch (Exception e){
                            e.printStackTrace();
                            Message msg = submitHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            msg.what = 1;
                            bundle.putString("businessTripInfo", e.getMessage());
                            msg.setData(bundle);
                            msg.sendToTarget();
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
    /**
     * Looks up every colleague for the given id text and joins their real names with "、", dropping
     * the final separator. Names A and B give "A、B"; no match gives an empty string.
     */
    private String getUserName(String userIDs) {
        // get our user name from the db
        ArrayList<ColleagueInfo> groupColl = DBManager.getInstance(this).queryColleagueByUserIds(userIDs);
        String user = "";
        for (ColleagueInfo coll : groupColl) {
            user += coll.realName + "、";
        }
        // drop the trailing separator
        return user.length() > 0 ? user.substring(0, user.length() - 1) : user;
    }

    /**
     * Runs on a worker thread and posts a fixed form field to the info handler, with the
     * application id in the query string. On HTTP 200 with "Result" true, it copies the trip and
     * approval data into fields and then sends 0 and 1 to searchHandler, so the spinner shows and
     * the views are filled in that order. Any failure, including an absent JSON key, sends only 2,
     * and the views keep their layout text.
     */
    private void initMyBusinessTripInfo() {
        boolean serverPositive = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_mybusinesstrip_info_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey()+"&id="+infoid);
            HttpURLConnection conn = null;

            if (ConfigHelper.getUseHttps(this)) {
                // Create the SSL connection
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ToolHelper.trustAllHosts();
                conn = (HttpsURLConnection) url.openConnection();

                // Skip host name verification when the server has no real certificate
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ((HttpsURLConnection) conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);

            } else {
                // Create the non-SSL connection
                conn = (HttpURLConnection) url.openConnection();
            }

            String timeout = getString(R.string.chat_upload_connection_timeout);
            int intTimeout = Integer.parseInt(timeout);
            intTimeout = intTimeout * 1000;// seconds to ms
            conn.setConnectTimeout(intTimeout);
            String readtimeout = getString(R.string.chat_upload_read_timeout);
            int intReadTimeout = Integer.parseInt(readtimeout);
            intReadTimeout = intReadTimeout * 1000;// seconds to ms
            conn.setReadTimeout(intReadTimeout);

            // Allow Inputs
            conn.setDoInput(true);
            // Allow Outputs
            conn.setDoOutput(true);

            // Don't use a cached copy.
            conn.setUseCaches(false);

            // Use a post method.
            conn.setRequestMethod("POST");

            // Uses the same hand-built multipart framing as submitToServer, with a single fixed
            // field name and value in place of JSON.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            OutputStream outputStream = null;

            //data->Server
            String newLine = "\r\n";
            String postData;
            postData = "--" + "+++++" + newLine + "Content-Disposition: form-data; name=\"" + "getBusinessTripInfo" + "\";" + newLine
                    + newLine + "IWantToGetBusinessTripInfo";
            byte[] sendBytes = postData.getBytes("UTF-8");

            /*--+++++--*/
            byte[] endBytes = (newLine + "--" + "+++++" + "--" + newLine).getBytes("UTF-8");

            conn.connect();
            try {
                outputStream = conn.getOutputStream();
                outputStream.write(sendBytes);
                outputStream.write(endBytes);
                outputStream.flush();
            } finally {
                DownloadHelper.safeClose(outputStream);
            }

            // As in submitToServer, an error status makes getInputStream throw, which ends in the
            // failed-load path.
            final int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);

            Map<String, List<String>> headers = conn.getHeaderFields();
            Log.d(TAG, "response headers: " + headers);

            String response;
            InputStream input = null;
            try {
                input = conn.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));

                int read;
                byte[] buffer = new byte[1024];
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                response = output.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(input);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, response.substring(0, Math.min(256, response.length())));

            // The body must be JSON even when the status is not 200; otherwise parsing throws
            // before the status check.
            JSONObject jsonResult = new JSONObject(response);
            if(responseCode == 200){

                boolean result = jsonResult.getBoolean("Result");
                if (result) {
                    // These four values are stored before the arrays are parsed, so a later parse
                    // failure leaves them set while serverPositive stays false.
                    IsAuditPass = jsonResult.getInt("IsAuditPass");
                    AuditCount = jsonResult.getInt("AuditCount");
                    NeedAuditCount = jsonResult.getInt("NeedAuditCount");
                    NoAudit = jsonResult.getString("NoAudit");
                    // "MyBusinessTripInfo" and "AuditList" hold JSON arrays encoded as strings, so
                    // each is read with getString and parsed a second time.
                    JSONArray jsonArrBusinessTrip = new JSONArray(jsonResult.getString("MyBusinessTripInfo"));
                    // Each element overwrites BusinessTripInfo, so only the last element of the
                    // array is shown; an empty array leaves the default item in place.
                    for (int i = 0; i < jsonArrBusinessTrip.length(); i++) {
                        JSONObject jsonObj = jsonArrBusinessTrip.getJSONObject(i);
                        BusinessTripItem businessTripItem = new BusinessTripItem();
                        String BusinessTripState = jsonObj.getString("BUSINESSTRIPSTATE");
                        businessTripItem.UserName = jsonObj.getString("USERNAME");
                        businessTripItem.UserPosition = jsonObj.getString("USERPOSITION");
                        businessTripItem.UserGroup = jsonObj.getString("USERGROUP");
                        businessTripItem.BusinessTripAddress = jsonObj.getString("BUSINESSTRIPADDRESS");
                        businessTripItem.BusinessTripReasons = jsonObj.getString("BUSINESSTRIPREASONS");
                        businessTripItem.BusinessTripDistanceType = jsonObj.getString("BUSINESSTRIPDISTANCETYPE");
                        businessTripItem.TripMode = jsonObj.getString("TRIPMODE");
                        businessTripItem.BusinessTripStartTime = jsonObj.getString("BUSINESSTRIPSTARTTIME");
                        businessTripItem.BusinessTripStartTimeWeekDay = jsonObj.getString("BUSINESSTRIPSTARTTIMEWEEKDAY");
                        businessTripItem.BusinessTripStartTimeDay = jsonObj.getString("BUSINESSTRIPSTARTTIMEDAY");
                        businessTripItem.ExpectEndTime = jsonObj.getString("EXPECTENDTIME");
                        businessTripItem.ExpectEndTimeWeekDay = jsonObj.getString("EXPECTENDTIMEWEEKDAY");
                        businessTripItem.ExpectEndTimeDay = jsonObj.getString("EXPECTENDTIMEDAY");
                        businessTripItem.BusinessTripTime = jsonObj.getString("BUSINESSTRIPTIME");
                        businessTripItem.SubmitInLat = jsonObj.getString("SUBMITINLAT");
                        businessTripItem.SubmitInLng = jsonObj.getString("SUBMITINLNG");
                        businessTripItem.SubmitCoordinate = jsonObj.getString("SUBMITCOORDINATE");
                        // strToDate with pattern 1 reformats the submit time to the date plus
                        // hours and minutes; parsing stops after the minutes, so trailing seconds
                        // are dropped.
                        businessTripItem.ApplySubmitTime = strToDate(jsonObj.getString("APPLYSUBMITTIME"),1);
                        businessTripItem.approvalIDGroup = jsonObj.getString("APPROVALIDGROUP");
                        businessTripItem.BusinessTripState = BusinessTripState;
                        // An empty refuse reason is replaced by a placeholder text.
                        businessTripItem.RefuseReason = jsonObj.getString("REFUSEREASON").equals("") ? "无理由" : jsonObj.getString("REFUSEREASON");
                        businessTripItem.BusinessTripTime = jsonObj.getString("BUSINESSTRIPTIME");
                        businessTripItem.ID = jsonObj.getString("ID");
                        businessTripItem.approvalID = jsonObj.getString("APPROVALID");
                        BusinessTripInfo = businessTripItem;
                    }
                    // The audit array is read only when AuditCount is positive. Its entries are
                    // appended to AuditList in server order, which initAuditList follows when
                    // drawing rows.
                    if (AuditCount > 0) {
                        JSONArray jsonArrAuditList = new JSONArray(jsonResult.getString("AuditList"));
                        for (int i = 0; i < jsonArrAuditList.length(); i++) {
                            JSONObject jsonObj = jsonArrAuditList.getJSONObject(i);
                            AuditListItem auditItem = new AuditListItem();
                            auditItem.ApprovalID = jsonObj.getInt("APPROVALID");
                            auditItem.ApprovalName = jsonObj.getString("APPROVALNAME");
                            auditItem.ApprovalTime = jsonObj.getString("APPROVALTIME");
                            auditItem.IsPass = jsonObj.getInt("ISPASS");
                            auditItem.Opinion = jsonObj.getString("OPINION");
                            AuditList.add(auditItem);
                        }
                    }
                    // Set only after every field was read, so a partial parse still counts as a
                    // failure.
                    serverPositive = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!serverPositive) {
            searchHandler.sendEmptyMessage(2);
        } else {
            searchHandler.sendEmptyMessage(0);
            Message msg = searchHandler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        }

    }

    /**
     * searchHandler handles three codes. 0 shows the spinner. 1 fills the views from
     * BusinessTripInfo and builds the timeline. 2 only dismisses the spinner after a failed load.
     */
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        mainPd.show();
                        break;
                    case 1:
                        // The mock-location check runs only while no warning is showing, so it
                        // never replaces the device-mismatch text; when it fires, it also hides
                        // the submit button.
                        if (txtInvalidInfo.getVisibility() == View.GONE) {
                            if (ToolHelper.getCanMockPosition(getApplicationContext())) {
                                txtInvalidInfo.setText("系统检测到您手机上\"允许模拟位置\"功能已打开，请关闭后再进行操作！");
                                txtInvalidInfo.setVisibility(View.VISIBLE);
                                tv_Submit.setVisibility(View.GONE);
                            }
                        }
                        BusinessTripItem tripItem = BusinessTripInfo;
                        tv_UserName.setText(tripItem.UserName);
                        tv_UserPosition.setText(tripItem.UserPosition);
                        tv_UserGroup.setText(tripItem.UserGroup);
                        tv_BusinessTripAddress.setText(tripItem.BusinessTripAddress);
                        tv_BusinessTripReasons.setText(tripItem.BusinessTripReasons);
                        tv_BusinessTripDistanceType.setText(tripItem.BusinessTripDistanceType);
                        tv_TripMode.setText(tripItem.TripMode);
                        tv_BusinessTripStartTime.setText(tripItem.BusinessTripStartTime+" "+tripItem.BusinessTripStartTimeWeekDay);
                        tv_BusinessTripStartTimeDay.setText(tripItem.BusinessTripStartTimeDay);
                        // With no expected end, the start date and weekday are shown instead and
                        // the time defaults to "17:30". dateCompare(1) reads these two views, so
                        // such a trip counts as early up to and including 17:30 on its start day.
                        tv_ExpectTime.setText((tripItem.ExpectEndTime.equals("")?tripItem.BusinessTripStartTime + " "+tripItem.BusinessTripStartTimeWeekDay : tripItem.ExpectEndTime + " "+tripItem.ExpectEndTimeWeekDay));
                        tv_ExpectTimeDay.setText((tripItem.ExpectEndTimeDay.equals("")?"17:30" :tripItem.ExpectEndTimeDay ));
                        tv_ApplySumDay.setText(tripItem.BusinessTripTime);
                        String approvalIDs = tripItem.approvalIDGroup;
                        // '|' characters are removed from the approver id text before the lookup;
                        // an empty value shows a placeholder instead.
                        tv_ApprovalNameGroup.setText(approvalIDs.equals("") ? "无" : getUserName(approvalIDs.replace("|", "")));
                        tv_submitTime.setText(tripItem.ApplySubmitTime);
                        // The applicant is shown as the current user when the name equals the
                        // current user's real name, and by name otherwise.
                        tv_ApplyMessage.setText(tripItem.UserName.equals(CurrentUser.getUserRealName())? "你提交了申请。":tripItem.UserName + "提交了申请。");

                        // initAuditList adds views, so it runs here on the main thread. It comes
                        // after BusinessTripInfo is final because its closing banner reads the
                        // trip state.
                        initAuditList();
                        // Closes the spinner opened by message 0.
                        mainPd.dismiss();
                        break;
                    case 2:
                        mainPd.dismiss();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives positions from mLocClient, which only initMap creates, after it has set mBaiduMap;
     * so mBaiduMap is set whenever this runs.
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // 设置定位数据
            MyLocationData locData = new MyLocationData.Builder()
                    .direction(0)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            // Only the first location update moves the view, to the device position at zoom 18.
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude()
                );
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));
                MapStatusUpdate mapstatusupdate = MapStatusUpdateFactory.zoomTo(18.0f);
                mBaiduMap.animateMapStatus(mapstatusupdate);
            }
            // Overwritten on every update; the submit worker reads whichever position is current
            // when it builds the JSON.
            currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());

            Boolean isInRadius = false;
            // Each point in mPtArray is tested as a circle center with the user's sign-in radius,
            // stopping at the first hit; a coordinate of exactly 0 on either axis skips the test.
            if (currentMyLocation.latitude != 0 && currentMyLocation.longitude != 0) {
                for (LatLng companyPoint : mPtArray) {
                    isInRadius = SpatialRelationUtil.isCircleContainsPoint(companyPoint, CurrentUser.getUserSignInRadius(), currentMyLocation);
                    if (isInRadius) {
                        isInRadius = true;
                        break;
                    }
                }
            }

            // The address view is updated only for network-based location results, so GPS results
            // leave the previous address in place.
            if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
                mCurrentPosition.setText(location.getAddrStr());
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    @Override
    protected void onPause() {
        // mMapView is null until initMap runs, so the pause and resume calls reach the map only
        // once it exists.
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
     * Stops location updates before disabling the location layer and destroying the map, so no
     * position is handled after the map is gone; mMapView is then set to null.
     */
    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        if (mLocClient != null && mLocClient.isStarted())
            mLocClient.stop();
        // 关闭定位图层
        if (mBaiduMap != null)
            mBaiduMap.setMyLocationEnabled(false);
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        // markerIcon is created during construction, so it is present here.
        markerIcon.recycle();
        // A spinner still showing is dismissed as the activity goes away.
        if (mainPd != null)
            mainPd.dismiss();
        super.onDestroy();
    }

    /*
     * param:0开始时间和当前时间比较，1完结时间和预期完成时间比较
     * return 返回基准时间与当前时间比较的状态 true基准时间小于当前时间，false基准时间大于当前时间
     */
    private boolean dateCompare(int param) {
        // Builds "yyyy-MM-dd HH:mm" text from the time view and the first ten characters of the
        // date view, which holds the date followed by the weekday. For any other code the text
        // stays empty and the result is false.
        String compareTime = "";
        switch (param) {
            case 0:
                String day = tv_BusinessTripStartTimeDay.getText().toString();
                compareTime = tv_BusinessTripStartTime.getText().toString().substring(0, 10) + " " + day;
                break;
            case 1:
                String day2 = tv_ExpectTimeDay.getText().toString();
                compareTime = tv_ExpectTime.getText().toString().toString().substring(0, 10) + " " + day2;
                break;
            case 2:
                break;
            default:
                break;
        }

        if (compareTime == null || compareTime.equals(""))
            return false;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Formatting now and parsing it back drops the seconds and milliseconds, so the comparison
        // is by whole minute, and the same minute as the reference yields false.
        String currentgetDate = simpleDateFormat.format(Calendar.getInstance().getTime());

        Date currentData = null;
        Date dt1 = null;
        try {
            currentData = simpleDateFormat.parse(currentgetDate);
            dt1 = simpleDateFormat.parse(compareTime);
        } catch (Exception e) {
        }

        // Strictly greater: true only when the current minute is later than the reference minute.
        return currentData.getTime() - dt1.getTime() > 0;
    }

    /**
     * Looks up a single id and returns a placeholder name when the colleague is not in the local
     * database.
     */
    private String getUserNameSingle(int userID) {
        // get our user name from the db
        ColleagueInfo coll = DBManager.getInstance(this).queryColleagueByUserId(userID);
        if (coll != null)
            return coll.realName;
        else
            return "查无此人";
    }

    /**
     * Toggles the process container and swaps the arrow icon: up while the container is shown,
     * down while it is hidden.
     */
    public void showProcessClick(View view) {
        if (rl_ShowProcess.getVisibility() == View.GONE) {
            rl_ShowProcess.setVisibility(View.VISIBLE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
        } else {
            rl_ShowProcess.setVisibility(View.GONE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
        }
    }

    /**
     * Builds the approval timeline in ll_process. It adds a top divider, then, for each of the
     * AuditCount records, a row with the approval time and result text, a divider, a row with the
     * opinion and another divider. It ends with one banner chosen by the trip state.
     */
    private void initAuditList() {
        // Divider height in dp; dp2px converts it to pixels for the layout params.
        float width = 0.5f;
        TextView itemLineID = new TextView(this);
        RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                ToolHelper.dp2px(this, width));
        LayoutParams.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
        // Fixed id for the top divider; the per-record ids below are derived from n.
        itemLineID.setId(1111);
        itemLineID.setBackgroundColor(Color.parseColor("#dddddd"));
        ll_process.addView(itemLineID, LayoutParams);
        if (AuditCount > 0) {
            // Records are drawn in list order, with n starting at 1 so that every id derived from
            // n is positive.
            for (int n = 1; n <= AuditCount; n++) {
                //****************************每一个大点的布局start*****************************************************************//
                RelativeLayout relativeLayout = new RelativeLayout(this);
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                //**************************item************************************************************************//
                AuditListItem item = AuditList.get(n - 1);
                ImageView imageTime = new ImageView(this);
                // Views in the first row of each record use ids n, n*10 and n*100; for n = 1 they
                // get 1, 10 and 100.
                imageTime.setId(n * 1);
                LayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        ToolHelper.dp2px(this, 30));
                LayoutParams.setMargins(ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
                imageTime.setLayoutParams(LayoutParams);
                imageTime.setImageDrawable(getResources().getDrawable(R.drawable.time));

                relativeLayout.addView(imageTime);
                TextView ttv_time = new TextView(this);
                LayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                LayoutParams.setMargins(ToolHelper.dp2px(this, 30), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                ttv_time.setId(n * 10);
                ttv_time.setText(strToDate(item.ApprovalTime, 1));
                ttv_time.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
                if (item.IsPass == 1) {
                    ttv_time.setTextColor(Color.parseColor("#999999"));
                } else {
                    ttv_time.setTextColor(Color.parseColor("#999999"));
                }
                // Every text in the timeline uses 15 dp scaled by getFontScaleValue.
                ttv_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * getFontScaleValue(this));
                relativeLayout.addView(ttv_time, LayoutParams);
                TextView ttv_result = new TextView(this);
                LayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // IsPass 0 is rendered as approved and any other value as rejected; the color
                // below follows the same test.
                ttv_result.setText(item.ApprovalName + (item.IsPass == 0 ? "审批通过" : "驳回") + "了该申请。");
                ttv_result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * getFontScaleValue(this));
                ttv_result.setId(n * 100);
                ttv_result.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
                if (item.IsPass == 0) {
                    ttv_result.setTextColor(getResources().getColor(R.color.a_oa_round_color_punctual));
                } else {
                    ttv_result.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
                }
                relativeLayout.addView(ttv_result, LayoutParams);
                ll_process.addView(relativeLayout, relativeLayoutParams);

                TextView itemLine = new TextView(this);
                LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        ToolHelper.dp2px(this, width));
                LayoutParams.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                itemLine.setId(n * 1000);
                itemLine.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(itemLine, LayoutParams);

                RelativeLayout relativeLayout2 = new RelativeLayout(this);
                relativeLayout2.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams relativeLayoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeLayoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);

                ImageView imageTime2 = new ImageView(this);
                // Ids in the opinion row are n*11, n*101, n*110 and n*1001, e.g. 11, 101, 110 and
                // 1001 for n = 1. They are distinct within the row, which the RIGHT_OF rule below
                // depends on.
                imageTime2.setId((n * 10) + n);
                LayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        ToolHelper.dp2px(this, 30));
                LayoutParams.setMargins(ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
                imageTime2.setLayoutParams(LayoutParams);
                imageTime2.setImageDrawable(getResources().getDrawable(R.drawable.time));
                relativeLayout2.addView(imageTime2);


                ImageView imageUserIcon = new ImageView(this);
                imageUserIcon.setId((n * 100) + n);
                LayoutParams = new RelativeLayout.LayoutParams(
                        ToolHelper.dp2px(this, 20),
                        ToolHelper.dp2px(this, 20));
                LayoutParams.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
                LayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                imageUserIcon.setLayoutParams(LayoutParams);
                imageUserIcon.setImageDrawable(getResources().getDrawable(R.drawable.user));

                relativeLayout2.addView(imageUserIcon);

                TextView textView = new TextView(this);
                LayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                LayoutParams.setMargins(ToolHelper.dp2px(this, 58), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                LayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                textView.setId((n * 100) + (n * 10));
                textView.setText("意见：");
                textView.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
                textView.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * getFontScaleValue(this));
                relativeLayout2.addView(textView, LayoutParams);

                TextView opinionTextView = new TextView(this);
                LayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                LayoutParams.setMargins(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                LayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // Places the opinion after the label by the id the label was given just before.
                LayoutParams.addRule(RelativeLayout.RIGHT_OF, textView.getId());
                opinionTextView.setId((n * 1000) + n);
                opinionTextView.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
                opinionTextView.setText(item.Opinion);
                opinionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * getFontScaleValue(this));
                opinionTextView.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
                relativeLayout2.addView(opinionTextView, LayoutParams);

                ll_process.addView(relativeLayout2, relativeLayoutParams2);

                TextView itemLine2 = new TextView(this);
                itemLine2.setId((n * 1000) + (n * 10));
                LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        ToolHelper.dp2px(this, width));
                LayoutParams.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                itemLine2.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(itemLine2, LayoutParams);
                //****************************每一个大点布局的end****************************************************************************

            }
        }
        //****************************检验审核结果，布局设置start****************************************************************************
        //根据审批状态显示结果
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Only four state strings get a banner; any other state adds nothing after the records.
        String formState = BusinessTripInfo.BusinessTripState;

        String text = "";
        RelativeLayout endLayout = new RelativeLayout(this);
        endLayout.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
        TextView title = new TextView(this);
        title.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * getFontScaleValue(this));
        LayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                ToolHelper.dp2px(this, 30));
        LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        title.setId(1100);
        switch (formState) {
            case "审批中":
                // The conditional covers only the pending names. An empty NoAudit shows just the
                // placeholder, while a non-empty one shows the looked-up names followed by the
                // not-yet-approved text.
                text = NoAudit.equals("") ? "无" : getUserName(NoAudit.replace("|", "")) + "还未进行审批。";
                title.setText(text);
                title.setTextColor(Color.parseColor("#ffffff"));
                title.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
                endLayout.addView(title, LayoutParams);
                ll_process.addView(endLayout, relativeLayoutParams);
                break;
            case "审批通过":
                text = "该申请已通过审批。";
                title.setText(text);
                title.setTextColor(Color.parseColor("#ffffff"));
                title.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
                endLayout.addView(title, LayoutParams);
                ll_process.addView(endLayout, relativeLayoutParams);
                break;
            case "审批不通过":
                text = "该申请已被驳回。";
                title.setText(text);
                title.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
                title.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
                endLayout.addView(title, LayoutParams);

                ll_process.addView(endLayout, relativeLayoutParams);
                break;
            case "已完结":
                text = "该出差申请已完结。";
                title.setText(text);
                title.setTextColor(Color.parseColor("#ffffff"));
                title.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
                endLayout.addView(title, LayoutParams);
                ll_process.addView(endLayout, relativeLayoutParams);
                break;
        }
        //****************************检验审核结果，布局设置end****************************************************************************
    }

    /**
     * Normalizes a date text: n 0 keeps only the date, n 1 the date with hours and minutes.
     * Parsing with a ParsePosition reads a matching prefix and ignores the rest, so extra seconds
     * vanish. When nothing matches, parse returns null and formatting that null throws, which
     * inside initMyBusinessTripInfo ends in the failed-load path.
     */
    public String strToDate(String date, int n) {
        String parserFormat = "";

        switch (n){
            case 0:
                parserFormat = "yyyy-MM-dd";
                break;
            case 1:
                parserFormat = "yyyy-MM-dd HH:mm";
                break;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(parserFormat);
        ParsePosition position = new ParsePosition(0);
        Date strtodate = formatter.parse(date, position);
        String formatDate = formatter.format(strtodate);
        return formatDate;
    }

    /**
     * Created along with the activity instance and recycled in onDestroy.
     */
    BitmapDescriptor markerIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.icon_marka);

    /**
     * Computes advanceSum as the whole days from the start date to today, plus half-day
     * adjustments for the start time and the current hour. The start view holds the date followed
     * by the weekday, and parse reads only its leading yyyy-MM-dd part. A start two days ago at
     * 13:00 with the current time 15:00 gives 2 + 0.5 - 0.5 = 2.0; a start yesterday at 09:00 with
     * the current time 18:00 gives 1 + 1 = 2.0.
     */
    private void getDays() {
        String s = tv_BusinessTripStartTime.getText().toString();
        // An empty start view writes "0" to the applied total and returns without changing
        // advanceSum.
        if (s.equals("")) {
            tv_ApplySumDay.setText("0");
            return;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cd = Calendar.getInstance();
        // Today is formatted and parsed back so that both dates sit at midnight and their
        // difference is a whole number of days before the division.
        String currentgetDate = simpleDateFormat.format(cd.getTime());

        Date today = null;
        Date tripStart = null;
        try {
            today = simpleDateFormat.parse(currentgetDate);
            tripStart = simpleDateFormat.parse(s);
        } catch (Exception e) {
        }
        long todayMillis = today.getTime();
        long tripStartMillis = tripStart.getTime();

        long diff = todayMillis - tripStartMillis;

        // Integer division by the milliseconds in a day gives the full days between the two dates.
        long days = diff / (1000 * 60 * 60 * 24);

        double amStart = 0;
        double pmStart = 0;
        double amEnd = 0;
        double pmEnd = 0;

        // Only a start time of "13:00" subtracts half a day; "09:00" or any other time subtracts
        // nothing, and pmStart stays 0 in every branch.
        if (tv_BusinessTripStartTimeDay.getText().equals("09:00")) {
            amStart = 0;
            pmStart = 0;
        } else if (tv_BusinessTripStartTimeDay.getText().equals("13:00")) {
            amStart = 0.5;
        } else {
            amStart = 0;
            pmStart = 0;
        }

        int hour = cd.get(Calendar.HOUR_OF_DAY);//获取当前小时 
        // The current hour sets the end credit: before 12 adds 0, 12 to 16 adds 0.5, and 17 or
        // later adds a full day.
        if (hour >= 0 && hour < 12) {
            amEnd = 0;
        } else if (hour >= 12 && hour < 17) {
            amEnd = 0.5;
            pmEnd = 0;
        } else if (hour >= 17) {
            amEnd = 1;
        }

        // The sum is rounded to one decimal through df and parsed back, so 2.0 stays 2.0 and 0
        // becomes 0.0.
        advanceSum = Double.valueOf(df.format((double) days + amEnd - amStart + pmEnd - pmStart));
    }
}
