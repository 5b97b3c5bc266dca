/*
 * Sends a URL-encoded form by POST and returns the whole reply as UTF-8 text. Any exception, from
 * a bad address to a timeout or an error status, is logged and turned into null, so callers test
 * the result instead of catching exceptions. resolve rewrites each address before use, and encode
 * builds the body from the name/value pairs.
 */
package com.dalromex.calldirek2.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

import com.jalvatra.util.Log;

/**
 * Posts form fields to one of the provider's web services and returns the reply body.
 * The system property "webservice.url" (for example "http://127.0.0.1:8080"), when set, takes the
 * place of the scheme and host of every web-service address; the path stays.
 */
public class FastPostHttp {

	public static final String WEB_SERVICE_URL_PROPERTY = "webservice.url";

	/**
	 * Both connecting and reading give up after 15 seconds.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * @return the reply body, or null when the request failed
	 */
	public String request(List<NameValuePair> params, String url) {
		return request(params, url, null);
	}

	/**
	 * @param headers sent beside the form's own, may be null
	 * @return the reply body, or null when the request failed
	 */
	public String request(List<NameValuePair> params, String url, List<FastPostHttpHeader> headers) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// With output on, HttpURLConnection sends a body and uses POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (headers != null) {
				for (FastPostHttpHeader header : headers) {
					// These are set after Content-Type, so a header with that name replaces the
					// form's type.
					connection.setRequestProperty(header.getName(), header.getValue());
				}
			}
			OutputStream out = connection.getOutputStream();
			out.write(encode(params).getBytes("UTF-8"));
			out.close();
			// The body has already been written, and getInputStream sends the request and waits
			// for the reply. An HTTP error status makes it throw, which leads to the null below.
			InputStream in = connection.getInputStream();
			byte[] body = readAll(in);
			in.close();
			return new String(body, "UTF-8");
		} catch (Exception e) {
			Log.w("FastPostHttp request to " + url + " failed", e);
			return null;
		}
	}

	/** Reads the stream to its end. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 only at the end of the stream; a read of zero bytes writes nothing and
		// the loop goes on.
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		return body.toByteArray();
	}

	static String resolve(String url) {
		String base = System.getProperty(WEB_SERVICE_URL_PROPERTY);
		if (base == null || base.length() == 0) {
			return url;
		}
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		return base + (pathStart < 0 ? "" : url.substring(pathStart));
	}

	private static String encode(List<NameValuePair> params) throws java.io.UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			// An & goes only between pairs, so the body never starts or ends with one.
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			sb.append('=');
			// A null value is sent as empty, for example "pn=". Names and values are encoded as
			// UTF-8, with spaces turned into +.
			sb.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

}
