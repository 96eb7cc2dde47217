/*
 * Plain data holder for one contact device, filled through its setters; deviceName() builds the
 * label shown in lists from name, falling back to username.
 */
package com.telvivan.phone.wxb.api.hx.domain;

import android.text.TextUtils;

/**
 * 好友（设备）信息，由 AnlDb 保存，id 为主键
 */
public class User {
	private int id;
	private String username;
	private String nickName;
	private String name;
	private String avatar;
	private String location;
	private String coodr;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCoodr() {
		return coodr;
	}

	public void setCoodr(String coodr) {
		this.coodr = coodr;
	}

	/** 设备显示名称，没有名称时为“号码的易孝宝” */
	public String deviceName() {
		// A literal "null" string counts as missing as well, so with name "null" and username
		// "abc" the label becomes "abc的易孝宝", and a null username yields "null的易孝宝".
		if (TextUtils.isEmpty(name) || name.equals("null")) {
			return username + "的易孝宝";
		}
		return name;
	}
}
