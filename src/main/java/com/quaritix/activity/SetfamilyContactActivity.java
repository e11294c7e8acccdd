package com.quaritix.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaritix.MainApp;
import com.quaritix.adapter.FamilyDtoAdapter;
import com.quaritix.dto.FamilyDto;
import com.quaritix.view.SafetyPopuWindow;

import java.util.ArrayList;
import java.util.List;

import net.pelvonia.oa.R;

/**
 * 设置家人联系人:列出本地保存的家人,点击一项编辑,点加号新增。打开时从服务器刷新家人列表
 * (SafetyPopuWindow.getFamily 写入本地保存),本地保存一变列表就重新显示。
 */
public class SetfamilyContactActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String[] SHAREDPREFERENCES_MYFAMILY = { "myfamily_name", "myfamily_phone", "myfamily_mail" };
	// 家人最多3个,对应安心短信的家人1-3
	private static final int MAX_COUNT = 3;

	private FamilyDtoAdapter adapter;
	private View addButton;
	private View noMessageLayout;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_setfamily_contact;
	}

	@Override
	protected void initViews() {
		adapter = new FamilyDtoAdapter(this);
		ListView listView = (ListView) findViewById(R.id.setfamilycontact_listview_contact);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FamilyDto familyDto = adapter.getItem(position);
				Intent intent = new Intent(SetfamilyContactActivity.this, EditfamilyContactActivity.class);
				intent.putExtra("editfamilycontactType", EditfamilyContactActivity.EditfamilycontactType.Editfamilycontact_EDIT.toString());
				intent.putExtra("upDataIndex", position);
				intent.putExtra("upDataName", familyDto.getName());
				intent.putExtra("upDataPhone", familyDto.getPhone());
				intent.putExtra("upDataMail", familyDto.getMail());
				startActivity(intent);
			}
		});
		noMessageLayout = findViewById(R.id.setfamilycontact_layout_nomessage);
		addButton = findViewById(R.id.setfamilycontact_imageview_addbtn);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetfamilyContactActivity.this, EditfamilyContactActivity.class);
				intent.putExtra("editfamilycontactType", EditfamilyContactActivity.EditfamilycontactType.Editfamilycontact_ADD.toString());
				intent.putExtra("addDataIndex", adapter.getCount());
				startActivity(intent);
			}
		});
		for (String name : SHAREDPREFERENCES_MYFAMILY) {
			MainApp.getInstance().getSharedPreferences(name, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void initDatas() {
		new SafetyPopuWindow(this).getFamily();
	}

	@Override
	protected void showContent() {
		adapter.setDatas(getFamilyDto());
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
		for (String name : SHAREDPREFERENCES_MYFAMILY) {
			MainApp.getInstance().getSharedPreferences(name, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onDestroy();
	}

	/**
	 * 本地保存的家人,按序号0起读到第一个空位为止。不用界面,new 出的对象也可调用。
	 */
	public List<FamilyDto> getFamilyDto() {
		List<FamilyDto> familyDtos = new ArrayList<FamilyDto>();
		MainApp mainApp = MainApp.getInstance();
		for (int i = 0; i < MAX_COUNT; i++) {
			mainApp.loadFamilyLocationData(i);
			if (mainApp.myFamily_name == null) {
				break;
			}
			FamilyDto familyDto = new FamilyDto();
			familyDto.setName(mainApp.myFamily_name);
			familyDto.setPhone(mainApp.myFamily_phone);
			familyDto.setMail(mainApp.myFamily_mail);
			familyDtos.add(familyDto);
		}
		return familyDtos;
	}
}
