/*
 * Activity that shows the user's chosen work place on a map, draws that place's valid sign-in
 * points as circles, and lets the user clock in or out only while the latest location fix lies
 * inside one of them. onCreate starts a background download of places, valid points, clock-in
 * rules, today's records and the server time, and processHandler then fills the place spinner.
 * Choosing a place runs renderOverlay, which filters the downloaded lists into per-place lists
 * that the rest of the class reads. The location listener runs about once a second: it relabels
 * the button, stores the fix and enables the button when the fix is in range. A button press runs
 * signIn on a pool thread, which picks one of the signIn*Time builders, sometimes after a
 * confirmation dialog raised through signInHandler, and each builder posts its JSON records
 * through signInToServer.
 */
package net.pelvonia.android.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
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

public class UserSignIn extends BaseActivity implements WorkSignInTopRightMenu.SignInScreen {
	private MapView mMapView;  
	private BaiduMap mBaiduMap;
	private LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Record views txtRecord1..txtRecord4 show the four clock-in slots of the day, filled by
	 * renderTodaySignInRecord.
	 */
	private TextView mCurrentPosition, txtTitle, mCurrentState, txtInvalidInfo, mCurrentServerTime, txtRecord1, txtRecord2, txtRecord3, txtRecord4;
	private EditText txtRemark;
	private Spinner mySpinner;
	private Button btnMapViewType, mBtnSignIn;
	private ProgressDialog mainPd;
	/**
	 * Set only by the spinner listener, so it stays null until the download succeeds and a place
	 * is selected; signIn, renderOverlay and the record builders all dereference it.
	 */
	private WorkSignInPlace currentSelectedWorkPlace;
	/**
	 * Filled in the same loop as mWorkSignInPlaceData, so a spinner position indexes both lists
	 * alike.
	 */
	private ArrayList<String> lstWorkPlace = new ArrayList<String>();
	/**
	 * Latest location fix, null until the listener's first fix; getRecordObject and addMarker read
	 * its coordinates, so every record in one batch carries the same position.
	 */
	private LatLng currentMyLocation;
	private ConnectivityManager sockMan;
	/**
	 * Comes from response field 5 of the download and stays false until then; on such days the
	 * builders skip late and early-leave states.
	 */
	private boolean isWeekend;
	/**
	 * currentDate is a "yyyy-MM-dd" prefix that is joined with a rule's clock-in time before
	 * parsing; it is replaced by the server date once the download finishes. currentAddPointId
	 * links addMarker's request to the local point that processHandler adds, and
	 * currentButtonState holds the sign-in or sign-out word used in the range messages.
	 */
	private String currentDate, currentAddPointId, currentButtonState;
	/**
	 * Server clock in milliseconds. The tick handler shows it and then adds 1000, so between ticks
	 * it is one second ahead of the time on screen.
	 */
	private long currentServerMiliSecond;
	//enable auto move to current location
	private boolean isFirstLoc = true;
	/**
	 * Last marker the user tapped; its extra-info Bundle holds the WorkSignInValidPoint under
	 * "validPoint", which deleteMarker and processHandler's delete case read.
	 */
	private Marker selectedMarker;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	private ArrayList<WorkSignInPlace> mWorkSignInPlaceData = new ArrayList<WorkSignInPlace>();
	private ArrayList<WorkSignInPlaceRules> mWorkSignInRulesData = new ArrayList<WorkSignInPlaceRules>();
	/**
	 * Clock-in rules of the selected place, rebuilt by renderOverlay;
	 * currentSignInIndexClockInTime searches only this list.
	 */
	private ArrayList<WorkSignInPlaceRules> mCurrentSelectedWorkSignInPlaceRulesData = new ArrayList<WorkSignInPlaceRules>();
	private ArrayList<WorkSignInRecordData> mWorkSignInRecordData = new ArrayList<WorkSignInRecordData>();
	/**
	 * Today's records for the selected place, sorted by signInIndex. Its size tells the builders
	 * how many slots are already filled, and position i is shown in the slot matching that order.
	 */
	private ArrayList<WorkSignInRecordData> mCurrentSelectedPlaceSignInRecordData = new ArrayList<WorkSignInRecordData>();
	private ArrayList<WorkSignInValidPoint> mWorkSignInValidPointData = new ArrayList<WorkSignInValidPoint>();
	/**
	 * Centres of the circles currently drawn; the location listener tests the fix against each,
	 * and moveToSelectedWorkPlace centres on the first.
	 */
	private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
	/**
	 * Marker icon shared by all valid-point markers and recycled in onDestroy.
	 */
	BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
	
