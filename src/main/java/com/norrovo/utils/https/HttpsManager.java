/*
 * Creates one HttpsSender when the class loads and returns that same instance to every caller.
 */
package com.norrovo.utils.https;

public class HttpsManager {
	private static HttpsSender httpsSender;
	static{
		httpsSender = new HttpsSender();
	}
	
	public static HttpsSender getHttpsSender(){
		return httpsSender;
	}
	
}
