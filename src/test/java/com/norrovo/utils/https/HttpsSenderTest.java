/*
 * Tests the public calls of the HttpsSender returned by HttpsManager, using the local servers from
 * Servers. Each test checks two things: what reached the server, through the last request's
 * Content-Type and body that Servers records, and what the sender returns. serve stores the
 * started server in a field so that the @After method stops it even when an assertion fails.
 * Several cases check that a failure comes back as null rather than as an exception: a host name
 * that does not match, a refused connection, and a save path that cannot be written.
 */
package com.norrovo.utils.https;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class HttpsSenderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpsSender sender = HttpsManager.getHttpsSender();
	HttpServer server;

	/**
	 * server stays null in tests that start none, such as returnsNullWhenNothingListens.
	 */
	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * Replaces the field, so each test should start at most one server. The multi-case test below
	 * starts one and posts to it repeatedly.
	 */
	String serve(boolean https, String contentType, byte[] answer) throws Exception {
		server = Servers.start(https, contentType, answer);
		return Servers.url(server);
	}

	String serveJson(String json) throws Exception {
		return serve(true, "application/json", json.getBytes("utf-8"));
	}

	File file(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("utf-8"));
		return file;
	}

	/**
	 * Decodes the last request body recorded by Servers as UTF-8, so it is only meaningful after a
	 * request has reached the server.
	 */
	String received() throws Exception {
		return new String(Servers.requestBody, "utf-8");
	}

	@Test
	public void getsJson() throws Exception {
		String url = serveJson("{\"name\":\"value\"}");
		assertEquals("value", sender.get_repsonse_JSON(url, 5000, 5000).getString("name"));
		assertNull(sender.get_repsonse_JSON(url.replace("127.0.0.1", "localhost"), 5000, 5000));
	}

	@Test
	public void postsJsonAsFormAndReadsJson() throws Exception {
		String url = serveJson("{\"ok\":true}");
		JSONObject sent = new JSONObject();
		sent.put("name", "café 名字");
		// The JSON text is sent with the form content type, and the non-ASCII value arrives intact
		// as UTF-8.
		JSONObject answer = sender.post_JSON_response_JSON(url, 5000, 5000, sent);
		assertEquals(HttpsAgent.getDEFAULT_FORM_CONTENT_TYPE(), Servers.requestType);
		assertEquals(sent.toString(), received());
		assertTrue(answer.getBoolean("ok"));
	}

	@Test
	public void postsJsonAndReadsTextInItsCharset() throws Exception {
		String url = serve(true, "text/plain; charset=GBK", "答复".getBytes("GBK"));
		JSONObject sent = new JSONObject();
		sent.put("id", 7);
		// post_JSON_response_String sends with the JSON content type and decodes the reply using
		// the GBK charset named in the response.
		assertEquals("答复", sender.post_JSON_response_String(url, 5000, 5000, sent));
		assertEquals(HttpsAgent.getJSON_CONTENT_TYPE(), Servers.requestType);
		assertEquals(sent.toString(), received());
	}

	@Test
	public void uploadsFileAsMultipart() throws Exception {
		String url = serveJson("{\"media_id\":\"m1\"}");
		JSONObject answer = sender.post_upload_File_response_JSON("image", url, 5000, 5000,
				file("a.png", "png bytes"));
		String boundary = HttpsAgent.getBOUNDARY();
		assertEquals("multipart/form-data; boundary=" + boundary, Servers.requestType);
		// The exact multipart layout: the boundary line, the disposition with field name and file
		// name, a quoted part Content-Type, a blank line, the file bytes, and the closing boundary
		// with trailing dashes.
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data;name=\"image\";filename=\"a.png\"\r\n"
				+ "Content-Type:\"image/png\"\r\n\r\npng bytes\r\n--" + boundary + "--\r\n", received());
		assertEquals("m1", answer.getString("media_id"));
	}

	@Test
	public void choosesPartContentTypeFromMediaTypeAndExtension() throws Exception {
		String url = serveJson("{}");
		// Each case gives the media type, the file name and the expected part type. The extension
		// is taken after the last dot (a.b.png gives png) and compared case-insensitively (a.JPG).
		// jpg maps to application/x-jpg for both image and thumb, while png under thumb or file,
		// and tif under image, fall back to application/octet-stream.
		String[][] cases = { { "image", "a.b.png", "image/png" }, { "image", "a.JPG", "application/x-jpg" },
				{ "image", "a.tif", "application/octet-stream" }, { "voice", "a.amr", "audio/amr" },
				{ "video", "a.mp4", "video/mpeg4" }, { "thumb", "a.jpg", "application/x-jpg" },
				{ "thumb", "a.png", "application/octet-stream" }, { "file", "a.png", "application/octet-stream" } };
		for (String[] c : cases) {
			sender.post_upload_File_response_JSON(c[0], url, 5000, 5000, file(c[1], "x"));
			// The message names the media type and file, so a failure shows which case broke.
			assertTrue(c[0] + " " + c[1], received().contains("Content-Type:\"" + c[2] + "\"\r\n"));
		}
	}

	@Test
	public void savesFileNamedBySubtype() throws Exception {
		String url = serve(true, "image/png", new byte[] { 1, 2, 3 });
		String savepath = folder.getRoot() + "/saved";
		// The saved file's name is the given base name plus the subtype from image/png, and the
		// missing saved directory is created.
		String path = sender.get_JSON_response_file(url, "pic", 5000, 5000, savepath);
		assertEquals(savepath + "/pic.png", path);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(path).toPath()));
		// The save path lies under an existing file, so the directory cannot be made, and the call
		// returns null.
		assertNull(sender.get_JSON_response_file(url, "pic", 5000, 5000, path + "/under_a_file"));
	}

	@Test
	public void getsFileAsBytes() throws Exception {
		String url = serve(true, "application/zip", new byte[] { 4, 5, 6 });
		// The raw body bytes come back whatever the Content-Type is.
		assertArrayEquals(new byte[] { 4, 5, 6 }, sender.get_JSON_response_file_stream(url, 5000, 5000));
	}

	@Test
	public void postsTheFileOverHttp() throws Exception {
		// post_file reads this fixed path itself, so the test creates the file first and deletes
		// it in finally.
		File pic = new File("D:\\caozuozhinan.jpg");
		Files.write(pic.toPath(), "jpg bytes".getBytes("utf-8"));
		try {
			String url = serve(false, "text/plain", "ok".getBytes("utf-8"));
			// Over plain HTTP through get_con, post_file uses a fixed boundary and the field name
			// "pic", and its part Content-Type is not quoted.
			sender.post_file(sender.get_con(url), "token");
			assertEquals("multipart/form-data; boundary=---------7d4a6d158c9", Servers.requestType);
			assertEquals("-----------7d4a6d158c9\r\nContent-Disposition: form-data;name=\"pic\";filename=\""
					+ pic.getName() + "\"\r\nContent-Type:application/octet-stream\r\n\r\njpg bytes\r\n"
					+ "-----------7d4a6d158c9--\r\n", received());
		} finally {
			pic.delete();
		}
	}

	@Test
	public void returnsNullWhenNothingListens() throws Exception {
		// Binding to port 0 and then closing the socket leaves a port with nothing listening, so
		// the connection is refused and the sender returns null.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		assertNull(sender.get_repsonse_JSON("https://127.0.0.1:" + socket.getLocalPort() + "/", 5000, 5000));
	}

	@Test
	public void examplePrintsJson() throws Exception {
		String url = serveJson("{\"name\":\"value\"}");
		// System.out is swapped to capture what TestMain prints, and restored in finally so later
		// output goes to the console again.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "utf-8"));
		try {
			TestMain.main(new String[] { url });
		} finally {
			System.setOut(out);
		}
		// trim removes the line end that println adds after the JSON.
		assertEquals("{\"name\":\"value\"}", printed.toString("utf-8").trim());
	}

}
