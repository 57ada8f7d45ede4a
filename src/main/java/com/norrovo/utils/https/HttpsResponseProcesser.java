/*
 * Reads HTTPS responses according to their Content-Type header, uploads a file as a multipart
 * POST, and streams a file to a servlet response as a download. getResponse parses the header into
 * a CurrentConnContentType through getResponseCharset and hands its parts to getStream, which
 * picks the text, image or JSON reader by major type. The text and image readers parse the header
 * again from the connection. Uploads use HttpsAgent's boundary, and the upload and download paths
 * print IO errors instead of throwing them.
 */
package com.norrovo.utils.https;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URLEncoder;

import javax.activation.MimetypesFileTypeMap;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class HttpsResponseProcesser {

	public CurrentConnContentType getCurrentResponseStatus(
			HttpsURLConnection conn) {
		return getResponseCharset(conn.getContentType());
	}

	public String getResponse(HttpsURLConnection conn, String savePath,
			String filename) throws IOException {

		CurrentConnContentType content_type = getCurrentResponseStatus(conn);

		return getStream(conn, content_type.getCurrent_content(),
				content_type.getCurrent_type(),
				content_type.getCurrent_charset(), savePath, filename);

	}

	/**
	 * "text/html" returns the decoded body, "image/png" saves a file and returns a fixed message,
	 * "application/json" returns the JSON re-serialised, and any other type returns a message
	 * naming it.
	 */
	private String getStream(HttpsURLConnection conn, String content,
			String type, String charsetName, String savePath, String filename)
			throws IOException {
		InputStream stream = conn.getInputStream();
		try {
			if (content.equals("text")) {

				return response_text(conn, charsetName);

			} else if (content.equals("image")) {

				response_image(conn, savePath, filename);

				return "create an image!";

			} else if (content.equals("application")) {
				if (type.equals("json"))
					return response_json(conn).toString();
				else
					return "I can not handle such application/" + type;
			} else {
				return "I can not handle " + content;
			}
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Splits the header at ';' and, from each trimmed part containing '/', takes the text before
	 * the first '/' as major type and the rest as subtype; an empty or null header yields text,
	 * html and utf-8.
	 */
	private CurrentConnContentType getResponseCharset(String ctype) {

		CurrentConnContentType content_type = new CurrentConnContentType();

		if (!StringUtils.isEmpty(ctype)) {
			// The test is case-sensitive: "text/html; Charset=GBK" takes the else branch and gets
			// utf-8, while "application/json; charset=GBK" gives application, json and GBK.
			if (ctype.contains("charset")) {
				String[] params = ctype.split(";");
				for (String param : params) {
					param = param.trim();
					if (param.contains("/")) {
						String[] pair = param.split("/", 2);
						if (pair.length == 2) {
							if (!StringUtils.isEmpty(pair[0])
									&& !StringUtils.isEmpty(pair[0])) {
								content_type.setCurrent_content(pair[0].trim());
								content_type.setCurrent_type(pair[1].trim());
							}
						}
					}

					if (param.startsWith("charset")) {
						String[] pair = param.split("=", 2);
						if (pair.length == 2) {
							if (!StringUtils.isEmpty(pair[1])) {

								content_type.setCurrent_charset(pair[1].trim());

							}
						}
						// The loop stops at the charset part, so a media type placed after it is
						// not read.
						break;
					}
				}

			} else {

				// Without a charset, utf-8 is assumed and the last part containing '/' sets the
				// types.
				content_type.setCurrent_charset(HttpsAgent.getDefaultCharset());
				String[] params = ctype.split(";");
				for (String param : params) {
					param = param.trim();
					if (param.contains("/")) {
						String[] pair = param.split("/", 2);
						if (pair.length == 2) {
							if (!StringUtils.isEmpty(pair[0])
									&& !StringUtils.isEmpty(pair[0])) {
								content_type.setCurrent_content(pair[0].trim());
								content_type.setCurrent_type(pair[1].trim());
							}
						}
					}
				}

			}
		} else {
			content_type.setCurrent_content(HttpsAgent.getDefaultContent());
			content_type.setCurrent_type(HttpsAgent.getDefaultContentType());
			content_type.setCurrent_charset(HttpsAgent.getDefaultCharset());
		}

		return content_type;
	}

	/**
	 * 获取文本消息
	 * 
	 * @param conn
	 * @param charsetName
	 * @return
	 * @throws IOException
	 */
	public String response_text(HttpsURLConnection conn, String charsetName)
			throws IOException {

		// The charset comes from the connection's Content-Type, parsed again here, so a header
		// without a charset decodes as utf-8.
		CurrentConnContentType content_type = getCurrentResponseStatus(conn);

		StringWriter writer = new StringWriter();

		InputStream stream = conn.getInputStream();

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				stream, content_type.getCurrent_charset()));
		try {
			char[] chars = new char[256];
			int count = 0;
			// Reads 256-character chunks until read returns -1, holding the whole body in memory.
			while ((count = reader.read(chars)) > 0) {
				writer.write(chars, 0, count);
			}
			return writer.toString();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} finally {
			if (stream != null) {
				stream.close();
			}

		}

		return null;
	}

	/**
	 * 获取JSON消息
	 * 
	 * @param conn
	 * @return
	 * @throws IOException
	 */
	public JSONObject response_json(HttpsURLConnection conn) throws IOException {
		// 获取响应内容体
		StringWriter writer = new StringWriter();
		char[] chars = new char[256];
		int count = 0;
		InputStream stream = conn.getInputStream();
		// The body is always decoded as UTF-8, whatever the header says, and must hold one JSON
		// object for fromObject to parse.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				conn.getInputStream(), "utf-8"));
		while ((count = reader.read(chars)) > 0) {
			writer.write(chars, 0, count);
		}
		if (stream != null) {
			stream.close();
		}
		return JSONObject.fromObject(writer.toString());
	}

	public long sendUploadMsgContent(HttpsURLConnection conn,
			String mediaType, File file) throws UnsupportedEncodingException {
		// 判断文件的类型
		String filename = file.getName();
		String contentType = new MimetypesFileTypeMap().getContentType(file);
		// This length is taken before sending and returned even if the upload fails; it excludes
		// the multipart framing.
		long msgContentTotalLength = file.length();
		// The extension is the text after the last dot: "a.b.png" gives "png". A name with no dot
		// gives the whole name.
		String appendix = filename.substring(filename.lastIndexOf('.') + 1);
		// mediaType and the extension pick the type, case-insensitively: "image" with "photo.JPG"
		// gives "application/x-jpg"; any unlisted pair gives "application/octet-stream".
		if ("image".equals(mediaType)) {
			if (appendix.equalsIgnoreCase("bmp")) {
				contentType = "application/x-bmp";
			} else if (appendix.equalsIgnoreCase("png")) {
				contentType = "image/png";
			} else if (appendix.equalsIgnoreCase("jpeg")) {
				contentType = "image/jpeg";
			} else if (appendix.equalsIgnoreCase("jpg")) {
				contentType = "application/x-jpg";
			} else if (appendix.equalsIgnoreCase("gif")) {
				contentType = "image/gif";
			} else {
				contentType = "application/octet-stream";
			}
		} else if ("voice".equals(mediaType)) {
			if (appendix.equalsIgnoreCase("mp3")) {
				contentType = "audio/mp3";
			} else if (appendix.equalsIgnoreCase("wma")) {
				contentType = "audio/x-ms-wma";
			} else if (appendix.equalsIgnoreCase("wav")) {
				contentType = "audio/wav";
			} else if (appendix.equalsIgnoreCase("amr")) {
				contentType = "audio/amr";
			} else {
				contentType = "application/octet-stream";
			}
		} else if ("video".equals(mediaType)) {
			if (appendix.equalsIgnoreCase("mp4")) {
				contentType = "video/mpeg4";
			} else {
				contentType = "application/octet-stream";
			}
		} else if ("thumb".equals(mediaType)) {
			if (appendix.equalsIgnoreCase("jpg")) {
				contentType = "application/x-jpg";
			} else {
				contentType = "application/octet-stream";
			}
		} else {
			contentType = "application/octet-stream";
		}

		StringBuffer req = new StringBuffer();
		try {
			// The method and headers must be set before getOutputStream below opens the
			// connection.
			conn.setRequestMethod("POST");
		} catch (ProtocolException e2) {
			e2.printStackTrace();
		}

		conn.setRequestProperty("connection", "Keep-Alive");
		conn.setRequestProperty("Cache-Control", "no-cache");
		conn.setRequestProperty("user-agent",
				"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
		conn.setRequestProperty("Charsert", "UTF-8");
		conn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + HttpsAgent.getBOUNDARY());
		// The part header is the boundary line, a Content-Disposition naming the field after
		// mediaType with the file name, a quoted Content-Type, and a blank line; the file bytes
		// follow directly.
		StringBuilder sb = new StringBuilder();
		sb.append("--"); // 必须多两道线
		sb.append(HttpsAgent.getBOUNDARY());
		sb.append("\r\n");
		sb.append("Content-Disposition: form-data;name=\"" + mediaType
				+ "\";filename=\"" + file.getName() + "\"\r\n");
		sb.append("Content-Type:" + "\"" + contentType + "\"" + "\r\n\r\n");

		// The closing delimiter is CRLF, then the boundary with two trailing dashes.
		byte[] end_data = ("\r\n--" + HttpsAgent.getBOUNDARY() + "--\r\n")
				.getBytes("utf-8");// 数据结束标志

		DataInputStream in = null;
		OutputStream out = null;
		int bytes = 0;
		try {
			out = new DataOutputStream(conn.getOutputStream());
			out.write(sb.toString().getBytes("utf-8"));

			byte[] bufferOut = new byte[1024];
			in = new DataInputStream(new FileInputStream(file));
			// Copies 1024 bytes at a time; an IOException in this block is printed, not rethrown.
			while ((bytes = in.read(bufferOut)) != -1) {
				out.write(bufferOut, 0, bytes);
			}
			in.close();
			out.write(end_data);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return msgContentTotalLength;

	}

	/**
	 * Writes the whole stream to savePath/filename.extension, creating savePath and its parents if
	 * missing, and returns that path: "/tmp/img", "a" and type "png" give "/tmp/img/a.png".
	 */
	public String response_image(InputStream stream, String savePath,
			String filename, CurrentConnContentType content_type)
			throws IOException {
		System.out.println("I get a image!");
		String extension = imageExtension(content_type);
		byte[] bs = new byte[1024];

		File sf = new File(savePath);
		if (!sf.exists()) {
			sf.mkdirs();
		}
		try {
			OutputStream os = new FileOutputStream(sf.getPath() + "/" + filename
					+ "." + extension);
			int len;
			while ((len = stream.read(bs)) != -1) {
				System.out.println("len is :" + len);
				os.write(bs, 0, len);
			}
			os.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return sf.getPath() + "/" + filename + "."
				+ extension;

	}

	/**
	 * The subtype becomes the file extension, so one containing '/', '\\' or ".." is refused with
	 * an IOException, keeping it from adding directory parts to the file name.
	 */
	private String imageExtension(CurrentConnContentType content_type)
			throws IOException {
		String extension = content_type.getCurrent_type();
		if (extension != null
				&& (extension.indexOf('/') >= 0 || extension.indexOf('\\') >= 0
						|| extension.contains(".."))) {
			throw new IOException("Invalid image type: " + extension);
		}
		return extension;
	}

	/**
	 * 获取图片消息
	 * 
	 * @param conn
	 * @param savePath
	 * @throws IOException
	 */
	public String response_image(HttpsURLConnection conn, String savePath,
			String filename) throws IOException {

		// Same steps as the stream variant, but the header and stream both come from conn, and
		// nothing is printed.
		CurrentConnContentType content_type = getCurrentResponseStatus(conn);
		String extension = imageExtension(content_type);
		byte[] bs = new byte[1024];

		File sf = new File(savePath);
		if (!sf.exists()) {
			sf.mkdirs();
		}
		InputStream stream = conn.getInputStream();
		try {
			OutputStream os = new FileOutputStream(sf.getPath() + "/" + filename
					+ "." + extension);
			int len;
			while ((len = stream.read(bs)) != -1) {
				os.write(bs, 0, len);
			}
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return sf.getPath() + "/" + filename + "."
				+ extension;
	}

	/**
	 * 将输入流转换为byte[]
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	private byte[] InputStreamTOByte(InputStream in) throws IOException {
		// Collects chunks of up to 1024 bytes until read returns -1, so the whole body ends up in
		// memory.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];

		int count = -1;
		while ((count = in.read(data, 0, 1024)) != -1)
			outStream.write(data, 0, count);
		data = null;
		return outStream.toByteArray();
	}

	public byte[] response_image(HttpsURLConnection conn) throws IOException {
		return InputStreamTOByte(conn.getInputStream());
	}

	/**
	 * 下载文件
	 * 
	 * @param request
	 * @param response
	 */
	@SuppressWarnings({ "resource" })
	public void downloadZipFile(HttpServletRequest request,
			HttpServletResponse response, File file) {
		try {
			request.setCharacterEncoding("utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String filename = file.getName();
		response.setCharacterEncoding("UTF-8");
		FileInputStream fis = null;
		BufferedInputStream buff = null;
		ServletOutputStream stream = null;
		// A missing file ends with status 404 and no body.
		if (!file.exists()) {
			System.out.println("filename :" + filename + " does not exist!");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// reset() discards headers and status already set, so the download headers all follow it.
		response.reset();
		response.setContentLength((int) file.length());
		response.setContentType("application/octet-stream");
		String agent = request.getHeader("USER-AGENT");
		// Other browsers get the name's UTF-8 bytes reinterpreted as ISO-8859-1, one char per
		// byte, so the raw bytes reach the header; MSIE or no User-Agent gets URL-encoding,
		// turning "a b.zip" into "a+b.zip".
		if (null != agent && -1 == agent.indexOf("MSIE")) {// 如果不是IE
			String enableFileName = "";
			try {
				enableFileName = new String(filename.getBytes("UTF-8"),
						"ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			response.setHeader("Content-Disposition", "attachment; filename="
					+ enableFileName);
		} else {
			try {
				response.setHeader("Content-Disposition", "attachment;filename="
						+ URLEncoder.encode(filename, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}

		response.setHeader("Connection", "close");

		try {
			fis = new FileInputStream(file);
			buff = new BufferedInputStream(fis);
			byte[] b = new byte[1024];
			long k = 0;
			stream = response.getOutputStream();
			// Copies 1024-byte chunks until the byte count sent reaches the file length.
			while (k < file.length()) {
				int j = buff.read(b, 0, 1024);
				k += j;
				stream.write(b, 0, j);
			}
			stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each stream closes in its own try, so a failure closing one still lets the others
			// close.
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (buff != null) {
				try {
					buff.close();
					buff = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
