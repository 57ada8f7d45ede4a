/*
 * Sends HTTPS requests through one shared HttpsAgent and turns each reply into JSON, text, a saved
 * file or raw bytes through one shared HttpsResponseProcesser. Each public request method runs the
 * same steps in order: call SslUtils.ignoreSsl, open a connection with a method and content type
 * from HttpsAgent, set both timeouts, send, read the reply, then disconnect. Any exception is
 * printed and the method returns null. get_con and post_file form a separate pair: the first
 * prepares a plain multipart POST connection and the second writes one file part to it and reads
 * the reply.
 */
package com.norrovo.utils.https;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.sf.json.JSONObject;

public class HttpsSender {
	
	/**
	 * Both helpers are created once per sender and reused by every request method, so any state
	 * they keep carries over between calls.
	 */
	private HttpsAgent httpsClient;
	private HttpsResponseProcesser httpResponseProcesser;
	public HttpsSender(){
		httpsClient = new HttpsAgent();
		httpResponseProcesser = new HttpsResponseProcesser();
	}

	
	

	/**
	 * Returns the same agent instance that the request methods below use.
	 */
	public HttpsAgent getHttpsClient() {
		return httpsClient;
	}

	public HttpsResponseProcesser getHttpResponseProcesser() {
		return httpResponseProcesser;
	}



	






