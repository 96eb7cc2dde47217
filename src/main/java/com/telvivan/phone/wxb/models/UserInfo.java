/*
 * Session and account values persisted in the private preference file named LoginInfo. Each getter
 * rereads its key from that file with an empty-string default and caches it in the matching field.
 * Each setter commits the key before updating the field, so the file and not the field holds the
 * real value, and separate instances share what is stored. The JSON constructor writes several
 * keys at once, and clearLoginInfo wipes them all.
 */
package com.telvivan.phone.wxb.models;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class UserInfo {
	private SharedPreferences mSharedPreferences;
	private Context mContext;
	
	private String username;//手机号码
	private String password;
	private String token;
	private String nickname;
	private String avatar;
	private String inviter_code;
	private String avatarPath;//头像文件地址
	
	private String user_id;
	private String im_password;
	private String av_sig;
	private String last_update_equip;//最后更新设备时间
	
	public UserInfo(Context context) {
		this.mContext = context;
		this.mSharedPreferences = mContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
	}
	
	/**
	 * Parses a login response and writes username, token, nickname, avatar and inviter_code in
	 * that order. getString throws on a missing key, so keys before the first missing one are
	 * saved and the rest keep their old stored values. Invalid JSON saves nothing, and keys such
	 * as user_id or password are not touched here.
	 */
	public UserInfo(Context context,String jsonRet) {
		this.mContext = context;
		this.mSharedPreferences = mContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
        try {
		    JSONObject jo = new JSONObject(jsonRet);
			setUsername(jo.getString("username"));
			setToken(jo.getString("token"));
			setNickname(jo.getString("nickname"));
			setAvatar(jo.getString("avatar"));
			setInviter_code(jo.getString("inviter_code"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearLoginInfo(){
		// Removes every key in LoginInfo, including avatarPath, last_update_equip and the IM
		// values, so afterwards each getter returns the empty string until its key is written
		// again.
		mSharedPreferences.edit().clear().commit();
	}
	
	
	public String getUsername() {
		// The file is read on every call, so a value written through another UserInfo instance is
		// returned here. A key that was never written or was cleared comes back as the empty
		// string.
		this.username = mSharedPreferences.getString("username", "");
		return username;
	}

	public void setUsername(String username) {
		// commit() writes on the calling thread before returning; its boolean result is ignored,
		// so the field is updated even if the write fails.
		mSharedPreferences.edit().putString("username", username).commit();
		this.username = username;
	}

	public String getPassword() {
		this.password = mSharedPreferences.getString("password", "");
		return password;
	}

	public void setPassword(String password) {
		mSharedPreferences.edit().putString("password", password).commit();
		this.password = password;
	}

	public String getToken() {
		this.token = mSharedPreferences.getString("token", "");
		return token;
	}

	public void setToken(String token) {
		mSharedPreferences.edit().putString("token", token).commit();
		this.token = token;
	}

	public String getNickname() {
		this.nickname = mSharedPreferences.getString("nickname", "");
		return nickname;
	}

	public void setNickname(String nickname) {
		mSharedPreferences.edit().putString("nickname", nickname).commit();
		this.nickname = nickname;
	}

	public String getAvatar() {
		this.avatar = mSharedPreferences.getString("avatar", "");
		return avatar;
	}

	public void setAvatar(String avatar) {
		mSharedPreferences.edit().putString("avatar", avatar).commit();
		this.avatar = avatar;
	}

	public String getInviter_code() {
		this.inviter_code = mSharedPreferences.getString("inviter_code", "");
		return inviter_code;
	}

	public void setInviter_code(String inviter_code) {
		mSharedPreferences.edit().putString("inviter_code", inviter_code).commit();
		this.inviter_code = inviter_code;
	}

	public String getAvatarPath() {
		this.avatarPath = mSharedPreferences.getString("avatarPath", "");
		return avatarPath;
	}

	public void setAvatarPath(String avatarPath) {
		mSharedPreferences.edit().putString("avatarPath", avatarPath).commit();
		this.avatarPath = avatarPath;
	}
	
	public String getUser_id() {
		this.user_id = mSharedPreferences.getString("user_id", "");
		return user_id;
	}

	public void setUser_id(String user_id) {
		mSharedPreferences.edit().putString("user_id", user_id).commit();
		this.user_id = user_id;
	}

	public String getIm_password() {
		this.im_password = mSharedPreferences.getString("im_password", "");
		return im_password;
	}

	public void setIm_password(String im_password) {
		mSharedPreferences.edit().putString("im_password", im_password).commit();
		this.im_password = im_password;
	}

	public String getAv_sig() {
		this.av_sig = mSharedPreferences.getString("av_sig", "");
		return av_sig;
	}

	public void setAv_sig(String av_sig) {
		mSharedPreferences.edit().putString("av_sig", av_sig).commit();
		this.av_sig = av_sig;
	}

	public String getLast_update_equip() {
		this.last_update_equip = mSharedPreferences.getString("last_update_equip", "");
		return last_update_equip;
	}

	public void setLast_update_equip(String last_update_equip) {
		mSharedPreferences.edit().putString("last_update_equip", last_update_equip).commit();
		this.last_update_equip = last_update_equip;
	}
	
}
