/*
 * Gson maps lat and lng from same-named keys; callers must parse them to numbers before use.
 */
package cn.talvetor.bean;

/**
 * Where an alarm happened on a history track, as raw WGS-84 strings.
 */
public class CarHistoryTrackAlarmPosition {
	private String lat;
	private String lng;

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}
}
