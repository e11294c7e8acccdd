/*
 * Shows a Baidu map of the device's position and lets the user report a lift's id and name
 * together with that position to the server. The location-permission grant starts map setup, and a
 * denial closes the screen. Once set up, the location client sends a fix about every second. The
 * listener runs on the UI thread, moves the marker and rewrites currentMyLocation and
 * positionName. The report button reads those two fields, posts them with the typed id and name,
 * and shows a success or failure toast based on the server's JSON "Result" flag.
 */
package net.pelvonia.android.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

import net.pelvonia.android.baiduai.face.utils.Config;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.oa.R;

import org.json.JSONObject;

public class LiftLocationReportActivity extends BaseActivity {

    private TextureMapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * Null until the first fix arrives, then replaced by each later fix, so a report always
     * carries the latest position seen.
     */
    private LatLng currentMyLocation;
    /**
     * Only network and GPS fixes write this, so it stays null while neither has arrived. With
     * org.json, putting a null value drops the key, and the request then has no "pname" field.
     */
    private String positionName;
    private ImageButton btnReport;
    private EditText liftIdText;
    private EditText liftNameText;
    private ProgressDialog mainPd;
    /**
     * Set to false by the first fix only, so the camera is recentred once and later fixes move
     * just the marker, leaving the user's pans and zooms alone.
     */
    private boolean isFirstLoc = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_lift_location_report);

        // Views and the button are wired first because they do not depend on the map; the map is
        // only created after the permission request in initData succeeds.
        this.initView();
        this.initData();
    }

    private void initView() {
        //返回按钮
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiftLocationReportActivity.this.finish();
            }
        });

        this.liftIdText = (EditText) this.findViewById(R.id.et_liftid);
        this.liftNameText = (EditText) this.findViewById(R.id.et_liftname);

        this.mainPd = new ProgressDialog(this);
        this.mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mainPd.setMessage("正在上报...");
        // Not cancelable, so the spinner blocks the screen until a callback or the catch below
        // dismisses it.
        this.mainPd.setCancelable(false);

        // One client is created per activity and shared by every tap on the report button.
        final OkHttpClient client = new OkHttpClient();
        btnReport = (ImageButton) this.findViewById(R.id.btnReport);
        btnReport.setOnTouchListener(ToolHelper.TouchDark);
        this.btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the first location fix leaves currentMyLocation null. The put below
                // then throws, and the catch dismisses the progress dialog and shows the failure toast.
                try {
                    final String liftId = liftIdText.getText().toString();
                    final String liftName = liftNameText.getText().toString();
                    //检查数据有效性
                    if (TextUtils.isEmpty(liftId)) {
                        Toast.makeText(LiftLocationReportActivity.this,
                                "电梯编号不能为空！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (TextUtils.isEmpty(liftName)) {
                        Toast.makeText(LiftLocationReportActivity.this,
                                "电梯名称不能为空！", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if(mainPd != null)
                        mainPd.show();

                    // Builds the endpoint as apiServer plus the handler path, with the access key
                    // and current user id as the key and uid query parameters.
                    String reportLiftServiceUrl = String.format(Locale.getDefault(),
                            "%s/MobileClientAjaxServices/SendCurrentLiftLocationHandler.ashx?key=%s&uid=%s",
                            Config.apiServer,
                            ConfigHelper.getAppClientAccessServerKey(),
                            CurrentUser.getUserId());

                    //封装参数
                    JSONObject postObject = new JSONObject();
                    // All five values go in as strings, and lat and lng are turned to text first,
                    // so a latitude of 24.88 is sent as "24.88".
                    postObject.put("liftId", liftId);
                    postObject.put("liftName", liftName);
                    postObject.put("pname", LiftLocationReportActivity.this.positionName);
                    postObject.put("lat", String.valueOf(LiftLocationReportActivity.this.currentMyLocation.latitude));
                    postObject.put("lng", String.valueOf(LiftLocationReportActivity.this.currentMyLocation.longitude));

                    // The whole JSON text travels as a single form-encoded field named
                    // positionLiftParam, not as separate form fields.
                    RequestBody formBody = new FormEncodingBuilder()
                            .add("positionLiftParam", postObject.toString())
                            .build();

                    //创建请求
                    Request request = new Request.Builder().url(reportLiftServiceUrl).post(formBody).build();

                    //提交请求
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(final Request request, IOException e) {
                            if(mainPd != null)
                                mainPd.dismiss();
                            e.printStackTrace();
                            LiftLocationReportActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LiftLocationReportActivity.this,
                                    "上报失败！", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(final Response response) throws IOException {
                            // If reading the body fails, the exception is only logged and body
                            // stays null, so the UI step below ends in the failure toast.
                            String body = null;
                            try {
                                body = response.body().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            final String serverReturnString = body;
                            LiftLocationReportActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(mainPd != null)
                                            mainPd.dismiss();

                                        JSONObject serverReturnObject = new JSONObject(serverReturnString);
                                        // Success needs a true Result. For example {"Result":true}
                                        // shows success, while {"Result":false}, {} or a body that
                                        // is not JSON falls through to the failure toast.
                                        if(serverReturnObject.has("Result") && serverReturnObject.getBoolean("Result")){
                                            Toast.makeText(LiftLocationReportActivity.this,
                                            "上报成功！", Toast.LENGTH_SHORT).show();
                                            // Returning here skips the shared failure toast below.
                                            return;
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    Toast.makeText(LiftLocationReportActivity.this,
                                    "上报失败！", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }catch (Exception e){
                    if(mainPd != null)
                        mainPd.dismiss();
                    Toast.makeText(LiftLocationReportActivity.this,
                            "上报失败！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The map depends on fine location, so a grant starts initMap and a denial closes the activity
     * rather than showing an empty map.
     */
    private void initData() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        PermissionsUtil.requestPermission(this, new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permissions) {
                //初始化百度地图
                initMap();
            }

            @Override
            public void permissionDenied(@NonNull String[] permissions) {
                //请求定位权限失败
                LiftLocationReportActivity.this.finish();
            }
        }, permission);
    }

    /**
     * Starts the location stream first and then sets up the map's gestures and the my-location
     * layer that the listener's fixes are drawn on.
     */
    private void initMap(){
        //获取地图控件引用
        mMapView = (TextureMapView) findViewById(R.id.mTexturemap);
        mBaiduMap = mMapView.getMap();

        //开始定位
        mLocationClient = new LocationClient(getApplicationContext());
        //声明LocationClient类
        mLocationClient.registerLocationListener(myListener);
        //注册监听函数

        LocationClientOption option = new LocationClientOption();
        option.setProdName(getString(R.string.app_name));
        option.setAddrType("all");
        option.setIsNeedAddress(true);
        option.setIsNeedLocationDescribe(true);
        option.setNeedDeviceDirect(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        // Fixes come back in bd09ll, the same system the Baidu map draws in, so the marker lines
        // up with the map and the reported lat and lng are bd09ll values.
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
        option.setScanSpan(1000);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        option.setOpenGps(true);//可选，默认false,设置是否使用gps
        option.setLocationNotify(true);//可选，默认false，设置是否当gps有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(false);//可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认杀死
        option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        option.setWifiCacheTimeOut(5 * 60 * 1000);//可选，如果设置了该接口，首次启动定位时，会先判断当前WiFi是否超出有效期，若超出有效期，会先重新扫描WiFi，然后定位
        option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤gps仿真结果，默认需要
        mLocationClient.setLocOption(option);
        // After start, fixes keep arriving at the scan span until onDestroy stops the client.
        mLocationClient.start();

        //百度地图设置
        UiSettings uiSettings = mBaiduMap.getUiSettings();
        uiSettings.setCompassEnabled(true);//指南针
        uiSettings.setOverlookingGesturesEnabled(false);//俯视手势
        uiSettings.setRotateGesturesEnabled(true);//旋转手势
        uiSettings.setScrollGesturesEnabled(true);//滑动手势
        uiSettings.setZoomGesturesEnabled(true);//变比手势

        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);//地图类型，正常模式
        mBaiduMap.setMyLocationEnabled(true);//设置自己的地图可见
        mBaiduMap.setIndoorEnable(true);//设置是否为室内模式

        //定位的小箭头图标
        MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
        mBaiduMap.setMyLocationConfiguration(config);
    }

    @Override
    protected void onPause() {
        //页面暂停时，让地图也暂停
        if (mMapView != null)
            mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        //页面恢复时，让地图也恢复
        if (mMapView != null)
            mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stopping the client first ends the fix callbacks that write into mBaiduMap before the
        // map is torn down.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
        //关闭定位图层
        if (mBaiduMap != null)
            mBaiduMap.setMyLocationEnabled(false);
        if (mMapView != null) {
            mMapView.onDestroy();
            // Cleared so that later null checks skip the destroyed view.
            mMapView = null;
        }
        super.onDestroy();
    }

    /**
     * Null until initMap runs, which is why onDestroy checks it before stopping.
     */
    public LocationClient mLocationClient = null;

    private MyLocationListener myListener = new MyLocationListener();

    /**
     * 实现定位回调
     */
    private class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(final BDLocation location) {
            // Every fix is handled on the UI thread, the same thread that runs the report click.
            // So map calls and the writes to currentMyLocation and positionName never race with
            // the click that reads them.
            LiftLocationReportActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //定义自己位置点
                        final MyLocationData locData = new MyLocationData.Builder()
                                .direction(0).latitude(location.getLatitude())
                                .longitude(location.getLongitude()).build();

                        mBaiduMap.setMyLocationData(locData);

                        currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        //定位一次
                        if (isFirstLoc) {
                            isFirstLoc = false;
                            //第一次定位时，将地图位置移动到当前位置
                            MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLng(currentMyLocation);
                            mBaiduMap.setMapStatus(u1);
                            // The map jumps to the position at once and then animates to zoom
                            // level 18.
                            MapStatusUpdate u5 = MapStatusUpdateFactory.zoomTo(18);
                            mBaiduMap.animateMapStatus(u5);
                        }

                        //网络定位成功
                        if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                            positionName =  location.getAddrStr() + "(" + location.getLocationDescribe() + ")";
                        }//GPS定位成功
                        else if (location.getLocType() == BDLocation.TypeGpsLocation){
                            positionName = location.getLocationDescribe();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

    }
}