	/**
	 * The timeouts are in milliseconds, as HttpURLConnection expects, so 10000 means ten seconds.
	 * The method returns the parsed body, or null if any step throws.
	 */
	public JSONObject get_repsonse_JSON(String url,int read_time_out,int connect_time_out){
		try {
			// A failure here is only printed, and the request still goes ahead.
			SslUtils.ignoreSsl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		


		HttpsURLConnection conn = null;

		JSONObject  response_json = null;

		try {
			conn = httpsClient.getConnection(url, "GET", HttpsAgent.getDEFAULT_FORM_CONTENT_TYPE());
			// Both timeouts are set on the new connection before the request is sent.
			conn.setReadTimeout(read_time_out);
			conn.setConnectTimeout(connect_time_out);
			httpsClient.doGet(conn);
			response_json = httpResponseProcesser.response_json(conn);
			// This is reached only when no earlier step threw, so a connection is disconnected
			// only after its reply has been read.
			if (conn != null) {
				conn.disconnect();

			}
			return response_json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	



	



	/**
	 * If jsonData is null, toString throws a NullPointerException, which is caught, so the method
	 * returns null. The body goes out with the default form content type, not the JSON type that
	 * post_JSON_response_String uses.
	 */
	public JSONObject post_JSON_response_JSON(String url,int read_time_out,int connect_time_out,
			JSONObject jsonData){
		try {
			SslUtils.ignoreSsl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpsURLConnection conn = null;

		JSONObject  response_json = null;
		try {

			conn = httpsClient.getConnection(url, "POST", HttpsAgent.getDEFAULT_FORM_CONTENT_TYPE());
			conn.setReadTimeout(read_time_out);
			conn.setConnectTimeout(connect_time_out);
			httpsClient.doPost(conn, jsonData.toString(), HttpsAgent.getDefaultCharset());
			CurrentConnContentType content_type = httpResponseProcesser.getCurrentResponseStatus(conn);
			response_json = httpResponseProcesser.response_json(conn);
			if (conn != null) {
				conn.disconnect();

			}
			return response_json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Like post_JSON_response_String's sibling above, but it declares a JSON content type and
	 * returns the reply as decoded text.
	 */
	public String post_JSON_response_String(String url,int read_time_out,int connect_time_out,
			JSONObject jsonData){
		try {
			SslUtils.ignoreSsl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpsURLConnection conn = null;

		String  response_String = null;
		try {

			conn = httpsClient.getConnection(url, "POST", HttpsAgent.getJSON_CONTENT_TYPE());
			conn.setReadTimeout(read_time_out);
			conn.setConnectTimeout(connect_time_out);
			httpsClient.doPost(conn, jsonData.toString(), HttpsAgent.getDefaultCharset());
			// The charset from this status call controls how response_text decodes the bytes, so
			// this call must come before the body is read.
			CurrentConnContentType content_type = httpResponseProcesser.getCurrentResponseStatus(conn);
			response_String = httpResponseProcesser.response_text(conn, content_type.getCurrent_charset());
			if (conn != null) {
				conn.disconnect();

			}
			return response_String;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * sendUploadMsgContent writes the upload body for the given mediaType and file in place of
	 * doPost. The reply is then read as JSON.
	 */
	public JSONObject post_upload_File_response_JSON(String mediaType,String url,int read_time_out,int connect_time_out,File file){
		try {
			SslUtils.ignoreSsl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpsURLConnection conn = null;

		JSONObject  response_json = null;
		try {
			conn = httpsClient.getConnection(url, "POST", HttpsAgent.getFILE_UPLOAD_CONTENT_TYPE());
			conn.setReadTimeout(read_time_out);
			conn.setConnectTimeout(connect_time_out);
			httpResponseProcesser.sendUploadMsgContent(conn, mediaType, file);
			response_json = httpResponseProcesser.response_json(conn);
			if (conn != null) {
				conn.disconnect();

			}
			return response_json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Saves the reply body under savepath with the given filename and returns the string that
	 * response_image reports for the saved file.
	 */
	public String get_JSON_response_file(String url,String filename,int read_time_out,int connect_time_out,String savepath){
		try {
			SslUtils.ignoreSsl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpsURLConnection conn = null;
		try {

			conn = httpsClient.getConnection(url, "GET", HttpsAgent.getDEFAULT_FORM_CONTENT_TYPE());
			conn.setReadTimeout(read_time_out);
			conn.setConnectTimeout(connect_time_out);
			httpsClient.doGet(conn);
			CurrentConnContentType content_type = httpResponseProcesser.getCurrentResponseStatus(conn);
			String fileURI = httpResponseProcesser.response_image(conn,savepath,filename);
			if (conn != null) {
				conn.disconnect();

			}
			return fileURI;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the whole reply body as a byte array instead of writing it to disk.
	 */
	public byte[] get_JSON_response_file_stream(String url,int read_time_out,int connect_time_out){
		try {
			SslUtils.ignoreSsl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpsURLConnection conn = null;
		try {

			conn = httpsClient.getConnection(url, "GET", HttpsAgent.getDEFAULT_FORM_CONTENT_TYPE());
			conn.setReadTimeout(read_time_out);
			conn.setConnectTimeout(connect_time_out);
			httpsClient.doGet(conn);
			CurrentConnContentType content_type = httpResponseProcesser.getCurrentResponseStatus(conn);
			byte[] bArray = httpResponseProcesser.response_image(conn);
			if (conn != null) {
				conn.disconnect();

			}
			return bArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	
	
	/**
	 * Returns a connection set up for a multipart POST but not yet sent, meant to be passed to
	 * post_file. If the URL is malformed, the exception is printed and null is returned.
	 */
	public HttpURLConnection get_con(String urlPath){
		HttpURLConnection conn = null;
		try{
		   // This boundary must match the one in post_file character for character, or the
		   // multipart body cannot be split into parts.
		   String BOUNDARY = "---------7d4a6d158c9"; //数据分隔线
		   URL url = new URL(urlPath);
		   conn = (HttpURLConnection) url.openConnection();
		   conn.setDoOutput(true);
		   conn.setDoInput(true);
		   conn.setUseCaches(false);
		   conn.setRequestMethod("POST");
		   //设置header
		   conn.setRequestProperty("connection", "Keep-Alive");
		   conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
		   conn.setRequestProperty("Charsert", "UTF-8");
		   conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		}catch(Exception e){
		   e.printStackTrace();
		}
		
		return conn;
	}
	
	/**
	 * Writes a single file part and then the closing boundary, and reads the whole reply. It
	 * relies on a connection from get_con, whose header declares the same boundary.
	 */
	public void post_file(HttpURLConnection conn,String token){
		try{
		   
		   
		   String BOUNDARY = "---------7d4a6d158c9"; //数据分隔线
		  
		   
		   OutputStream out = new DataOutputStream(conn.getOutputStream());
		   //定义最后数据分隔线
		   byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
		  
		   //文件类型的参数（照片）
		   {
		    String fname = "D:\\caozuozhinan.jpg"; //设置文件路径
		    File file = new File(fname);
		   
		    StringBuilder sb = new StringBuilder();
		    sb.append("--");
		    sb.append(BOUNDARY);
		    sb.append("\r\n");
		    sb.append("Content-Disposition: form-data;name=\"pic\";filename=\"" + file.getName() + "\"\r\n");
		    sb.append("Content-Type:application/octet-stream\r\n\r\n");
		    // getBytes with no charset uses the platform default, so a non-ASCII file name is
		    // encoded according to that default.
		    byte[] data = sb.toString().getBytes();
		    out.write(data);
		    DataInputStream in = new DataInputStream(new FileInputStream(file));
		    int bytes = 0;
		    byte[] bufferOut = new byte[1024];
		    // Copies the file in 1024-byte chunks. The last chunk can be shorter, so only the
		    // count returned by read is written, and -1 marks the end of the file.
		    while ((bytes = in.read(bufferOut)) != -1) {
		     out.write(bufferOut, 0, bytes);
		    }
		    in.close();
		   }
		   
		   // The output is finished and closed before getInputStream, which sends the request and
		   // waits for the reply.
		   out.write(end_data);
		   out.flush();
		   out.close();
		   StringWriter writer = new StringWriter();
			char[] chars = new char[256];
			int count = 0;
			InputStream stream = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
			// Reads the reply in chunks of up to 256 chars into writer until the reader reports no
			// more data.
			while ((count = reader.read(chars)) > 0) {
				writer.write(chars, 0, count);
			}
		   if (stream != null) {
		    stream.close();
		   }
		   conn.disconnect();
		  }catch(Exception e)
		  {
		   e.printStackTrace();
		  }
		 }
	
	
}
