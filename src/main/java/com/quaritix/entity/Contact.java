/*
 * Stored contact row for the afinal FinalDb: id is the primary key, admin ties the row to an
 * owning user, and sortLetter is derived whenever the name is set. The Transient fields, showIndex
 * and isStrange, are kept only in memory and are not stored.
 */
package com.quaritix.entity;

import com.quaritix.util.CharacterParser;

import java.io.Serializable;
import java.util.Locale;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Transient;

public class Contact implements Serializable{
	@Id
	private long id;
	private String name;
	private String phone;
	private String admin;
	private String sortLetter;

	public enum ShowIndex{NAME,PHONE}
	@Transient
	private ShowIndex showIndex;

	public ShowIndex getShowIndex() {
		return showIndex;
	}

	public void setShowIndex(ShowIndex showIndex) {
		this.showIndex = showIndex;
	}

	@Transient
	private boolean isStrange=false;
	
	public boolean isStrange() {
		return isStrange;
	}

	public void setStrange(boolean isStrange) {
		this.isStrange = isStrange;
	}

	public void setName(String name) {
		this.name = name;
		// 汉字转换成拼音
		String pinyin = CharacterParser.getInstance().getSelling(name);
		// Takes the first character of the converted text in upper case and keeps it only if it is
		// a letter from A to Z, so "zhang" gives "Z", while an empty result or one starting with a
		// digit gives "#".
		String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase(Locale.ENGLISH) : "#";
		if (sortString.matches("[A-Z]")) {
			sortLetter = sortString;
		} else {
			sortLetter = "#";
		}
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getAdmin() {
		return admin;
	}
	public void setAdmin(String admin) {
		this.admin = admin;
	}
	public String getSortLetter() {
		return sortLetter;
	}
	public void setSortLetter(String sortLetter) {
		this.sortLetter = sortLetter;
	}

}
