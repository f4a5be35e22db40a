/*
 * Gson maps each field from the JSON key of the same name. Nothing is parsed here, so a malformed
 * number only shows up where a caller converts it.
 */
package cn.talvetor.bean;

/**
 * One point of a history track, all values kept as unparsed strings.
 */
public class CarHistoryTrackPosition {
	private String lat;
	private String lng;
	private String speed;
	private String rev;
	private String tick;

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getSpeed() {
		return speed;
	}

	public String getRev() {
		return rev;
	}

	public String getTick() {
		return tick;
	}
}
