/*
 * Backs a list of phone contacts that can be imported: one row per contact, with a letter header,
 * name, number and an add button. Rows compare each contact's phone with userContacts to show
 * whether it is already added, and colour the current search text in both name and number.
 * getSectionForPosition and getPositionForSection together decide which rows open a new letter
 * group. A click normalises the number, checks it with CommonMethod.isMobile, and on success hands
 * the contact to AddContactActivity.onClickAddFromMobContact.
 */
package com.quaritix.adapter;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.activity.AddContactActivity;
import com.quaritix.entity.Contact;
import com.quaritix.util.SortModel;
import com.valledex.util.CommonMethod;

import java.util.List;

import net.pelvonia.oa.R;

public class AddContactAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Text coloured in each row's name and number; null or empty turns colouring off. The setter
	 * does not redraw, so callers notify afterwards.
	 */
	private String			searchingString;
	private List<SortModel>	list	= null;
	/**
	 * Rows shown by the adapter; getCount, getItem and both section lookups index into it, and
	 * updateListView replaces it.
	 */
	private List<Contact>	contacts;
	/**
	 * Contacts the user already holds, matched against rows by phone string only.
	 */
	private List<Contact>	userContacts;
	/**
	 * Hosting activity, used to inflate rows, post toasts and receive add requests.
	 */
	private AddContactActivity		mContext;

	public AddContactAdapter(AddContactActivity addContactActivity, List<Contact> cons,
			List<Contact> userCons) {
		this.mContext = addContactActivity;
		this.contacts = cons;
		this.userContacts = userCons;
	}

	public void setSearchingString(String string) {
		searchingString = string;
	}

	/**
	 * Linear scan by exact phone string, so each bound row costs one pass over userContacts; the
	 * contact's phone must be non-null or equals throws.
	 */
	public boolean idHasImported(Contact contact) {
		for (int i = 0; i < userContacts.size(); i++) {
			if (contact.getPhone().equals(userContacts.get(i).getPhone())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * 
	 * @param list
	 */
	public void updateListView(List<Contact> list) {
		// Keeps the caller's list itself, so later changes to that list appear on the next redraw.
		this.contacts = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.contacts.size();
	}

	public Contact getItem(int position) {
		return contacts.get(position);
	}

	public long getItemId(int position) {
		// Uses the contact's own id rather than the row position.
		return contacts.get(position).getId();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;

		// The click listener below captures these raw values and passes them to the activity.
		final String name = contacts.get(position).getName();
		final String mob = contacts.get(position).getPhone();
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated without a parent; the holder caches the four child views so recycled rows
			// skip findViewById.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listviewcell_for_addcontact, null);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.addcontact_textview_title);
			viewHolder.tvLetter = (TextView) convertView.findViewById(R.id.addcontact_textview_catalog);
			viewHolder.btnAdd = (Button) convertView.findViewById(R.id.addcontact_button_addbtn);
			viewHolder.tvNum = (TextView) convertView.findViewById(R.id.addcontact_textview_number);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 根据position获取分类的首字母的Char ascii值
		int section = getSectionForPosition(position);

		// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		if (position == getPositionForSection(section)) {
			// Example: sort letters A, A, B give headers on rows 0 and 2 only; groups read right
			// only when contacts are ordered by sort letter.
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText("" + contacts.get(position).getSortLetter());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}

		// Reset on every bind because a recycled row may still carry another contact's button
		// state.
		if (!idHasImported(contacts.get(position))) {
			viewHolder.btnAdd.setText("添加");
			viewHolder.btnAdd.setEnabled(true);
		} else {
			viewHolder.btnAdd.setText("已添加");
			viewHolder.btnAdd.setEnabled(false);
		}

		Contact contact = getItem(position);

		viewHolder.tvTitle.setText(contact.getName());
		viewHolder.tvNum.setText(contact.getPhone());
		// Only the first match in each field is coloured. Example: searching "138" in
		// "13800138000" colours characters 0 to 3.
		if(!TextUtils.isEmpty(searchingString)){
			int startPos=  contact.getPhone().indexOf(searchingString);
			if (contact.getPhone().contains(searchingString)){
				SpannableStringBuilder spannable = new SpannableStringBuilder(contact.getPhone());
				spannable.setSpan(
						new ForegroundColorSpan(MainApp.getInstance().getResources().getColor(R.color.qxin_yellow)),
						startPos, startPos+searchingString.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.tvNum.setText(spannable);
			}
			
			int startPosString=  contact.getName().indexOf(searchingString);
			if (startPosString!= -1){
				SpannableStringBuilder spannable = new SpannableStringBuilder(contact.getName());
				spannable.setSpan(
						new ForegroundColorSpan(MainApp.getInstance().getResources().getColor(R.color.qxin_yellow)),
						startPosString, startPosString+searchingString.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.tvTitle.setText(spannable);
			}
		}else{
			Log.e("search null", searchingString+"asd");
		}

		// A fresh listener is set on each bind so position refers to this row even after
		// recycling.
		viewHolder.btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				Button btn = (Button) v;
				
				// Disabled at once so a second tap cannot add the same contact again; it is never
				// re-enabled here.
				btn.setEnabled(false);

				final Contact con = contacts.get(position);
				String mobPhone = con.getPhone();

				// 暂时只支持中国大陆手机号，去掉国家码、括号前缀和分隔符
				if (!(mobPhone.length() == 11)) {

					// Example: "+86 138-0013-8000" has 16 chars, loses "+86", has no ")", and
					// after dropping dashes and spaces becomes "13800138000". A number already 11
					// chars long skips all of this.
					if (mobPhone.startsWith("86")) {
						mobPhone = mobPhone.substring(2);
					} else if (mobPhone.startsWith("+86") || mobPhone.startsWith("086")) {
						mobPhone = mobPhone.substring(3);
					}

					// Drops everything up to and including the first ")", so "(010)12345678"
					// becomes "12345678".
					if (mobPhone.contains(")")) {
						mobPhone = mobPhone.substring(mobPhone.indexOf(')') + 1);
					}
					mobPhone = mobPhone.replace("-", "").replace(" ", "");
				}

				// On rejection the button stays disabled and is relabelled; the toast quotes the
				// phone as stored, before normalising.
				if (!CommonMethod.isMobile(mobPhone)) {
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							Toast toast = Toast.makeText(mContext, "暂时只支持中国大陆手机号，" + con.getPhone()
									+ "不可导入", Toast.LENGTH_SHORT);
							toast.show();
						}
					});
					btn.setText("不可用");
					return;
				}

				mContext.onClickAddFromMobContact(name, mob);
				btn.setText("已添加");
			}
		});

		return convertView;
	}

	/**
	 * Holds one row's child views on the row's tag.
	 */
	final static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
		TextView tvNum;
		Button	 btnAdd;
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	public int getSectionForPosition(int position) {
		// Uses the first char of the uppercased sort letter. It throws if the sort letter is empty.
		return contacts.get(position).getSortLetter().toUpperCase().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {
		// Returns the first row whose sort letter starts with the section char, or -1 when none
		// does; each call is linear in the list size.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = contacts.get(i).getSortLetter();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	public Object[] getSections() {
		return null;
	}
}
