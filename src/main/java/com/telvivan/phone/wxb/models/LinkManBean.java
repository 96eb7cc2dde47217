/*
 * Serializable record of one device contact: display name, username, phone number, avatar, bind
 * flag and the time it was added. Every field is set one by one through setters. user_id and
 * registed have setters but no getters in this class.
 */
package com.telvivan.phone.wxb.models;

import java.io.Serializable;

/**
 * 设备联系人
 */
public class LinkManBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Row id of this contact, separate from user_id, which refers to the device user.
	 */
	private int id;
	private long user_id;//设备用户id
	private String name;
	private String username;
	private int bind;//1:绑定了设备的用户
	private long created;//加入时间
	private String number;
	private String avatar;
	/**
	 * Int flag whose possible values are not defined in this class.
	 */
	private int registed;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public int getBind() {
		return bind;
	}
	public void setBind(int bind) {
		this.bind = bind;
	}
	public long getCreated() {
		return created;
	}
	public void setCreated(long created) {
		this.created = created;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public void setRegisted(int registed) {
		this.registed = registed;
	}
}
