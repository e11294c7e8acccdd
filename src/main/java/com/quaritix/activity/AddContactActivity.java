/*
 * Loads the device's phone contacts, sorts them by pinyin, and shows them in a list with a letter
 * sidebar for jumping and a filter box for searching. It hands a chosen name and number back to
 * the calling screen. initViews must load the contacts before building the list, because the
 * adapter is created from the contacts field. Each keystroke in the filter box starts a background
 * search. A static counter shared by all searches makes sure only the newest search's result
 * reaches the list. onClickAddFromMobContact returns the pick as "name" and "mob" extras with
 * result code 0 and closes the screen.
 */
package com.quaritix.activity;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaritix.adapter.AddContactAdapter;
import com.quaritix.dao.ContactDao;
import com.quaritix.entity.Contact;
import com.quaritix.util.CharacterParser;
import com.quaritix.util.PhoneUtil;
import com.quaritix.util.PinyinComparator;
import com.quaritix.view.ClearEditText;
import com.quaritix.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pelvonia.oa.R;

public class AddContactActivity extends BaseActivity implements View.OnClickListener{

	private List<Contact> contacts;
	/**
	 * Static, so every instance shares it; onDestroy clears it only while it still points at this
	 * screen's own filter box, so a newer instance's reference survives.
	 */
	public static ClearEditText mClearEditText;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;

	private SideBar sideBar;
	private TextView textVieDialog;
	private ListView sortListView;
	private AddContactAdapter adapter;
	/**
	 * Each row from Phone.CONTENT_URI is one phone number, so a person with two numbers becomes
	 * two list entries.
	 */
	private final static String[] PHONES_PROJECTION = new String[] {
		Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID, Phone.DATA3 };

	@Override
	protected void initViews() {
		// The comparator is created first because initPhoneContacts sorts with it, and
		// initPhoneContacts runs before initSortListview because the adapter takes the loaded
		// list.
		pinyinComparator = new PinyinComparator();
		characterParser = CharacterParser.getInstance();
		initPhoneContacts();
        initSortListview();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_add_contact;
	}

	@Override
	protected void initDatas() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	/**
	 * Puts the chosen name and number in the result intent under "name" and "mob", sets result
	 * code 0 and closes this screen.
	 */
	public void onClickAddFromMobContact(String name, String mob) {
		Intent intent = new Intent();
		intent.putExtra("name", name);
		intent.putExtra("mob", mob);
		setResult(0, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mClearEditText != null && mClearEditText == findViewById(R.id.filter_edit)) {
			mClearEditText = null;
		}
		super.onDestroy();
	}

	// 最近一次搜索的序号，用于丢弃过时的搜索结果
	private static int lastest;
	@Override
	protected void showContent() {
		
	}

	/**
	 * 初始化列表
	 */
	public void initSortListview() {

		// 实例化左侧边导航条
		sideBar = (SideBar) findViewById(R.id.addcontact_view_sidebar);
		textVieDialog = (TextView) findViewById(R.id.addcontact_textview_dialog);
		sideBar.setTextView(textVieDialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s
						.charAt(0));
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.addcontact_listview_contact);
		sortListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state hides the soft keyboard, so it is dismissed as soon
				// as the user starts scrolling.
				hideKeyboard();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		List<Contact> selectlist = ContactDao.getInstance().getUserContacts();
		// The adapter receives the full phone list and the contacts already held by ContactDao; it
		// keeps the list it is given until updateListView replaces it.
		adapter = new AddContactAdapter(this, contacts, selectlist);
		sortListView.setAdapter(adapter);

		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty input clears the adapter's search string and restores the full list; other
				// input passes the text both to the adapter and to the search.
				if (TextUtils.isEmpty(s)) {
					adapter.setSearchingString("");
					searchList("");
				} else {
					adapter.setSearchingString(s.toString());
					searchList(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}
	
	public void searchList(final String searchStr) {
		// Each call takes the next number. For example, typing "a" then "ab" gives 1 and 2; if the
		// "a" search finishes after the counter reached 2, its result is dropped both before
		// posting and again on the UI thread.
		final int index = ++lastest;
		
		new Thread(new Runnable() {
			public void run() {
				List<Contact> filterDateList = new ArrayList<Contact>();
				if (TextUtils.isEmpty(searchStr)) {
					// An empty query hands over the full contact list itself rather than a
					// filtered list.
					filterDateList = contacts;
				} else {
					filterDateList = PhoneUtil.search(searchStr, contacts);
				}
				
				if (index == lastest) {
					final List<Contact> fd = filterDateList;
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (index == lastest) {
								refreshList(fd);
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * 根据过滤后的数据更新ListView
	 * 
	 * @param filterDateList
	 */
	public void refreshList(List<Contact> filterDateList) {
		adapter.updateListView(filterDateList);
	}

	/**
	 * 得到手机通讯录联系人信息
	 **/
	private void initPhoneContacts() {
		// The query has no selection or sort order; sorting happens after loading. A null cursor
		// leaves contacts null.
		Cursor phoneCursor = getContentResolver().query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);

		if (phoneCursor != null) {
			contacts = new ArrayList<Contact>(); // 联系人列表{name,phonenum}
			while (phoneCursor.moveToNext()) {
				//得到联系人ID
				Long contactid = phoneCursor.getLong(phoneCursor.getColumnIndex(Phone.CONTACT_ID));
				//得到联系人名称
				String contactName = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DISPLAY_NAME));
				//排除名称为空的联系人
				if (contactName == null || contactName.trim().equals(""))
					continue;

				//得到联系人电话号码
				String contactPhone = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
				Contact pContact = new Contact();
				pContact.setId(contactid);
				pContact.setName(contactName);
				pContact.setPhone(contactPhone);
				contacts.add(pContact);
			}

			Collections.sort(contacts, pinyinComparator);
		}
		// The cursor is closed after all rows are read, whether or not any contact was kept.
		if (phoneCursor != null && !phoneCursor.isClosed()) {
			phoneCursor.close();
		}
	}
	

}
