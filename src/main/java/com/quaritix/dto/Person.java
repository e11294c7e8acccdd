package com.quaritix.dto;

import java.io.Serializable;

/**
 * 已删除的联系人(名称、号码),存于 PerpleNamesDelete
 */
public class Person implements Serializable {
	private String name;
	private String number;

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
