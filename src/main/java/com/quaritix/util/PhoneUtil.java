/*
 * Filters contacts for a search box and validates mobile numbers. search picks a matching mode
 * from the query: plain substring on phone and name, name substring for all-Chinese text, or
 * pinyin matching through contains, which tries name initials first and then full pinyin.
 */
package com.quaritix.util;

import android.text.TextUtils;
import android.widget.EditText;

import com.quaritix.activity.AddContactActivity;
import com.quaritix.entity.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtil {
	/**
	 * 搜索
	 */
	public static ArrayList<Contact> search(String str, List<Contact> SourceDataList) {
		EditText mClearEditText = AddContactActivity.mClearEditText;
		ArrayList<Contact> mFilterList = new ArrayList<Contact>();
		// The query is compared with the current text of the shared AddContactActivity edit box.
		// If the query contains that trimmed text or starts with "+", a direct substring search on
		// phone and name is used, and an empty box always makes contains true.
		if (mClearEditText != null
				&& (str.contains(mClearEditText.getText().toString().trim()) || str
						.startsWith("+"))) {
			for (Contact sortModel : SourceDataList) {
				if (sortModel.getPhone() == null
						|| sortModel.getName() == null) {
					continue;
				}
				if (sortModel.getPhone().contains(str)
						|| sortModel.getName().contains(str)) {
					mFilterList.add(sortModel);
				}
			}
			return mFilterList;
		}
		try {
			// The query counts as all double-byte when every character takes two GBK bytes, e.g.
			// two Chinese characters give 4 bytes for length 2.
			if (str.getBytes("GBK").length == str.length() * 2) {// 汉字
				for (Contact sortModel : SourceDataList) {
					if (sortModel.getName() != null
							&& sortModel.getName().contains(str)) {
						mFilterList.add(sortModel);
					}
				}
			} else {
				CharacterParser characterParser = CharacterParser.getInstance();
				String parsingstr = characterParser.getSelling(str);
				for (Contact sortModel : SourceDataList) {
					if (contains(sortModel, parsingstr)) {
						mFilterList.add(sortModel);
					}
				}
			}
		} catch (Exception e) {
		}
		return mFilterList;
	}
	public static boolean contains(Contact sortModel, String str) {
		boolean isMatch = false;
		// str为需要测试看是否存在于姓名中的字符串
		if (TextUtils.isEmpty(sortModel.getName()) || TextUtils.isEmpty(str)) {
			return isMatch;
		}
		// Queries under 6 characters are first matched as a case-insensitive prefix of the name's
		// initials, and quote keeps regex characters literal.
		if (str.length() < 6) {
			String alpha = sortModel.getName(); // 姓名
			// 姓名的首字母缩写
			String simpleAlpha = UnicodeGBK2Alpha.getSimpleCharsOfString(alpha);
			Pattern p = Pattern.compile("^" + Pattern.quote(str), Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(simpleAlpha);
			isMatch = m.find();
		}
		if (!isMatch) {
			Pattern p = Pattern.compile(Pattern.quote(str), Pattern.CASE_INSENSITIVE);
			// 姓名对应的完整拼音
			Matcher m = p.matcher(CharacterParser.getInstance().getSelling(
					sortModel.getName()));
			isMatch = m.find();
		}
		return isMatch;
	}
	/**
	 * 判断手机号是否合法
	 * 
	 * @param mobile
	 *            手机号码
	 * @return 合法 true
	 */
	public static boolean isPhoneLegal(String mobile) {
		String str = "^1[0-9]{10}$";
		Pattern p = Pattern.compile(str);
		Matcher m = p.matcher(mobile);
		return m.matches();
	}
}
