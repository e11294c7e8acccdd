/*
 * Popup that runs a Bluetooth LE scan while open and lists each found device once by address. On a
 * tap it stores the chosen device's address and name and asks the application to connect. Scanning
 * starts in the constructor through findBleDevice and stops in dismiss, so both calls must use the
 * same callback object. The devices list and the adapter's strings are kept in step, so one list
 * position indexes both.
 */
package com.quaritix.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.quaritix.MainApp;

import java.util.ArrayList;
import java.util.List;

import net.pelvonia.oa.R;

/**
 * 连接蓝牙提示框
 */
public class BleLinkPopupwindow extends PopupWindow implements OnClickListener {

	private View mMenuView;
	private Activity context;
	public static boolean isLink = false;
	/**
	 * Static and written on each device tap, so it keeps the last chosen name after the popup
	 * closes.
	 */
	public static String blueName; // 连接的蓝牙名称
	private BluetoothAdapter mBluetoothAdapter;
	private ListView listViewDevices;
	private ArrayAdapter<String> deviceAdapter;// deviceName & deviceAddr
	/**
	 * Holds found devices in display order. It must stay parallel to deviceAdapter because item
	 * clicks index it by list position.
	 */
	List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	public BleLinkPopupwindow(final Activity context,
			OnClickListener itemsOnClick) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(
				R.layout.popupwindow_ble_link_panel, null);
		mMenuView.findViewById(R.id.popupwindow_ble_link_button_cancle)
				.setOnClickListener(this);
		// 取消按钮
		mMenuView.findViewById(R.id.popupwindow_ble_link_button_cancle)
				.setOnClickListener(this);

		// The adapter comes from the application context, and the same instance both starts and
		// stops the scan.
		final BluetoothManager bluetoothManager = (BluetoothManager) MainApp
				.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// 蓝牙设备列表
		listViewDevices = new ListView(mMenuView.getContext());
		deviceAdapter = new ArrayAdapter<String>(mMenuView.getContext(),
				R.layout.listviewcell_for_blelink_popupwindow,
				new ArrayList<String>());
		listViewDevices = (ListView) mMenuView
				.findViewById(R.id.popupwindow_ble_link_listview);
		listViewDevices.setAdapter(deviceAdapter);
		findBleDevice();
		listViewDevices.setOnItemClickListener(new OnItemClickListener() { // 设备列表点击事件
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The address is stored on the application object before startConnectBle
						// is called. The popup itself stays open.
						MainApp.getInstance().bleaddress = devices.get(position)
								.getAddress();
						blueName = devices.get(position).getName();
						MainApp.getInstance().startConnectBle();
					}
				});

		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体的高
		this.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.PopupBleLinkAnimation);
		// 实例化一个透明的ColorDrawable
		ColorDrawable dw = new ColorDrawable(0);
		this.setInputMethodMode(INPUT_METHOD_NEEDED);
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// 点击外面不消失
		this.setOutsideTouchable(false);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
	}

	@SuppressWarnings("deprecation")
	protected void findBleDevice() {
		// Both lists are cleared together so that positions in the list view stay aligned with
		// devices.
		devices.clear();
		deviceAdapter.clear();
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	/**
	 * 搜索到BLE终端服务的事件
	 * */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
			byte[] scanRecord) {	
			// LE scan callbacks arrive off the main thread, so list and adapter changes are posted
			// to the UI thread, where they run one at a time.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean isListed = false;
					Handler handler = new Handler();
					// The first device is added directly, and later ones are checked by address,
					// so repeated advertisements from the same address add only one row.
					if (devices.size() == 0){
						devices.add(device);
						deviceAdapter.add(device.getName() + ":"
								+ device.getAddress());
						deviceAdapter.notifyDataSetChanged();
					}else{
						// 只添加列表中尚未存在的设备
						for (int i = 0; i < devices.size(); i++) {
							if(device.getAddress().equals(devices.get(i).getAddress())){
								isListed = true;
							}
							}
							if (!isListed) {
								devices.add(device);
								deviceAdapter.add(device.getName() + ":"
										+ device.getAddress());
								deviceAdapter.notifyDataSetChanged();
							}	
						}
					}

			});

		}
	};

	/**
	 * Shows a cancel toast and clears the application's repeat-connecting flag on the UI thread,
	 * so it can be called from any thread.
	 */
	public void cancelLink() {
		context.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, "连接已取消", Toast.LENGTH_SHORT)
						.show();
				MainApp.getInstance().isRepeatConnecting = false;
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.popupwindow_ble_link_button_cancle: /*取消按钮*/
			this.dismiss();
			break;
		default:
			break;
		}
	}
	/*
	 * 停止扫描后关闭
	 */
	public void dismiss() {
		// Stopping the scan before closing keeps the callback from adding rows after the popup is
		// gone. The cancel button also reaches this method.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		super.dismiss();
	}

}
