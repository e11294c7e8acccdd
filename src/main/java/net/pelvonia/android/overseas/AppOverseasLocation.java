/*
 * Shows two points of an application on a Baidu map: the applied-for location and the location
 * where the application was submitted. The caller passes coordinates, labels and dates as intent
 * extras. An empty latitude or longitude falls back to the company coordinates from resources.
 * onCreate centers the map on the applied location and draws both points through renderOverlay and
 * addOverlayValidPoint. It fills the text views and then sends message 1 to dismiss the loading
 * dialog. The activity lifecycle callbacks are forwarded to the MapView, and two click methods
 * re-center the map on either point.
 */
package net.pelvonia.android.overseas;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class AppOverseasLocation extends BaseActivity {
    private final static String TAG = AppOverseasLocation.class.getSimpleName();

    //控件
    private ProgressDialog pdg;


    //类变量（全局变量）
    private String type;
    /**
     * These "无" defaults are replaced in onCreate by the extras, where Bundle.getString gives null
     * for a missing key.
     */
    private String EndTime = "无"; //预计结束时间
    private String applySubmitDate; //申请提交日期
    /**
     * Coordinates arrive as strings and are parsed with Float.parseFloat each time they are used,
     * so an unparsable value throws there.
     */
    private String InLat; //DB的lat
    private String InLng; //DB的lng
    private String Coordinate = "无";  //预计开始经纬度
    private String SubmitInLat;  //提交申请lat
    private String SubmitInLng;  //提交申请lng
    private String SubmitCoordinate = "无";  //提交申请经纬度
    private String Address = "无";  //预计开始地址




    //文本框
    private TextView tv_Coordinate ;    //预计开始经纬度
    private TextView tv_SubmitCoordinate;   //申请提交经纬度
    private TextView tv_EndTime;    //预计结束时间
    private TextView tv_Address;    //预计开始地址
    private TextView tv_ApplySubmitDate;    //申请提交时间


    // 地图类变量
    private MapView mMapView;
    private BaiduMap mBaiduMap;

    /**
     * Every point drawn by addOverlayValidPoint is appended here, in render order: the applied
     * location first, then the submit location.
     */
    private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();


    // 定义图片
    BitmapDescriptor bdA = BitmapDescriptorFactory
            .fromResource(R.drawable.icon_mark_boy);



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_overseas_location);


        // 实例化文本框
        tv_Coordinate = (TextView)findViewById(R.id.tv_overSeasCoordinate);
        tv_SubmitCoordinate =(TextView)findViewById(R.id.tv_overSeasSubmitCoordinate);
        tv_EndTime = (TextView)findViewById(R.id.tv_overSeasEndTime) ;
        tv_Address = (TextView)findViewById(R.id.tv_overSeasAddress);
        tv_ApplySubmitDate = (TextView)findViewById(R.id.tv_ApplySubmitDate);


        // loading对话框
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在获取数据，请稍候...");
        pdg.setCancelable(false);
        // The dialog is shown synchronously, and onCreate's final message 1 dismisses it once the
        // map and texts are set up.
        pdg.show();


        // 获取传递过来的参数
        Bundle bd = this.getIntent().getExtras();
        type = bd.getString("type");
        InLat = bd.getString("InLat");
        InLng = bd.getString("InLng");
        Coordinate = bd.getString("Coordinate");
        SubmitInLat = bd.getString("SubmitInLat");
        SubmitInLng = bd.getString("SubmitInLng");
        SubmitCoordinate = bd.getString("SubmitCoordinate");
        EndTime = bd.getString("EndTime");
        Address = bd.getString("Address");
        applySubmitDate = bd.getString("applySubmitDate");

        //判空，防出错
        if(InLat.isEmpty() || InLng.isEmpty())
        {
            // If either coordinate of the applied location is empty, both are replaced together,
            // so a point never mixes a real latitude with the company longitude.
            InLat = getString(R.string.app_company_lat);
            InLng = getString(R.string.app_company_lng);
        }
        if(SubmitInLat.isEmpty() || SubmitInLng.isEmpty())
        {
            // The submit location gets the same all-or-nothing fallback independently, so both
            // markers can end up on the company coordinates.
            SubmitInLat = getString(R.string.app_company_lat);
            SubmitInLng = getString(R.string.app_company_lng);
        }



        ImageButton ib = (ImageButton) findViewById(R.id.btn_back);
        ib.setOnTouchListener(ToolHelper.TouchDark);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        // 获取地图控件
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        //设置地图模式
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        //设置最大和最小缩放等级
        mBaiduMap
                .setMaxAndMinZoomLevel(
                        20,
                        10
                );

        // The map starts centered on the applied location. The zoom animation to 18 falls inside
        // the 10 to 20 range set just above.
        LatLng cenpt = new LatLng(
                Float.parseFloat(InLat),
                Float.parseFloat(InLng));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18.0f);
        mBaiduMap.animateMapStatus(msu);

        // 设置地图界面控件
        UiSettings mUiSettings = mBaiduMap.getUiSettings();
        mUiSettings
                .setCompassEnabled(
                        true
                ); //显示罗盘
        mUiSettings
                .setOverlookingGesturesEnabled(
                        false
                ); //不允许双指下拉改变视角
        mUiSettings
                .setRotateGesturesEnabled(
                        true
                ); //允许转动地图
        mUiSettings
                .setScrollGesturesEnabled(
                        true
                ); //允许拖拽地图
        mUiSettings
                .setZoomGesturesEnabled(
                        true
                ); //允许缩放地图

        // 添加图层
        renderOverlay();


        //文本赋值
        tv_Coordinate.setText(Coordinate);    //预计开始经纬度
        tv_SubmitCoordinate.setText(SubmitCoordinate);  //申请提交经纬度
        tv_EndTime.setText(EndTime);  //预计结束时间
        tv_Address.setText(Address);   //预计开始地址
        tv_ApplySubmitDate.setText(applySubmitDate);   //申请提交时间

        // Message 1 is the only message this activity sends, and it is handled after onCreate
        // returns, when the main looper processes it.
        searchListHandler.sendEmptyMessage(1);
    }

    // 百度地图生命周期设置
    @Override
    protected void onPause() {
        // 在activity执行onPause时执行mMapView. onPause ()
        mMapView.onPause();
        // The map is paused before the superclass and resumed before it too, keeping the MapView
        // in step with the activity.
        super.onPause();
    }

    @Override
    protected void onResume() {
        // 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // 在activity执行onDestroy时执行mMapView.onDestroy()，并回收图标资源
        mMapView.onDestroy();
        // The marker bitmap is shared by both markers and is recycled only after the map itself is
        // destroyed.
        bdA.recycle();
        super.onDestroy();
    }

    //消息处理
    @SuppressLint("HandlerLeak")
    private Handler searchListHandler = new Handler() {
        public void handleMessage(Message msg) {

            // Messages 1 and 2 do the same thing; only message 1 is sent, so the dialog is always
            // dismissed once onCreate finishes.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {

                    case 0:
                        pdg.show();
                        break;
                    case 1:
                        pdg.dismiss(); // 请求数据成功，取消Loading对话框
                        break;
                    case 2:
                        pdg.dismiss();
                        break;
                }
            }

            super.handleMessage(msg);

        }
    };


    /**
     * 在地图上添加点图层
     */
    private void addOverlayValidPoint(Float Lat, Float Lng, int num) {
        // num 0 marks the submit location. Any other num uses type: "0" labels an overseas
        // assignment and "1" a business trip. Any other type keeps the "未明确位置" label.
        String title = "未明确位置";
        if(num ==0) //提交申请时的位置
        {
            title = "提交位置";
        }
        else
        {
            if(type.equals("0")) //申请外派位置
            {
                title = "外派位置";
            }
            else if(type.equals("1")){
                title = "出差位置";
            }
        }
        // The coordinates pass through float before being widened to double, so the marker has
        // only float precision.
        double mloat = Lat.floatValue();
        double mlon = Lng.floatValue();

        LatLng point = new LatLng(
                mloat,
                mlon);
        mPtArray.add(point);
        // 构建Marker图标

        Bundle bundle = new Bundle();
        // The marker carries an empty bundle as extra info and a high zIndex so it draws above the
        // circle and the dot.
        OverlayOptions option = new MarkerOptions().position(point)
                .icon(bdA).extraInfo(bundle).zIndex(10000);
        // 在地图上添加Marker，并显示
        mBaiduMap.addOverlay(option);
        // The circle's radius is the current user's sign-in radius, so it shows the area that
        // counts as being at this point.
        OverlayOptions ooCircle = new CircleOptions().center(point)
                .fillColor(0x99DEEBEF).radius(CurrentUser.getUserSignInRadius())
                .stroke(new Stroke(2, 0xAA6BA6F7));
        mBaiduMap.addOverlay(ooCircle);
        OverlayOptions ooDot = new DotOptions().center(point).radius(6)
                .color(0x996BA6F7);
        mBaiduMap.addOverlay(ooDot);
        // The label sits 0.0002 degrees of latitude south of the point, about 22 m at 111 km per
        // degree, so it does not cover the marker.
        LatLng p = new LatLng(
                Lat-0.0002,
                Lng);
        // The two labels differ only in font color, which is what tells the submit point apart
        // from the applied point on the map.
        if(num==0)
        {

            OverlayOptions ottn = new TextOptions().bgColor(0x99DEEBEF).fontSize(24)
                    .fontColor(0xFF00FF00).text(title).position(p);
            mBaiduMap.addOverlay(ottn);
        }
        else
        {
            OverlayOptions ottn = new TextOptions().bgColor(0x99DEEBEF).fontSize(24)
                    .fontColor(0xFFFF0000).text(title).position(p);
            mBaiduMap.addOverlay(ottn);
        }




    }

    private void renderOverlay() {
        // The applied location is drawn with num 1 and the submit location with num 0, which picks
        // each one's title and label color.
        addOverlayValidPoint(Float.parseFloat(InLat),
                Float.parseFloat(InLng),1);
        addOverlayValidPoint(Float.parseFloat(SubmitInLat),
                Float.parseFloat(SubmitInLng),0);
    }
    //回到提交申请位置
    public void onSubmitCoordinatelick(View V)
    {
        // This method takes a View argument, the signature a layout onClick attribute needs. It
        // re-centers on the submit point with the same zoom 18 animation as onCreate.
        LatLng cenpt = new LatLng(
                Float.parseFloat(SubmitInLat),
                Float.parseFloat(SubmitInLng));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18.0f);
        mBaiduMap.animateMapStatus(msu);
    }
    //回到外派/出差位置
    public void onCoordinatelick(View V)
    {
        // This re-centers on the applied location, the same point that onCreate starts on.
        LatLng cenpt = new LatLng(
                Float.parseFloat(InLat),
                Float.parseFloat(InLng));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18.0f);
        mBaiduMap.animateMapStatus(msu);

    }
}
