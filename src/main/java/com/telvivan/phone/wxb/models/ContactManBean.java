/*
 * Serializable record of one phone-book entry: display name, number and the one-letter group key
 * used to section the contact list.
 */
package com.telvivan.phone.wxb.models;

import java.io.Serializable;

/**
 * 手机通讯录联系人
 */
public class ContactManBean implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private String number;
	private String sortKey;//排序首字母

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getSortKey() {
		return sortKey;
	}
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}
}
