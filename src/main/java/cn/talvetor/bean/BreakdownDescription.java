/*
 * Gson maps both fields from same-named JSON keys; time stays as the server's text.
 */
package cn.talvetor.bean;

/**
 * One fault entry of a car: when it happened and what it was.
 */
public class BreakdownDescription {
	private String time;
	private String desc;

	public String getTime() {
		return time;
	}

	public String getDesc() {
		return desc;
	}
}
