/*
 * Holds the three parts HttpsResponseProcesser parses from a response Content-Type header:
 * current_content keeps the major type such as "text", current_type the subtype such as "html",
 * and current_charset the charset; any of them may stay null.
 */
package com.norrovo.utils.https;

 public class CurrentConnContentType {
	 private String current_type;
	 private String current_content;
	 private String current_charset;
	public String getCurrent_type() {
		return current_type;
	}
	public void setCurrent_type(String current_type) {
		this.current_type = current_type;
	}
	public String getCurrent_content() {
		return current_content;
	}
	public void setCurrent_content(String current_content) {
		this.current_content = current_content;
	}
	public String getCurrent_charset() {
		return current_charset;
	}
	public void setCurrent_charset(String current_charset) {
		this.current_charset = current_charset;
	}
}
