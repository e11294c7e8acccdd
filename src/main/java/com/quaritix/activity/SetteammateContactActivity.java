package com.quaritix.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaritix.MainApp;
import com.quaritix.adapter.PartnerDtoAdapter;
import com.quaritix.dto.PartnerDto;
import com.quaritix.view.SafetyPopuWindow;

import java.util.ArrayList;
import java.util.List;

import net.pelvonia.oa.R;

/**
 * 设置队友联系人:列出本地保存的队友(别的北斗盒子),点击一项编辑,点加号新增。打开时从服务器刷新队友列表
 * (SafetyPopuWindow.getPartnerDto 写入本地保存),本地保存一变列表就重新显示。
 */
public class SetteammateContactActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String[] SHAREDPREFERENCES_MYTEAMMATE = { "myteammate_name", "myteammate_boxId" };
	// 队友最多3个,对应安心短信的队友1-3
	private static final int MAX_COUNT = 3;

	private PartnerDtoAdapter adapter;
	private View addButton;
	private View noMessageLayout;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_setteammate_contact;
	}

	@Override
	protected void initViews() {
		adapter = new PartnerDtoAdapter(this);
		ListView listView = (ListView) findViewById(R.id.setteammatecontact_listview_contact);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PartnerDto partnerDto = adapter.getItem(position);
				Intent intent = new Intent(SetteammateContactActivity.this, EditteamateContactActivity.class);
				intent.putExtra("editTeammateType", EditteamateContactActivity.EditTeammateType.EDITTEAMMATE_EDIT.toString());
				intent.putExtra("upDataIndex", position);
				intent.putExtra("upDataName", partnerDto.getName());
				intent.putExtra("upDataBoxId", partnerDto.getBoxSerialNumber());
				startActivity(intent);
			}
		});
		noMessageLayout = findViewById(R.id.setteammatecontact_layout_nomessage);
		addButton = findViewById(R.id.setteammatecontact_imageview_addbtn);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetteammateContactActivity.this, EditteamateContactActivity.class);
				intent.putExtra("editTeammateType", EditteamateContactActivity.EditTeammateType.EDITTEAMMATE_ADD.toString());
				intent.putExtra("addDataIndex", adapter.getCount());
				startActivity(intent);
			}
		});
		for (String name : SHAREDPREFERENCES_MYTEAMMATE) {
			MainApp.getInstance().getSharedPreferences(name, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void initDatas() {
		new SafetyPopuWindow(this).getPartnerDto();
	}

	@Override
	protected void showContent() {
		adapter.setDatas(getPartnerDto());
		adapter.notifyDataSetChanged();
		noMessageLayout.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		addButton.setVisibility(adapter.getCount() < MAX_COUNT ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		showContent();
	}

	@Override
	protected void onDestroy() {
		for (String name : SHAREDPREFERENCES_MYTEAMMATE) {
			MainApp.getInstance().getSharedPreferences(name, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onDestroy();
	}

	/**
	 * 本地保存的队友,按序号0起读到第一个空位为止。不用界面,new 出的对象也可调用。
	 */
	public List<PartnerDto> getPartnerDto() {
		List<PartnerDto> partnerDtos = new ArrayList<PartnerDto>();
		MainApp mainApp = MainApp.getInstance();
		for (int i = 0; i < MAX_COUNT; i++) {
			mainApp.loadTeammateLocationData(i);
			if (mainApp.myTeammate_name == null) {
				break;
			}
			PartnerDto partnerDto = new PartnerDto();
			partnerDto.setName(mainApp.myTeammate_name);
			partnerDto.setBoxSerialNumber(mainApp.myTeammate_boxId);
			partnerDtos.add(partnerDto);
		}
		return partnerDtos;
	}
}
