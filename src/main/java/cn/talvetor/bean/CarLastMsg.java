/*
 * Gson maps send_time and content from same-named keys; both stay as sent.
 */
package cn.talvetor.bean;

/**
 * The last message sent to a car.
 */
public class CarLastMsg {
	private String send_time;
	private String content;

	public String getSend_time() {
		return send_time;
	}

	public String getContent() {
		return content;
	}
}
