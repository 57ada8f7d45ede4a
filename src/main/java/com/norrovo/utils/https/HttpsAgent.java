/*
 * Opens configured HTTPS connections and writes request bodies, and supplies the default charset,
 * major type and subtype that HttpsResponseProcesser uses when a response header lacks them. A
 * caller gets a connection from getConnection, calls doPost or doGet, then reads the reply. Both
 * send methods end in doSend, which writes only for POST, so a GET goes out when its response is
 * first read.
 */
package com.norrovo.utils.https;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.https.Handler;

public class HttpsAgent {

	private static final String DEFAULT_CHARSET = "utf-8";
	private static final String DEFAULT_CONTENT = "text";
	private static final String DEFAULT_CONTENT_TYPE = "html";

	public static String getDefaultCharset() {
		return DEFAULT_CHARSET;
	}

	public static String getDefaultContent() {
		return DEFAULT_CONTENT;
	}

	public static String getDefaultContentType() {
		return DEFAULT_CONTENT_TYPE;
	}

	private static String BOUNDARY = "WKXYWYYDYY";
	/**
	 * 默认表单请求报文头
	 */
	private static String DEFAULT_FORM_CONTENT_TYPE = "application/x-www-form-urlencoded;charset="
			+ HttpsAgent.getDefaultCharset();
	/**
	 * 默认JSON请求报文头
	 */
	private static String JSON_CONTENT_TYPE = "application/json;charset="
			+ HttpsAgent.getDefaultCharset();

	/**
	 * 文件上传报文头
	 */
	private static String FILE_UPLOAD_CONTENT_TYPE = "multipart/form-data; boundary="
			+ BOUNDARY;

	public static String getBOUNDARY() {
		return BOUNDARY;
	}

	public static String getDEFAULT_FORM_CONTENT_TYPE() {
		return DEFAULT_FORM_CONTENT_TYPE;
	}

	public static String getJSON_CONTENT_TYPE() {
		return JSON_CONTENT_TYPE;
	}

	public static String getFILE_UPLOAD_CONTENT_TYPE() {
		return FILE_UPLOAD_CONTENT_TYPE;
	}

	/**
	 * Content-Length is the encoded byte count, not the character count: "é" in UTF-8 gives 2; a
	 * null contentStr sends an empty body with length 0.
	 */
	public void doPost(HttpsURLConnection conn, String contentStr,
			String charset) throws Exception {
		byte[] content = {};
		if (contentStr != null)
			content = contentStr.getBytes(charset);
		conn.setRequestProperty("Content-Length", content.length + "");
		doSend(conn, "POST", content);
	}

	public void doGet(HttpsURLConnection conn) throws Exception {
		byte[] content = {};
		doSend(conn, "GET", content);
	}

	public HttpsURLConnection getConnection(String url, String method,
			String ctype) throws Exception {

		// The explicit Handler makes the URL use the JDK's own https handler instead of one looked
		// up by scheme, so openConnection returns an HttpsURLConnection for the cast.
		URL real_url = new URL(null, url, new Handler());
		HttpsURLConnection conn = (HttpsURLConnection) real_url
				.openConnection();
		try {
			// A new context is built on every call; the empty KeyManager array means no client
			// certificate is offered.
			SSLContext ctx = SSLContext.getInstance("SSL", "SunJSSE");
			// null trust managers: use the platform's default certificate validation
			ctx.init(new KeyManager[0], null, new SecureRandom());

			// This replaces the JVM-wide default, so any later SSLContext.getDefault() in the
			// process returns this context.
			SSLContext.setDefault(ctx);

			SSLSocketFactory ssf = ctx.getSocketFactory();
			conn.setSSLSocketFactory(ssf);
			conn.setRequestMethod(method);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Headers must be set before the connection opens, so all are fixed here, ahead of
			// doPost or doGet.
			conn.setRequestProperty("Accept", "text/xml,text/javascript,text/html");
			conn.setRequestProperty("User-Agent", "stargate");
			conn.setRequestProperty("Content-Type", ctype);

		} catch (Exception e) {
			throw e;
		}

		return conn;

	}

	/**
	 * The stream is closed in finally even if write fails; an IOException is printed, then
	 * rethrown.
	 */
	public void doSend(HttpsURLConnection conn, String send_method,
			byte[] content) throws Exception {
		OutputStream out = null;
		try {
			if ("POST".equals(send_method)) {
				out = conn.getOutputStream();
				out.write(content);
			}
		} catch (IOException e) {
			System.out.println("REQUEST_RESPONSE_ERROR===" + e);
			e.printStackTrace();
			throw e;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

}
