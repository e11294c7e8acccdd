package net.pelvonia.android.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;

/**
 * 查看同事的当前位置：从服务器取该同事最近一次上报的位置（server_get_user_current_location_handler，
 * 字段userCurrentLocationParam为同事的userId，应答{Result, lat, lng, pname, time}），在地图上标出并显示地点（或经纬度）和上报时间
 */
public class ViewUserLocation extends BaseActivity {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private TextView tvLocation;
	private ColleagueListItem selectedUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu2_user_location);
		selectedUser = (ColleagueListItem) getIntent().getSerializableExtra("selectedUser");

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText(selectedUser.getName() + "的位置");
		tvLocation = (TextView) findViewById(R.id.tv_location);
		tvLocation.setText("正在获取位置，请稍候...");
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();

		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				String reply = null;
				try {
					reply = ToolHelper.postField(ViewUserLocation.this, R.string.server_get_user_current_location_handler,
							"&orgid=" + ConfigHelper.getCloudOAOrgId(ViewUserLocation.this),
							"userCurrentLocationParam", selectedUser.getUserId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String result = reply;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLocation(result);
					}
				});
			}
		});
	}

	private void showLocation(String reply) {
		try {
			JSONObject obj = new JSONObject(reply);
			if (obj.getBoolean("Result")) {
				LatLng point = new LatLng(obj.getDouble("lat"), obj.getDouble("lng"));
				mBaiduMap.addOverlay(new MarkerOptions().position(point)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.location)));
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
				// 没有地名时显示经纬度
				String place = obj.getString("pname").equals("") ? obj.getString("lat") + ", " + obj.getString("lng") : obj.getString("pname");
				tvLocation.setText(place + "（" + obj.getString("time") + "）");
			} else {
				tvLocation.setText(obj.getString("ErrorMsg"));
			}
		} catch (Exception e) {
			tvLocation.setText("获取位置失败，请稍后再试");
		}
	}

	@Override
	protected void onPause() {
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
		mMapView.onDestroy();
		super.onDestroy();
	}
}
