package com.telvivan.phone.wxb.utils;

public class Constant {

	public static final String ANL_BASE_CHAT_PATH = "http://chat.example/";

	public static final String ANL_BASE_COMMON_PATH = "http://common.example/";

	public static final String ANL_BASE_API_PATH = "http://api.example/";

	public static final String UserAgent = "Mozilla/5.0 (Linux; Android) AppleWebKit/534.30 Mobile Safari/534.30 YXB";

	private static Constant instance;

	public static Constant instance() {
		if (instance == null) {
			instance = new Constant();
		}
		return instance;
	}
}
