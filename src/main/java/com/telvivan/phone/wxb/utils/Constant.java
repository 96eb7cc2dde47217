/*
 * Holds the base addresses for chat, common and API requests and the User-Agent string; instance()
 * creates the shared object on its first call and returns the same object afterwards.
 */
package com.telvivan.phone.wxb.utils;

public class Constant {

	public static final String ANL_BASE_CHAT_PATH = "https://chat.example/";

	public static final String ANL_BASE_COMMON_PATH = "https://common.example/";

	public static final String ANL_BASE_API_PATH = "https://api.example/";

	public static final String UserAgent = "Mozilla/5.0 (Linux; Android) AppleWebKit/534.30 Mobile Safari/534.30 YXB";

	private static Constant instance;

	public static Constant instance() {
		if (instance == null) {
			instance = new Constant();
		}
		return instance;
	}
}
