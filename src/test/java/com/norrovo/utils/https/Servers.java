/*
 * A static initializer runs once per JVM, before either method can be used. It creates a fresh
 * PKCS12 key pair, builds the server SSLContext from it, and points javax.net.ssl.trustStore at
 * the same file so that client connections in these tests accept the server. start builds a server
 * with a single handler bound to a free port, and url turns that port into the address the tests
 * call. The recorded request fields are static and shared by every server, so a test reads them
 * after its own request returns.
 */
package com.norrovo.utils.https;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Starts the tests' servers on 127.0.0.1: HTTPS with a key that keytool makes at test time (the
 * JVM's trust store points at it), or plain HTTP. Each answers every request with one Content-Type
 * and body, and keeps the last request's Content-Type and body.
 */
public class Servers {

	/**
	 * Used as both the keystore password and the key password.
	 */
	static final String PASSWORD = "changeit";
	/**
	 * The path is relative to the working directory, under the build's target folder.
	 */
	static File keystore = new File("target/test-server.p12");
	static String requestType;
	static byte[] requestBody;
	static SSLContext serverContext;

	static {
		try {
			// Any earlier store is deleted first, since keytool -genkeypair fails when the alias
			// already exists.
			keystore.delete();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
					"-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", keystore.getPath(), "-storepass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
			KeyStore ks = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(keystore);
			ks.load(in, PASSWORD.toCharArray());
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, PASSWORD.toCharArray());
			serverContext = SSLContext.getInstance("TLS");
			// Passing null trust managers and a null random source lets the default ones be used;
			// only the key managers are supplied.
			serverContext.init(kmf.getKeyManagers(), null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The trust store is the server's own store, so any default client SSL context created
		// after this point trusts the self-signed certificate.
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
	}

	static HttpServer start(boolean https, final String contentType, final byte[] answer)
			throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		HttpServer server;
		if (https) {
			server = HttpsServer.create(address, 0);
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(serverContext));
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", exchange -> {
			// Each request overwrites both fields, and the body is read fully before the response
			// is sent.
			requestType = exchange.getRequestHeaders().getFirst("Content-Type");
			requestBody = exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// An empty answer gives a length of 0, which HttpServer treats as a chunked body of
			// any length; here it closes with nothing written.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server) {
		// The scheme is chosen from the server's type, and the port is the one the system bound.
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:"
				+ server.getAddress().getPort() + "/";
	}

}
