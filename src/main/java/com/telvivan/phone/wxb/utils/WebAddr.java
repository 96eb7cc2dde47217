/*
 * Builds the full server URLs the app calls, each by appending a relative path to one of three
 * base paths on the Constant.instance() singleton: ANL_BASE_CHAT_PATH for registration, login,
 * friends and avatars, ANL_BASE_COMMON_PATH for devices and albums, and ANL_BASE_API_PATH for
 * health data, music and friend devices. The constants are static finals with non-constant
 * initializers, so the base values are read once, when WebAddr is first initialized, and are not
 * re-read afterwards.
 */
package com.telvivan.phone.wxb.utils;

public class WebAddr {

	/**
	 * Joining is plain string concatenation with no separator added, so each base path must end
	 * with a slash; the result is the chat base followed directly by api/reg/verify_mobile.
	 */
	public static final String VERIFY_MOBILE = Constant.instance().ANL_BASE_CHAT_PATH
			+ "api/reg/verify_mobile"; // 验证手机号是否已注册

	public static final String SMS_CODE = Constant.instance().ANL_BASE_CHAT_PATH
			+ "api/reg/sms_code"; // 获取验证码

	public static final String SMS_VERIFY = Constant.instance().ANL_BASE_CHAT_PATH
			+ "api/reg/sms_verify"; // 验证码验证

	public static final String PASSWORD = Constant.instance().ANL_BASE_CHAT_PATH
			+ "api/reg/password"; // 注册 设置密码

	public static final String LOGIN = Constant.instance().ANL_BASE_CHAT_PATH
			+ "api/login"; // 登录

	/**
	 * From here the device and album endpoints use the common base instead of the chat base.
	 */
	public static final String BIND = Constant.instance().ANL_BASE_COMMON_PATH
			+ "api/device/add";// 绑定设备

	public static final String UP_LOAD_PHOTO = Constant.instance()
			.ANL_BASE_COMMON_PATH + "api/album/upload";// 上传图片

	public static final String GET_DEVICE_LIST = Constant.instance()
			.ANL_BASE_COMMON_PATH + "api/device/list";// 设备列表

	public static final String GET_ALBUM_LIST = Constant.instance()
			.ANL_BASE_COMMON_PATH + "api/album/list";// 相册列表

	public static final String GET_PHOTO_LIST = Constant.instance()
			.ANL_BASE_COMMON_PATH + "api/album/photos";// 相册的照片列表

	public static final String ADD_ALBUM = Constant.instance()
			.ANL_BASE_COMMON_PATH + "api/album/create";// 创建新相册

	/**
	 * The same relative path api/friends appears again as FRIENDS_API on the API base, so the two
	 * constants point at different servers whenever the two bases differ.
	 */
	public static final String GET_FREINDS_LIST = Constant.instance()
			.ANL_BASE_CHAT_PATH + "api/friends";// 联系人列表

	public static final String DELETE_PHOTOS = Constant.instance().ANL_BASE_COMMON_PATH
			+ "api/album/delphotos";// 删除照片(s)

	public static final String MOVE_PHOTOS_TO = Constant.instance()
			.ANL_BASE_COMMON_PATH + "api/album/moveto";// 移动照片至其他相册

	public static final String DELETE_ALBUM = Constant.instance().ANL_BASE_COMMON_PATH
			+ "api/album/delalbum";// 删除相册

	/**
	 * Unlike the other paths, this one has no api/ prefix.
	 */
	public static final String HEAD_IMG = Constant.instance().ANL_BASE_CHAT_PATH
			+ "avatar";// 头像

	public static final String BIND_EQUIP = Constant.instance().ANL_BASE_CHAT_PATH
			+ "api/friends/bind";// 绑定设备好友

	/**
	 * The remaining endpoints use the third base, ANL_BASE_API_PATH.
	 */
	public static final String HEALTH_DATA = Constant.instance().ANL_BASE_API_PATH
			+ "api/health-data/index";				//获取健康数据

	public static final String MUSIC_API = Constant.instance().ANL_BASE_API_PATH
			+ "api/media/music";					//音乐

	public static final String FRIENDS_DEVICE = Constant.instance().ANL_BASE_API_PATH
			+ "api/friends/device";	//好友设备

	public static final String FRIENDS_API = Constant.instance().ANL_BASE_API_PATH
			+ "api/friends";	//好友接口

	public static final String FRIENDS_DELETE = Constant.instance().ANL_BASE_API_PATH
			+ "api/friends/delete";	//删除好友

	public static final String MEDIA = "";
}
