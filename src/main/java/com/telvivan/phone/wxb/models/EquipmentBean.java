/*
 * Serializable value object for one device record tied to a user, holding its fields as plain
 * strings plus an int id and a runtime online flag. Display names resolve through a fallback
 * chain: getNickname falls back to getName, which falls back to getNumber. The caller gets the
 * first of nickname, name and number that is neither null nor empty, or the number itself when all
 * are empty.
 */
package com.telvivan.phone.wxb.models;

import android.text.TextUtils;

import java.io.Serializable;

public class EquipmentBean implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * No constructor parameter sets this; it stays 0 until setId is called.
	 */
	private int id;
	private String user_id;	  //关联用户
	private String number;//户号
	private String name; //设备名称、用户显示名称
	private String nickname;//姓名
	private String clientNumber; //耳机蓝牙Mac地址
	private String md5;//md5数字指纹
	private String bind;//绑定日期
	private String created;//初始化注册日期
	private String avatar;//头像
	private String avatarLocal;//头像本地Code
	private String registed;//注册日期

	private boolean isOnline = false;  //是否在线，非永久保存
	
	public EquipmentBean() {
		super();
	}
	/**
	 * Stores every value exactly as passed; the conversion of the text "null" to an empty string
	 * that setName and setNickname apply is not done here.
	 */
	public EquipmentBean(String user_id,String number, String name,
			String nickname,String clientNumber, String md5, String bind, String created,
			String avatar, String registed, String avatarLocal) {
		super();
		this.user_id = user_id;
		this.number = number;
		this.name = name;
		this.nickname = nickname;
		this.clientNumber = clientNumber;
		this.md5 = md5;
		this.bind = bind;
		this.created = created;
		this.avatar = avatar;
		this.registed = registed;
		this.avatarLocal = avatarLocal;
	}
	public boolean isOnline() {
		return isOnline;
	}
	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getName() {
        // A null or empty name falls back to the number, e.g. name "" with number "A1" returns
        // "A1".
        if(TextUtils.isEmpty(name)){
        	return getNumber();
        }
		return name;
	}
	public void setName(String name) {
		// The literal text "null" is stored as an empty string, so getName treats it as missing
		// and falls back to the number.
		this.name = ("null".equals(name) ? "" : name);
	}
	public String getNickname() {
		  // Falls back through getName, so with nickname and name both empty the number is
		  // returned.
		  if(TextUtils.isEmpty(nickname)){
			  return getName();
			}
		return nickname;
	}
	public void setNickname(String nickname) {
		// Same "null" mapping as setName, which lets getNickname fall back to the name.
		this.nickname = ("null".equals(nickname) ? "" : nickname);
	}
	public String getClientNumber() {
		return clientNumber;
	}
	public void setClientNumber(String clientNumber) {
		this.clientNumber = clientNumber;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public String getBind() {
		return bind;
	}
	public void setBind(String bind) {
		this.bind = bind;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getRegisted() {
		return registed;
	}
	public void setRegisted(String registed) {
		this.registed = registed;
	}
	public String getAvatarLocal() {
		return avatarLocal;
	}
	public void setAvatarLocal(String avatarLocal) {
		this.avatarLocal = avatarLocal;
	}
	
}