	private final String TAG = "UserSignIn";
	/**
	 * Main-thread receiver for sign-in results. what 0 shows the progress dialog, 1 dismisses it
	 * and toasts "signInInfo", and 2 does the same after redrawing today's records and clearing
	 * the remark. Codes 3 to 6 dismiss it and ask for confirmation before running the first to
	 * fourth builder with the "clickButtonTime" value.
	 */
	private Handler signInHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) 
			{ 
				switch (msg.what) {
				case 0:
					mainPd.setMessage("正在操作，请稍候...");
					mainPd.show();
					break;
				case 1:
					mainPd.dismiss();
					Toast.makeText(UserSignIn.this, msg.getData().getString("signInInfo"), Toast.LENGTH_LONG).show();
					break;
				case 2:
					// signInToServer posts the record update to this same handler before it sends
					// message 2, so the new records are already in the list when they are redrawn
					// here.
					renderTodaySignInRecord();
					txtRemark.setText("");
					mainPd.dismiss();
					
					Toast.makeText(UserSignIn.this, msg.getData().getString("signInInfo"), Toast.LENGTH_LONG).show();
					break;
				case 3:
					mainPd.dismiss();
					questionAndSignInFirstTime(msg.getData().getLong("clickButtonTime"));
					break;
				case 4:
					mainPd.dismiss();
					// Code 4 comes from signIn when a morning clock-out is pressed before its time
					// on a working day.
					questionAndSignInSecondTime(msg.getData().getLong("clickButtonTime"));
					break;
				case 5:
					mainPd.dismiss();
					// Code 5 comes from signIn when a late-afternoon press falls before the last
					// clock-out; the third builder then writes an early-leave clock-off for slot
					// 4.
					questionAndSignInThirdTime(msg.getData().getLong("clickButtonTime"));
					break;
				case 6:
					mainPd.dismiss();
					questionAndSignInFourthTime(msg.getData().getLong("clickButtonTime"));
					break;
				default:
					break;
				}              
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Runs once a second from the schedule set up in downloadWorkSignInData. It shows the current
	 * server time and then advances it one second, so a server time of 08:59:59 is shown and the
	 * field becomes 09:00:00 until the next tick.
	 */
	private Handler showServerTimeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) 
			{ 
				switch (msg.what) {
				case 0:
					SimpleDateFormat dateformat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA); 
					Date currentDateObj = new Date(currentServerMiliSecond);
					mCurrentServerTime.setText(dateformat2.format(currentDateObj));
					currentServerMiliSecond += 1000;
					break;
				default:
					break;
				}              
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Main-thread receiver for the download and the valid-point edits. what 0 shows the dialog, 1
	 * fills the spinner, 2 and 3 report failure, 4 removes a deleted point and 5 adds a new one.
	 */
	private Handler processHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) 
			{ 
				switch (msg.what) {
				case 0:
					mainPd.show();
					break;
				case 1:
					// Built only after the download has filled lstWorkPlace, so the spinner always
					// gets the full list of place names.
					ArrayAdapter<String> adapter=new ArrayAdapter<String>(UserSignIn.this, android.R.layout.simple_spinner_item, lstWorkPlace);
					//设置下拉列表选择条目样式
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					//将Adapter设置给Spinner
					mySpinner.setAdapter(adapter);
					// Position 0 is the spinner's default selection, so only a positive saved
					// index needs setting; the selection then fires onItemSelected and draws that
					// place.
					if(ConfigHelper.getUserSignInWorkPlaceIndex(UserSignIn.this) > 0){
						mySpinner.setSelection(ConfigHelper.getUserSignInWorkPlaceIndex(UserSignIn.this));
					}
					mainPd.dismiss();
					break;
				case 2:
					Toast.makeText(UserSignIn.this, "数据获取失败，请重试", Toast.LENGTH_LONG).show();
					mainPd.dismiss();
					break;
				case 3:
					Toast.makeText(UserSignIn.this, "操作失败，请重试", Toast.LENGTH_LONG).show();
					mainPd.dismiss();
					break;
				case 4:
					// Takes the point from the tapped marker's extras, drops it from the
					// downloaded list and redraws every overlay for the place.
					WorkSignInValidPoint deletedWorkSignInValidPoint = (WorkSignInValidPoint)selectedMarker.getExtraInfo().getSerializable("validPoint");
					mWorkSignInValidPointData.remove(deletedWorkSignInValidPoint);
					renderOverlay();
					mainPd.dismiss();
					Toast.makeText(UserSignIn.this, "操作成功", Toast.LENGTH_LONG).show();
					break;
				case 5:
					// Builds the local copy of the point the server just accepted, with the UUID
					// sent in addMarker and the coordinates stored as floats like the downloaded
					// points, so it can be drawn without downloading again.
					WorkSignInValidPoint workSignInValidPoint = new WorkSignInValidPoint();
					workSignInValidPoint.id=currentAddPointId;
					workSignInValidPoint.unitId=currentSelectedWorkPlace.id;
					workSignInValidPoint.lat=Float.parseFloat(String.valueOf(currentMyLocation.latitude));
					workSignInValidPoint.lng=Float.parseFloat(String.valueOf(currentMyLocation.longitude));
					mWorkSignInValidPointData.add(workSignInValidPoint);
					addOverlayValidPoint(workSignInValidPoint);                     
					mainPd.dismiss();
					Toast.makeText(UserSignIn.this, "操作成功", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}              
			}
			super.handleMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_sign_in);
		currentButtonState = "";
		currentDate = ToolHelper.getCurrentDate();
		isWeekend = false;
		sockMan = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
		//set soft input not appear default
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	    
	    mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在加载数据，请稍候...");
		mainPd.setCancelable(false);
		
		mBtnSignIn = (Button) findViewById(R.id.btn_ok);
		mBtnSignIn.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	signIn();
		    }
		});
		// Stays disabled until a fix is found inside a valid circle.
		mBtnSignIn.setEnabled(false);
		
		btnMapViewType = (Button) findViewById(R.id.btnMapViewType);
		mCurrentMode = LocationMode.NORMAL;
    	btnMapViewType.setText("普通");
    	// Toggles between normal and following location modes; the button shows the name of the
    	// mode now in use.
    	btnMapViewType.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mCurrentMode) {
                	case NORMAL:
                		btnMapViewType.setText("跟随");
                		mCurrentMode = LocationMode.FOLLOWING;
                		mBaiduMap.setMyLocationConfigeration(
                			new MyLocationConfiguration(mCurrentMode, true, null));
                		break;
                	case FOLLOWING:
                		btnMapViewType.setText("普通");
                		mCurrentMode = LocationMode.NORMAL;
                		mBaiduMap.setMyLocationConfigeration(
                			new MyLocationConfiguration(mCurrentMode, true, null));
                		break;
                	default:
                		break;
                }
            }
        });
        
        txtInvalidInfo = (TextView) findViewById(R.id.tv_invalidDeviceIdInfo);
        // The warning appears when the user has no registered device id or it differs from this
        // device's id; while it is visible the location listener keeps the button disabled.
        if(CurrentUser.getUserDeviceId().equals("") || (!CurrentUser.getUserDeviceId().equals("") && !CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(UserSignIn.this)))) {
        	txtInvalidInfo.setVisibility(View.VISIBLE);
        	mBtnSignIn.setEnabled(false);
		}
		
		mySpinner = (Spinner) findViewById(R.id.Spinner_location);
		mySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 indexes mWorkSignInPlaceData because both lists were filled in the same
				// order. The saved index lets the next visit restore this place.
				currentSelectedWorkPlace = mWorkSignInPlaceData.get(arg2);
				ConfigHelper.setUserSignInWorkPlaceIndex(UserSignIn.this, arg2);
				// Disabled until the next fix is tested against the new place's circles.
				// renderOverlay must run first, because moving the map reads mPtArray and the
				// record view reads the per-place records it rebuilds.
				mBtnSignIn.setEnabled(false);
				renderOverlay();
				moveToSelectedWorkPlace();
				renderTodaySignInRecord();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        
        final ImageButton btnDetails = (ImageButton) findViewById(R.id.right_btn);
        btnDetails.setOnTouchListener(ToolHelper.TouchDark);
        btnDetails.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	new WorkSignInTopRightMenu(UserSignIn.this).showAsDropDown(btnDetails);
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
        txtRemark.setCursorVisible(false);
        txtRemark.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				txtRemark.setCursorVisible(true);
				return false;
			}
        });
        
        // The download does network I/O, so it runs on the shared pool, and its results come back
        // through processHandler.
        MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				downloadWorkSignInData();
			}
		});
        
     // 地图初始化
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        
        // 点击地图监听
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
	        @Override
 			public boolean onMapPoiClick(MapPoi poi) {
				mBaiduMap.hideInfoWindow();
 				return false;
 			}        	
	        @Override
 			public void onMapClick(LatLng arg0) {
 				mBaiduMap.hideInfoWindow();
 			}
		});
        
        // A marker tap stores the marker and shows a pop-up delete button above it, shifted 47
        // pixels up. The button opens DeleteAndAddValidPointDialog with request code 1001, which
        // onActivityResult turns into the delete flow. Returning true consumes the tap.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
 			public boolean onMarkerClick(final Marker marker) {
 				selectedMarker = marker;
 				Button button = new Button(getApplicationContext());
                button.setText("删除此点");
                button.setTextColor(Color.BLACK);
                button.setBackgroundResource(R.drawable.popup);
                
                OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent positiveNegativeBtnSelectActivity = new Intent(UserSignIn.this, DeleteAndAddValidPointDialog.class);
	    				startActivityForResult(positiveNegativeBtnSelectActivity, 1001);
						mBaiduMap.hideInfoWindow();
					}
				};
				button.setOnClickListener(listener);
				// 定义用于显示该InfoWindow的坐标点
				LatLng pt = marker.getPosition();
				// 创建InfoWindow
				InfoWindow mInfoWindow = new InfoWindow(button, pt, -47);
				// 显示InfoWindow
				mBaiduMap.showInfoWindow(mInfoWindow);
				return true;
 			}
 		});
     
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Zoom is limited to levels 10 to 20, so the start zoom of 18 and the place zoom of 19
        // fall inside the range.
        mBaiduMap.setMaxAndMinZoomLevel(20.0f, 10.0f);
        // 公司坐标点
        LatLng ll = new LatLng(Float.parseFloat(getString(R.string.app_company_lat)), Float.parseFloat(getString(R.string.app_company_lng)));
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
		mBaiduMap.setMapStatus(u);
		u = MapStatusUpdateFactory.zoomTo(18.0f);
		mBaiduMap.animateMapStatus(u);
		
		UiSettings settings = mBaiduMap.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setOverlookingGesturesEnabled(false);
		settings.setRotateGesturesEnabled(true);
		settings.setScrollGesturesEnabled(true);
		settings.setZoomGesturesEnabled(true);
		
        // The client asks for high-accuracy fixes with addresses in bd09ll coordinates every 1000
        // ms, and each fix reaches MyLocationListenner.onReceiveLocation.
        mBaiduMap.setMyLocationEnabled(true);
        MyLocationConfiguration config = new MyLocationConfiguration(LocationMode.NORMAL,  
                true, null);  
        mBaiduMap.setMyLocationConfigeration(config);
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener); 
        LocationClientOption option = new LocationClientOption();  
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setProdName(getString(R.string.app_name));
        option.setAddrType("all");
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(false);
        option.setOpenGps(true);
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        option.setScanSpan(1000);//设置发起定位请求的间隔
        mLocClient.setLocOption(option);
        mLocClient.start();
	}
	
	/**
	 * Chooses which record builder runs for a button press, using the press time against the
	 * place's rules and the records already made today. All outcomes leave as signInHandler
	 * messages. With rules 09:00, 12:00, 13:30, 18:00, a 30-minute late limit and a 60-minute noon
	 * span, one existing record and a press at 12:30 gives signInSecondTime. A press at 11:00 on a
	 * working day gives the confirmation code 4 instead.
	 */
	private void signIn() {
		// define the clicked button time as last server time
		final long clickButtonTime = currentServerMiliSecond - 1000;
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				//send message to display progress dialog
				signInHandler.sendEmptyMessage(0);
				
	        	Message msg = signInHandler.obtainMessage();
				Bundle bundle = new Bundle(); 
				try {	        			
					int alreadySignInTimes = selectedPlaceAlreadySiginTimes();
					// Every slot is filled, whether by a real clock-in or a missed-slot
					// placeholder, so nothing more can be recorded today.
					if(alreadySignInTimes == currentSelectedWorkPlace.clockInTimes) {
						msg.what = 1;
						bundle.putString("signInInfo", "今天的考勤已全部存在，无需再打卡");
						msg.setData(bundle);
	        			msg.sendToTarget();
	        			return;
					}
					SimpleDateFormat dateformat3 = ToolHelper.dateFormater3.get();
					long firstSignInTime = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(1)).getTime();
					// Slot clockInTimes is the last clock-out; parsing fails if the rule is
					// missing and the catch below turns that into a toast.
					long lastSignOutTime = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(currentSelectedWorkPlace.clockInTimes)).getTime();
					//already signed at least once today
					if(alreadySignInTimes > 0) {
						// With records present, a press before the first clock-in plus the late
						// limit on a working day only repeats the clock-in, so it is refused
						// below. For example, 09:00 plus 30 minutes gives 09:30.
						if(isWeekend || clickButtonTime >= (firstSignInTime + CurrentUser.getLateMaxTimeLimit() * 60 * 1000)) {
							switch (currentSelectedWorkPlace.clockInTimes) {
								case 4:
									long firstSignOutTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(2)).getTime();
									// The noon window runs from the morning clock-out to that time
									// plus the noon span, for example 12:00 to 13:00.
									long secondSignInLimitTimeMILSECOND = firstSignOutTimeMILSECOND + (CurrentUser.getNoonSignOutTimeSpan() * 60 * 1000);
									long secondSignInTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(3)).getTime();
									
									if(clickButtonTime < firstSignOutTimeMILSECOND) {
										if(!isWeekend) {
											//ask question and sign
											if(mCurrentSelectedPlaceSignInRecordData.size() == 1) {
												msg.what = 4;
												bundle.putLong("clickButtonTime", clickButtonTime);
											}	
											else {
												msg.what = 1;
												bundle.putString("signInInfo", "您第二次考勤已签退，不能再签");
											}
											msg.setData(bundle);
											msg.sendToTarget();
										} 
										else {
											// On days off an early press is recorded at once
											// without asking.
											signInSecondTime(clickButtonTime);
											return;
										}
									}
									else if(clickButtonTime >= firstSignOutTimeMILSECOND && clickButtonTime <= secondSignInLimitTimeMILSECOND) {
										if(mCurrentSelectedPlaceSignInRecordData.size() == 1)
											signInSecondTime(clickButtonTime);
										else {
											msg.what = 1;
											bundle.putString("signInInfo", "您第二次考勤已签退，不能再签");
											msg.setData(bundle);
											msg.sendToTarget();
										} 
									} 
									else if(clickButtonTime > secondSignInLimitTimeMILSECOND && clickButtonTime <= (secondSignInTimeMILSECOND + CurrentUser.getLateMaxTimeLimit() * 60 * 1000)) {
										if(mCurrentSelectedPlaceSignInRecordData.size() <= 2)
											signInThirdTime(clickButtonTime);
										else {
											msg.what = 1;
											bundle.putString("signInInfo", "您第三次考勤已签到，不能再签");
											msg.setData(bundle);
											msg.sendToTarget();
										}
									}										
									else {
										// Presses after the afternoon clock-in window end the day;
										// before the last clock-out on a working day the user is
										// asked first.
										if(clickButtonTime < lastSignOutTime && !isWeekend) {
											msg.what = 5;
											bundle.putLong("clickButtonTime", clickButtonTime);
											msg.setData(bundle);
											msg.sendToTarget();
										} 
										else
											signInFourthTime(clickButtonTime);
									}
				          			break;
				          		case 2:
				          			// For a two-slot place any later press is the clock-off, and
				          			// before its time on a working day the user confirms first.
				          			if(clickButtonTime < lastSignOutTime && !isWeekend) {
										msg.what = 6;
										bundle.putLong("clickButtonTime", clickButtonTime);
										msg.setData(bundle);
										msg.sendToTarget();
									}
									else
				          				signInFourthTime(clickButtonTime);
				          			break;
							}
				    		// Other clockInTimes values send no message here.
				    		return;
						}
	    				msg.what = 1;
						bundle.putString("signInInfo", "您已签到，无需再签");
	    				msg.setData(bundle);
	            		msg.sendToTarget();
	    				return;
	    			}
					
					// With no record yet, presses before the configured daily start time are
					// refused.
					long todayFirstSignInLimitTime = dateformat3.parse(currentDate + " " + CurrentUser.getFirstSignInTimeLimit()).getTime();
					if(clickButtonTime < todayFirstSignInLimitTime) {
						msg.what = 1;
						bundle.putString("signInInfo", "对不起，每天" + CurrentUser.getFirstSignInTimeLimit() + "点以后才能签到");
	            		msg.setData(bundle);
	            		msg.sendToTarget();
						return;
					}
					// Past the late window of the first clock-in, a working-day press in one of
					// the early clock-off periods needs confirmation before signInFirstTime fills
					// the missed slots.
					if(clickButtonTime > (firstSignInTime + CurrentUser.getLateMaxTimeLimit() * 60 * 1000)) {
						switch (currentSelectedWorkPlace.clockInTimes) {
							case 4:
								if(!isWeekend) {
									long firstSignOutTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(2)).getTime();
									long secondSignInTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(3)).getTime();
									// check is it need to show question dialog or not
									if(clickButtonTime < firstSignOutTimeMILSECOND || (clickButtonTime > (secondSignInTimeMILSECOND + CurrentUser.getLateMaxTimeLimit() * 60 * 1000) && clickButtonTime < lastSignOutTime)) {
										msg.what = 3;
										bundle.putLong("clickButtonTime", clickButtonTime);
										msg.setData(bundle);
										msg.sendToTarget();
										return;
									}
								}
			          			break;
			          		case 2:
			          			// check is it need to show question dialog or not
			          			if(clickButtonTime < lastSignOutTime && !isWeekend) {
									msg.what = 3;
									bundle.putLong("clickButtonTime", clickButtonTime);
									msg.setData(bundle);
									msg.sendToTarget();
									return;
								}
			          			break;			          			
						}
					}
					signInFirstTime(clickButtonTime);
					
				} catch (Exception ex) {
					ex.printStackTrace();
					msg.what = 1;
					bundle.putString("signInInfo", ex.getMessage());
            		msg.setData(bundle);
            		msg.sendToTarget();
				}
			}
		});
	}
	
	/**
	 * Shows the early-leave question and, on yes, runs signInFirstTime on the pool with the press
	 * time captured earlier; "no" does nothing, and the dialog was already dismissed by the
	 * handler.
	 */
	private void questionAndSignInFirstTime(final long clickButtonTime) {
		AlertDialog.Builder builder = new AlertDialog.Builder(UserSignIn.this);
		builder.setIcon(R.drawable.question);
		builder.setTitle("询问");
		builder.setMessage("现在还未到下班时间，是否确定提前签退？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		    	MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						//send message to display progress dialog
						signInHandler.sendEmptyMessage(0);
						
			        	Message msg = signInHandler.obtainMessage();
						Bundle bundle = new Bundle(); 
						try {	
							signInFirstTime(clickButtonTime);
						} catch (Exception ex) {
							ex.printStackTrace();
							msg.what = 1;
			        		bundle.putString("signInInfo", ex.getMessage());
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
	 * Same question as the first variant; on yes it runs signInSecondTime with the press time
	 * captured earlier.
	 */
	private void questionAndSignInSecondTime(final long clickButtonTime) {
		AlertDialog.Builder builder = new AlertDialog.Builder(UserSignIn.this);
		builder.setIcon(R.drawable.question);
		builder.setTitle("询问");
		builder.setMessage("现在还未到下班时间，是否确定提前签退？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		    	MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						//send message to display progress dialog
						signInHandler.sendEmptyMessage(0);
						
			        	Message msg = signInHandler.obtainMessage();
						Bundle bundle = new Bundle(); 
						try {	
							signInSecondTime(clickButtonTime);
						} catch (Exception ex) {
							ex.printStackTrace();
							msg.what = 1;
			        		bundle.putString("signInInfo", ex.getMessage());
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
	 * Same question; on yes it runs signInThirdTime, which writes the early-leave clock-off of a
	 * four-slot day.
	 */
	private void questionAndSignInThirdTime(final long clickButtonTime) {
		AlertDialog.Builder builder = new AlertDialog.Builder(UserSignIn.this);
		builder.setIcon(R.drawable.question);
		builder.setTitle("询问");
		builder.setMessage("现在还未到下班时间，是否确定提前签退？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		    	MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						//send message to display progress dialog
						signInHandler.sendEmptyMessage(0);
						
			        	Message msg = signInHandler.obtainMessage();
						Bundle bundle = new Bundle(); 
						try {	
							signInThirdTime(clickButtonTime);
						} catch (Exception ex) {
							ex.printStackTrace();
							msg.what = 1;
			        		bundle.putString("signInInfo", ex.getMessage());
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
	 * Same question; on yes it runs signInFourthTime, which writes the last clock-off for either
	 * slot count.
	 */
	private void questionAndSignInFourthTime(final long clickButtonTime) {
		AlertDialog.Builder builder = new AlertDialog.Builder(UserSignIn.this);
		builder.setIcon(R.drawable.question);
		builder.setTitle("询问");
		builder.setMessage("现在还未到下班时间，是否确定提前签退？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		    	MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						//send message to display progress dialog
						signInHandler.sendEmptyMessage(0);
						
			        	Message msg = signInHandler.obtainMessage();
						Bundle bundle = new Bundle(); 
						try {	
							signInFourthTime(clickButtonTime);
						} catch (Exception ex) {
							ex.printStackTrace();
							msg.what = 1;
			        		bundle.putString("signInInfo", ex.getMessage());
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
	 * Builds the day's first batch of records when no record exists yet, adding a "缺勤" placeholder
	 * with an empty time for each slot already missed. The label passed on becomes the sign-in or
	 * sign-out word in the result toast.
	 */
	private void signInFirstTime(long clickButtonTime) throws Exception {
		JSONArray allRecord = new JSONArray();
		SimpleDateFormat dateformat3 = ToolHelper.dateFormater3.get();	        			
		long firstSignInTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(1)).getTime();
		String signInSignOut = "签退";
		String signInState = "正常";
		double overWorkMinutes = 0;
		double lateMinutes = 0;
		// A 59-second grace period makes any press within the clock-in minute count as on time, so
		// 09:00:59 is normal.
		if(clickButtonTime <= firstSignInTimeMILSECOND + 59000) {	//first sign in on time
			signInSignOut = "签到";
			allRecord.put(getRecordObject(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
					1, 
					signInState, 
					"CLOCK_IN",
					overWorkMinutes,
					(long)lateMinutes));
		} 					
		else if(clickButtonTime > firstSignInTimeMILSECOND && clickButtonTime <= (firstSignInTimeMILSECOND + CurrentUser.getLateMaxTimeLimit() * 60 * 1000)) {	//first sign in late within time span
			signInSignOut = "签到";
			if(isWeekend) 
				signInState = "正常";
			else {
				signInState = "迟到";
				lateMinutes = (clickButtonTime - firstSignInTimeMILSECOND) / 1000 / 60;
			}
			allRecord.put(getRecordObject(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
					1, 
					signInState, 
					"CLOCK_IN",
					overWorkMinutes,
					(long)lateMinutes));
		}										
		else {
			// On days off any later first press is still a normal clock-in for slot 1.
			if(isWeekend) {
				signInSignOut = "签到";
				signInState = "正常";
				allRecord.put(getRecordObject(
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
						1, 
						signInState, 
						"CLOCK_IN",
						overWorkMinutes,
						(long)lateMinutes));
			}
			else {		
				// The overtime threshold is the last clock-out, plus the dinner allowance when the
				// press is after the dinner start time.
				long lastSignOutTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(currentSelectedWorkPlace.clockInTimes)).getTime();
				long overWorkTimeCompute = Integer.MIN_VALUE;
				if(!isWeekend) {
					SimpleDateFormat dateformat2 = ToolHelper.dateFormater3.get();
					long OverWorkComputeDinnerTimeStart = dateformat2.parse(currentDate + " " + CurrentUser.getOverWorkComputeDinnerTimeStart()).getTime();
					if(clickButtonTime <= OverWorkComputeDinnerTimeStart)
						overWorkTimeCompute = lastSignOutTimeMILSECOND;
					else
						overWorkTimeCompute = lastSignOutTimeMILSECOND + (CurrentUser.getOverWorkDinnerTime()*60*1000);
				} else {
					overWorkTimeCompute = lastSignOutTimeMILSECOND + (CurrentUser.getOverWorkDinnerTime()*60*1000);
				}
				signInSignOut = "签到";
				switch (currentSelectedWorkPlace.clockInTimes) {
					case 2:
						// A two-slot place that missed its clock-in gets an absent slot 1, then
						// the press becomes the slot-2 clock-off.
						allRecord.put(getRecordObject(
								"",
								1, 
								"缺勤",
								"CLOCK_IN",
								overWorkMinutes,
								(long)lateMinutes));
						if(clickButtonTime < lastSignOutTimeMILSECOND) {
							signInSignOut = "签退";
							signInState = "早退";
						}
						else {
							if(clickButtonTime > overWorkTimeCompute) {
								// The nested divisions by 1000, 60 and 60 keep 2, 2 and 1
								// decimals, so the value is in hours. A threshold of 18:30 and a
								// press at 20:00 give 5,400,000 ms, then 5400 s, then 90 minutes,
								// then 1.5.
								overWorkMinutes = ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(clickButtonTime - overWorkTimeCompute), "1000", 2)), "60", 2)), "60", 1);
							}
						}
						allRecord.put(getRecordObject(
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
								2, 
								signInState, 
								"CLOCK_OFF",
								overWorkMinutes,
								(long)lateMinutes));
						signInSignOut = "签退";
						break;
					case 4:
						long noonSignOutTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(2)).getTime();
						long secondSignInLimitTimeMILSECOND = noonSignOutTimeMILSECOND + (CurrentUser.getNoonSignOutTimeSpan()*60*1000);
						long secondSignInTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(3)).getTime();
						// Between the late limit and the end of the noon window the press is the
						// morning clock-off in slot 2, marked early before the noon clock-out.
						if(clickButtonTime >= (firstSignInTimeMILSECOND + CurrentUser.getLateMaxTimeLimit() * 60 * 1000) && clickButtonTime <= secondSignInLimitTimeMILSECOND) {
							//first sign in miss, no need check for late
							allRecord.put(getRecordObject(
									"",
									1, 
									"缺勤",
									"CLOCK_IN",
									0,
									0));
							if(clickButtonTime < noonSignOutTimeMILSECOND) 
								signInState = "早退";
							allRecord.put(getRecordObject(
									new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)), 
									2, 
									signInState, 
									"CLOCK_OFF",
									0,
									0));
							signInSignOut = "签退";
						}
						else if(clickButtonTime > secondSignInLimitTimeMILSECOND && clickButtonTime <= (secondSignInTimeMILSECOND + CurrentUser.getLateMaxTimeLimit() * 60 * 1000)) {
							//first sign in miss, no need check for late
							allRecord.put(getRecordObject(
									"",
									1, 
									"缺勤",
									"CLOCK_IN",
									0,
									0));
							allRecord.put(getRecordObject(
									"",
									2, 
									"缺勤",
									"CLOCK_OFF",
									0,
									0));
							if(clickButtonTime > secondSignInTimeMILSECOND + 59000) {
								signInState = "迟到";
								lateMinutes = (clickButtonTime - secondSignInTimeMILSECOND) / 1000 / 60;
							}
							allRecord.put(getRecordObject(
									new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)), 
									3, 
									signInState, 
									"CLOCK_IN",
									0,
									(long)lateMinutes));
							signInSignOut = "签到";
						}
						else {
							allRecord.put(getRecordObject(
									"",
									1, 
									"缺勤",
									"CLOCK_IN",
									0,
									0));
							allRecord.put(getRecordObject(
									"",
									2, 
									"缺勤",
									"CLOCK_OFF",
									0,
									0));
							allRecord.put(getRecordObject(
									"",
									3, 
									"缺勤",
									"CLOCK_IN",
									0,
									0));
							if(clickButtonTime < lastSignOutTimeMILSECOND) {
								signInSignOut = "签退";
								signInState = "早退";
							}
							else {
								if(clickButtonTime > overWorkTimeCompute) {
									overWorkMinutes = ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(clickButtonTime - overWorkTimeCompute), "1000", 2)), "60", 2)), "60", 1);
								}
							}
							allRecord.put(getRecordObject(
									new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)), 
									4, 
									signInState, 
									"CLOCK_OFF",
									overWorkMinutes,
									0));
							signInSignOut = "签退";
						}
						break;
				}
    		}
		}
		// Sends all records in one request, so the placeholders and the real entry succeed or fail
		// together.
		signInToServer(allRecord.toString(), signInSignOut);
	}
	
	/**
	 * Writes the morning clock-off of a four-slot place when exactly the clock-in exists. On days
	 * off the same press also fills slots 3 and 4, so one press ends the day. Callers reach it
	 * only with at least one record, which get(0) needs.
	 */
	private void signInSecondTime(long clickButtonTime) throws Exception {
		JSONArray allRecord = new JSONArray();
		SimpleDateFormat dateformat3 = ToolHelper.dateFormater3.get();
		long firstSignOutTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(2)).getTime();
		long secondSignOutTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(4)).getTime();
		String signInState = "正常";
		double overWorkMinutes = 0.0;
		if(isWeekend) {
			allRecord.put(getRecordObject(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
					2, 
					signInState, 
					"CLOCK_OFF",
					0,
					0));
			allRecord.put(getRecordObject(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
					3, 
					"正常", 
					"CLOCK_IN",
					0,
					0));
			// Overtime on days off is measured from the first clock-in plus the dinner allowance;
			// only without a recorded time does it fall back to the slot-4 clock-out time.
			long overWorkTimeCompute = secondSignOutTimeMILSECOND + (CurrentUser.getOverWorkDinnerTime()*60*1000);
			//overtime counts from the first sign in time when there is one
			if(!mCurrentSelectedPlaceSignInRecordData.get(0).signInDate.equals("")) {
				SimpleDateFormat dateformat2 = ToolHelper.dateFormater3.get();
				// Characters from index 11 on are the time part of a "yyyy-MM-dd HH:mm:ss" stamp,
				// joined back with today's date for parsing.
				long signInTimeMILSECOND = dateformat2.parse(currentDate + " " + mCurrentSelectedPlaceSignInRecordData.get(0).signInDate.substring(11)).getTime();
				overWorkTimeCompute = signInTimeMILSECOND + (CurrentUser.getOverWorkDinnerTime()*60*1000);
			}
			if(clickButtonTime > overWorkTimeCompute) {
				overWorkMinutes = ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(clickButtonTime - overWorkTimeCompute), "1000", 2)), "60", 2)), "60", 1);
			}
			allRecord.put(getRecordObject(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
					4, 
					signInState, 
					"CLOCK_OFF",
					overWorkMinutes,
					0));
		}
		else {
			// On working days only the clock-off state is judged; before the noon clock-out it is
			// early leave.
			if(clickButtonTime < firstSignOutTimeMILSECOND)
				signInState = "早退";
			allRecord.put(getRecordObject(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
					2, 
					signInState, 
					"CLOCK_OFF",
					overWorkMinutes,
					0));
		}
		signInToServer(allRecord.toString(), "签退");
	}
	
	/**
	 * Writes the afternoon clock-in of a four-slot place, filling a missed morning clock-off
	 * first. Presses past the afternoon late window become a slot-4 early-leave clock-off. Days
	 * off follow the same one-press path as signInSecondTime.
	 */
	private void signInThirdTime(long clickButtonTime) throws Exception {
		JSONArray allRecord = new JSONArray();
		SimpleDateFormat dateformat3 = ToolHelper.dateFormater3.get();
		long firstSignOutTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(2)).getTime();
		long secondSignInLimitTimeMILSECOND = firstSignOutTimeMILSECOND + (CurrentUser.getNoonSignOutTimeSpan()*60*1000);
		long secondSignInTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(3)).getTime();
		long lastSignOutTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(4)).getTime();
		String signInState = "正常";
		double overWorkMinutes = 0;
		String signInSignOut = "签到";
		if(isWeekend) {
			allRecord.put(getRecordObject(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
					2, 
					signInState, 
					"CLOCK_OFF",
					0,
					0));
			
			allRecord.put(getRecordObject(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
					3, 
					signInState, 
					"CLOCK_IN",
					0,
					0));
			
			long overWorkTimeCompute = lastSignOutTimeMILSECOND + (CurrentUser.getOverWorkDinnerTime()*60*1000);
			//overtime counts from the first sign in time when there is one
			if(!mCurrentSelectedPlaceSignInRecordData.get(0).signInDate.equals("")) {
				SimpleDateFormat dateformat2 = ToolHelper.dateFormater3.get();
				long signInTimeMILSECOND = dateformat2.parse(currentDate + " " + mCurrentSelectedPlaceSignInRecordData.get(0).signInDate.substring(11)).getTime();
				overWorkTimeCompute = signInTimeMILSECOND + (CurrentUser.getOverWorkDinnerTime()*60*1000);
			}
			if(clickButtonTime > overWorkTimeCompute) {
				overWorkMinutes = ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(clickButtonTime - overWorkTimeCompute), "1000", 2)), "60", 2)), "60", 1);
			}

			allRecord.put(getRecordObject(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
					4, 
					signInState, 
					"CLOCK_OFF",
					overWorkMinutes,
					0));
			signInSignOut = "签退";
		}
		else {
			// A single record means the morning clock-off was skipped, so slot 2 is marked absent
			// before slot 3 is written.
			if(mCurrentSelectedPlaceSignInRecordData.size() == 1) {
				//first sign out miss, no need for compare
				allRecord.put(getRecordObject(
						"",
						2, 
						"缺勤",
						"CLOCK_OFF",
						0,
						0));
			}
			// Up to 59 seconds past the afternoon clock-in counts as on time; after that and
			// within the late limit the late minutes are whole, so 13:47:10 against 13:30 gives
			// 17.
			if(clickButtonTime > secondSignInLimitTimeMILSECOND && clickButtonTime <= secondSignInTimeMILSECOND + 59000) {
				allRecord.put(getRecordObject(
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)), 
						3, 
						"正常", 
						"CLOCK_IN",
						0,
						0));
			} 
			else if(clickButtonTime > secondSignInTimeMILSECOND && clickButtonTime <= secondSignInTimeMILSECOND + (CurrentUser.getLateMaxTimeLimit()*60*1000)) {
				//second sign in late within time span
				double lateMinutes = (clickButtonTime - secondSignInTimeMILSECOND) / 1000 / 60;
				allRecord.put(getRecordObject(
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)), 
						3, 
						"迟到", 
						"CLOCK_IN",
						0,
						(long)lateMinutes));
			} 
			else {
				// Past the late window the afternoon clock-in is marked absent unless it already
				// exists, and the press is an early-leave clock-off in slot 4.
				if(mCurrentSelectedPlaceSignInRecordData.size() <= 2) {
					//second sign in miss, no need for compare
					allRecord.put(getRecordObject(
							"", 
							3, 
							"缺勤", 
							"CLOCK_IN",
							0,
							0));
				}
				allRecord.put(getRecordObject(
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)), 
						4, 
						"早退", 
						"CLOCK_OFF",
						0,
						0));
				signInSignOut = "签退";
			} 
		}
		signInToServer(allRecord.toString(), signInSignOut);
	}
	
	/**
	 * Writes the last clock-off for either slot count, filling any missed middle slots of a
	 * four-slot day. Early leave is marked only on working days, and overtime is added past the
	 * threshold.
	 */
	private void signInFourthTime(long clickButtonTime) throws Exception {
		JSONArray allRecord = new JSONArray();
		SimpleDateFormat dateformat3 = ToolHelper.dateFormater3.get();	
		String signInSignOut = "签退";
		long lastSignOutTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(currentSelectedWorkPlace.clockInTimes)).getTime();
		SimpleDateFormat dateformat2 = ToolHelper.dateFormater3.get();
		long OverWorkComputeDinnerTimeStart = dateformat2.parse(currentDate + " " + CurrentUser.getOverWorkComputeDinnerTimeStart()).getTime();
		// The threshold is the last clock-out, plus the dinner allowance only on working days
		// after the dinner start time; days off override it below.
		long overWorkTimeCompute = !isWeekend && clickButtonTime > OverWorkComputeDinnerTimeStart ? (lastSignOutTimeMILSECOND + (CurrentUser.getOverWorkDinnerTime()*60*1000)) : lastSignOutTimeMILSECOND;
		
		// On days off overtime counts from the first clock-in plus the dinner allowance, as in the
		// other builders, so an early clock-off can still earn overtime.
		if(isWeekend && !mCurrentSelectedPlaceSignInRecordData.get(0).signInDate.equals("")) {
			SimpleDateFormat dateformat4 = ToolHelper.dateFormater3.get();
			long signInTimeMILSECOND = dateformat4.parse(currentDate + " " + mCurrentSelectedPlaceSignInRecordData.get(0).signInDate.substring(11)).getTime();
			overWorkTimeCompute = signInTimeMILSECOND + (CurrentUser.getOverWorkDinnerTime()*60*1000);
		}
		String lastSignOutState = "正常";
		double overWorkMinutes = 0;
		if(clickButtonTime < lastSignOutTimeMILSECOND) {
			if(!isWeekend)
				lastSignOutState = "早退";
			if(isWeekend) {
				if(clickButtonTime > overWorkTimeCompute) {
					overWorkMinutes = ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(clickButtonTime - overWorkTimeCompute), "1000", 2)), "60", 2)), "60", 1);
				}
			} 
		}			
		else { //after earliest sign out time
			if(clickButtonTime > overWorkTimeCompute) {
				overWorkMinutes = ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(clickButtonTime - overWorkTimeCompute), "1000", 2)), "60", 2)), "60", 1);
			}
		}
		if(currentSelectedWorkPlace.clockInTimes == 4) {
			if(!isWeekend) {
				// On working days the missing middle slots are padded from the record count: one
				// record gets slots 2 and 3 absent, two records get only slot 3, and three get
				// none.
				if(mCurrentSelectedPlaceSignInRecordData.size() == 1) {
					allRecord.put(getRecordObject(
							"",
							2, 
							"缺勤",
							"CLOCK_OFF",
							0,
							0));
					
					allRecord.put(getRecordObject(
							"",
							3, 
							"缺勤",
							"CLOCK_IN",
							0,
							0));
				}
				else if(mCurrentSelectedPlaceSignInRecordData.size() == 2) {
					allRecord.put(getRecordObject(
							"",
							3, 
							"缺勤",
							"CLOCK_IN",
							0,
							0));
				}
			}
			else {
				// On days off slots 2 and 3 are written as normal at the press time, so the four
				// slots are complete.
				allRecord.put(getRecordObject(
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
						2, 
						"正常", 
						"CLOCK_OFF",
						0,
						0));
				
				allRecord.put(getRecordObject(
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
						3, 
						"正常", 
						"CLOCK_IN",
						0,
						0));
			}
		}
		// The final clock-off goes to slot clockInTimes, which is 2 or 4.
		allRecord.put(getRecordObject(
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).format(new Date(clickButtonTime)),
				currentSelectedWorkPlace.clockInTimes, 
				lastSignOutState, 
				"CLOCK_OFF",
				overWorkMinutes,
				0));
		signInToServer(allRecord.toString(), signInSignOut);
	}
	
	/**
	 * Builds one record for the server. An empty signInTime marks a missed slot, and every record
	 * also carries the current fix, the day-off flag and the trimmed remark, so currentMyLocation
	 * must already be set.
	 */
	private JSONObject getRecordObject(String signInTime, int clockInIndex, String signInResult, String clockInType, double overWorkTime, long lateForWorkMinutes) throws Exception {
		JSONObject eachObj = new JSONObject();
		eachObj.put("userId", CurrentUser.getUserId());
		eachObj.put("signInDate", signInTime);
		eachObj.put("signInPlace", currentSelectedWorkPlace.id);
		eachObj.put("signInIndex", clockInIndex);
		eachObj.put("signInState", signInResult);
		eachObj.put("signInType", clockInType);
		eachObj.put("signInLat", String.valueOf(currentMyLocation.latitude));
		eachObj.put("signInLng", String.valueOf(currentMyLocation.longitude));
		eachObj.put("overWorkTime", overWorkTime);
		eachObj.put("lateForWorkMinutes", lateForWorkMinutes);
		eachObj.put("isOffDutyDay", isWeekend ? 1 : 0);
		eachObj.put("remark", txtRemark.getText().toString().trim());
		return eachObj;
	}
	
	/**
	 * Linear search of the selected place's rules; it returns an empty string when no rule has
	 * that index, which makes the callers' date parsing fail.
	 */
	private String currentSignInIndexClockInTime(int signInIndex) {
		String clockInTime = "";
		for(WorkSignInPlaceRules workSignInPlaceRules: mCurrentSelectedWorkSignInPlaceRulesData) {
			if(workSignInPlaceRules.clockInIndex == signInIndex){
				clockInTime = workSignInPlaceRules.clockInTime;
				break;
			}
		}
		return clockInTime;
	}
	
	/**
	 * Posts a JSON array of records as a one-field multipart form on the calling worker thread. On
	 * success it mirrors the same records into the local lists, and it ends with message 1 on
	 * failure or 2 on success, prefixed with msgText.
	 */
	private void signInToServer(String allSignIndata, String msgText) {
    	
    	Message msg = signInHandler.obtainMessage();
		Bundle bundle = new Bundle(); 
		NetworkInfo info = sockMan.getActiveNetworkInfo();  
        if (info == null) {
    		msg.what = 1;
    		bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
    		msg.setData(bundle);
    		msg.sendToTarget();
        	return;
        }
        String netWorkType = info.getTypeName(); 
        // Only connected Wi-Fi, mobile or cellular networks count as available.
        if (!(info.isConnected() && (netWorkType.toLowerCase().equals("wifi") || netWorkType.toLowerCase().equals("mobile") || netWorkType.toLowerCase().equals("cellular")))) {
    		msg.what = 1;
    		bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
    		msg.setData(bundle);
    		msg.sendToTarget();
        	return;
        }
        boolean isSignInSuccess = false;
    	try {
            URL url = new URL(ConfigHelper.getServerWebRoot(UserSignIn.this) + this.getResources().getString(R.string.server_sign_in_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey());
    		HttpURLConnection conn = null;
            
    		if (ConfigHelper.getUseHttps(UserSignIn.this)){
            	if (!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
            		ToolHelper.trustAllHosts();
    			HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
            	if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
		    		httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            	}
            	conn = httpsConn;
            }
            else
            	conn = (HttpURLConnection) url.openConnection();
    		
    		conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // The boundary "+++++" frames the single part: an opening boundary, the part header
            // with a blank line, the JSON, then the closing boundary.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
            byte[] boundarybytes = ("--+++++\r\n").getBytes("UTF-8");
            StringBuilder headerBuilder = new StringBuilder("Content-Disposition: form-data; name=\"");
    		headerBuilder.append("signInParam"); // parameter name
    		headerBuilder.append("\";");
    		headerBuilder.append("\r\n\r\n");
    		byte[] headerBytes = headerBuilder.toString().getBytes("UTF-8");
    		
    		StringBuilder jsonBuilder = new StringBuilder();
    		jsonBuilder.append(allSignIndata);
    		byte[] jsonBytes = jsonBuilder.toString().getBytes("UTF-8");
    		
    		byte[] closeMsgBytes = ("\r\n--+++++--\r\n").getBytes("UTF-8");
    		
    		conn.connect();
    		OutputStream os = null;
    		try{
	    		os = conn.getOutputStream();
	    		//write current multipart field
	    		os.write(boundarybytes);
		        os.write(headerBytes);
		        os.write(jsonBytes);
		        os.write(closeMsgBytes);
	            os.flush();
    		}
    		finally{
    			DownloadHelper.safeClose(os);
    		}
            
            final int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            
            InputStream responseIn = null;
            String responseStr = "";
    		try{
            	responseIn = conn.getInputStream();
    			// Starts at 1024 bytes, or at the content length when that is larger; an unknown
    			// length is -1 and falls back to 1024.
    			ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
    	    	
    	    	int bytesRead = -1;
    	        byte[] buffer = new byte[1024];
    	        // Reads until the stream reports 0 or -1 bytes.
    	        while ((bytesRead = responseIn.read(buffer)) > 0) 
    	        	baos.write(buffer, 0, bytesRead);
    	        responseStr = baos.toString("UTF-8");
    		}
    		finally{
    			DownloadHelper.safeClose(responseIn);
    		}
    		Log.d(TAG, "got response from server");
            Log.d(TAG, responseStr.substring(0, Math.min(256, responseStr.length())));
            // Replies are '#'-separated, and field 0 parses as true only for the text "true" in
            // any case.
            String [] responseFields = responseStr.split("#");
            if (responseCode == 200 && Boolean.parseBoolean(responseFields[0])){
            	isSignInSuccess = true;
            	// The submitted JSON is parsed back instead of the reply, so the local lists hold
            	// exactly what was sent, including empty times for missed slots.
            	JSONArray allRecord = new JSONArray(allSignIndata);
            	final ArrayList<WorkSignInRecordData> newRecords = new ArrayList<WorkSignInRecordData>();
            	for(int i = 0; i < allRecord.length(); i++){
            		WorkSignInRecordData workSignInRecordData = new WorkSignInRecordData();
            		JSONObject eachSignInRecord = allRecord.getJSONObject(i);
            		workSignInRecordData.signInPlace = eachSignInRecord.getString("signInPlace");
            		workSignInRecordData.signInDate = eachSignInRecord.getString("signInDate");
            		workSignInRecordData.signInIndex = eachSignInRecord.getInt("signInIndex");
            		workSignInRecordData.signInState = eachSignInRecord.getString("signInState");
            		newRecords.add(workSignInRecordData);
            	}
            	// The lists are changed on the main thread, and this post is queued ahead of
            	// message 2 so the redraw sees the new records.
            	signInHandler.post(new Runnable() {
            		@Override
            		public void run() {
            			mCurrentSelectedPlaceSignInRecordData.addAll(newRecords);
            			mWorkSignInRecordData.addAll(newRecords);
            		}
            	});
            }
    	}	
    	catch (Exception ex) {
            ex.printStackTrace();
    	}
		if(!isSignInSuccess) {
			msg.what = 1;
    		bundle.putString("signInInfo", msgText + "失败，请重试");
		} 
		else {
			msg.what = 2;
    		bundle.putString("signInInfo", msgText + "成功");
		}
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	/**
	 * Sets the button and title label from the server time. With rules 09:00, 12:00, 13:30, 18:00,
	 * a late limit of 30 and a noon span of 60 on a working day, 08:50 gives sign-in, 12:40
	 * sign-out, 13:50 sign-in and 15:00 sign-out. If the place's rules are not loaded yet, parsing
	 * throws and the label stays as it was.
	 */
	private void renderSignButtonState() {
		try {
			if(!isWeekend) {
				SimpleDateFormat dateformat3 = ToolHelper.dateFormater3.get();	        			
				//sign in period time
				long firstSignInTimeStartMILSECOND = dateformat3.parse(currentDate + " 00:00:00").getTime();
				long firstSignInTimeEndMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(1)).getTime() + (CurrentUser.getLateMaxTimeLimit() * 60 * 1000);
				// From midnight to the first clock-in plus the late limit the day is still in its
				// clock-in phase.
				if(currentServerMiliSecond >= firstSignInTimeStartMILSECOND && currentServerMiliSecond <= firstSignInTimeEndMILSECOND) {
					mBtnSignIn.setText("签 到");
					txtTitle.setText("考勤签到");
					currentButtonState = "签到";
					return;
				}
				switch (currentSelectedWorkPlace.clockInTimes) {
					case 2:
						mBtnSignIn.setText("签 退");
						txtTitle.setText("考勤签退");
						currentButtonState = "签退";
						break;
					case 4:
						long noonSignInTimeStartMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(2)).getTime();
	    				long noonSignInTimeEndMILSECOND = noonSignInTimeStartMILSECOND + (CurrentUser.getNoonSignOutTimeSpan() * 60 * 1000);
	    				long afternoonSignInTimeMILSECOND = dateformat3.parse(currentDate + " " + currentSignInIndexClockInTime(3)).getTime();
	    				//noon sign period time
	    				if (currentServerMiliSecond >= noonSignInTimeStartMILSECOND && currentServerMiliSecond <= noonSignInTimeEndMILSECOND) {
	    					mBtnSignIn.setText("签 退");
	    					txtTitle.setText("考勤签退");
	    					currentButtonState = "签退";
	    				} 
	    				else if(currentServerMiliSecond > noonSignInTimeEndMILSECOND && currentServerMiliSecond <= (afternoonSignInTimeMILSECOND + (CurrentUser.getLateMaxTimeLimit() * 60 * 1000) )) {
	    					mBtnSignIn.setText("签 到");
	    					txtTitle.setText("考勤签到");
	    					currentButtonState = "签到";
	    				}
	    				else {
	    					mBtnSignIn.setText("签 退");
	    					txtTitle.setText("考勤签退");
	    					currentButtonState = "签退";
	    				}
						break;
				}			
			} else {
				// On days off the label depends only on whether any record exists.
				if(mCurrentSelectedPlaceSignInRecordData.size() == 0) {
					mBtnSignIn.setText("签 到");
					txtTitle.setText("考勤签到");
					currentButtonState = "签到";
				}
				else {
					mBtnSignIn.setText("签 退");
					txtTitle.setText("考勤签退");
					currentButtonState = "签退";
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fills the four slot views from the sorted per-place records: a time with its state, or just
	 * the state for a placeholder without a time. For two slots list position 1 goes to slot 4 and
	 * the middle slots read "no clock needed"; for four slots positions 1 to 3 map to slots 2 to
	 * 4, and the middle slots are shown only on working days.
	 */
	private void renderTodaySignInRecord() {
		txtRecord1.setText("");
		if(currentSelectedWorkPlace.clockInTimes == 2) {
			txtRecord2.setText("无需打卡");
			txtRecord3.setText("无需打卡");
		} else {
			if(!isWeekend) {
				txtRecord2.setText("");
				txtRecord3.setText("");
			} else {
				txtRecord2.setText("无需打卡");
				txtRecord3.setText("无需打卡");
			}
		}
		
		txtRecord4.setText("");
		if(mCurrentSelectedPlaceSignInRecordData.size() == 0)
			return;
		if(!mCurrentSelectedPlaceSignInRecordData.get(0).signInDate.equals(""))
			txtRecord1.setText(mCurrentSelectedPlaceSignInRecordData.get(0).signInDate.substring(11) + "(" + mCurrentSelectedPlaceSignInRecordData.get(0).signInState + ")");
		else
			txtRecord1.setText(mCurrentSelectedPlaceSignInRecordData.get(0).signInState);
		switch (currentSelectedWorkPlace.clockInTimes) {
			case 2:
				if(mCurrentSelectedPlaceSignInRecordData.size() > 1) {
					if(!mCurrentSelectedPlaceSignInRecordData.get(1).signInDate.equals(""))
						txtRecord4.setText(mCurrentSelectedPlaceSignInRecordData.get(1).signInDate.substring(11) + "(" + mCurrentSelectedPlaceSignInRecordData.get(1).signInState + ")");
					else
						txtRecord4.setText(mCurrentSelectedPlaceSignInRecordData.get(1).signInState);
				}
				break;
			case 4:
				if(!isWeekend) {
					if(mCurrentSelectedPlaceSignInRecordData.size() > 1) {
						if(!mCurrentSelectedPlaceSignInRecordData.get(1).signInDate.equals(""))
							txtRecord2.setText(mCurrentSelectedPlaceSignInRecordData.get(1).signInDate.substring(11) + "(" + mCurrentSelectedPlaceSignInRecordData.get(1).signInState + ")");
						else
							txtRecord2.setText(mCurrentSelectedPlaceSignInRecordData.get(1).signInState);
					}
					if(mCurrentSelectedPlaceSignInRecordData.size() > 2) {
						if(!mCurrentSelectedPlaceSignInRecordData.get(2).signInDate.equals(""))
							txtRecord3.setText(mCurrentSelectedPlaceSignInRecordData.get(2).signInDate.substring(11) + "(" + mCurrentSelectedPlaceSignInRecordData.get(2).signInState + ")");
						else
							txtRecord3.setText(mCurrentSelectedPlaceSignInRecordData.get(2).signInState);
					}
				}
				if(mCurrentSelectedPlaceSignInRecordData.size() > 3) {
					if(!mCurrentSelectedPlaceSignInRecordData.get(3).signInDate.equals(""))
						txtRecord4.setText(mCurrentSelectedPlaceSignInRecordData.get(3).signInDate.substring(11) + "(" + mCurrentSelectedPlaceSignInRecordData.get(3).signInState + ")");
					else
						txtRecord4.setText(mCurrentSelectedPlaceSignInRecordData.get(3).signInState);
				}
				break;
		}
	}
	
	/**
	 * Counts every record for the selected place, placeholders included, so the count matches the
	 * number of slots filled today.
	 */
	private int selectedPlaceAlreadySiginTimes() {
		int alreadySiginTimes = 0;
		for(WorkSignInRecordData workSignInRecordData: mWorkSignInRecordData) {
			if(!workSignInRecordData.signInPlace.equals(currentSelectedWorkPlace.id))
				continue;
			alreadySiginTimes++;
		}
		return alreadySiginTimes;
	}
	
	/**
	 * Draws one valid point as a marker holding the point in its extras, a circle of the same
	 * radius the in-range test uses, a centre dot and a label just south of the centre. It also
	 * adds the centre to mPtArray so later fixes are tested against it.
	 */
	private void addOverlayValidPoint(WorkSignInValidPoint workSignInValidPoint) {
		double lat = workSignInValidPoint.lat;  
        double lng = workSignInValidPoint.lng;
        // 标记点坐标点
        LatLng markPoint = new LatLng(lat, lng);
        mPtArray.add(markPoint);
        Bundle bundle = new Bundle();  
        bundle.putSerializable("validPoint", workSignInValidPoint);  
        OverlayOptions markOptions = new MarkerOptions().position(markPoint).icon(bdA)
        		.extraInfo(bundle)  
  		  	    .zIndex(10000);
        // 在地图添加标记图层
        mBaiduMap.addOverlay(markOptions);
        
      //圆心经纬度坐标
        CircleOptions ooCircle = new CircleOptions();
        ooCircle.center(markPoint);
        ooCircle.fillColor(0x99DEEBEF);
        ooCircle.radius(CurrentUser.getUserSignInRadius());
        ooCircle.stroke(new Stroke(2, 0xAA6BA6F7));
        mBaiduMap.addOverlay(ooCircle);
        
        // add point on center
        DotOptions dotOptions = new DotOptions().center(markPoint).radius(6).color(0x996BA6F7);
        mBaiduMap.addOverlay(dotOptions);
        
        LatLng textPosition = new LatLng(workSignInValidPoint.lat - 0.00005, workSignInValidPoint.lng);  
        TextOptions textOptions = new TextOptions().bgColor(0x99DEEBEF).fontSize(24).fontColor(0xFFFF00FF).text("有效范围").position(textPosition);
        mBaiduMap.addOverlay(textOptions);
	}
	
	/**
	 * Does nothing when the place has no points. It switches back to normal mode so following mode
	 * does not pull the map back to the user, then centres on the first point at zoom 19.
	 */
	private void moveToSelectedWorkPlace() {
		if(mPtArray.size() == 0)
			return;
		btnMapViewType.setText("普通");
		mCurrentMode = LocationMode.NORMAL;
		mBaiduMap.setMyLocationConfigeration(
			new MyLocationConfiguration(mCurrentMode, true, null));
		LatLng point = new LatLng(mPtArray.get(0).latitude,mPtArray.get(0).longitude);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
        mBaiduMap.setMapStatus(u);
        u = MapStatusUpdateFactory.zoomTo(19.0f);
        mBaiduMap.animateMapStatus(u);
	}
		
	/**
	 * Resets every per-place list and clears the map, then rebuilds them for
	 * currentSelectedWorkPlace from the downloaded lists. The status text reads out of range until
	 * the next fix tests the new circles.
	 */
	private void renderOverlay() {
		mPtArray.clear();
		mCurrentSelectedWorkSignInPlaceRulesData.clear();
		mCurrentSelectedPlaceSignInRecordData.clear();
		mBaiduMap.clear();
		mCurrentState.setTextColor(Color.RED);
		mCurrentState.setText("当前位置不在有效的" + currentButtonState + "范围内");
		for(WorkSignInValidPoint workSignInValidPoint: mWorkSignInValidPointData) {
			if(!currentSelectedWorkPlace.id.equals(workSignInValidPoint.unitId))
				continue;
			addOverlayValidPoint(workSignInValidPoint);
		}
		for(WorkSignInPlaceRules workSignInPlaceRules: mWorkSignInRulesData) {
			if(!currentSelectedWorkPlace.id.equals(workSignInPlaceRules.unitId))
				continue;
			mCurrentSelectedWorkSignInPlaceRulesData.add(workSignInPlaceRules);
		}
		for(WorkSignInRecordData workSignInRecordData: mWorkSignInRecordData) {
			if(!workSignInRecordData.signInPlace.equals(currentSelectedWorkPlace.id))
				continue;
			mCurrentSelectedPlaceSignInRecordData.add(workSignInRecordData);
		}
		// Records are sorted by slot index because the builders and renderTodaySignInRecord read
		// them by list position.
		if(mCurrentSelectedPlaceSignInRecordData.size()>0) 
			Collections.sort(mCurrentSelectedPlaceSignInRecordData, new SortBySignInIndex());
	}
	
	/**
	 * Fetches everything the screen needs in one request. Reply fields are: 0 success flag, 1
	 * places, 2 valid points, 3 rules, 4 today's records or "none", 5 day-off flag, 6 server time.
	 * Lists are appended without clearing, so it is meant to run once per activity.
	 */
	private void downloadWorkSignInData(){
		
		processHandler.sendEmptyMessage(0);
    	
		Boolean hasData = false;
    	try {
			URL url = new URL(ConfigHelper.getServerWebRoot(UserSignIn.this) + this.getResources().getString(R.string.server_down_work_signin_data_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
			HttpURLConnection conn = null;
			
			if (ConfigHelper.getUseHttps(UserSignIn.this)){
	        	if (!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
	        		ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
	        	if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
		    		httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
	        	}
	        	conn = httpsConn;
	        }
	        else
	        	conn = (HttpURLConnection) url.openConnection();
			
			conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
	        conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
	        byte[] boundarybytes = ("--+++++\r\n").getBytes("UTF-8");
	        StringBuilder headerBuilder = new StringBuilder("Content-Disposition: form-data; name=\"");
			headerBuilder.append("downloadWorkSignInPlaceAndValidPointInfo"); // parameter name
			headerBuilder.append("\";");
			headerBuilder.append("\r\n\r\n");
			byte[] headerBytes = headerBuilder.toString().getBytes("UTF-8");
			
			StringBuilder jsonBuilder = new StringBuilder();
    		jsonBuilder.append("IWantToWorkSignInPlaceAndValidPointInfo");
    		byte[] jsonBytes = jsonBuilder.toString().getBytes("UTF-8");
    		
    		byte[] closeMsgBytes = ("\r\n--+++++--\r\n").getBytes("UTF-8");
			
			conn.connect();
			OutputStream os = null;
			try{
	    		os = conn.getOutputStream();
	    		//write current multipart field
	    		os.write(boundarybytes);
		        os.write(headerBytes);
		        os.write(jsonBytes);
		        os.write(closeMsgBytes);
	            os.flush();
			}
			finally{
				DownloadHelper.safeClose(os);
			}
	        
	        final int responseCode = conn.getResponseCode();
	        Log.d(TAG, "response code: " + responseCode);
	        Log.d(TAG, "response headers: " + conn.getHeaderFields());
	        
	        InputStream responseIn = null;
	        String responseStr = "";
			try{
	        	responseIn = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
		    	
		    	int bytesRead = -1;
		        byte[] buffer = new byte[1024];
		        while ((bytesRead = responseIn.read(buffer)) > 0) 
		        	baos.write(buffer, 0, bytesRead);
		        responseStr = baos.toString("UTF-8");
			}
			finally{
				DownloadHelper.safeClose(responseIn);
			}
			Log.d(TAG, "got response from server");
	        Log.d(TAG, responseStr.substring(0, Math.min(256, responseStr.length())));
	        String [] responseFields = responseStr.split("#");
	        if (responseCode == 200 && Boolean.parseBoolean(responseFields[0]))
	        {
	        	JSONArray allWorkSignInPlace = new JSONArray(responseFields[1]);
            	for(int i = 0; i < allWorkSignInPlace.length(); i++){
            		JSONObject eachDownloadPlace = allWorkSignInPlace.getJSONObject(i);
            		WorkSignInPlace workSignInPlace = new WorkSignInPlace();
            		workSignInPlace.id = eachDownloadPlace.getString("ID");
            		workSignInPlace.unitName = eachDownloadPlace.getString("UNITNAME");
            		workSignInPlace.unitAddr = eachDownloadPlace.getString("UNITADDR");
            		workSignInPlace.clockInTimes = eachDownloadPlace.getInt("CLOCKINTIMES");
            		lstWorkPlace.add(workSignInPlace.unitName);
            		mWorkSignInPlaceData.add(workSignInPlace);
            	}
            	
            	JSONArray allWorkSignInValidPoint = new JSONArray(responseFields[2]);
            	for(int j = 0; j < allWorkSignInValidPoint.length(); j++){
            		JSONObject eachDownloadPoint = allWorkSignInValidPoint.getJSONObject(j);
            		WorkSignInValidPoint workSignInValidPoint = new WorkSignInValidPoint();
            		workSignInValidPoint.id = eachDownloadPoint.getString("ID");
            		workSignInValidPoint.unitId = eachDownloadPoint.getString("UNITID");
            		workSignInValidPoint.lat = Float.parseFloat(eachDownloadPoint.getString("LAT"));
            		workSignInValidPoint.lng = Float.parseFloat(eachDownloadPoint.getString("LNG"));
            		mWorkSignInValidPointData.add(workSignInValidPoint);
            	}
            	
            	JSONArray allWorkSignInPlaceRules = new JSONArray(responseFields[3]);
            	for(int j = 0; j < allWorkSignInPlaceRules.length(); j++){
            		JSONObject eachDownloadRule = allWorkSignInPlaceRules.getJSONObject(j);
            		WorkSignInPlaceRules workSignInPlaceRules = new WorkSignInPlaceRules();
            		workSignInPlaceRules.id = eachDownloadRule.getString("ID");
            		workSignInPlaceRules.unitId = eachDownloadRule.getString("UNITID");
            		workSignInPlaceRules.clockInIndex = eachDownloadRule.getInt("CLOCKININDEX");
            		workSignInPlaceRules.clockInTime = eachDownloadRule.getString("CLOCKINTIME");
            		workSignInPlaceRules.clokcInType = eachDownloadRule.getString("CLOCKINTYPE");
            		mWorkSignInRulesData.add(workSignInPlaceRules);
            	}
            	
            	if(!responseFields[4].equals("none")) {
            		JSONArray allSignInToday = new JSONArray(responseFields[4]);
	            	for(int j = 0; j < allSignInToday.length(); j++){
	            		JSONObject eachDownloadRecord = allSignInToday.getJSONObject(j);
	            		WorkSignInRecordData workSignInRecordData = new WorkSignInRecordData();
	            		workSignInRecordData.signInPlace = eachDownloadRecord.getString("SIGNINPLACE");
	            		workSignInRecordData.signInDate = eachDownloadRecord.getString("SIGNINDATE");
	            		workSignInRecordData.signInIndex = eachDownloadRecord.getInt("SIGNININDEX");
	            		workSignInRecordData.signInState = eachDownloadRecord.getString("SIGNINSTATE");
	            		mWorkSignInRecordData.add(workSignInRecordData);
	            	}
            	}
            	
            	SimpleDateFormat dateformat3 = ToolHelper.dateFormater3.get();
    			// The server time seeds the on-screen clock, and its first ten characters become
    			// the date joined with rule times.
    			currentServerMiliSecond = dateformat3.parse(responseFields[6]).getTime();
            	currentDate = responseFields[6].substring(0, 10);
            	isWeekend = Boolean.parseBoolean(responseFields[5]);
            	// Starts the one-second tick on the shared scheduled pool; onDestroy shuts that
            	// pool down to stop it.
            	MainActivity.getScheduledThreadPool().scheduleAtFixedRate(new Runnable(){
					@Override
					public void run() {
						showServerTimeHandler.sendEmptyMessage(0);
					}
		          }, 0, 1, TimeUnit.SECONDS);
            	hasData = true;
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = processHandler.obtainMessage();
		// Message 2 reports a failed download, and message 1 fills the spinner, which in turn
		// selects a place and draws it.
		if(!hasData) {
			msg.what = 2;
			msg.sendToTarget();
			return;
    	}
		msg.what = 1;
		msg.sendToTarget();
	}
	
	/**
	 * Orders records by ascending signInIndex for renderOverlay's sort.
	 */
	class SortBySignInIndex implements Comparator<WorkSignInRecordData> {
		@Override
		public int compare(WorkSignInRecordData o1, WorkSignInRecordData o2) {
			if(o1.signInIndex > o2.signInIndex) 
				return 1;						
			return -1;
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case 1001:
				if(resultCode == RESULT_OK){
					AlertDialog.Builder builder = new AlertDialog.Builder(UserSignIn.this);
					builder.setIcon(R.drawable.question);
					builder.setTitle("询问");
					builder.setMessage("是否确定删除当前所选考勤坐标点？");
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int which) {
					    	NetworkInfo info = sockMan.getActiveNetworkInfo();  			        
							boolean hasInternet = false;
					        if (info == null) 
					        	Toast.makeText(UserSignIn.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
					        else{
					        	String netWorkType = info.getTypeName();  
					        	if (info.isConnected() && (netWorkType.toLowerCase().equals("wifi") || netWorkType.toLowerCase().equals("mobile") || netWorkType.toLowerCase().equals("cellular")))
					        		hasInternet = true;
					        	else{
					        		Toast.makeText(UserSignIn.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
					        	}
					        }
					        if(!hasInternet)
					        	return;
					        // The message is set here, and the worker's message 0 shows the
					        // dialog.
					        mainPd.setMessage("正在执行操作，请稍候...");
							MainActivity.cachedThreadPool.execute(new Runnable() {
								@Override
								public void run() {
									deleteMarker();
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
				if(resultCode == RESULT_OK){
					AlertDialog.Builder builder = new AlertDialog.Builder(UserSignIn.this);
					builder.setIcon(R.drawable.question);
					builder.setTitle("询问");
					builder.setMessage("是否确定增加当前坐标为此\n\n上班地点的有效考勤坐标点？");
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int which) {
					    	NetworkInfo info = sockMan.getActiveNetworkInfo();  			        
							boolean hasInternet = false;
					        if (info == null) 
					        	Toast.makeText(UserSignIn.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
					        else{
					        	String netWorkType = info.getTypeName();  
					        	if (info.isConnected() && (netWorkType.toLowerCase().equals("wifi") || netWorkType.toLowerCase().equals("mobile") || netWorkType.toLowerCase().equals("cellular")))
					        		hasInternet = true;
					        	else{
					        		Toast.makeText(UserSignIn.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
					        	}
					        }
					        if(!hasInternet)
					        	return;
					        mainPd.setMessage("正在执行操作，请稍候...");
							MainActivity.cachedThreadPool.execute(new Runnable() {
								@Override
								public void run() {
									addMarker();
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
	
	/**
	 * Sends the selected marker's point id as the only form field; message 3 reports failure and 4
	 * removes the point locally.
	 */
	private void deleteMarker(){
		
		processHandler.sendEmptyMessage(0);
    	
		Boolean hasData = false;
    	try {
			URL url = new URL(ConfigHelper.getServerWebRoot(UserSignIn.this) + this.getResources().getString(R.string.server_del_work_signin_valid_point_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey());
			HttpURLConnection conn = null;
			
			if (ConfigHelper.getUseHttps(UserSignIn.this)){
	        	if (!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
	        		ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
	        	if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
		    		httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
	        	}
	        	conn = httpsConn;
	        }
	        else
	        	conn = (HttpURLConnection) url.openConnection();
			
			conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
	        conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
	        byte[] boundarybytes = ("--+++++\r\n").getBytes("UTF-8");
	        StringBuilder headerBuilder = new StringBuilder("Content-Disposition: form-data; name=\"");
			headerBuilder.append("deleteWorkSignInValidPointInfo"); // parameter name
			headerBuilder.append("\";");
			headerBuilder.append("\r\n\r\n");
			byte[] headerBytes = headerBuilder.toString().getBytes("UTF-8");
			
			StringBuilder jsonBuilder = new StringBuilder();
    		jsonBuilder.append(((WorkSignInValidPoint)selectedMarker.getExtraInfo().getSerializable("validPoint")).id);
    		byte[] jsonBytes = jsonBuilder.toString().getBytes("UTF-8");
    		
    		byte[] closeMsgBytes = ("\r\n--+++++--\r\n").getBytes("UTF-8");
			
			conn.connect();
			OutputStream os = null;
			try{
	    		os = conn.getOutputStream();
	    		//write current multipart field
	    		os.write(boundarybytes);
		        os.write(headerBytes);
		        os.write(jsonBytes);
		        os.write(closeMsgBytes);
	            os.flush();
			}
			finally{
				DownloadHelper.safeClose(os);
			}
	        
	        final int responseCode = conn.getResponseCode();
	        Log.d(TAG, "response code: " + responseCode);
	        Log.d(TAG, "response headers: " + conn.getHeaderFields());
	        
	        InputStream responseIn = null;
	        String responseStr = "";
			try{
	        	responseIn = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
		    	
		    	int bytesRead = -1;
		        byte[] buffer = new byte[1024];
		        while ((bytesRead = responseIn.read(buffer)) > 0) 
		        	baos.write(buffer, 0, bytesRead);
		        responseStr = baos.toString("UTF-8");
			}
			finally{
				DownloadHelper.safeClose(responseIn);
			}
			Log.d(TAG, "got response from server");
	        Log.d(TAG, responseStr.substring(0, Math.min(256, responseStr.length())));
	        String [] responseFields = responseStr.split("#");
	        if (responseCode == 200 && Boolean.parseBoolean(responseFields[0]))
	        	hasData = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = processHandler.obtainMessage();
		if(!hasData) {
			msg.what = 3;
			msg.sendToTarget();
			return;
    	}
		msg.what = 4;
		msg.sendToTarget();
	}
	
	private void addMarker(){
		
		processHandler.sendEmptyMessage(0);
    	
		// The id is made on the client, so the local point added by processHandler's case 5
		// matches the one sent to the server.
		currentAddPointId = UUID.randomUUID().toString();
		
		Boolean hasData = false;
    	try {
			URL url = new URL(ConfigHelper.getServerWebRoot(UserSignIn.this) + this.getResources().getString(R.string.server_add_work_signin_valid_point_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey());
			HttpURLConnection conn = null;
			
			if (ConfigHelper.getUseHttps(UserSignIn.this)){
	        	if (!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
	        		ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
	        	if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
		    		httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
	        	}
	        	conn = httpsConn;
	        }
	        else
	        	conn = (HttpURLConnection) url.openConnection();
			
			conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
	        conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
	        byte[] boundarybytes = ("--+++++\r\n").getBytes("UTF-8");
	        StringBuilder headerBuilder = new StringBuilder("Content-Disposition: form-data; name=\"");
			headerBuilder.append("addWorkSignInValidPointParam"); // parameter name
			headerBuilder.append("\";");
			headerBuilder.append("\r\n\r\n");
			byte[] headerBytes = headerBuilder.toString().getBytes("UTF-8");
			
			StringBuilder jsonBuilder = new StringBuilder();
			JSONObject addJSON = new JSONObject();
			addJSON.put("unitId", currentSelectedWorkPlace.id);
			addJSON.put("pointId", currentAddPointId);
			addJSON.put("lat", String.valueOf(currentMyLocation.latitude));
			addJSON.put("lng", String.valueOf(currentMyLocation.longitude));
			addJSON.put("createUser", CurrentUser.getUserId());
			NetworkInfo info = sockMan.getActiveNetworkInfo();  
			// The point type records the active network's type name, or an empty string when there
			// is no network.
			addJSON.put("pointType", info == null ? "" : info.getTypeName());
			addJSON.put("cellPhoneModel", Build.MODEL);
    		jsonBuilder.append(addJSON.toString());
    		byte[] jsonBytes = jsonBuilder.toString().getBytes("UTF-8");
    		
    		byte[] closeMsgBytes = ("\r\n--+++++--\r\n").getBytes("UTF-8");
			
			conn.connect();
			OutputStream os = null;
			try{
	    		os = conn.getOutputStream();
	    		//write current multipart field
	    		os.write(boundarybytes);
		        os.write(headerBytes);
		        os.write(jsonBytes);
		        os.write(closeMsgBytes);
	            os.flush();
			}
			finally{
				DownloadHelper.safeClose(os);
			}
	        
	        final int responseCode = conn.getResponseCode();
	        Log.d(TAG, "response code: " + responseCode);
	        Log.d(TAG, "response headers: " + conn.getHeaderFields());
	        
	        InputStream responseIn = null;
	        String responseStr = "";
			try{
	        	responseIn = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
		    	
		    	int bytesRead = -1;
		        byte[] buffer = new byte[1024];
		        while ((bytesRead = responseIn.read(buffer)) > 0) 
		        	baos.write(buffer, 0, bytesRead);
		        responseStr = baos.toString("UTF-8");
			}
			finally{
				DownloadHelper.safeClose(responseIn);
			}
			Log.d(TAG, "got response from server");
	        Log.d(TAG, responseStr.substring(0, Math.min(256, responseStr.length())));
	        String [] responseFields = responseStr.split("#");
	        if (responseCode == 200 && Boolean.parseBoolean(responseFields[0]))
	        	hasData = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = processHandler.obtainMessage();
		if(!hasData) {
			msg.what = 3;
			msg.sendToTarget();
			return;
    	}
		msg.what = 5;
		msg.sendToTarget();
	}
	
	/**
	 * Called from the top-right menu. It needs a fix with non-zero latitude and longitude, then
	 * opens the confirmation activity with request 1002.
	 */
	public void addCurrentPoint(){
		if(currentMyLocation == null || currentMyLocation.latitude == 0.0 || currentMyLocation.longitude == 0.0) {
			Toast.makeText(UserSignIn.this, "没有获取到当前坐标点信息，请重试", Toast.LENGTH_LONG).show();
			return;
		}
		Intent positiveNegativeBtnSelectActivity = new Intent(UserSignIn.this, DeleteAndAddValidPointDialog.class);
        startActivityForResult(positiveNegativeBtnSelectActivity, 1002);
        
	}
	
	public void viewMyAttendence(){
	}
	
	/**
	 * Receives each location fix, about once a second. It refreshes the button label, moves the
	 * map's own-location marker, centres the map on the first fix only, stores the fix and tests
	 * it against every drawn circle. The button is enabled only when the fix is in range and the
	 * device warning is hidden.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			//render signin button state
			renderSignButtonState();
			
			//map view is not destoried or not null
			 if (location == null || mMapView == null) {
				 // Without a fix, or after onDestroy has nulled the map view, the button is
				 // disabled and the out-of-range text shown.
				 mBtnSignIn.setEnabled(false);
				 mCurrentState.setTextColor(Color.RED);
				 mCurrentState.setText("当前位置不在有效的" + currentButtonState + "范围内");
			 }
			 else{
				// map view 销毁后不在处理新接收的位置
				MyLocationData locData = new MyLocationData.Builder()  
		    	.direction(0)  
		        .latitude(location.getLatitude())  
		        .longitude(location.getLongitude()) 
		        .build();
		        mBaiduMap.setMyLocationData(locData);
		        if (isFirstLoc) {
		        	isFirstLoc = false;
		        	LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
		        	MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
		            mBaiduMap.setMapStatus(u);
		            u = MapStatusUpdateFactory.zoomTo(18.0f);
		            mBaiduMap.animateMapStatus(u);
		        }
		        currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
		        //check is there any valid place
		        Boolean isInRange = false;
		        for (LatLng point : mPtArray) {
	        		// The fix is in range when it lies in any circle of the user's sign-in radius;
	        		// one match is enough.
	        		if(SpatialRelationUtil.isCircleContainsPoint(point, CurrentUser.getUserSignInRadius(), currentMyLocation)){
	        			isInRange = true;
	        			break;
	        		}
	        	}
		        mCurrentState.setTextColor(isInRange ? Color.BLUE : Color.RED);
		        mCurrentState.setText(isInRange ? ("当前位置处于有效的" + currentButtonState + "范围内") : ("当前位置不在有效的" + currentButtonState + "范围内"));
		        
		        //enable or disable sign button
				if(txtInvalidInfo.getVisibility() == View.VISIBLE)
					mBtnSignIn.setEnabled(false);
				else
					mBtnSignIn.setEnabled(isInRange);
		        
		        // The address text is updated only for network-based fixes.
		        if (location.getLocType() == BDLocation.TypeNetWorkLocation)
		            mCurrentPosition.setText(location.getAddrStr());
			 }
		}
	
		public void onReceivePoi(BDLocation poiLocation) {
			
		}
	}
	
	@Override
	protected void onPause() {
		// The map view must get the activity's pause and resume calls to manage its rendering.
		mMapView.onPause(); 
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mMapView.onResume(); 
		super.onResume();
	};
	
	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		if (mLocClient != null && mLocClient.isStarted())
            mLocClient.stop();
        // Stops the location client and disables the own-location layer before the map view is
        // destroyed. Nulling the view makes any late fix take the listener's disabled branch.
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        bdA.recycle();
        if(mainPd != null)
        	mainPd.dismiss();
        // Shutting down the shared scheduled pool stops the one-second clock tick started by the
        // download.
        MainActivity.getScheduledThreadPool().shutdown();
        super.onDestroy();
	}
}
