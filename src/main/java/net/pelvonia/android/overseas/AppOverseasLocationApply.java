/*
 * Shows, on a Baidu map, the dispatched location and the submitted location of one application,
 * along with the text details passed in through the launching Intent's extras. onCreate reads the
 * extras. For any coordinate pair with an empty half it falls back to the app_company_lat/lng
 * string resources. It then centres the map on the dispatched point and calls renderOverlay, which
 * runs addOverlayValidPoint once per point to draw a marker, a radius circle, a centre dot and a
 * label. A progress dialog is shown at the start of onCreate and dismissed through the handler
 * once the message posted at its end is processed, and two click methods later re-centre the map
 * on either point.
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

public class AppOverseasLocationApply extends BaseActivity {

	private static final String TAG = "AppOverseasLocationApply";
	/**
	 * Coordinates arrive as decimal strings and are parsed with Float.parseFloat each time they
	 * are used, so they must hold a number after the fallback in onCreate; the In pair is the
	 * dispatched point and the SubmitIn pair the submitted point.
	 */
	private String overSeasInLat;
	private String overSeasInLng;
	private String overSeasSubmitInLat;
	private String overSeasSubmitInLng;
	
	private String overSeasAddress = "无";
	private String overSeasCoordinate = "无";
	private String overSeasSubmitCoordinate = "无";
	
	private String overSeasEndTime = "无";
	private String applySubmitDate;
	private TextView tv_overSeasCoordinate;
	private TextView tv_overSeasSubmitCoordinate;
	private TextView tv_overSeasEndTime;
	private TextView tv_overSeasAddress;
	private TextView tv_ApplySubmitDate;
	private ProgressDialog pdg;
	
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	
	private ArrayList<LatLng> mPtArray=new ArrayList<LatLng>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_overseas_location);
		
		tv_overSeasCoordinate = (TextView) findViewById(R.id.tv_overSeasCoordinate);
		tv_overSeasSubmitCoordinate = (TextView) findViewById(R.id.tv_overSeasSubmitCoordinate);
		tv_overSeasEndTime = (TextView) findViewById(R.id.tv_overSeasEndTime);
		tv_overSeasAddress = (TextView) findViewById(R.id.tv_overSeasAddress);
		tv_ApplySubmitDate= (TextView) findViewById(R.id.tv_ApplySubmitDate);
		
		// Not cancelable, so the screen stays blocked until the handler dismisses it after
		// onCreate returns and the posted message is handled.
		pdg = new ProgressDialog(AppOverseasLocationApply.this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在获取数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();
		
		Bundle extra = this.getIntent().getExtras();
		overSeasInLat = extra.getString("overSeasInLat");
		overSeasInLng = extra.getString("overSeasInLng");
		overSeasCoordinate = extra.getString("overSeasCoordinate");
		
		overSeasSubmitInLat = extra.getString("overSeasSubmitInLat");
		overSeasSubmitInLng = extra.getString("overSeasSubmitInLng");
		overSeasSubmitCoordinate = extra.getString("overSeasSubmitCoordinate");
		
		overSeasEndTime = extra.getString("overSeasEndTime");
		overSeasAddress = extra.getString("overSeasAddress");
		applySubmitDate = extra.getString("applySubmitDate");
		// An empty latitude or longitude replaces both values of the pair, so a pair always comes
		// from one source; e.g. lat "" with lng "102.7" takes both values from the resources.
		if (overSeasInLat.isEmpty() || overSeasInLng.isEmpty()) {
			overSeasInLat = getString(R.string.app_company_lat);
			overSeasInLng = getString(R.string.app_company_lng);
		}
		if (overSeasSubmitInLat.isEmpty()|| overSeasSubmitInLng.isEmpty()) {
			overSeasSubmitInLat = getString(R.string.app_company_lat);
			overSeasSubmitInLng = getString(R.string.app_company_lng);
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
		// The centre is set at once with setMapStatus, then only the zoom to 18 is animated around
		// it.
		latlng= new LatLng(Float.parseFloat(overSeasInLat), Float.parseFloat(overSeasInLng));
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
		
		// Overlays are drawn before the text views are filled; both rely on the fields set from
		// the extras above.
		renderOverlay();
		tv_overSeasCoordinate.setText(overSeasCoordinate);
		tv_overSeasSubmitCoordinate.setText(overSeasSubmitCoordinate);
		tv_overSeasEndTime.setText(overSeasEndTime);
		tv_overSeasAddress.setText(overSeasAddress);
		tv_ApplySubmitDate.setText(applySubmitDate);
		// Handled only after onCreate returns, since the Handler is bound to the main looper; case
		// 1 dismisses the dialog shown above.
		searchOverSeasListHandler.sendEmptyMessage(1);    
	}
	/**
	 * Maps message codes to the dialog: 0 shows it, 1 and 2 dismiss it; only code 1 is sent in
	 * this class.
	 */
	private Handler searchOverSeasListHandler = new Handler(){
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
	 * visibility; mMapView is set in onCreate, which runs before either.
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
		super.onDestroy();
	}
	
	/**
	 * One marker bitmap shared by every marker this Activity adds.
	 */
	BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_boy);
	/**
	 * Draws one point as a marker, a circle whose radius is CurrentUser.getUserSignInRadius(), a
	 * small dot at the centre and a text label; type 0 gives the submit label in green text, any
	 * other value the dispatched label in red text.
	 */
	private void addOverlayValidPoint(Float latFloat, Float lngFloat,int type) {
		String str="";
		if(type==0)
			str="提交位置";
		else
			str="外派位置";
		// The boxed floats are widened to double, but since they came from parseFloat they carry
		// only float precision, about seven significant digits.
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
		
		// The label is placed 0.0002 degrees of latitude south of the point so it sits below the
		// marker; e.g. latitude 25.0400 puts the label at 25.0398.
		double overSeasLatd = latFloat.floatValue();    
		overSeasLatd= overSeasLatd - 0.0002;
		double overSeasLngd = lngFloat.floatValue();
		LatLng overSeasLatlng = new LatLng(overSeasLatd, overSeasLngd);
		
		TextOptions ooText;
		if(type==0){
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
		// The dispatched point is drawn with type 1, then the submit point with type 0, so each
		// gets its own label and colour.
		addOverlayValidPoint( Float.parseFloat(overSeasInLat), Float.parseFloat(overSeasInLng) ,1);
		addOverlayValidPoint( Float.parseFloat(overSeasSubmitInLat), Float.parseFloat(overSeasSubmitInLng) ,0);
	}
	//点击了提交坐标
	public void onSubmitCoordinatelick(View v) {
		// Re-centres on the submitted point with the same centre-then-zoom steps as onCreate; the
		// method has the public (View) form that a layout onClick attribute requires.
		LatLng latlng;
		latlng= new LatLng(Float.parseFloat(overSeasSubmitInLat), Float.parseFloat(overSeasSubmitInLng));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(latlng));
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18f);
		mBaiduMap.animateMapStatus(msu);
	}
	//点击了外派坐标
	public void onCoordinatelick(View v) {
		// Same steps as the submit handler, but for the dispatched point.
		LatLng latlng;
		latlng= new LatLng(Float.parseFloat(overSeasInLat), Float.parseFloat(overSeasInLng));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(latlng));
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18f);
		mBaiduMap.animateMapStatus(msu);
	}
	
	
}
