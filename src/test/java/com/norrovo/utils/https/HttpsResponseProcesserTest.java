/*
 * Tests HttpsResponseProcesser in three ways. First, a live local HTTPS server sends back one
 * fixed Content-Type, which decides how the body is read or saved. Second, response_image is
 * called directly on an in-memory stream. Third, downloadZipFile runs inside an embedded Jetty
 * servlet reached over plain HTTP. Each getResponse call starts its own server and stops it in a
 * finally block, so each assertion in readsAnswerByContentType has its own port. Saved files go
 * under the JUnit temporary folder, which is a new folder for each test.
 */
package com.norrovo.utils.https;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class HttpsResponseProcesserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpsResponseProcesser processer = new HttpsResponseProcesser();

	/**
	 * Connects through HttpsAgent with the form content type and sends the GET. It then passes the
	 * open connection to the processer with the base name "img", so a saved image is named
	 * img.<subtype> inside savePath.
	 */
	String getResponse(String contentType, byte[] answer, String savePath) throws Exception {
		HttpServer server = Servers.start(true, contentType, answer);
		try {
			HttpsAgent agent = new HttpsAgent();
			HttpsURLConnection conn = agent.getConnection(Servers.url(server), "GET",
					HttpsAgent.getDEFAULT_FORM_CONTENT_TYPE());
			// The request has to be sent before the processer reads the response from the same
			// connection.
			agent.doGet(conn);
			return processer.getResponse(conn, savePath, "img");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void readsAnswerByContentType() throws Exception {
		String dir = folder.getRoot().getPath();
		// With charset=GBK the GBK bytes are decoded correctly, while text/plain with no charset
		// is read as UTF-8 on the next line.
		assertEquals("文本", getResponse("text/html; charset=GBK", "文本".getBytes("GBK"), dir));
		assertEquals("文本", getResponse("text/plain", "文本".getBytes("utf-8"), dir));
		// For an image type the caller gets a fixed message, and the body goes to disk named by
		// the subtype, here img.gif.
		assertEquals("create an image!", getResponse("image/gif", new byte[] { 7, 8 }, dir));
		assertArrayEquals(new byte[] { 7, 8 }, Files.readAllBytes(new File(dir, "img.gif").toPath()));
		// The server sends "{\"a\": 1}" with a space and the result comes back as "{\"a\":1}", so
		// JSON bodies are parsed and serialized again, not passed through.
		assertEquals("{\"a\":1}", getResponse("application/json", "{\"a\": 1}".getBytes("utf-8"), dir));
		// Application subtypes other than json get a message naming the full type, while other
		// top-level types such as audio get one naming only the top-level type.
		assertEquals("I can not handle such application/xml", getResponse("application/xml", new byte[0], dir));
		assertEquals("I can not handle audio", getResponse("audio/mpeg", new byte[0], dir));
	}

	@Test
	public void savesImageStreamUnderSubtype() throws Exception {
		CurrentConnContentType type = new CurrentConnContentType();
		type.setCurrent_type("png");
		// The images directory does not exist yet; the assertions below show that response_image
		// creates it and writes a.png inside it.
		String savePath = folder.getRoot() + "/images";
		String path = processer.response_image(new ByteArrayInputStream(new byte[] { 9 }), savePath, "a", type);
		assertEquals(savePath + "/a.png", path);
		assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(new File(path).toPath()));

		// Here savePath is the file just written, so no directory can be made under it and an
		// IOException comes out.
		try {
			processer.response_image(new ByteArrayInputStream(new byte[] { 9 }), path, "a", type);
			fail("a path under a file was taken");
		} catch (IOException expected) {
		}

		// A subtype containing ".." is rejected before anything is created, which is why otherPath
		// must still be missing afterwards.
		type.setCurrent_type("..png");
		String otherPath = folder.getRoot() + "/other";
		try {
			processer.response_image(new ByteArrayInputStream(new byte[] { 9 }), otherPath, "a", type);
			fail("a subtype with .. was taken");
		} catch (IOException expected) {
		}
		assertFalse(new File(otherPath).exists());
	}

	@Test
	public void servesFileAsAttachment() throws Exception {
		final File dir = folder.getRoot();
		// 3000 bytes with only the last byte set, so a download cut short anywhere would fail the
		// array comparison.
		byte[] content = new byte[3000];
		content[2999] = 1;
		Files.write(new File(dir, "report.zip").toPath(), content);
		// Port 0 lets the system choose a free port, which is read back from the connector to
		// build the URL.
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) {
				processer.downloadZipFile(request, response, new File(dir, request.getParameter("name")));
			}
		}), "/download");
		jetty.setHandler(context);
		jetty.start();
		try {
			String url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()
					+ "/download?name=";
			HttpURLConnection conn = (HttpURLConnection) new URL(url + "report.zip").openConnection();
			// The attachment header carries the served file's own name.
			assertEquals("attachment; filename=report.zip", conn.getHeaderField("Content-Disposition"));
			assertArrayEquals(content, conn.getInputStream().readAllBytes());
			conn = (HttpURLConnection) new URL(url + "missing.zip").openConnection();
			// A name with no file behind it produces a 404 status.
			assertEquals(HttpServletResponse.SC_NOT_FOUND, conn.getResponseCode());
		} finally {
			jetty.stop();
		}
	}

}
