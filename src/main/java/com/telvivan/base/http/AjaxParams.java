/*
 * Holds request parameters for AnlHttp: text fields in insertion order, and files that switch a
 * request to multipart. Text fields either become an URL-encoded string, used for GET queries and
 * plain POST bodies, or are written with the files as multipart parts into an output stream the
 * caller owns and closes.
 */
package com.telvivan.base.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters: text fields, and files that make a POST multipart.
 */
public class AjaxParams {
	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	/**
	 * LinkedHashMap keeps the insertion order; putting a key again replaces its value but keeps
	 * its first position.
	 */
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public void put(String key, String value) {
		// Null keys or values are dropped silently instead of being stored.
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	public void put(String key, File file) throws FileNotFoundException {
		// A path that is missing or is a directory fails here, before any request is sent.
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		fileParams.put(key, file);
	}

	/**
	 * Any file makes AnlHttp send multipart/form-data instead of a URL-encoded body.
	 */
	public boolean isMultipart() {
		return !fileParams.isEmpty();
	}

	/** The text fields URL-encoded (UTF-8): a=1&b=2 */
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : urlParams.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// URLEncoder turns spaces into '+' and reserved characters into escapes: q with
				// value "x&y" becomes q=x%26y.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/** Writes the fields and files as a multipart/form-data body. */
	public void writeMultipart(OutputStream out, String boundary) throws IOException {
		// Text parts are written first, then each file as raw bytes, and the closing boundary
		// comes last.
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"\r\n\r\n" + e.getValue() + "\r\n");
		}
		byte[] buf = new byte[8192];
		for (Map.Entry<String, File> e : fileParams.entrySet()) {
			write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"; filename=\"" + e.getValue().getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			InputStream in = new FileInputStream(e.getValue());
			try {
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			// The CRLF after the file bytes ends that part before the next boundary line.
			write(out, "\r\n");
		}
		write(out, "--" + boundary + "--\r\n");
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}
}
