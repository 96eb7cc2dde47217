/*
 * Runs HTTP requests on HttpURLConnection: get, post and download all go through send, which posts
 * onStart to the main thread and then runs open, body and copy on a pool thread. Every callback is
 * posted back through one main-looper handler, so onStart always runs before the result callbacks.
 * Text results are decoded as UTF-8 Strings; downloads give the target File. getSync reuses open,
 * body and copy on the caller's thread.
 */
package com.telvivan.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.os.Handler;
import android.os.Looper;

import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;

/**
 * HTTP over HttpURLConnection: requests run on a pool thread, callbacks on the main thread.
 */
public class AnlHttp {
	/**
	 * Used as both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 15000;
	/**
	 * A cached pool creates a thread whenever none is idle, so there is no fixed cap on concurrent
	 * requests.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "AnlHttp");
		t.setDaemon(true);
		return t;
	});
	private final Handler handler = new Handler(Looper.getMainLooper());

	public <T> void get(String url, AjaxCallBack<T> callBack) {
		get(url, null, callBack);
	}

	public <T> void get(String url, AjaxParams params, AjaxCallBack<T> callBack) {
		// For GET the parameters are only appended to the URL; attached files are ignored here.
		send(withQuery(url, params), "GET", null, null, callBack);
	}

	public <T> void post(String url, AjaxParams params, AjaxCallBack<T> callBack) {
		send(url, "POST", params, null, callBack);
	}

	/** Downloads url into the file target; onSuccess gets that File. */
	public void download(String url, String target, AjaxCallBack<File> callBack) {
		send(url, "GET", null, target, callBack);
	}

	/** GET on the calling thread; the body, or null when the request fails. */
	public String getSync(String url) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(body(open(url, "GET", null)), out);
			// Any IOException, including a non-2xx answer turned into HttpError, yields null.
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	private static String withQuery(String url, AjaxParams params) {
		String query = params == null ? "" : params.getParamString();
		if (query.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	private <T> void send(final String url, final String method, final AjaxParams params,
			final String target, final AjaxCallBack<T> callBack) {
		// Posted before the task is queued, so it reaches the main thread ahead of anything the
		// worker posts.
		handler.post(() -> callBack.onStart());
		EXECUTOR.execute(() -> {
			try {
				HttpURLConnection conn = open(url, method, params);
				InputStream in = body(conn);
				OutputStream out = target == null ? new ByteArrayOutputStream() : new FileOutputStream(target);
				final long current = copy(in, out);
				long length = conn.getContentLengthLong();
				// onLoading is called only once, after the whole body is read; when Content-Length
				// is unknown (-1) the bytes actually read stand in, so a 5000-byte chunked answer
				// reports 5000 of 5000.
				final long count = length < 0 ? current : length;
				// Unchecked: callers must use String as T for get and post and File for download,
				// or their onSuccess receives the wrong type.
				@SuppressWarnings("unchecked")
				final T result = (T) (target == null ? ((ByteArrayOutputStream) out).toString("UTF-8")
						: new File(target));
				handler.post(() -> {
					callBack.onLoading(count, current);
					callBack.onSuccess(result);
				});
			} catch (final HttpError e) {
				handler.post(() -> callBack.onFailure(e, e.code, e.getMessage()));
			} catch (final IOException e) {
				handler.post(() -> callBack.onFailure(e, 0, String.valueOf(e.getMessage())));
			}
		});
	}

	private static HttpURLConnection open(String url, String method, AjaxParams params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// The body is written here, before body() reads the status. A null params sends no body,
		// which also happens for post with null params.
		conn.setRequestMethod(method);
		if (params != null) {
			// setDoOutput must come before getOutputStream.
			conn.setDoOutput(true);
			if (params.isMultipart()) {
				// nanoTime keeps the boundary distinct between requests.
				String boundary = "----AnlHttp" + System.nanoTime();
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream out = conn.getOutputStream();
				params.writeMultipart(out, boundary);
				out.close();
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(params.getParamString().getBytes("UTF-8"));
				out.close();
			}
		}
		return conn;
	}

	/** The body of a 2xx answer; other codes throw HttpError. */
	private static InputStream body(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code < 200 || code > 299) {
			// Disconnecting drops the connection before the error is thrown; the message reads
			// like "404 Not Found".
			conn.disconnect();
			throw new HttpError(code, code + " " + conn.getResponseMessage());
		}
		return conn.getInputStream();
	}

	/** Copies in to out, closes both and returns the byte count. */
	private static long copy(InputStream in, OutputStream out) throws IOException {
		long total = 0;
		// Both streams are closed even when reading or writing fails.
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				total += n;
			}
		} finally {
			in.close();
			out.close();
		}
		return total;
	}

	/**
	 * Carries the HTTP status so send can hand it to onFailure as errorNo.
	 */
	private static class HttpError extends IOException {
		final int code;

		HttpError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}
}
