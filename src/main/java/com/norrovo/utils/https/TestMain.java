package com.norrovo.utils.https;

public class TestMain {

	public static void main(String[] args) {
	}
	
	

}
