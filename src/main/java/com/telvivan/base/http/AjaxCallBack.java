package com.telvivan.base.http;

/**
 * Result of an AnlHttp request; every method runs on the main thread.
 */
public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
