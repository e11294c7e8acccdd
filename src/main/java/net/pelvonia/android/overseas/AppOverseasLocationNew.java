/*
 * Shows one submitted location on a Baidu map, with its coordinate text, address and submit time,
 * all read from the launching Intent's extras. onCreate falls back to the app_company_lat/lng
 * string resources when either coordinate is null or empty, centres the map there, and calls
 * renderOverlay, which draws the single point through addOverlayValidPoint. A non-cancelable
 * progress dialog is shown during setup and dismissed by the handler when the message sent at the
 * end of onCreate is processed. onSubmitCoordinatelick re-centres the map on the point afterwards.
 */
package net.pelvonia.android.overseas;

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
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class AppOverseasLocationNew extends BaseActivity {

	private static final String TAG = "AppOverseasLocationNew";
	/**
	 * Decimal coordinate strings parsed with Float.parseFloat wherever they are used; after
	 * onCreate they always hold either the extras' values or the resource fallback.
	 */
	private String SubmitInLat = "";
	private String SubmitInLng = "";
	/**
	 * Read from the extras and compared with "0" and "1" to pick the label of a marker whose
	 * markerType is not 0.
	 */
	private String type;
	
	private String Address = "无";
	private String SubmitCoordinate = "无";
	
	private String ApplySubmitTime;
	private TextView tv_SubmitCoordinate;
	
	private TextView tv_Address;
	private TextView tv_ApplySubmitDate;
	private ProgressDialog pdg;
	
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	
	private ArrayList<LatLng> mPtArray=new ArrayList<LatLng>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_overseas_location_new);
		
		tv_SubmitCoordinate = (TextView) findViewById(R.id.tv_overSeasSubmitCoordinate);
		
		tv_Address = (TextView) findViewById(R.id.tv_overSeasAddress);
		tv_ApplySubmitDate= (TextView) findViewById(R.id.tv_ApplySubmitDate);
		
		pdg = new ProgressDialog(AppOverseasLocationNew.this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在获取数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();
		
		Bundle extra = this.getIntent().getExtras();
		type = extra.getString("type");
		SubmitInLat = extra.getString("SubmitInLat");
		SubmitInLng = extra.getString("SubmitInLng");
		SubmitCoordinate = extra.getString("SubmitCoordinate");
		
		Address = extra.getString("Address");
		ApplySubmitTime = extra.getString("ApplySubmitTime");
		// Null is tested before isEmpty, and || short-circuits, so a missing extra falls back
		// instead of throwing; one bad half replaces the whole pair, e.g. lat "25.04" with lng
		// null takes both values from the resources.
		if ((SubmitInLat==null)||(SubmitInLng==null)
				||SubmitInLat.isEmpty() || SubmitInLng.isEmpty()){
			SubmitInLat = getString(R.string.app_company_lat);
			SubmitInLng = getString(R.string.app_company_lng);
		}
		
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
        //取消  
		btn_back.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        	
        		finish();
        	}
        });
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);// 普通地图
		// Zoom is clamped to 10..20; the level 18 used below lies inside that range.
		mBaiduMap.setMaxAndMinZoomLevel((float) 20.0, (float) 10.0);  
		
		LatLng latlng;
		// The centre is set at once, then only the zoom to 18 is animated around it.
		latlng= new LatLng(Float.parseFloat(SubmitInLat), Float.parseFloat(SubmitInLng));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(latlng));
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18f);
		mBaiduMap.animateMapStatus(msu);
		
		//设置地图界面
		UiSettings mUiSettings = mBaiduMap.getUiSettings();
		mUiSettings.setCompassEnabled(true);//设置是否显示指南针
		mUiSettings.setOverlookingGesturesEnabled(false);//设置俯视手势
		mUiSettings.setRotateGesturesEnabled(true);//设置旋转手势(即是否可以拖动旋转地图) true为支持
		mUiSettings.setScrollGesturesEnabled(true);//设置拖动手势(即是否可以拖动移动地图) true为打开
		mUiSettings.setZoomGesturesEnabled(true);//设置缩放手势(即是否可以缩放地图) true为打开
		
		renderOverlay();
		tv_SubmitCoordinate.setText(SubmitCoordinate);
		
		tv_Address.setText(Address);
		tv_ApplySubmitDate.setText(ApplySubmitTime);
		// Handled only after onCreate returns, since the Handler is bound to the main looper; case
		// 1 dismisses the dialog shown above.
		searchListHandler.sendEmptyMessage(1);    
	}
	/**
	 * Maps message codes to the dialog: 0 shows it, 1 and 2 dismiss it; only code 1 is sent in
	 * this class.
	 */
	private Handler searchListHandler = new Handler(){
        public void handleMessage(Message msg) {
        	if (!Thread.currentThread().isInterrupted()){
        		switch (msg.what){
        		case 0:
        			// 显示
        			pdg.show();
        			break;
        		case 1:   		
        			pdg.dismiss();
        			break;    		
        		case 2:
        			// 隐藏
        			pdg.dismiss();
        			break;
        		}
        	}
        	super.handleMessage(msg);
        }
    };
	/**
	 * The map view gets the Activity's pause and resume so its rendering follows the screen's
	 * visibility.
	 */
	@Override  
    protected void onPause() {  
        // MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()  
        mMapView.onPause();  
        super.onPause();  
    }  
	@Override  
    protected void onResume() {  
        // MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()  
        mMapView.onResume();
        super.onResume();
    }  
	
	@Override
	protected void onDestroy() {
		// MapView的生命周期与Activity同步，当activity销毁时需调用MapView.onDestroy()
		mMapView.onDestroy();
		bdA.recycle();
		super.onDestroy();
	}
	
	/**
	 * One marker bitmap shared by every marker this Activity adds.
	 */
	BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_boy);
	/**
	 * markerType 0 labels the point as submitted, in green; otherwise type "0" gives the
	 * dispatched label, "1" the business-trip label and any other value the unspecified label, all
	 * in red.
	 */
	private void addOverlayValidPoint(Float latFloat, Float lngFloat,int markerType) {
		String str="";
		if(markerType==0)
			str="提交位置";
		
		else
			if(type.equals("0"))
			str="外派位置";
			else
				if(type.equals("1")) 
					str="出差位置";
				else
					str="未明确位置";
		// Widened from float, so these hold only float precision, about seven significant digits.
		double overSeasLat = latFloat.floatValue();  
		double overSeasLng = lngFloat.floatValue(); 
		
		LatLng p1 = new LatLng(overSeasLat,overSeasLng);
		mPtArray.add(p1);
		// Empty bundle attached as the marker's extra info; nothing is put into it.
		Bundle b1 = new Bundle();
		MarkerOptions option1 = new MarkerOptions()
		.position(p1)
		.icon(bdA)
		.extraInfo(b1)
		.zIndex(10000);
		mBaiduMap.addOverlay(option1);
		
		//创建CircleOptions对象  
		//定义CircleOptions对象圆
		CircleOptions cc = new CircleOptions();
		//圆心为点p1
		cc.center(p1);
		//圆需要填充的颜色  
		cc.fillColor(0x99DEEBEF);
		//圆半径  
		cc.radius(CurrentUser.getUserSignInRadius());
		//圆边界宽度和颜色  
		cc.stroke(new Stroke(2, 0xAA6BA6F7));
		mBaiduMap.addOverlay(cc);
		DotOptions dot = new DotOptions().center(p1).radius(6).color(0x996BA6F7);
		mBaiduMap.addOverlay(dot);
		
		// The label sits 0.0002 degrees of latitude south of the point, below the marker; e.g.
		// latitude 25.0400 puts the label at 25.0398.
		double overSeasLatd = latFloat.floatValue();    
		overSeasLatd= overSeasLatd - 0.0002;
		double overSeasLngd = lngFloat.floatValue();
		LatLng overSeasLatlng = new LatLng(overSeasLatd, overSeasLngd);
		
		TextOptions ooText;
		if(markerType==0){
			ooText = new TextOptions().bgColor(0x99DEEBEF)
					.fontSize(24)
					.fontColor(0xFF00FF00)
					.text(str)
					.position(overSeasLatlng);
		}else{
			
			ooText = new TextOptions().bgColor(0x99DEEBEF)
					.fontSize(24)
					.fontColor(0xffff0000)
					.text(str)
					.position(overSeasLatlng);
		}
			
		mBaiduMap.addOverlay(ooText);
	}
	private void renderOverlay() {
		// Only the submitted point is drawn, with markerType 0.
		addOverlayValidPoint( Float.parseFloat(SubmitInLat), Float.parseFloat(SubmitInLng) ,0);
	}
	//点击了提交坐标
	public void onSubmitCoordinatelick(View v) {
		LatLng latlng;
		// Re-centres on the point with the same centre-then-zoom steps as onCreate; the method has
		// the public (View) form that a layout onClick attribute requires.
		latlng= new LatLng(Float.parseFloat(SubmitInLat), Float.parseFloat(SubmitInLng));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(latlng));
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18f);
		mBaiduMap.animateMapStatus(msu);
	}
	
	
}
