package com.norrovo.utils.https;

public class TestMain {

	/**
	 * Fetches the JSON URL given as the first argument and prints it.
	 */
	public static void main(String[] args) {
		System.out.println(HttpsManager.getHttpsSender().get_repsonse_JSON(args[0], 10000, 10000));
	}
	
	

}
