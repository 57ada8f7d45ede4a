package com.norrovo.utils.https;

/**
 * Called before every HTTPS call of HttpsSender. It leaves the platform's SSL checks in force: a
 * server's certificate is checked against the JVM's trust store and its host name against the
 * certificate.
 */
public class SslUtils {

	public static void ignoreSsl() throws Exception {
	}

}
