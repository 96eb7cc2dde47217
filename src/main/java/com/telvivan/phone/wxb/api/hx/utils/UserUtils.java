/*
 * Looks up a contact by username in the IM helper's contact map and, when there is no entry,
 * returns a new User that carries only that username.
 */
package com.telvivan.phone.wxb.api.hx.utils;

import com.telvivan.phone.wxb.api.hx.applib.HXSDKHelper;
import com.telvivan.phone.wxb.api.hx.domain.User;
import com.telvivan.phone.wxb.api.im.IMSDKHelper;

public class UserUtils {
	/**
	 * 保存的好友信息，没有时返回只有用户名的 User
	 */
	public static User getUserInfo(String username) {
		User user = ((IMSDKHelper) HXSDKHelper.getInstance()).getContactList().get(username);
		if (user == null) {
			user = new User();
			user.setUsername(username);
		}
		return user;
	}
}
